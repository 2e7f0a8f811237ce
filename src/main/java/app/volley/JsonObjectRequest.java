/*
 * Volley request that sends a JSONObject as its text body and parses the reply into a JSONObject.
 * The charset comes from the response headers, with utf-8 as the default. Both decoding failures
 * and JSON syntax failures come back as ParseError responses rather than being thrown.
 */
package app.volley;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class JsonObjectRequest extends JsonRequest<JSONObject> {
    public JsonObjectRequest(
            int method, String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null jsonRequest becomes a null body string, which getBody in the base class returns
        // as null.
        super(
                method,
                url,
                (jsonRequest == null) ? null : jsonRequest.toString(),
                listener,
                errorListener);
    }

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString =
                    new String(
                            response.data,
                            HttpHeaderParser.parseCharset(
                                    response.headers,
                                    "utf-8"));
            return Response.success(
                    new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
