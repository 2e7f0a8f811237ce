package requests;

import com.belrivio.bibles.MainActivity;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Receives the app-info response for the activity that asked. app.volley.JsonRequest reads the
 * activity from here and applies the response itself in deliverResponse, so onResponse is never
 * reached and has nothing left to do.
 */
public final class AppInfoListener implements Response.Listener<JSONObject> {

    /**
     * JsonRequest reads this field to know which activity gets the response, so it has to be set
     * here.
     */
    public final MainActivity activity;

    public AppInfoListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Left empty on purpose, because the response never comes through here.
     */
    @Override
    public void onResponse(JSONObject response) {
    }
}
