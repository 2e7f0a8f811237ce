package app.volley;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.android.volley.Cache;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ByteArrayPool;

/**
 * Static helpers for building cached 304 responses, logging slow responses and reading response
 * bodies.
 */
public final class NetworkUtility {

    /** Holds a log prefix together with the request error to retry. */
    public static class RetryInfo {
        public final String logPrefix;
        public final VolleyError errorToRetry;

        /**
         * Both values are stored as given. Neither is checked for null.
         */
        public RetryInfo(String logPrefix, VolleyError errorToRetry) {
            this.logPrefix = logPrefix;
            this.errorToRetry = errorToRetry;
        }
    }

    /**
     * Builds a 304 response for the request, adding the cached headers that are not already
     * present in the given header list.
     *
     * @param request the request whose cache entry is used
     * @param requestDuration the request duration in milliseconds
     * @param headerList the headers the server returned in the response
     * @return the constructed response
     */
    public static NetworkResponse notModifiedResponse(
            Request<?> request, long requestDuration, List<Header> headerList) {

        // Only this entry's headers and data fill the response. The request itself adds nothing
        // more.
        Cache.Entry entry = request.getCacheEntry();
        // With no cache entry, the 304 has no body and only the server's headers.
        if (entry == null) {
            return new NetworkResponse(
                    304,
                    /* data= */ null,
                    /* isNotModified= */ true,
                    requestDuration,
                    headerList);
        }

        // Names of the headers already in the response, compared case-insensitively.
        TreeSet<String> headersToOverride = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // An empty list leaves the set empty, so every cached header is added.
        if (!headerList.isEmpty()) {
            for (Header header : headerList) {
                headersToOverride.add(header.getName());
            }
        }

        // Add the cached headers whose names are not already in the response.
        ArrayList<Header> combinedHeaders = new ArrayList<>(headerList);
        // Server headers win. A cached header is added only when no response header shares its
        // name ignoring case, so a cached "ETag" is dropped if the server sent "etag".
        List<Header> entryHeaders = entry.allResponseHeaders;
        // The cached list can repeat a name. The map fallback holds one value per name, so
        // repeated cached headers come back as one.
        if (entryHeaders != null) {
            if (!entryHeaders.isEmpty()) {
                // For example, response [Date: a] and cached [date: b, ETag: c] give [Date: a,
                // ETag: c]. Server headers stay first, in their order.
                for (Header cachedHeader : entry.allResponseHeaders) {
                    if (!headersToOverride.contains(cachedHeader.getName())) {
                        combinedHeaders.add(cachedHeader);
                    }
                }
            }
        } else {
            // Without a header list in the entry, fall back to its header map.
            if (!entry.responseHeaders.isEmpty()) {
                for (Map.Entry<String, String> cachedHeader : entry.responseHeaders.entrySet()) {
                    if (!headersToOverride.contains(cachedHeader.getKey())) {
                        combinedHeaders.add(new Header(cachedHeader.getKey(), cachedHeader.getValue()));
                    }
                }
            }
        }

        // The body comes from the cache entry, because a 304 carries none of its own.
        return new NetworkResponse(
                304,
                entry.data,
                /* isNotModified= */ true,
                requestDuration,
                combinedHeaders);
    }

    /**
     * Logs one response line. A null responseContents prints its size as "null".
     */
    public static void logResponse(long requestDuration, Request<?> request, byte[] responseContents, int statusCode) {
        // Outside debug builds, only requests taking longer than 3000 ms are logged.
        if (!VolleyLog.DEBUG && requestDuration <= 3000) {
            return;
        }

        VolleyLog.d(
                "HTTP response for request=<%s> [lifetime=%d], [size=%s], "
                        + "[rc=%d], [retryCount=%s]",
                request,
                requestDuration,
                responseContents != null ? Integer.valueOf(responseContents.length) : "null",
                statusCode,
                request.getRetryPolicy().getCurrentRetryCount());
    }

    /**
     * Reads the whole stream into a byte array, then closes it.
     */
    public static byte[] readInputStream(InputStream in, int contentLength, ByteArrayPool pool) throws IOException {
        // contentLength only sizes the first buffer; the output still grows past it. Values below
        // 256, including 0 or -1, get 256.
        PoolingByteArrayOutputStream bytes =
                new PoolingByteArrayOutputStream(pool, contentLength);
        // Declared before the try so the finally block can return it to the pool.
        byte[] buffer = null;
        try {
            // Reads in 1024-byte chunks through a pooled buffer until end of stream.
            buffer = pool.getBuf(1024);
            int count;
            // Only -1 ends the loop. A read of 0 bytes just writes nothing and reads again.
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // The result is computed before the finally block returns the buffers and closes the
            // streams.
            return bytes.toByteArray();
        } finally {
            // Runs on success and on failure. A close error is only logged, so it cannot replace
            // the result or the read exception, and both pooled buffers are still returned.
            try {
                in.close();
            } catch (IOException e) {
                VolleyLog.e("Error occurred when closing InputStream");
            }
            pool.returnBuf(buffer);
            // The output stream is closed last, after the chunk buffer is back in the pool.
            bytes.close();
        }
    }
}
