/*
 * Volley request that decodes the response body with the charset named in Content-Type, falling
 * back to ISO-8859-1. It delivers the text first to the ResultCallback and then into the
 * ResponseListener future. The lock field guards the read of the listener on the delivery thread.
 * Headers and body are returned as given, and getHeaders returns an empty map when headers is
 * null.
 */
package app.device;

import ads.ResultCallback;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.android.gms.internal.ads.SettableFuture;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

/**
 * Request that reads the response body as text and hands it to a listener.
 */
public final class TextRequest extends Request {
    public final Map<String, String> headers;
    public final ResultCallback resultCallback;
    public final byte[] body;
    public final Object lock = new Object();
    public final ResponseListener listener;

    public TextRequest(int method, String url, ResponseListener listener, Response.ErrorListener errorListener,
                       byte[] requestBody, Map<String, String> headers, ResultCallback resultCallback) {
        super(method, url, errorListener);
        this.body = requestBody;
        this.headers = headers;
        this.resultCallback = resultCallback;
        this.listener = listener;
    }

    @Override
    public final Response parseNetworkResponse(NetworkResponse networkResponse) {
        String parsed;
        try {
            Map<String, String> headers = networkResponse.headers;
            String charset = "ISO-8859-1";
            if (headers != null) {
                String contentType = headers.get("Content-Type");
                if (contentType != null) {
                    // Parameters start after the first ';', so index 0, the media type, is
                    // skipped. For "text/html; charset=UTF-8" the second part trims to
                    // "charset=UTF-8" and splits into the pair charset and UTF-8.
                    String[] params = contentType.split(";", 0);
                    for (int i = 1; i < params.length; i++) {
                        String[] pair = params[i].trim().split("=", 0);
                        if (pair.length == 2) {
                            // The name match is case-sensitive, and the break makes the first
                            // charset found win.
                            if (pair[0].equals("charset")) {
                                charset = pair[1];
                                break;
                            }
                        }
                    }
                }
            }
            parsed = new String(networkResponse.data, charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform default charset instead of
            // failing the request.
            parsed = new String(networkResponse.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    @Override
    public final void deliverResponse(Object o) {
        String response = (String) o;
        // The callback runs before the future is completed, so code waiting on the future sees the
        // result only after the callback has returned.
        resultCallback.onResult(response);
        SettableFuture responseListener;
        synchronized (lock) {
            responseListener = listener;
        }
        responseListener.set(response);
    }

    @Override
    public final Map<String, String> getHeaders() {
        return headers == null ? Collections.emptyMap() : headers;
    }

    @Override
    public final byte[] getBody() {
        return body == null ? null : body;
    }
}
