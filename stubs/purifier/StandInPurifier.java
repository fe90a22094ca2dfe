package purifier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for an air purifier on the local network (the device itself can't be had). A small
 * HTTP server on 127.0.0.1 that keeps the state of its ports, as given by the data file a run hands
 * it ({"products": {"0": {"wifi": {...}, ...}, "1": {"device": {...}, "air": {...}, ...}}}):
 * GET /di/v1/products/{product}/{port} answers the port's properties, PUT merges the given ones
 * into the port and answers the whole port, so a read gives back what was written; POST
 * {"method": "Pair", "params": [...]} answers [0]. {@link #start} sets the purifier setting
 * ("airindex.purifier", host:port) that discovery and the local channel read; after {@link #stop}
 * the purifier no longer answers.
 */
public final class StandInPurifier {
    public static final String PROPERTY = "airindex.purifier";
    private static final String PREFIX = "/di/v1/products/";

    private final HttpServer server;
    private final JSONObject products;

    private StandInPurifier(JSONObject products) throws IOException {
        this.products = products;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
        System.setProperty(PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
    }

    public static StandInPurifier start(File dataFile) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        return new StandInPurifier(new JSONObject(text).getJSONObject("products"));
    }

    public void stop() {
        server.stop(0);
        System.clearProperty(PROPERTY);
    }

    /** The current properties of a port, as the purifier holds them. */
    public synchronized JSONObject port(int product, String name) {
        JSONObject ports = products.optJSONObject(String.valueOf(product));
        return ports == null ? null : ports.optJSONObject(name);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
        String body = read(exchange.getRequestBody());
        int status = 200;
        String answer;
        try {
            synchronized (this) {
                JSONObject port = path.length == 2 ? port(Integer.parseInt(path[0]), path[1]) : null;
                if (port == null) {
                    status = 404;
                    answer = "{\"error\":\"no such port\"}";
                } else if ("PUT".equals(exchange.getRequestMethod())) {
                    JSONObject changes = new JSONObject(body);
                    for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        port.put(key, changes.get(key));
                    }
                    answer = port.toString();
                } else if ("POST".equals(exchange.getRequestMethod())) {
                    String method = new JSONObject(body).optString("method");
                    answer = "Pair".equals(method) ? new JSONArray().put(0).toString() : new JSONArray().put(-1).toString();
                } else {
                    answer = port.toString();
                }
            }
        } catch (JSONException | NumberFormatException e) {
            status = 400;
            answer = "{\"error\":\"bad request\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        return buffer.toString("UTF-8");
    }
}
