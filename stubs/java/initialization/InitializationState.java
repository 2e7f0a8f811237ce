package initialization;

/**
 * Stand-in for Google Mobile Ads' InitializationStatus: the stand-in has no mediation adapters,
 * so the state says only that initialization finished.
 */
public final class InitializationState {
}
