package sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the io.selvedex SDK's servers (io.selvedex.sdk.api.ApiEndpoints), at
 * http://localhost:18090 on this machine (the manifest's SelvedexServerUrl meta-data points the
 * SDK here), with the UDP ping listener on the same port number. It keeps what it is sent and
 * answers from what it holds: the config per app key (404 when none), the events of each bulk
 * upload, a DFN id per device identity, deferred deeplinks per adid or app key, drworks and GDPR
 * requests, action histories per adid or user id (listed and deleted), in-app campaigns per app
 * key and the files (images) they name. When appKeys is not empty, a request without an app key
 * answers 401 and one with a key not in it 403, as the SDK's client reads them.
 */
public final class SdkServer {
    public static final int PORT = 18090;
    public static final String URL = "http://localhost:" + PORT;

    public static final Set<String> appKeys = ConcurrentHashMap.newKeySet();
    public static final Map<String, JSONObject> configs = new ConcurrentHashMap<>();
    /** Every request: {method, path, authorization, status, body}. */
    public static final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    /** Each event of the bulk uploads, with the app key of its url added as "appkey". */
    public static final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public static final Map<String, String> dfnIds = new ConcurrentHashMap<>();
    public static final Map<String, String> deeplinks = new ConcurrentHashMap<>();
    public static final Map<String, List<JSONObject>> histories = new ConcurrentHashMap<>();
    /** The "data" block of the campaign list per app key (checksum, in_app_messages, ...). */
    public static final Map<String, JSONObject> campaigns = new ConcurrentHashMap<>();
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public static final List<String> datagrams = new CopyOnWriteArrayList<>();
    /** Each answer waits until this completes, as over a slow network (a test may hold them). */
    public static volatile CompletableFuture<?> held = CompletableFuture.completedFuture(null);

    private static HttpServer server;

    /** Starts the HTTP server and the UDP listener on the first call. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, PORT), 0);
        server.createContext("/", SdkServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(SdkServer::daemon));
        server.start();
        DatagramSocket socket = new DatagramSocket(PORT, loopback);
        daemon(() -> {
            byte[] buffer = new byte[2048];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    return;
                }
                datagrams.add(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
            }
        }).start();
    }

    /** Forgets all it holds. */
    public static void clear() {
        for (Map<?, ?> map : List.of(configs, dfnIds, deeplinks, histories, campaigns, files)) {
            map.clear();
        }
        appKeys.clear();
        held = CompletableFuture.completedFuture(null);
        requests.clear();
        events.clear();
        datagrams.clear();
    }

