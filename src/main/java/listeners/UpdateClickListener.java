package listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.belrivio.bibles.MainActivity;

/** Positive button of the update dialog: opens the store page that app-info names. */
public class UpdateClickListener implements DialogInterface.OnClickListener {

    public final String storeUrl;
    public final MainActivity activity;

    public UpdateClickListener(String storeUrl, MainActivity activity) {
        this.storeUrl = storeUrl;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Which button was pressed is ignored, so any button wired to this listener opens the
        // page. ACTION_VIEW lets the system pick the app that handles the URL.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
    }
}
