package initialization;

/** Stand-in for Google Mobile Ads' OnInitializationCompleteListener. */
public interface InitializationListener {
    void onInitializationComplete(InitializationState state);
}
