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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for an air purifier on the local network (the device itself can't be had). A small
 * HTTP server on 127.0.0.1 that keeps the state of its ports, as given by the data file a run hands
 * it ({"network": {"ssid", "password"}, "products": {"0": {"wifi": {...}, ...}, "1": {"device": {...},
 * "air": {...}, ...}}}):
 * GET /di/v1/products/{product}/{port} answers the port's properties, PUT merges the given ones
 * into the port and answers the whole port, so a read gives back what was written; POST
 * {"method": "Pair", "params": [...]} answers [0]. As a cloud purifier it answers
 * /cloud/{cppid}: GET gives {"reported": its product-1 ports}, POST applies a command to its
 * "air" port. It also stands in for its device cloud under /api/: server time, token, device list
 * and the schedules kept for it (list, create, update, delete), the survey answers kept for it and
 * the hourly history of its readings that the data file's "history" keeps ({"iaql": [...], "pm25": [...]},
 * oldest first, the last for the hour before the current one). {@link #start} sets the purifier
 * setting ("airindex.purifier", host:port) that discovery and the channels read and the device
 * cloud setting ("airindex.devicecloud"). On the home network it answers {@link #DESCRIPTION}, which the
 * discovery asks first; after {@link #stop} the purifier no longer answers.
 */
public final class StandInPurifier {
    public static final String PROPERTY = "airindex.purifier";
    public static final String CLOUD_PROPERTY = "airindex.devicecloud";
    private static final String PREFIX = "/di/v1/products/";
    /** What the purifier announces on the home network, so that the discovery there finds it. */
    public static final String DESCRIPTION = "/upnp/description.xml";

    private final HttpServer server;
    private final JSONObject products;
    /** The home network the purifier can join. */
    private final JSONObject network;
    /** Per reading, its values of the past hours, oldest first. */
    private final JSONObject history;
    /**
     * False while the purifier is in setup mode: then only its product-0 ports (wifi) and its device port answer,
     * and it announces nothing.
     */
    private boolean joined = true;
    private final Map<String, JSONObject> schedules = new LinkedHashMap<>();
    private final Map<String, JSONObject> surveys = new LinkedHashMap<>();
    private int nextSchedule = 1;

    private StandInPurifier(JSONObject products, JSONObject network, JSONObject history) throws IOException {
        this.products = products;
        this.network = network;
        this.history = history;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PREFIX, this::handle);
        server.createContext("/cloud/", this::handleCloud);
        server.createContext(DESCRIPTION, this::handleDescription);
        server.createContext("/api/", this::handleApi);
        server.start();
        System.setProperty(PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
        System.setProperty(CLOUD_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static StandInPurifier start(File dataFile) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        JSONObject data = new JSONObject(text);
        return new StandInPurifier(data.getJSONObject("products"), data.optJSONObject("network"),
                data.optJSONObject("history"));
    }

    public void stop() {
        server.stop(0);
        System.clearProperty(PROPERTY);
        System.clearProperty(CLOUD_PROPERTY);
    }

    /** Switched off: it answers nothing, and the purifier setting still points at this machine. */
    public void switchOff() {
        server.stop(0);
    }

    /**
     * As when its Wi-Fi button is held: the purifier leaves the home network and opens its setup
     * access point, where it takes the home network's name and password on its wifi port; it joins
     * the network again only when they match the network's.
     */
    public synchronized void enterSetupMode() {
        joined = false;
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
                // Its setup access point answers who it is (the device port) and takes the network on its wifi port.
                if (port != null && !joined && !"0".equals(path[0]) && !"device".equals(path[1])) port = null;
                if (port == null) {
                    status = 404;
                    answer = "{\"error\":\"no such port\"}";
                } else if ("PUT".equals(exchange.getRequestMethod())) {
                    JSONObject changes = new JSONObject(body);
                    for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        port.put(key, changes.get(key));
                    }
                    if (!joined && changes.has("password") && network != null) {
                        joined = network.optString("ssid").equals(changes.optString("ssid"))
                                && network.optString("password").equals(changes.optString("password"));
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
        reply(exchange, status, answer);
    }

    /** Announced only while it is on the home network (not in setup mode). */
    private void handleDescription(HttpExchange exchange) throws IOException {
        boolean announced;
        synchronized (this) {
            announced = joined;
        }
        reply(exchange, announced ? 200 : 404, "{}");
    }

    /** The cloud purifier's reported state: every product-1 port, its Wi-Fi module's version and its connection. */
    private JSONObject reported() throws JSONException {
        JSONObject state = new JSONObject().put("ConnectType", "Online");
        // The version of its Wi-Fi module (product 0), as "module@version".
        state.putOpt("WifiVersion", port(0, "wifi").opt("wifiversion"));
        JSONObject ports = products.getJSONObject("1");
        for (Iterator<String> names = ports.keys(); names.hasNext(); ) {
            JSONObject port = ports.getJSONObject(names.next());
            for (Iterator<String> keys = port.keys(); keys.hasNext(); ) {
                String key = keys.next();
                state.put(key, port.get(key));
            }
        }
        return new JSONObject().put("reported", state);
    }

    private void handleCloud(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/cloud/".length());
        String body = read(exchange.getRequestBody());
        try {
            synchronized (this) {
                if (!id.equals(port(0, "wifi").optString("cppid"))) {
                    reply(exchange, 404, "{}");
                    return;
                }
                if ("POST".equals(exchange.getRequestMethod())) {
                    JSONObject command = new JSONObject(body);
                    JSONObject air = port(1, "air");
                    for (Iterator<String> keys = command.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (!key.equals("CommandType") && !key.equals("DeviceId") && !key.equals("EnduserId")) {
                            air.put(key, command.get(key));
                        }
                    }
                }
                reply(exchange, 200, reported().toString());
            }
        } catch (JSONException e) {
            reply(exchange, 400, "{}");
        }
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        String method = exchange.getRequestMethod();
        String body = read(exchange.getRequestBody());
        try {
            JSONObject data;
            synchronized (this) {
                if (path.equals("time/")) {
                    data = new JSONObject().put("timestamp2", String.valueOf(System.currentTimeMillis() / 1000));
                } else if (path.equals("v2/token/")) {
                    data = new JSONObject().put("access_token", "token-" + System.nanoTime())
                            .put("enduser_id", new JSONObject(body).optString("username"));
                } else if (path.equals("devices/")) {
                    JSONObject device = port(1, "device");
                    JSONObject info = new JSONObject().put("device_id", port(0, "wifi").optString("cppid"))
                            .put("modelid", device.optString("modelid")).put("type", device.optString("type"))
                            .put("name", device.optString("name")).put("swversion", device.optString("swversion"));
                    reply(exchange, 200, new JSONObject().put("data", new JSONArray().put(new JSONObject().put("device_info", info))).toString());
                    return;
                } else if (path.equals("schedules/")) {
                    String deviceId = query(exchange, "device_id");
                    JSONArray list = new JSONArray();
                    for (JSONObject schedule : schedules.values()) {
                        if (deviceId.equals(schedule.optString("device_id"))) list.put(schedule);
                    }
                    reply(exchange, 200, new JSONObject().put("data", list).toString());
                    return;
                } else if (path.equals("schedules/create/") && "POST".equals(method)) {
                    data = new JSONObject(body).put("name", "schedule-" + nextSchedule++);
                    schedules.put(data.getString("name"), data);
                } else if (path.startsWith("schedules/update/") && "PUT".equals(method)) {
                    data = schedules.get(last(path));
                    if (data == null) {
                        reply(exchange, 200, "{\"meta\":{\"code\":404,\"message\":\"no such schedule\"}}");
                        return;
                    }
                    JSONObject changes = new JSONObject(body);
                    for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (!key.equals("name")) data.put(key, changes.get(key));
                    }
                } else if (path.startsWith("schedules/delete/") && "DELETE".equals(method)) {
                    data = schedules.remove(last(path));
                    if (data == null) {
                        reply(exchange, 200, "{\"meta\":{\"code\":404,\"message\":\"no such schedule\"}}");
                        return;
                    }
                } else if (path.equals("history/")) {
                    if (!query(exchange, "device_id").equals(port(0, "wifi").optString("cppid"))) {
                        reply(exchange, 200, "{\"meta\":{\"code\":404,\"message\":\"no such device\"}}");
                        return;
                    }
                    reply(exchange, 200, new JSONObject().put("data", history(query(exchange, "data_type"))).toString());
                    return;
                } else if (path.equals("survey/") && "POST".equals(method)) {
                    JSONObject survey = new JSONObject(body);
                    surveys.put(survey.optString("device_id"), survey.optJSONObject("user_selection"));
                    data = new JSONObject();
                } else if (path.equals("survey/")) {
                    JSONObject selection = surveys.get(query(exchange, "device_id"));
                    data = selection == null ? new JSONObject() : new JSONObject().put("user_selection", selection);
                } else {
                    reply(exchange, 200, "{\"meta\":{\"code\":404,\"message\":\"not offered by this purifier\"}}");
                    return;
                }
            }
            reply(exchange, 200, new JSONObject().put("meta", new JSONObject().put("code", 0)).put("data", data).toString());
        } catch (JSONException e) {
            reply(exchange, 400, "{\"meta\":{\"code\":400,\"message\":\"bad request\"}}");
        }
    }

    /** The records of one reading, one an hour up to the hour before this one, times in UTC. */
    private JSONArray history(String type) throws JSONException {
        JSONArray values = history == null ? null : history.optJSONArray(type);
        JSONArray records = new JSONArray();
        if (values == null) return records;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:00:00", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long hour = System.currentTimeMillis() / 3600000L;
        for (int i = 0; i < values.length(); i++) {
            Date time = new Date((hour - values.length() + i) * 3600000L);
            records.put(new JSONObject().put("time", format.format(time)).put(type, values.get(i)));
        }
        return records;
    }

    private static String last(String path) {
        String[] parts = path.split("/");
        return parts[parts.length - 1];
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static void reply(HttpExchange exchange, int status, String answer) throws IOException {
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
