/*
 * Sends its string body as UTF-8 JSON and, on delivery, treats the reply as an app-configuration
 * object that drives the main activity. deliverResponse copies the update, banner, lastversion,
 * opening and maxpost fields into activity flags and limits. When an update is due it shows a
 * dialog whose buttons carry the store URL. A missing key makes getString throw a JSONException,
 * which is rethrown unchecked, and a non-numeric number field throws NumberFormatException. Either
 * one stops delivery before isLoading is set.
 */
package app.volley;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.belrivio.bibles.MainActivity;
import com.belrivio.bibles.R;

import java.io.UnsupportedEncodingException;

import app.listeners.NegativeClickListener;
import listeners.SingleUpdateClickListener;
import listeners.UpdateClickListener;

import org.json.JSONException;
import org.json.JSONObject;

import requests.AppInfoListener;

/**
 * Base for requests whose body is sent as UTF-8 JSON. Delivery here casts the response to
 * JSONObject and the listener to AppInfoListener, so any other type fails with a
 * ClassCastException.
 */
public abstract class JsonRequest<T> extends Request<T> {
    /**
     * Kept as a String and converted to UTF-8 bytes each time getBody is called.
     */
    public final String mBody;

    // Guards mListener.
    public final Object mLock = new Object();

    // Guarded by mLock.
    public Response.Listener<T> mListener;

    public static final String PROTOCOL_CHARSET = "utf-8";

    public static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    public JsonRequest(
            int method,
            String url,
            String requestBody,
            Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mBody = requestBody;
    }

    @Override
    public void deliverResponse(T response) {
        try {
            Response.Listener<T> listener;
            synchronized (mLock) {
                listener = mListener;
            }
            // With a null listener nothing is read, changed or shown.
            if (listener != null) {
                MainActivity activity = ((AppInfoListener)listener).activity;
                JSONObject jres = (JSONObject)response;

                // A message is due when update is "1", or when update is "2" and the server
                // version exceeds appVersion. For update "2", version "12" and appVersion 10, the
                // test 10 < 12 sets ismsg to 1.
                int ismsg = 0;
                String update = jres.getString("update");
                if ("1".equals(update))
                    ismsg = 1;
                else {
                    if ("2".equals(update)) {
                        String cur_version = jres.getString("version");
                        int int_version = Integer.parseInt(cur_version);
                        if (activity.appVersion < int_version) {
                            ismsg = 1;
                        }
                    }
                }

                // Only the exact string "1" enables validUrl; any other value, including "true",
                // clears it.
                if ("1".equals(jres.getString("banner"))) {
                    activity.validUrl = true;
                } else {
                    activity.validUrl = false;
                }

                int lastversion = Integer.parseInt(jres.getString("lastversion"));
                String opening = jres.getString("opening");
                // This method only ever clears exitOnBack and never sets it, so an earlier value
                // survives when the versions differ or opening is not "0".
                if (activity.appVersion == lastversion && "0".equals(opening)) {
                    activity.exitOnBack = false;
                }

                // retryLimit is updated on every delivery, whether or not a dialog follows.
                activity.retryLimit = Integer.parseInt(jres.getString("maxpost"));

                if (ismsg == 1) {
                    String storeurl  = jres.getString("store_url");
                    int button = Integer.parseInt(jres.getString("button_count"));
                    String message = jres.getString("message");

                    AlertDialog.Builder builder = null;

                    // A button_count of 2 gives a dialog with a positive and a negative button.
                    // Any other count, such as 1 or 3, gives a single positive button backed by
                    // SingleUpdateClickListener.
                    if (button == 2)
                    {
                        builder= new AlertDialog.Builder(activity);
                        String app_name = activity.getResources().getString(R.string.app_name);
                        builder.setTitle(app_name);
                        builder.setIcon(com.belrivio.bibles.R.mipmap.ic_myicon);
                        builder.setMessage(message);
                        builder.setPositiveButton("\uB124", new UpdateClickListener(storeurl, activity));

                        builder.setNegativeButton("\uC544\uB2C8\uC624", new NegativeClickListener());
                    }
                    else {
                        builder= new AlertDialog.Builder(activity);
                        String app_name = activity.getResources().getString(R.string.app_name);
                        builder.setTitle(app_name);
                        builder.setIcon(com.belrivio.bibles.R.mipmap.ic_myicon);
                        builder.setMessage(message);
                        builder.setPositiveButton("\uB124", new SingleUpdateClickListener(storeurl, activity));

                    }

                    // The dialog uses the activity as its context, so showing it needs the
                    // activity's UI thread, which is where Volley's default delivery runs.
                    AlertDialog alert = builder.create();
                    alert.show();
                }


                // Set last, so it is only reached when every field above was read and applied
                // without an exception.
                activity.isLoading = true;
            }
        } catch (JSONException e) {
            // rethrow lets the checked JSONException leave deliverResponse, whose override cannot
            // declare it.
            throw rethrow(e);
        }
    }

    @Override
    public byte[] getBody() {
        try {
            // A null body stays null, so no request body bytes are produced.
            return mBody == null ? null : mBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf(
                    "Unsupported Encoding while trying to get the bytes of %s using %s",
                    mBody, PROTOCOL_CHARSET);
            return null;
        }
    }

    @Override
    @Deprecated
    public byte[] getPostBody() {
        return getBody();
    }

    @Override
    public String getBodyContentType() {
        // Sent for every request and matches the UTF-8 encoding that getBody uses.
        return PROTOCOL_CONTENT_TYPE;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
