package io.selvedex.sdk.connection;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: an HTTP server on 127.0.0.1 that records each request ("METHOD path body") and
 * its Authorization header, and answers with the queued (status, body) pairs, the last one repeating.
 */
public class RecordingServer implements AutoCloseable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<String> authorizations = new CopyOnWriteArrayList<>();
    public final Queue<Object[]> answers = new ConcurrentLinkedQueue<>();
    private final HttpServer server;
    /**
     * This answer repeats once the queue is empty. It starts as 200 with "{}".
     */
    private Object[] last = {200, "{}"};

    public RecordingServer() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // String.valueOf records a missing header as the text "null".
            authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
            // A polled answer becomes the new last one, so the final queued pair keeps being sent.
            Object[] answer = answers.isEmpty() ? last : (last = answers.poll());
            byte[] out = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders((Integer) answer[0], out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        });
        server.start();
    }

    public RecordingServer answer(int status, String body) {
        answers.add(new Object[]{status, body});
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
