/*
 * Stand-in for the app's server (AppConfig.baseUrl) and the update server: it serves the files of
 * the folder it is given on 127.0.0.1, on a free port ("{base}" in .json and .html files becomes
 * its own address), answers POSTs with {} and records every request, with its decoded body.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Backend implements Closeable {
    /** "METHOD /path body" for each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final File root;
    private final HttpServer server;

    public Backend(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + path + " " + URLDecoder.decode(body, StandardCharsets.UTF_8));
        File file = new File(root, path.endsWith("/") ? path + "index.html" : path);
        int status = 200;
        byte[] out;
        if ("POST".equals(exchange.getRequestMethod())) {
            out = "{}".getBytes(StandardCharsets.UTF_8);
        } else if (file.isFile()) {
            out = Files.readAllBytes(file.toPath());
            if (file.getName().endsWith(".json") || file.getName().endsWith(".html")) {
                out = new String(out, StandardCharsets.UTF_8).replace("{base}", url()).getBytes(StandardCharsets.UTF_8);
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        } else {
            status = 404;
            out = "not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
