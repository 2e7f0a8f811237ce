package listeners;

import com.belrivio.bibles.MainActivity;

/** The only button of the one-button update dialog: opens the store page, as the two-button one does. */
public final class SingleUpdateClickListener extends UpdateClickListener {

    /**
     * The one-button dialog opens the same store page through the parent's onClick.
     */
    public SingleUpdateClickListener(String storeUrl, MainActivity activity) {
        super(storeUrl, activity);
    }
}
