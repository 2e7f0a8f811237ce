package app.volley;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Cache;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ByteArrayPool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The Volley pieces' public calls, run the way Volley's network runs them. */
@RunWith(RobolectricTestRunner.class)
public class VolleyPiecesTest {
    /**
     * A GET request with no body or listeners, which is enough for parsing and for the header
     * merge.
     */
    private final JsonObjectRequest request = new JsonObjectRequest(0, "http://localhost/", null, null, null);

    @Test
    public void aJsonObjectIsReadInTheHeadersCharsetAndBadBodiesAreParseErrors() throws Exception {
        // The body is encoded in ISO-8859-1, so it reads correctly only if the header's charset is
        // honoured.
        byte[] body = "{\"name\":\"café\"}".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("café", request.parseNetworkResponse(new NetworkResponse(body,
                Map.of("Content-Type", "application/json; charset=ISO-8859-1"))).result.getString("name"));
        // Malformed JSON comes back as a ParseError in the response and is not thrown.
        assertTrue(request.parseNetworkResponse(new NetworkResponse("{".getBytes(), Map.of())).error instanceof ParseError);
        // An unknown charset name also turns into a ParseError.
        assertTrue(request.parseNetworkResponse(new NetworkResponse(body,
                Map.of("Content-Type", "application/json; charset=none"))).error instanceof ParseError);
    }

    @Test
    public void aJsonObjectRequestSendsItsPayloadAsTheBody() throws Exception {
        // Method 1 sends the JSON payload as the body, encoded in UTF-8.
        JsonObjectRequest post = new JsonObjectRequest(1, "http://localhost/", new JSONObject("{\"name\":\"café\"}"), null, null);
        assertEquals("{\"name\":\"café\"}", new String(post.getBody(), StandardCharsets.UTF_8));
    }

    @Test
    public void a304KeepsTheServersHeadersAndAddsTheCachedOnesWithTheCachedBody() {
        List<Header> server = List.of(new Header("etag", "new"));
        // Without a cache entry there is no body, and only the server's headers are returned.
        NetworkResponse uncached = NetworkUtility.notModifiedResponse(request, 5, server);
        assertNull(uncached.data);
        assertEquals(server, uncached.allHeaders);

        Cache.Entry entry = new Cache.Entry();
        entry.data = new byte[]{7};
        entry.allResponseHeaders = List.of(new Header("ETag", "old"), new Header("Cache-Control", "max-age=60"));
        request.setCacheEntry(entry);
        NetworkResponse merged = NetworkUtility.notModifiedResponse(request, 5, server);
        assertEquals(304, merged.statusCode);
        assertTrue(merged.notModified);
        assertArrayEquals(entry.data, merged.data);
        // A server header replaces a cached one with the same name regardless of case; cached
        // headers the server did not send are appended after it.
        assertEquals(List.of(new Header("etag", "new"), new Header("Cache-Control", "max-age=60")), merged.allHeaders);
        // An entry with only its header map.
        entry.allResponseHeaders = null;
        // With allResponseHeaders null, the map is used instead. The TreeMap puts Date before
        // ETAG, and ETAG is dropped as a case-insensitive duplicate of etag.
        entry.responseHeaders = new TreeMap<>(Map.of("Date", "today", "ETAG", "old"));
        assertEquals(List.of(new Header("etag", "new"), new Header("Date", "today")),
                NetworkUtility.notModifiedResponse(request, 5, server).allHeaders);
    }

    @Test
    public void onlyRequestsOverThreeSecondsAreLoggedOutsideDebug() {
        // This static stays set for whatever runs afterwards in the same JVM.
        VolleyLog.DEBUG = false;
        // Exactly 3000 ms is not logged; only times above it are.
        NetworkUtility.logResponse(3000, request, new byte[2], 200);
        assertTrue(ShadowLog.getLogsForTag(VolleyLog.TAG).isEmpty());
        NetworkUtility.logResponse(3001, request, new byte[2], 200);
        assertTrue(ShadowLog.getLogsForTag(VolleyLog.TAG).get(0).msg
                .contains("[lifetime=3001], [size=2], [rc=200], [retryCount=0]"));
    }

    @Test
    public void aStreamIsReadThroughPooledBuffersThatAllGoBackEvenWhenClosingFails() throws Exception {
        List<Integer> asked = new ArrayList<>();
        List<byte[]> returned = new ArrayList<>();
        // The pool records the size of every buffer asked for and every buffer handed back.
        ByteArrayPool pool = new ByteArrayPool(4096) {
            @Override
            public synchronized byte[] getBuf(int len) {
                asked.add(len);
                return super.getBuf(len);
            }

            @Override
            public synchronized void returnBuf(byte[] buf) {
                if (buf != null) {
                    returned.add(buf);
                }
                super.returnBuf(buf);
            }
        };
        byte[] body = new byte[1500];
        new Random(1).nextBytes(body);
        List<String> closed = new ArrayList<>();
        InputStream in = new ByteArrayInputStream(body) {
            @Override
            public void close() throws IOException {
                closed.add("closed");
                // A failing close must neither lose the data nor stop the buffers from being
                // returned.
                throw new IOException("already closed");
            }
        };
        assertArrayEquals(body, NetworkUtility.readInputStream(in, 0, pool));
        assertEquals(List.of("closed"), closed);
        // The output's 256 bytes (the least), the 1024-byte read buffer, then twice what the first
        // chunk needs.
        assertEquals(List.of(256, 1024, 2048), asked);
        // All three buffers come back: the output buffer, the read buffer and the grown one.
        assertEquals(3, returned.size());
    }
}
