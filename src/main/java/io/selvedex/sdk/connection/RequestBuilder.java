package io.selvedex.sdk.connection;

import android.content.Context;

import io.selvedex.sdk.api.ApiEndpoints;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.domain.model.EventPayload;
import io.selvedex.sdk.launch.DeferredDeeplinkParams;
import io.selvedex.sdk.registry.DataRegistry;
import logging.ErrorLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP request to the SDK's servers: method, url, headers and a JSON body. readBody sends it
 * and keeps the status code; each call sends it again.
 */
public class RequestBuilder {
    public enum Method {
        GET,
        POST,
        DELETE
    }

    /**
     * A request body that knows the url it is sent to.
     */
    public interface Model {
        JSONObject getJson() throws JSONException;

        String getUrl();
    }

    public final DataRegistry store;
    public final Context context;
    public String url;
    public Method method = Method.GET;
    public HashMap<String, String> headers = new HashMap<>();
    public Model model;
    public String body;
    public int statusCode;

    public RequestBuilder(DataRegistry store, Context context) {
        this.store = store;
        this.context = context;
    }

    /**
     * The bulk upload of a package of events, to the app key's bulk url.
     */
    public RequestBuilder build(EventPayload payload) throws JSONException {
        url = String.format(ApiEndpoints.eventBulkUrl, store.getString(DataKey.STRING_APPKEY, null));
        method = Method.POST;
        body = payload.getJson().toString();
        return this;
    }

    /**
     * Asks for the deeplink of the install: {"platform", "adid", "appkey"}.
     */
    public RequestBuilder buildDeferredDeeplinkRequest(DeferredDeeplinkParams params) {
        url = String.format(ApiEndpoints.deferredDeeplinkUrl, params.appKey);
        method = Method.POST;
        // On a JSON failure, body keeps its previous value and the builder is still returned.
        try {
            JSONObject json = new JSONObject();
            json.put("platform", params.platform);
            json.put("adid", params.adid);
            json.put("appkey", params.appKey);
            body = json.toString();
        } catch (JSONException e) {
            ErrorLogger.log(e, true);
        }
        return this;
    }

    public RequestBuilder postRequest(Model model) {
        return request(Method.POST, model);
    }

    public RequestBuilder deleteRequest(Model model) {
        return request(Method.DELETE, model);
    }

    private RequestBuilder request(Method method, Model model) {
        this.method = method;
        this.model = model;
        this.url = model.getUrl();
        return this;
    }

    /**
     * Sends the request and returns the response body (the error body for a 4xx or 5xx status).
     */
    public String readBody() throws IOException, JSONException {
        // A model set by postRequest or deleteRequest wins over body. Its JSON is rebuilt on every
        // send.
        String payload = model != null ? model.getJson().toString() : body;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method.name());
            // 10 s each for connect and read. A timeout surfaces as an IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // GET never writes a body. Calling setDoOutput on a GET would make HttpURLConnection
            // send a POST.
            if (payload != null && method != Method.GET) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload.getBytes(StandardCharsets.UTF_8));
                }
            }
            statusCode = connection.getResponseCode();
            // For 400 and above the body is on the error stream, since getInputStream would throw
            // instead.
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream can return null, for example when there is no error body.
            if (in == null) {
                return "";
            }
            try (InputStream stream = in) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = stream.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } finally {
            // Runs after the body is read, and also when writing or reading throws.
            connection.disconnect();
        }
    }

    /**
     * statusCode is 0 before the first readBody, which counts as not success.
     */
    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * 401: the server knows no app with this key.
     */
    public boolean isWrongAppKey() {
        return statusCode == HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    /**
     * 403: the app key is no longer allowed to send.
     */
    public boolean isInvalidAppKey() {
        return statusCode == HttpURLConnection.HTTP_FORBIDDEN;
    }
}
