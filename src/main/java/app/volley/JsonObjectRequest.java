package app.volley;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import net.HttpResponse;
import net.RawResponse;
import net.ResponseParseError;

public class JsonObjectRequest extends JsonRequest<JSONObject> {
    public JsonObjectRequest(
            int method, String url, JSONObject jsonRequest,
            HttpResponse.Listener<JSONObject> listener, HttpResponse.ErrorListener errorListener) {
        super(
                method,
                url,
                null,
                listener,
                errorListener);
    }

    /**
     * Decodes the body with the charset named in the response headers, defaulting to UTF-8, and
     * parses it as one JSON object. An unknown charset or malformed JSON becomes a parse error
     * response rather than a thrown exception.
     */
    @Override
    public HttpResponse<JSONObject> parseNetworkResponse(RawResponse response) {
        try {
            String jsonString =
                    new String(
                            response.data,
                            ResponseParser.parseCharset(
                                    response.headers,
                                    "utf-8"));
            return new HttpResponse<>(
                    new JSONObject(jsonString),
                    ResponseParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return new HttpResponse<>(new ResponseParseError(e));
        } catch (JSONException je) {
            return new HttpResponse<>(new ResponseParseError(je));
        }
    }
}
