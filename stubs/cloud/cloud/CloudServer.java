package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the alert service's cloud: a small HTTP server on this machine.
 *   GET /alerts/<key>.json      the alert definitions for that key, from <data>/alerts/<key>.json;
 *                               404 "Error: unknown key" for a key it does not have
 *   PUT /analytics/<s3 key>     stores the body as <data>/analytics/<s3 key>
 * Run: java stubs/cloud/cloud/CloudServer.java [port, default 8642] [data folder, default stubs/cloud/data]
 */
public class CloudServer {

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/alerts/", exchange -> {
            Path file = inside(data.resolve("alerts"), exchange.getRequestURI().getPath().substring("/alerts/".length()));
            if (file != null && "GET".equals(exchange.getRequestMethod()) && Files.isRegularFile(file)) {
                reply(exchange, 200, Files.readAllBytes(file));
            } else {
                reply(exchange, 404, "Error: unknown key".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/analytics/", exchange -> {
            Path file = inside(data.resolve("analytics"), exchange.getRequestURI().getPath().substring("/analytics/".length()));
            if (file == null || !"PUT".equals(exchange.getRequestMethod())) {
                reply(exchange, 400, "Error: bad request".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Files.createDirectories(file.getParent());
            Files.write(file, exchange.getRequestBody().readAllBytes());
            System.out.println("stored " + file);
            reply(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    /** The file for a request path below a folder; null when the path would leave it. */
    private static Path inside(Path folder, String relative) {
        Path file = folder.resolve(relative).normalize();
        return relative.isEmpty() || !file.startsWith(folder.normalize()) ? null : file;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/cloud/data");
        start(port, data);
        System.out.println("cloud stand-in on http://127.0.0.1:" + port + " serving " + data.toAbsolutePath());
    }
}
