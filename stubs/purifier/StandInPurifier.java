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
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.CoapServer;
import org.eclipse.californium.core.coap.CoAP.ResponseCode;
import org.eclipse.californium.core.coap.MediaTypeRegistry;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.core.server.resources.CoapExchange;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for an air purifier on the local network (the device itself can't be had). A small
 * HTTP server on 127.0.0.1 that keeps the state of its ports, as given by the data file a run hands
 * it ({"network": {"ssid", "password"}, "products": {"0": {"wifi": {...}, ...}, "1": {"device": {...},
 * "air": {...}, ...}}}):
 * GET /di/v1/products/{product}/{port} answers the port's properties, PUT merges the given ones
 * into the port and answers the whole port, so a read gives back what was written (a timer "dt", in
 * hours, also sets the minutes left, "dtrs"); POST
 * {"method": "Pair", "params": [...]} answers [0]. As a cloud purifier it answers
 * /cloud/{cppid}: GET gives {"reported": its product-1 ports}, POST applies a command to its
 * "air" port (a "name" also to its device port, which the device list and the search answer). It
 * also stands in for its device cloud under /api/: server time, token, the schedules kept for it
 * (list, create, update, delete), the survey answers kept for it and the hourly history
 * of its readings that the data file's "history" keeps ({"iaql": [...], "pm25": [...]}, oldest
 * first, the last for the hour before the current one). Per user (the user of the token that
 * v2/token/ issued) the device cloud keeps whom the purifier is bound to (device list, bind with
 * its device token, unbind, share codes and their grant) and the user's push id, push switch and
 * push language; the data file's "cloud" ({"bound": [users], "device_token", "option", "lan_search"})
 * gives the users that start bound and the purifier's device token. {@link #start} sets the purifier
 * setting ("airindex.purifier", host:port) that discovery and the channels read and the device
 * cloud setting ("airindex.devicecloud"). On the home network it answers {@link #DESCRIPTION}, which the
 * discovery asks first, and, when its "cloud" says "lan_search": true, the cloud purifiers' network
 * search: a CoAP server (Californium) on 127.0.0.1 that the search setting ("airindex.lansearch",
 * host:port) points at answers GET /sys/dev/info with its device id, model, type, name, software
 * version, device token and option; after {@link #stop} the purifier no longer answers.
 */
public final class StandInPurifier {
    public static final String PROPERTY = "airindex.purifier";
    public static final String CLOUD_PROPERTY = "airindex.devicecloud";
    public static final String LAN_PROPERTY = "airindex.lansearch";
    private static final String PREFIX = "/di/v1/products/";
    /** What the purifier announces on the home network, so that the discovery there finds it. */
    public static final String DESCRIPTION = "/upnp/description.xml";

    private final HttpServer server;
    private final CoapServer coap = new CoapServer();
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
    /** The device cloud's paths that act for the signed-in user. */
    private static final List<String> USER_CALLS = Arrays.asList("devices/", "v2/bind/", "v3/bind/", "bind/batch/",
            "unbind/", "unbind/batch/", "share/", "grant/", "push/", "push/id/", "push/language/");
    /** The purifier's device token and the users it starts bound to. */
    private final JSONObject cloud;
    /** The user of each token that v2/token/ issued. */
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    /** Share codes issued and not used yet. */
    private final Set<String> shareCodes = new HashSet<>();
    private final Map<String, String> pushIds = new HashMap<>();
    /** Users who switched the purifier's push off. */
    private final Set<String> pushOff = new HashSet<>();
    private final Map<String, String> languages = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private StandInPurifier(JSONObject products, JSONObject network, JSONObject history, JSONObject cloud)
            throws IOException, JSONException {
        this.products = products;
        this.network = network;
        this.history = history;
        this.cloud = cloud;
        JSONArray users = cloud.getJSONArray("bound");
        for (int i = 0; i < users.length(); i++) bound.add(users.getString(i));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PREFIX, this::handle);
        server.createContext("/cloud/", this::handleCloud);
        server.createContext(DESCRIPTION, this::handleDescription);
        server.createContext("/api/", this::handleApi);
        server.start();
        System.setProperty(PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
        System.setProperty(CLOUD_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        CoapEndpoint endpoint = new CoapEndpoint(new InetSocketAddress("127.0.0.1", 0));
        coap.addEndpoint(endpoint);
        coap.add(new CoapResource("sys").add(new CoapResource("dev").add(new InfoResource())));
        coap.start();
        System.setProperty(LAN_PROPERTY, "127.0.0.1:" + endpoint.getAddress().getPort());
    }

    public static StandInPurifier start(File dataFile) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        JSONObject data = new JSONObject(text);
        return new StandInPurifier(data.getJSONObject("products"), data.optJSONObject("network"),
                data.optJSONObject("history"), data.getJSONObject("cloud"));
    }

    public void stop() {
        server.stop(0);
        coap.destroy();
        System.clearProperty(PROPERTY);
        System.clearProperty(CLOUD_PROPERTY);
        System.clearProperty(LAN_PROPERTY);
    }

    /** Switched off: it answers nothing, and the purifier setting still points at this machine. */
    public void switchOff() {
        server.stop(0);
        coap.stop();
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

    /** Binds the purifier to the user at its device cloud, as the user's own earlier setup did (a test's call). */
    public synchronized void bind(String user) {
        bound.add(user);
    }

    /** Whether its device cloud has the purifier bound to the user. */
    public synchronized boolean isBound(String user) {
        return bound.contains(user);
    }

    /** Whether its device cloud sends the purifier's notifications to the user's push id. */
    public synchronized boolean isPushOn(String user) {
        return bound.contains(user) && !pushOff.contains(user);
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
                    // The timer is set in hours ("dt"); the purifier reports the minutes left ("dtrs").
                    if (changes.has("dt")) port.put("dtrs", changes.getInt("dt") * 60);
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

    /** Its answer to the cloud purifiers' network search, while it is on the home network as a cloud purifier. */
    private class InfoResource extends CoapResource {
        InfoResource() {
            super("info");
        }

        @Override
        public void handleGET(CoapExchange exchange) {
            String info;
            synchronized (StandInPurifier.this) {
                if (!joined || !cloud.optBoolean("lan_search")) {
                    exchange.respond(ResponseCode.NOT_FOUND);
                    return;
                }
                try {
                    info = deviceInfo().put("device_token", cloud.optString("device_token"))
                            .put("option", cloud.optString("option")).toString();
                } catch (JSONException e) {
                    exchange.respond(ResponseCode.INTERNAL_SERVER_ERROR);
                    return;
                }
            }
            exchange.respond(ResponseCode.CONTENT, info, MediaTypeRegistry.APPLICATION_JSON);
        }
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
                    if (command.has("dt")) air.put("dtrs", command.getInt("dt") * 60);
                    if (command.has("name")) port(1, "device").put("name", command.get("name"));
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
                    String user = new JSONObject(body).optString("username");
                    String token = "token-" + System.nanoTime();
                    tokens.put(token, user);
                    data = new JSONObject().put("access_token", token).put("enduser_id", user);
                } else if (USER_CALLS.contains(path)) {
                    Object answer = userCall(exchange, path, method, body);
                    reply(exchange, 200, new JSONObject().put("meta", new JSONObject().put("code", 0)).put("data", answer).toString());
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
        } catch (Refused e) {
            reply(exchange, 200, "{\"meta\":{\"code\":" + e.code + ",\"message\":\"" + e.getMessage() + "\"}}");
        } catch (JSONException e) {
            reply(exchange, 400, "{\"meta\":{\"code\":400,\"message\":\"bad request\"}}");
        }
    }

    /** A call of the device cloud that it refuses, with the code and message its answer's meta gives. */
    private static final class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The calls for the signed-in user: the answer's data, from the bindings, share codes and push state kept. */
    private Object userCall(HttpExchange exchange, String path, String method, String body) throws JSONException, Refused {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String user = auth == null ? null : tokens.get(auth.substring(auth.indexOf(' ') + 1));
        if (user == null) throw new Refused(401, "not signed in");
        JSONObject request = "POST".equals(method) || "PUT".equals(method) ? new JSONObject(body) : new JSONObject();
        String id = port(0, "wifi").optString("cppid");
        switch (path) {
            case "devices/":
                JSONArray list = new JSONArray();
                if (bound.contains(user)) list.put(new JSONObject().put("device_info", deviceInfo()));
                return list;
            case "v3/bind/":
                if (!cloud.optString("device_token").equals(request.optString("device_token"))) {
                    throw new Refused(403, "wrong device token");
                }
                // A checked device token binds as v2/bind/ does.
            case "v2/bind/":
                own(request.optString("device_id"));
                bound.add(user);
                return deviceInfo();
            case "bind/batch/": {
                JSONArray ids = request.getJSONArray("device_ids");
                JSONArray devices = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    own(ids.getString(i));
                    devices.put(deviceInfo());
                }
                if (devices.length() > 0) bound.add(user);
                return devices;
            }
            case "unbind/":
                own(query(exchange, "device_id"));
                if (!bound.remove(user)) throw new Refused(404, "not bound to this user");
                return new JSONObject().put("device_id", id);
            case "unbind/batch/": {
                JSONArray ids = request.getJSONArray("device_ids");
                JSONArray removed = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    if (id.equals(ids.getString(i)) && bound.remove(user)) removed.put(id);
                }
                return new JSONObject().put("device_ids", removed);
            }
            case "share/":
                bound(user, request.optString("device_id"));
                String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
                shareCodes.add(code);
                return new JSONObject().put("vercode", code);
            case "grant/":
                own(request.optString("device_id"));
                if (!shareCodes.remove(request.optString("vercode"))) throw new Refused(403, "wrong or used share code");
                bound.add(user);
                return deviceInfo();
            case "push/id/":
                pushIds.put(user, request.optString("push_token"));
                return new JSONObject();
            case "push/language/":
                languages.put(user, request.optString("lan_code"));
                return new JSONObject();
            case "push/":
                // GET answers the purifier's push state for the user, POST switches it.
                if ("POST".equals(method)) {
                    bound(user, request.optString("device_id"));
                    if ("off".equals(request.optString("switch_value"))) pushOff.add(user);
                    else pushOff.remove(user);
                } else {
                    bound(user, query(exchange, "device_id"));
                }
                String pushId = pushIds.get(user);
                return new JSONObject().put("push_id", pushOff.contains(user) || pushId == null ? "" : pushId);
            default:
                throw new Refused(404, "not offered by this purifier");
        }
    }

    /** Refuses an id that is not this purifier's. */
    private void own(String deviceId) throws Refused {
        if (!deviceId.equals(port(0, "wifi").optString("cppid"))) throw new Refused(404, "no such device");
    }

    /** Refuses an id that is not this purifier's, or a user it is not bound to. */
    private void bound(String user, String deviceId) throws Refused {
        own(deviceId);
        if (!bound.contains(user)) throw new Refused(404, "not bound to this user");
    }

    /** What the device cloud tells of the purifier: id, model, type, name and software version. */
    private JSONObject deviceInfo() throws JSONException {
        JSONObject device = port(1, "device");
        return new JSONObject().put("device_id", port(0, "wifi").optString("cppid"))
                .put("modelid", device.optString("modelid")).put("type", device.optString("type"))
                .put("name", device.optString("name")).put("swversion", device.optString("swversion"));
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
