package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's own site (R.string.my_url, http://localhost:18080/ on this machine): a
 * static file server over a folder of data files, by default stubs/server/site/www with
 * app_info_02.txt, the home page and a page under check_url (/check/). GET and HEAD only; a
 * folder serves its index.html; anything else is a 404.
 */
public final class SiteServer {
    public static final int PORT = 18080;
    public static final Path DEFAULT_ROOT = Paths.get("stubs/server/site/www");

    private static HttpServer server;
    private static volatile Path root;

    /** Serves the given folder from now on, starting the server on the first call. */
    public static synchronized void serve(Path folder) throws IOException {
        root = folder.toAbsolutePath().normalize();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/", SiteServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "site-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (Files.isDirectory(file)) {
                file = file.resolve("index.html");
            }
            if (!method.equals("GET") && !method.equals("HEAD")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            String name = file.getFileName().toString();
            exchange.getResponseHeaders().set("Content-Type",
                    (name.endsWith(".html") ? "text/html" : "text/plain") + "; charset=utf-8");
            exchange.sendResponseHeaders(200, method.equals("HEAD") || body.length == 0 ? -1 : body.length);
            if (method.equals("GET")) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }

    private SiteServer() {
    }
}