    /** One line per request, under a bulk upload the events it carried, then the datagrams. */
    public static String record() {
        StringBuilder out = new StringBuilder();
        for (JSONObject request : requests) {
            out.append("   ").append(request.optString("method")).append(' ').append(request.optString("path"))
                    .append(" -> ").append(request.optInt("status")).append('\n');
            JSONArray evts = request.optJSONObject("body").optJSONArray("evts");
            for (int i = 0; evts != null && i < evts.length(); i++) {
                JSONObject event = evts.optJSONObject(i);
                out.append("     ").append(event.optString("event_datetime")).append(' ')
                        .append(event.optString("group")).append(':').append(event.optString("event_name"))
                        .append(' ').append(event.opt("param")).append('\n');
            }
        }
        for (String datagram : datagrams) {
            out.append("   UDP ").append(datagram).append('\n');
        }
        return out.toString();
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "sdk-server");
        thread.setDaemon(true);
        return thread;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            held.join();
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject record = new JSONObject().put("method", method).put("path", path)
                    .put("authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            record.put("body", body);
            requests.add(record);
            Object answer = files.containsKey(path) ? files.get(path) : answer(method, path.split("/"), body);
            int status = answer instanceof Integer ? (Integer) answer : 200;
            record.put("status", status);
            byte[] out = answer instanceof byte[] ? (byte[]) answer
                    : answer instanceof Integer ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type",
                    answer instanceof byte[] ? "image/png" : "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                try (OutputStream stream = exchange.getResponseBody()) {
                    stream.write(out);
                }
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
        }
    }

    /**
     * The answer to a request: an Integer status with no body, or a JSON answer with 200. The
     * paths are those CoreWrapper.setServerMode builds from the base URL.
     */
    private static Object answer(String method, String[] path, JSONObject body) throws JSONException {
        JSONObject common = body.optJSONObject("common") != null ? body.optJSONObject("common") : new JSONObject();
        JSONObject identity = body.optJSONObject("identity") != null ? body.optJSONObject("identity")
                : common.optJSONObject("identity") != null ? common.optJSONObject("identity") : new JSONObject();
        String last = path[path.length - 1];
        String joined = String.join("/", path);
        if (method.equals("GET") && last.equals("config.json")) {
            // .../sdk.config/{appkey}/config.json
            Integer refused = refused(path[path.length - 2]);
            JSONObject config = configs.get(path[path.length - 2]);
            return refused != null ? refused : config == null ? (Object) 404 : config;
        }
        if (joined.endsWith("/api/v1/dfn/ids")) {
            String device = identity.optString("adid", identity.optString("uuid", identity.toString()));
            return new JSONObject().put("data", new JSONObject().put("dfn_id",
                    dfnIds.computeIfAbsent(device, key -> UUID.randomUUID().toString())));
        }
        if (joined.endsWith("/api/opengdpr_requests")) {
            return 201;
        }
        if (joined.endsWith("/api/v6/ActionHistory/List")) {
            Integer refused = refused(common.optString("appkey", null));
            if (refused != null) {
                return refused;
            }
            String owner = body.isNull("user_id") ? identity.optString("adid") : body.optString("user_id");
            JSONArray types = body.optJSONArray("action_types");
            JSONArray found = new JSONArray();
            for (JSONObject history : histories.getOrDefault(owner, List.of())) {
                boolean typed = types == null || types.length() == 0
                        || types.toString().contains("\"" + history.optString("type") + "\"");
                if (typed && history.optLong("timestamp") > body.optLong("last_server_time_stamp")) {
                    found.put(history);
                }
            }
            return new JSONObject().put("histories", found);
        }
        String key = path.length > 2 ? path[path.length - 2] : null;
        if (method.equals("DELETE") && joined.contains("/api/v6/actionhistory/")) {
            // .../actionhistory/{appkey}/{device|user}/{id}: the entry of history_id, or all
            Integer refused = refused(path[path.length - 3]);
            if (refused != null) {
                return refused;
            }
            String historyId = body.isNull("history_id") ? null : body.optString("history_id");
            histories.getOrDefault(last, new CopyOnWriteArrayList<>()).removeIf(history -> historyId == null
                    || historyId.equals(history.optString("id")));
            return 200;
        }
        if (joined.endsWith("/api/v6/inappmessage/campaigns/get")) {
            String appKey = common.optString("appkey", null);
            Integer refused = refused(appKey);
            JSONObject data = appKey == null ? null : campaigns.get(appKey);
            if (refused != null) {
                return refused;
            } else if (data == null) {
                data = new JSONObject().put("status", "no_campaign").put("checksum", "__no_active_campaign__");
            } else if (data.optString("checksum").equals(body.optString("checksum"))) {
                data = new JSONObject().put("status", "unchanged").put("checksum", data.optString("checksum"))
                        .put("minutes_to_expiry", data.optInt("minutes_to_expiry"));
            }
            return new JSONObject().put("data", data);
        }
        if (key == null || !List.of("bulk", "deferred-deeplink", "drworks").contains(key)) {
            return 404;
        }
        // .../{bulk|deferred-deeplink|drworks}/{appkey}
        Integer refused = refused(last);
        if (refused != null) {
            return refused;
        } else if (key.equals("bulk")) {
            JSONArray evts = body.getJSONArray("evts");
            for (int i = 0; i < evts.length(); i++) {
                events.add(new JSONObject(evts.getJSONObject(i).toString()).put("appkey", last));
            }
        } else if (key.equals("deferred-deeplink")) {
            String deeplink = deeplinks.getOrDefault(body.optString("adid"), deeplinks.get(last));
            return new JSONObject().put("deeplink", deeplink == null ? JSONObject.NULL : deeplink);
        }
        return 200;
    }

    /** 401 for a missing app key, 403 for one not among appKeys (when it holds any). */
    private static Integer refused(String appKey) {
        if (appKeys.isEmpty()) {
            return null;
        }
        return appKey == null || appKey.isEmpty() ? (Integer) 401 : appKeys.contains(appKey) ? null : 403;
    }

    private SdkServer() {
    }
}
