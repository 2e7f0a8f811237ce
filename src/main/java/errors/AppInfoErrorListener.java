package errors;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belrivio.bibles.MainActivity;

/**
 * A failed app-info request (no server, an error status, a body that is not JSON) is logged and
 * the start goes on as if the check had passed: isLoading lets the per-second step open the main
 * screen with the settings the activity already holds.
 */
public final class AppInfoErrorListener implements Response.ErrorListener {

    public final MainActivity activity;

    public AppInfoErrorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("ContentValues", "app_info_02.txt 요청 실패", error);
        activity.isLoading = true;
    }
}
