package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend (data, sync, appliance, unlock, feeds and push hosts, and the
 * pair checklist files), which can't be had. A small HTTP server on 127.0.0.1 that answers the
 * paths the app's API client calls, in the JSON shapes the app's response classes parse, computed
 * from the data file it is started with: places with coordinates and readings, devices, feeds.
 * Accounts live in memory. Payments are never taken: every token stays unpaid unless a test calls
 * {@link #setPaid}. {@link #start} also sets the app's one backend setting
 * (app.http.BackendRedirect.PROPERTY) to this server, so every request of the app comes here.
 */
public final class BackendServer implements HttpHandler {
    /** The app's backend setting, read by app.http.BackendRedirect. */
    private static final String BACKEND_PROPERTY = "airindex.backend";
    private static final long HOUR = 3600_000L;

    private final HttpServer server;
    private final JSONObject data;
    private final Date updateTime;
    private final Map<String, JSONObject> places = new HashMap<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    // the installs (idfv) that follow each device, by device id
    private final Map<String, Set<String>> followers = new HashMap<>();
    // accounts: by email and by access token
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Set<String> paid = new HashSet<>();
    private final Map<String, JSONObject> pushRegistrations = new HashMap<>();

    private BackendServer(JSONObject data) throws IOException, JSONException {
        this.data = data;
        this.updateTime = parseTime(data.getString("update_time"));
        for (JSONObject place : list(data.optJSONArray("places"))) {
            places.put(place.getString("place_id"), place);
        }
        for (JSONObject device : list(data.optJSONArray("devices"))) {
            devices.put(device.getString("device_id"), device);
        }
        for (JSONObject account : list(data.optJSONArray("accounts"))) {
            newAccount(account.getString("email"), account.getString("password"), account.optString("name"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
    }

    /**
     * Starts a server on a free port of 127.0.0.1 with the given data file and points the app at
     * it.
     */
    public static BackendServer start(File dataFile) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        BackendServer backend = new BackendServer(new JSONObject(text));
        backend.server.start();
        System.setProperty(BACKEND_PROPERTY, backend.baseUrl());
        return backend;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        System.clearProperty(BACKEND_PROPERTY);
        server.stop(0);
    }

    /** The push registration last sent for a device token, or null. */
    public synchronized JSONObject pushRegistration(String token) {
        return pushRegistrations.get(token);
    }

    /** Only a test may mark a token as paid. */
    public synchronized void setPaid(String udid) {
        paid.add(udid);
    }

    /** A request for something the data doesn't hold: answered with 404. */
    private static final class NotFound extends Exception {
        NotFound(String what) {
            super(what);
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.matches("/heatmap/[0-9A-Fa-f]{6}\\.png")) {
                send(exchange, 200, "image/png", colourImage(Integer.parseInt(path.substring(9, 15), 16)));
                return;
            }
            String page = page(path, query);
            if (page != null || path.startsWith(PAGES) || path.endsWith(".html")) {
                send(exchange, page == null ? 404 : 200, "text/html", page == null ? "<html><body>no such page</body></html>" : page);
                return;
            }
            String text = readBody(exchange.getRequestBody());
            // a form body (the monitors' setting endpoint) is read as an object of its fields
            JSONObject body = text.isEmpty() ? new JSONObject()
                    : text.startsWith("{") ? new JSONObject(text) : new JSONObject(parseQuery(text));
            answer = route(path, query, body);
        } catch (NotFound e) {
            code = 404;
            answer = error(404, e.getMessage());
        } catch (JSONException e) {
            code = 400;
            answer = error(400, e.getMessage());
        }
        send(exchange, code, "application/json", answer.toString());
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The older screens' pages. */
    private static final String PAGES = "/air/air/v5/";

    /**
     * The web pages that the app opens, by path: the plain pages the data keeps under "pages";
     * /readings/<language>/<kind>.html, the level table of a reading's kind; /advice/index.html
     * (type, level), the advice cards of a kind at an index level; /news/<id>.html, a feed entry;
     * and the older screens' pages. Anything else is null.
     */
    private String page(String path, Map<String, String> query) throws JSONException {
        JSONObject pages = data.getJSONObject("pages");
        String[] parts = path.split("/");
        String name = path.endsWith(".html") ? parts[parts.length - 1].substring(0, parts[parts.length - 1].length() - 5) : "";
        if (pages.has(path)) return pages.getString(path);
        if (path.startsWith(PAGES)) return olderPage(path.substring(PAGES.length()));
        if (parts.length == 4 && "readings".equals(parts[1])) return levelsPage(name);
        if ("/advice/index.html".equals(path)) return advicePage(query.get("type"), String.valueOf(query.get("level")));
        if (parts.length == 3 && "news".equals(parts[1])) return newsPage(name);
        return null;
    }

    /**
     * <language>/hint/<source>_<level>.html: the index level (0 is the first) and the advice that
     * holds at it; <language>/<action>/<name>.html: the level table of the name (a reading's kind,
     * or "index"). Anything else is null.
     */
    private String olderPage(String path) throws JSONException {
        String[] parts = path.split("/");
        JSONObject levels = data.getJSONObject("levels");
        StringBuilder html = new StringBuilder("<html><body>");
        String name = parts.length == 3 && parts[2].endsWith(".html") ? parts[2].substring(0, parts[2].length() - 5) : "";
        if ("hint".equals(parts.length == 3 ? parts[1] : null) && name.matches(".*_\\d+")) {
            JSONArray index = levels.getJSONArray("index");
            int level = Math.min(Integer.parseInt(name.substring(name.lastIndexOf('_') + 1)), index.length() - 1);
            JSONObject step = index.getJSONObject(level);
            html.append("<h1>").append(step.getString("level")).append("</h1>");
            for (JSONObject card : list(advice(step.getDouble("max")))) {
                html.append("<p>").append(card.getString("title")).append(": ").append(card.getString("description")).append("</p>");
            }
        } else {
            return levelsPage(name);
        }
        return html.append("</body></html>").toString();
    }

    /** The level table of a reading's kind (or of the type of that kind's readings), or null. */
    private String levelsPage(String kind) throws JSONException {
        JSONObject levels = data.getJSONObject("levels");
        JSONArray table = levels.optJSONArray(kind);
        for (JSONObject place : places.values()) {
            JSONObject reading = reading(place, kind);
            if (table == null && reading != null) table = levels.optJSONArray(reading.getString("type"));
        }
        if (table == null) return null;
        StringBuilder html = new StringBuilder("<html><body><h1>").append(kind).append("</h1>");
        for (JSONObject step : list(table)) {
            html.append("<p>").append(format(step.getDouble("max"))).append(": ").append(step.getString("level")).append("</p>");
        }
        return html.append("</body></html>").toString();
    }

    /**
     * The advice card of a kind at an index level, given by its number (0 is the first) or its
     * name ("very-unhealthy" for Very Unhealthy); null when the data keeps no such card.
     */
    private String advicePage(String kind, String level) throws JSONException {
        List<JSONObject> index = list(data.getJSONObject("levels").getJSONArray("index"));
        for (int i = 0; i < index.size(); i++) {
            JSONObject step = index.get(i);
            if (!level.equals(String.valueOf(i)) && !level.replace('-', ' ').equalsIgnoreCase(step.getString("level"))) continue;
            for (JSONObject card : list(advice(step.getDouble("max")))) {
                if (card.getString("kind").equals(kind)) {
                    return "<html><body><h1>" + step.getString("level") + "</h1><p>" + card.getString("title") + ": "
                            + card.getString("description") + "</p></body></html>";
                }
            }
        }
        return null;
    }

    /** A feed entry (of the feed or of the news SDK's items) with the id: its title, source and time. */
    private String newsPage(String id) throws JSONException {
        List<JSONObject> entries = list(data.getJSONArray("feeds"));
        for (JSONObject item : list(data.getJSONObject("zmt").getJSONArray("items"))) entries.add(item.getJSONObject("data"));
        for (JSONObject entry : entries) {
            if (id.equals(entry.optString("id"))) {
                return "<html><body><h1>" + entry.getString("title") + "</h1><p>" + entry.getString("source") + ", "
                        + entry.optString("update_time", entry.optString("updateTime")) + "</p></body></html>";
            }
        }
        return null;
    }

    /** A heat-layer piece: a PNG of one colour (0xRRGGBB). */
    private static byte[] colourImage(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 16 * 16; i++) image.setRGB(i % 16, i / 16, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private JSONObject route(String path, Map<String, String> query, JSONObject body)
            throws JSONException, NotFound {
        switch (path) {
            // data
            case "/dashboard": return dashboard(body);
            case "/detail": return detail(body);
            case "/weather": return weather(body);
            case "/map": return map(body);
            case "/heatmap": return heatmap(body);
            case "/rank": return rank(body);
            case "/place_search": return searchPlaces(query.get("content"));
            case "/places": return childPlaces(query.get("place_id"));
            case "/city_list": return cityList();
            case "/city_rank": return cityRank();
            case "/bulletins": return bulletins(query.get("city"));
            case "/standard": return standards();
            case "/conf": return conf(body);
            case "/device_meta": return deviceMeta(body);
            case "/appliance": return appliance(body);
            // appliance
            case "/device.php": return findDevices(body);
            case "/info.php": return updateDevice(body);
            case "/follow.php": return followDevice(body);
            case "/topdata/setting": return deviceSerial(body.optString("mac"));
            // sync: accounts
            case "/email/register": return register(body);
            case "/email/login": return login(body);
            case "/oauth2/login": return oauthLogin(body);
            case "/get_config": return account(session(body.optString("token")));
            case "/set_config": return setConfig(body);
            case "/change_password": return changePassword(body);
            case "/email/send_verify_email": return errorNum(knownEmail(query.get("email")));
            case "/send_reset_password_email": return errorNum(knownEmail(body.optString("email")));
            case "/oauth2/logout": return errorNum(sessions.remove(body.optString("token")) != null ? 0 : 1);
            case "/del_account_by_token": return deleteAccount(body.optString("token"));
            // unlock: payments
            case "/payment/v1/price": return new JSONObject().put("price", data.getString("price"));
            case "/payment/v1/check":
                return errorNum(0).put("paid", paid.contains(body.optString("udid")));
            case "/payment/v1/unlock": return unlock(body);
            case "/payment/v1/alipay_create_order":
                return new JSONObject().put("errno", 1).put("error", "payments are not taken");
            // feeds and push
            case "/feeds": return feeds(body.optInt("page_index"), body.optInt("page_size", 10));
            case "/feeds/zmt_filter": return data.getJSONObject("feeds_filter");
            case "/register": return registerPush(body);
            // the news feed SDK's paths
            case "/zmtfeeds/v1/app/config": return zmtOk();
            case "/zmtfeeds/v1/cat/list":
                return zmtOk().put("items", data.getJSONObject("zmt").getJSONArray("channels"));
            case "/zmtfeeds/v1/data/list": return zmtItems(body.getJSONObject("data").getJSONObject("contentParams"));
            case "/zmtfeeds/v1/log/return": return zmtOk();
            default:
                if (path.startsWith("/app/philips/pair_check/")) {
                    return new JSONObject().put("pair_checklist", data.getJSONArray("pair_checklist"));
                }
                throw new NotFound("no such path: " + path);
        }
    }

    /*----------------------
     * Places and readings
     * ----------------------*/

    private JSONObject place(String id) throws NotFound {
        JSONObject place = id == null ? null : places.get(id);
        if (place == null) throw new NotFound("unknown place: " + id);
        return place;
    }

    private JSONObject placeJson(JSONObject place) throws JSONException {
        JSONObject json = new JSONObject()
                .put("place_id", place.getString("place_id"))
                .put("name", place.getString("name"))
                .put("type", place.getString("type"))
                .put("lat", place.getDouble("lat"))
                .put("lon", place.getDouble("lon"))
                .put("description", place.optString("description"));
        JSONObject parent = places.get(place.optString("parent"));
        if (parent != null) {
            json.put("parent_place_id", parent.getString("place_id")).put("parent_place_name", parent.getString("name"));
        }
        return json;
    }

    /** level, color and ratio of a value, from the level table of its kind (or of its type). */
    private JSONObject levelOf(String kind, String type, double value) throws JSONException {
        JSONObject levels = data.getJSONObject("levels");
        JSONArray table = levels.has(kind) ? levels.getJSONArray(kind) : levels.getJSONArray(type);
        JSONObject step = table.getJSONObject(table.length() - 1);
        for (JSONObject s : list(table)) {
            if (value <= s.getDouble("max")) {
                step = s;
                break;
            }
        }
        double top = table.getJSONObject(table.length() - 1).getDouble("max");
        return new JSONObject()
                .put("level", step.getString("level"))
                .put("color", step.getString("color"))
                .put("ratio", String.format(Locale.ROOT, "%.3f", Math.min(1.0, value / top)));
    }

    private JSONObject readingJson(JSONObject reading, double value) throws JSONException {
        return levelOf(reading.getString("kind"), reading.getString("type"), value)
                .put("name", reading.getString("name"))
                .put("type", reading.getString("type"))
                .put("kind", reading.getString("kind"))
                .put("unit", reading.optString("unit"))
                .put("value", format(value));
    }

    private JSONObject reading(JSONObject place, String kind) throws JSONException {
        for (JSONObject reading : list(place.getJSONArray("readings"))) {
            if (reading.getString("kind").equals(kind)) return reading;
        }
        return null;
    }

    private JSONObject latest(JSONObject place) throws JSONException {
        JSONArray readings = new JSONArray();
        for (JSONObject reading : list(place.getJSONArray("readings"))) {
            readings.put(readingJson(reading, reading.getDouble("value")));
        }
        JSONObject latest = new JSONObject().put("readings", readings).put("update_time", time(updateTime));
        JSONObject weather = place.optJSONObject("weather");
        if (weather != null) {
            latest.put("weather", new JSONObject(weather.toString()).put("time", time(updateTime)));
        }
        return latest;
    }

    /** One series of a reading: hourly from the data file, or daily means of 24 hours. */
    private JSONObject series(JSONObject place, JSONObject reading, String interval, String source)
            throws JSONException {
        JSONArray values = values(place, source, reading.getString("kind"));
        boolean daily = "daily".equals(interval);
        List<Double> points = new ArrayList<>();
        int n = values == null ? 0 : values.length();
        int step = daily && "history".equals(source) ? 24 : 1;
        for (int end = n; end > 0; end -= step) {
            double sum = 0;
            int start = Math.max(0, end - step);
            for (int i = start; i < end; i++) sum += values.getDouble(i);
            points.add(0, sum / (end - start));
        }
        JSONArray out = new JSONArray();
        long unit = daily ? 24 * HOUR : HOUR;
        for (int i = 0; i < points.size(); i++) {
            // history ends at the update time, forecasts start from it
            long offset = "history".equals(source) ? (i - points.size() + 1) : i + 1;
            out.put(readingJson(reading, points.get(i))
                    .put("time", time(new Date(updateTime.getTime() + offset * unit))));
        }
        return new JSONObject()
                .put("name", reading.getString("name"))
                .put("type", reading.getString("type"))
                .put("kind", reading.getString("kind"))
                .put("unit", reading.optString("unit"))
                .put("interval", daily ? "daily" : "hourly")
                .put("data", out);
    }

    /** The values of a place's (or device's) "history" or "forecast" for a kind, if it has them. */
    private static JSONArray values(JSONObject place, String source, String kind) {
        JSONObject series = place.optJSONObject(source);
        return series == null ? null : series.optJSONArray(kind);
    }

    /** The series asked for in scope_params.<scope>.fields that the place has. */
    private JSONArray seriesFor(JSONObject place, JSONObject body, String scope) throws JSONException {
        JSONArray result = new JSONArray();
        JSONObject params = body.optJSONObject("scope_params");
        JSONObject fields = params == null ? null : params.optJSONObject(scope);
        if (fields == null) {
            // no fields named: every reading that has a series
            for (JSONObject reading : list(place.getJSONArray("readings"))) {
                if (values(place, scope, reading.getString("kind")) != null) {
                    result.put(series(place, reading, "forecast".equals(scope) ? "daily" : "hourly", scope));
                }
            }
            return result;
        }
        for (JSONObject field : list(fields.optJSONArray("fields"))) {
            JSONObject reading = reading(place, field.optString("kind"));
            if (reading != null) result.put(series(place, reading, field.optString("interval"), scope));
        }
        return result;
    }

    /** The advice cards for the place's index reading: for each kind the first card up to it. */
    private JSONArray advice(JSONObject place) throws JSONException {
        double index = 0;
        for (JSONObject reading : list(place.getJSONArray("readings"))) {
            if ("index".equals(reading.getString("type"))) index = reading.getDouble("value");
        }
        return advice(index);
    }

    private JSONArray advice(double index) throws JSONException {
        JSONArray cards = new JSONArray();
        Set<String> kinds = new HashSet<>();
        for (JSONObject card : list(data.getJSONArray("advice"))) {
            if (index <= card.getDouble("max") && kinds.add(card.getString("kind"))) {
                cards.put(new JSONObject(card.toString()));
            }
        }
        return cards;
    }

    private JSONObject weatherForecast(JSONObject place) throws JSONException {
        return new JSONObject().put("hourly", weatherSteps(place, "weather_hourly", HOUR))
                .put("daily", weatherSteps(place, "weather_daily", 24 * HOUR));
    }

    /** A place's weather forecast entries of one kind, one step apart from the update time on. */
    private JSONArray weatherSteps(JSONObject place, String key, long step) throws JSONException {
        JSONArray out = new JSONArray();
        List<JSONObject> entries = list(place.optJSONArray(key));
        for (int i = 0; i < entries.size(); i++) {
            Date time = new Date(updateTime.getTime() + (i + 1) * step);
            out.put(new JSONObject(entries.get(i).toString()).put("time", time(time)));
        }
        return out;
    }

    private JSONObject dashboardItem(JSONObject place) throws JSONException {
        return new JSONObject()
                .put("place", placeJson(place))
                .put("latest", latest(place))
                .put("forecast", seriesFor(place, new JSONObject(), "forecast"))
                .put("weather_forecast", weatherForecast(place))
                .put("health_advice", advice(place));
    }

    private JSONObject dashboard(JSONObject body) throws JSONException, NotFound {
        JSONArray scope = body.optJSONArray("scope");
        JSONObject answer = new JSONObject();
        if (has(scope, "conf")) answer.put("conf", conf(body));
        if (has(scope, "standards")) answer.put("standards", standards());
        JSONObject user = body.optJSONObject("user_info");
        if (has(scope, "nearby") && user != null && user.has("lat")) {
            JSONArray nearby = new JSONArray();
            for (JSONObject place : nearest(user.getDouble("lat"), user.getDouble("lon"))) {
                nearby.put(dashboardItem(place));
            }
            answer.put("nearby", nearby);
        }
        if (has(scope, "saved_places")) {
            JSONArray saved = new JSONArray();
            for (JSONObject item : list(body.optJSONArray("saved_places"))) {
                JSONObject place = places.get(item.optString("place_id"));
                if (place != null) saved.put(dashboardItem(place));
            }
            answer.put("saved_places", saved);
        }
        return answer;
    }

    /** The places nearest to a point, closest first, within the data's nearby radius. */
    private List<JSONObject> nearest(double lat, double lon) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject place : places.values()) {
            if (distanceKm(lat, lon, place) <= data.getDouble("nearby_km")) found.add(place);
        }
        Collections.sort(found, (a, b) -> Double.compare(distanceKm(lat, lon, a), distanceKm(lat, lon, b)));
        int count = data.getInt("nearby_count");
        return found.size() > count ? found.subList(0, count) : found;
    }

    private static double distanceKm(double lat, double lon, JSONObject place) {
        double lat2 = place.optDouble("lat"), lon2 = place.optDouble("lon");
        double dLat = Math.toRadians(lat2 - lat), dLon = Math.toRadians(lon2 - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JSONObject detail(JSONObject body) throws JSONException, NotFound {
        JSONObject place = place(body.optString("place_id", null));
        JSONArray scope = body.optJSONArray("scope");
        JSONObject answer = new JSONObject();
        if (has(scope, "place")) answer.put("place", placeJson(place));
        if (has(scope, "latest")) answer.put("latest", latest(place));
        if (has(scope, "health_advice")) answer.put("health_advice", advice(place));
        if (has(scope, "history")) answer.put("history", seriesFor(place, body, "history"));
        if (has(scope, "forecast")) answer.put("forecast", seriesFor(place, body, "forecast"));
        if (has(scope, "subordinate_places")) {
            JSONArray children = new JSONArray();
            for (JSONObject child : children(place.getString("place_id"))) children.put(placeJson(child));
            answer.put("subordinate_places", children);
        }
        answer.put("sources", new JSONArray().put(data.getString("source")));
        return answer;
    }

    private JSONObject weather(JSONObject body) throws JSONException, NotFound {
        JSONObject place = place(body.optString("place_id", null));
        JSONObject answer = new JSONObject().put("weather_latest", latest(place).optJSONObject("weather"));
        if (has(body.optJSONArray("scope"), "forecast")) answer.put("weather_forecast", weatherForecast(place));
        return answer;
    }

    /** Places inside the box of the two corners the request names, whichever way round. */
    private List<JSONObject> inBox(JSONObject body) throws JSONException {
        JSONObject a = body.getJSONObject("south_west"), b = body.getJSONObject("north_east");
        double minLat = Math.min(a.getDouble("lat"), b.getDouble("lat"));
        double maxLat = Math.max(a.getDouble("lat"), b.getDouble("lat"));
        double minLon = Math.min(a.getDouble("lon"), b.getDouble("lon"));
        double maxLon = Math.max(a.getDouble("lon"), b.getDouble("lon"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject place : places.values()) {
            double lat = place.getDouble("lat"), lon = place.getDouble("lon");
            if (lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon) found.add(place);
        }
        return found;
    }

    private JSONObject map(JSONObject body) throws JSONException {
        JSONArray scope = body.optJSONArray("scope");
        JSONArray map = new JSONArray();
        for (JSONObject place : inBox(body)) {
            JSONObject item = new JSONObject().put("place", placeJson(place));
            if (has(scope, "latest")) {
                item.put("latest", latest(place)).put("map_point_mode", place.getString("type"));
            }
            if (has(scope, "history")) item.put("history", seriesFor(place, body, "history"));
            map.put(item);
        }
        return new JSONObject().put("map", map);
    }

    /** One piece around each place in view that has the pollutant. */
    private JSONObject heatmap(JSONObject body) throws JSONException {
        String kind = body.optString("pollutant");
        JSONArray pieces = new JSONArray();
        for (JSONObject place : inBox(body)) {
            JSONObject reading = reading(place, kind);
            if (reading == null) continue;
            double lat = place.getDouble("lat"), lon = place.getDouble("lon"), d = 0.05;
            String color = levelOf(kind, reading.getString("type"), reading.getDouble("value")).getString("color");
            pieces.put(new JSONObject()
                    .put("image_url", baseUrl() + "/heatmap/" + color.substring(1) + ".png")
                    .put("color", color)
                    .put("north_west", corner(lat + d, lon - d))
                    .put("north_east", corner(lat + d, lon + d))
                    .put("south_west", corner(lat - d, lon - d))
                    .put("south_east", corner(lat - d, lon + d)));
        }
        return new JSONObject().put("pieces", pieces);
    }

    private static JSONObject corner(double lat, double lon) throws JSONException {
        return new JSONObject().put("lat", lat).put("lon", lon);
    }

    /**
     * Places that have the field's reading, best (lowest) first or worst first. Over "24hours"
     * the latest value counts, over a longer range the mean of the hours of history within it. A
     * field without a kind (no standard chosen yet) ranks by the default kind.
     */
    private JSONObject rank(JSONObject body) throws JSONException, NotFound {
        JSONObject answer = new JSONObject();
        String placeId = body.optString("place_id", null);
        if (placeId != null) answer.put("place", placeJson(place(placeId)));
        JSONObject field = body.optJSONObject("field");
        Map<String, JSONObject> fields = new HashMap<>();
        for (JSONObject place : places.values()) {
            for (JSONObject reading : list(place.getJSONArray("readings"))) {
                fields.put(reading.getString("kind"), reading);
            }
        }
        JSONArray available = new JSONArray();
        for (JSONObject reading : fields.values()) {
            available.put(new JSONObject().put("type", reading.getString("type"))
                    .put("kind", reading.getString("kind")).put("name", reading.getString("name")));
        }
        answer.put("available_fields", available);
        String kind = data.getString("rank_kind");
        if (field != null) kind = field.optString("kind", kind);
        int hours = rangeHours(body.optString("range"));
        List<JSONObject> ranked = new ArrayList<>();
        Map<JSONObject, Double> values = new HashMap<>();
        for (JSONObject place : places.values()) {
            JSONObject reading = reading(place, kind);
            if (reading == null) continue;
            ranked.add(place);
            values.put(place, valueOver(place, reading, hours));
        }
        boolean worst = "worst".equals(body.optString("order"));
        Collections.sort(ranked, (a, b) -> worst ? Double.compare(values.get(b), values.get(a))
                : Double.compare(values.get(a), values.get(b)));
        JSONArray rank = new JSONArray();
        for (int i = 0; i < ranked.size(); i++) {
            JSONObject place = ranked.get(i);
            rank.put(new JSONObject().put("ranking", String.valueOf(i + 1))
                    .put("place", placeJson(place))
                    .put("reading", readingJson(reading(place, kind), values.get(place))));
        }
        return answer.put("rank", rank);
    }

    private static int rangeHours(String range) {
        switch (range) {
            case "30days": return 30 * 24;
            case "1year": return 365 * 24;
            case "2years": return 2 * 365 * 24;
            default: return 1;
        }
    }

    private double valueOver(JSONObject place, JSONObject reading, int hours) throws JSONException {
        JSONArray history = values(place, "history", reading.getString("kind"));
        if (hours <= 1 || history == null || history.length() == 0) return reading.getDouble("value");
        double sum = 0;
        int count = Math.min(hours, history.length());
        for (int i = history.length() - count; i < history.length(); i++) sum += history.getDouble(i);
        return sum / count;
    }

    private JSONObject searchPlaces(String content) throws JSONException {
        String text = content == null ? "" : content.trim().toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        for (JSONObject place : sortedPlaces()) {
            if (!text.isEmpty() && place.getString("name").toLowerCase(Locale.ROOT).contains(text)) {
                found.put(placeJson(place));
            }
        }
        return new JSONObject().put("places", found);
    }

    /** The places under a place, or the top places when none is named. */
    private JSONObject childPlaces(String placeId) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject place : children(placeId == null ? "" : placeId)) found.put(placeJson(place));
        return new JSONObject().put("places", found);
    }

    /**
     * The older screens' city list: the default places as hot cities and the data's provinces
     * with their cities, each city with its latest readings and its stations.
     */
    private JSONObject cityList() throws JSONException, NotFound {
        JSONArray hot = new JSONArray();
        for (JSONObject place : sortedPlaces()) {
            if (place.optBoolean("default")) hot.put(cityJson(place));
        }
        JSONArray provinces = new JSONArray();
        for (JSONObject province : list(data.optJSONArray("provinces"))) {
            JSONArray cities = new JSONArray();
            JSONArray ids = province.getJSONArray("places");
            for (int i = 0; i < ids.length(); i++) cities.put(cityJson(place(ids.getString(i))));
            provinces.put(new JSONObject().put("name", province.getString("name")).put("cities", cities));
        }
        return new JSONObject().put("hot_cities", hot).put("provinces", provinces);
    }

    /**
     * The older rank page's periods: each city of the city list with the mean of its index over the
     * last month and the last year of its hourly history (as much of it as the data holds).
     */
    private JSONObject cityRank() throws JSONException, NotFound {
        JSONArray month = new JSONArray();
        JSONArray year = new JSONArray();
        for (JSONObject province : list(data.optJSONArray("provinces"))) {
            JSONArray ids = province.getJSONArray("places");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject place = place(ids.getString(i));
                JSONArray history = values(place, "history", "aqi_us");
                if (history == null || history.length() == 0) continue;
                month.put(new JSONObject().put("name", place.getString("name")).put("index", mean(history, 24 * 30)));
                year.put(new JSONObject().put("name", place.getString("name")).put("index", mean(history, 24 * 365)));
            }
        }
        return new JSONObject().put("month", month).put("year", year);
    }

    /** The older main screen's bulletins of a city (by its name): the latest, and the ones before it newest first. */
    private JSONObject bulletins(String city) throws JSONException, NotFound {
        JSONArray kept = data.getJSONObject("bulletins").optJSONArray(city == null ? "" : city);
        if (kept == null) throw new NotFound("no bulletins for: " + city);
        List<JSONObject> sorted = list(kept);
        Collections.sort(sorted, (a, b) -> b.optString("date").compareTo(a.optString("date")));
        return new JSONObject().put("latest", sorted.remove(0)).put("bulletins", new JSONArray(sorted));
    }

    /** The rounded mean of the last hours of a series. */
    private static long mean(JSONArray values, int hours) throws JSONException {
        int from = Math.max(0, values.length() - hours);
        double sum = 0;
        for (int i = from; i < values.length(); i++) sum += values.getDouble(i);
        return Math.round(sum / (values.length() - from));
    }

    private JSONObject cityJson(JSONObject place) throws JSONException {
        JSONArray stations = new JSONArray();
        for (JSONObject station : children(place.getString("place_id"))) {
            stations.put(placeJson(station).put("latest", latest(station)));
        }
        return placeJson(place).put("embassy", place.optBoolean("embassy"))
                .put("latest", latest(place)).put("stations", stations);
    }

    private List<JSONObject> children(String parentId) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject place : sortedPlaces()) {
            if (place.optString("parent").equals(parentId)) found.add(place);
        }
        return found;
    }

    private List<JSONObject> sortedPlaces() {
        List<JSONObject> sorted = new ArrayList<>(places.values());
        Collections.sort(sorted, (a, b) -> a.optString("name").compareTo(b.optString("name")));
        return sorted;
    }

    /**
     * The standards and, for each, the data's level scales in the sections the app's palettes read
     * (names, levels, break_point: 0 and each level's max, colors, idx_color). A scale stands under
     * its own key and under each reading kind that takes it (as levelOf picks it); the monitors'
     * charts read the index scale under "aqi". Every standard has the same scales.
     */
    private JSONObject standards() throws JSONException {
        JSONObject levels = data.getJSONObject("levels");
        Map<String, String> scales = new HashMap<>();
        Map<String, String> names = new HashMap<>();
        for (Iterator<String> keys = levels.keys(); keys.hasNext(); ) {
            String key = keys.next();
            scales.put(key, key);
        }
        scales.put("aqi", "index");
        List<JSONObject> holders = new ArrayList<>(places.values());
        holders.addAll(devices.values());
        for (JSONObject holder : holders) {
            for (JSONObject reading : list(holder.optJSONArray("readings"))) {
                String kind = reading.getString("kind");
                scales.put(kind, levels.has(kind) ? kind : reading.getString("type"));
                names.put(kind, reading.getString("name"));
            }
        }
        JSONObject standard = new JSONObject().put("names", new JSONObject(names));
        JSONObject levelNames = new JSONObject(), breakPoints = new JSONObject(), colors = new JSONObject();
        for (Map.Entry<String, String> scale : scales.entrySet()) {
            JSONArray steps = new JSONArray(), points = new JSONArray().put("0"), stepColors = new JSONArray();
            for (JSONObject step : list(levels.getJSONArray(scale.getValue()))) {
                steps.put(step.getString("level"));
                points.put(format(step.getDouble("max")));
                stepColors.put(step.getString("color"));
            }
            levelNames.put(scale.getKey(), steps);
            breakPoints.put(scale.getKey(), points);
            colors.put(scale.getKey(), stepColors);
        }
        standard.put("levels", levelNames).put("break_point", breakPoints).put("colors", colors)
                .put("idx_color", colors.getJSONArray("index"));
        JSONObject answer = new JSONObject().put("standards", data.getJSONObject("standards"));
        for (String section : new String[] {"names", "levels", "break_point", "colors", "idx_color"}) {
            JSONObject byStandard = new JSONObject();
            for (Iterator<String> ids = data.getJSONObject("standards").keys(); ids.hasNext(); ) {
                byStandard.put(ids.next(), standard.get(section));
            }
            answer.put(section, byStandard);
        }
        return answer;
    }

    /**
     * The app configuration, with the data's default places and sample devices, and the data's
     * promotion cards but those whose campaign the request's user_info names as not interested
     * ("campaigns_not_interested").
     */
    private JSONObject conf(JSONObject body) throws JSONException {
        JSONObject conf = new JSONObject(data.getJSONObject("conf").toString());
        JSONObject user = body.optJSONObject("user_info");
        JSONArray hidden = user == null ? null : user.optJSONArray("campaigns_not_interested");
        JSONArray cards = new JSONArray();
        for (JSONObject card : list(conf.optJSONArray("promote_cards"))) {
            if (!has(hidden, card.optString("campaign_id"))) cards.put(card);
        }
        conf.put("promote_cards", cards);
        JSONArray defaults = new JSONArray();
        for (JSONObject place : sortedPlaces()) {
            if (place.optBoolean("default")) defaults.put(placeJson(place));
        }
        JSONArray samples = new JSONArray();
        for (JSONObject device : devices.values()) {
            if (device.optBoolean("sample")) samples.put(deviceJson(device));
        }
        conf.put("now", time(updateTime)).put("default_places", defaults);
        conf.getJSONObject("appliance").put("brands", data.getJSONArray("brands")).put("sample_devices", samples);
        return conf;
    }

    /*----------------------
     * Devices
     * ----------------------*/

    private JSONObject device(String id, String accessKey) throws NotFound {
        JSONObject device = devices.get(id);
        if (device == null || !device.optString("access_key").equals(accessKey)) {
            throw new NotFound("unknown device: " + id);
        }
        return device;
    }

    private JSONObject deviceJson(JSONObject device) throws JSONException {
        return new JSONObject()
                .put("device_id", device.getString("device_id"))
                .put("access_key", device.getString("access_key"))
                .put("info", device.getJSONObject("info"));
    }

    /** The devices of a brand whose serial or address is the one the request names. */
    private JSONObject findDevices(JSONObject body) throws JSONException {
        JSONObject params = body.optJSONObject("vendor_params");
        String id = params == null ? "" : params.optString("device_raw_id", params.optString("mac_address"));
        JSONArray found = new JSONArray();
        for (JSONObject device : devices.values()) {
            JSONObject info = device.getJSONObject("info");
            if (info.getString("brand_key").equals(body.optString("brand"))
                    && rawId(device.optString("raw_id")).equals(rawId(id))) {
                found.put(deviceJson(device));
            }
        }
        return new JSONObject().put("error", found.length() > 0 ? 0 : 1).put("data", found);
    }

    /** A serial or MAC in one form: without colons, lower case (the 352 page sends "accf23002001"). */
    private static String rawId(String id) {
        return id.replace(":", "").toLowerCase(Locale.ROOT);
    }

    private JSONObject updateDevice(JSONObject body) throws JSONException, NotFound {
        JSONObject device = device(body.optString("device_id"), body.optString("access_key"));
        JSONObject info = device.getJSONObject("info");
        JSONObject changes = body.getJSONObject("info");
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            info.put(key, changes.get(key));
        }
        return new JSONObject().put("error", 0).put("data", new JSONArray().put(deviceJson(device)));
    }

    private JSONObject followDevice(JSONObject body) throws JSONException {
        JSONObject device = devices.get(body.optString("device_id"));
        if (device == null || !device.getJSONObject("info").optBoolean("sharing_enabled", true)) {
            return new JSONObject().put("error", 1);
        }
        JSONObject info = device.getJSONObject("info");
        info.put("followers", info.optInt("followers") + 1);
        followers.computeIfAbsent(device.getString("device_id"), id -> new HashSet<>()).add(install(body));
        return new JSONObject().put("error", 0);
    }

    /** The serial of the Laser Egg whose Wi-Fi address (without colons) the setting names. */
    private JSONObject deviceSerial(String mac) throws JSONException {
        for (JSONObject device : devices.values()) {
            if (!mac.isEmpty() && device.optString("mac").replace(":", "").equalsIgnoreCase(mac)) {
                return new JSONObject().put("timeId", device.getString("raw_id"));
            }
        }
        return new JSONObject();
    }

    /** The install (idfv) that sends a request, or "" for an install that sends none. */
    private static String install(JSONObject body) {
        JSONObject user = body.optJSONObject("user_info");
        return user == null ? "" : user.optString("idfv");
    }

    private JSONObject appliance(JSONObject body) throws JSONException, NotFound {
        String id = body.optString("device_id");
        // a device the install follows is answered without its key
        boolean followed = followers.getOrDefault(id, Set.of()).contains(install(body));
        JSONObject device = followed ? devices.get(id) : device(id, body.optString("access_key"));
        JSONArray scope = body.optJSONArray("scope");
        JSONObject answer = new JSONObject();
        if (has(scope, "appliance_info")) answer.put("appliance_info", device.getJSONObject("info"));
        if (has(scope, "latest")) answer.put("latest", latest(device));
        if (has(scope, "health_advice")) answer.put("health_advice", advice(device));
        if (has(scope, "appliance_capabilities")) {
            answer.put("appliance_capabilities", device.optJSONArray("capabilities"));
        }
        if (has(scope, "history")) answer.put("history", seriesFor(device, body, "history"));
        return answer;
    }

    /** Firmware of each device's model family, from the data file. */
    private JSONObject deviceMeta(JSONObject body) throws JSONException {
        JSONArray answer = new JSONArray();
        JSONObject firmware = data.getJSONObject("firmware");
        for (JSONObject device : list(body.optJSONArray("devices"))) {
            JSONObject meta = new JSONObject()
                    .put("device_id", device.optString("device_id"))
                    .put("brand", device.optString("brand"))
                    .put("model_family", device.optString("model_family"));
            JSONObject latest = firmware.optJSONObject(device.optString("model_family"));
            if (latest != null) {
                for (Iterator<String> keys = latest.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    meta.put(key, latest.get(key));
                }
            }
            answer.put(meta);
        }
        return new JSONObject().put("devices", answer);
    }

    /*----------------------
     * Accounts, payments, feeds, push
     * ----------------------*/

    private JSONObject newAccount(String email, String password, String name) throws JSONException {
        JSONObject account = new JSONObject()
                .put("email", email)
                .put("password", password)
                .put("userid", UUID.randomUUID().toString())
                .put("account_info", new JSONObject().put("name", name));
        accounts.put(email, account);
        return account;
    }

    /** A new session token for the account, answered in the login shape. */
    private JSONObject signIn(JSONObject account) throws JSONException {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return account(account).put("access_token", token);
    }

    private JSONObject account(JSONObject account) throws JSONException {
        if (account == null) return errorNum(3);
        return errorNum(0)
                .put("userid", account.getString("userid"))
                .put("status", "active")
                .put("account_info", account.getJSONObject("account_info"))
                .put("bind_list", new JSONArray());
    }

    private JSONObject register(JSONObject body) throws JSONException {
        String email = body.optString("email");
        if (email.isEmpty() || body.optString("password").isEmpty()) return errorNum(1);
        if (accounts.containsKey(email)) return errorNum(2);
        return signIn(newAccount(email, body.getString("password"), body.optString("name")));
    }

    private JSONObject login(JSONObject body) throws JSONException {
        JSONObject account = accounts.get(body.optString("email"));
        if (account == null || !account.getString("password").equals(body.optString("password"))) {
            return errorNum(1);
        }
        return signIn(account);
    }

    /** An account per outside sign-in: the source and its user id name it. */
    private JSONObject oauthLogin(JSONObject body) throws JSONException {
        JSONObject oauth = body.optJSONObject("oauth_info");
        if (oauth == null) return errorNum(1);
        String id = oauth.optString("openid", oauth.optString("uid", oauth.optString("access_token", oauth.optString("auth_token"))));
        String key = body.optString("account_type") + ":" + id;
        JSONObject account = accounts.get(key);
        return signIn(account != null ? account : newAccount(key, "", ""));
    }

    /** A session's account; a purifier account's token ("PHILIPS:<id>:<token>") names one account per user id. */
    private JSONObject session(String token) throws JSONException {
        if (!token.startsWith("PHILIPS:")) return sessions.get(token);
        String key = token.substring(0, token.lastIndexOf(':'));
        return accounts.containsKey(key) ? accounts.get(key) : newAccount(key, "", "").put("userid", key);
    }

    private JSONObject setConfig(JSONObject body) throws JSONException {
        JSONObject account = session(body.optString("token"));
        if (account == null) return errorNum(3);
        account.put("account_info", body.getJSONObject("account_info"));
        return errorNum(0);
    }

    private JSONObject changePassword(JSONObject body) throws JSONException {
        JSONObject account = accounts.get(body.optString("email"));
        if (account == null || !account.getString("password").equals(body.optString("old_password"))) {
            return errorNum(1);
        }
        account.put("password", body.optString("new_password"));
        return errorNum(0);
    }

    private int knownEmail(String email) {
        return accounts.containsKey(email) ? 0 : 1;
    }

    private JSONObject deleteAccount(String token) throws JSONException {
        JSONObject account = sessions.remove(token);
        if (account == null) return errorNum(3);
        accounts.values().remove(account);
        sessions.values().removeIf(a -> a == account);
        return errorNum(0);
    }

    /** No code unlocks anything: payments are never taken here. */
    private JSONObject unlock(JSONObject body) throws JSONException {
        if (paid.contains(body.optString("udid"))) return errorNum(0);
        return errorNum(1).put("message", "This code is not valid.");
    }

    private JSONObject feeds(int pageIndex, int pageSize) throws JSONException {
        List<JSONObject> all = list(data.getJSONArray("feeds"));
        JSONArray page = new JSONArray();
        for (int i = pageIndex * pageSize; i < Math.min(all.size(), (pageIndex + 1) * pageSize); i++) {
            page.put(all.get(i));
        }
        return new JSONObject().put("feeds", page);
    }

    private static JSONObject zmtOk() throws JSONException {
        return new JSONObject().put("baseResponse", new JSONObject().put("code", 200).put("msg", "ok"));
    }

    /** A page (from 1) of the feed SDK's entries of the first asked category; data goes as a string. */
    private JSONObject zmtItems(JSONObject params) throws JSONException {
        String cat = params.getJSONArray("catIds").optString(0);
        int page = params.optInt("page", 1);
        int count = params.optInt("count", 10);
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject item : list(data.getJSONObject("zmt").getJSONArray("items"))) {
            if (cat.equals(item.getString("cat"))) all.add(item);
        }
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * count; i < Math.min(all.size(), page * count); i++) {
            JSONObject item = all.get(i);
            items.put(new JSONObject().put("type", item.getString("type"))
                    .put("data", item.getJSONObject("data").toString()));
        }
        return zmtOk().put("requestId", UUID.randomUUID().toString()).put("items", items);
    }

    /** A registration needs the device's push token. */
    private JSONObject registerPush(JSONObject body) throws JSONException {
        String token = body.optString("device_token");
        if (token.isEmpty()) return errorNum(1);
        pushRegistrations.put(token, body);
        return errorNum(0);
    }

    /*----------------------
     * Helpers
     * ----------------------*/

    private static JSONObject errorNum(int errorNum) throws JSONException {
        return new JSONObject().put("error_num", errorNum);
    }

    private static JSONObject error(int code, String message) {
        try {
            return errorNum(code).put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean has(JSONArray array, String value) {
        if (array == null) return false;
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) return true;
        }
        return false;
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optJSONObject(i));
        return list;
    }

    private static String format(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.1f", value);
    }

    /** The app reads times in this form, in the device's time zone (this JVM's). */
    private static SimpleDateFormat timeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
    }

    private static String time(Date date) {
        return timeFormat().format(date);
    }

    private static Date parseTime(String text) throws IOException {
        try {
            return timeFormat().parse(text);
        } catch (java.text.ParseException e) {
            throw new IOException("bad update_time: " + text, e);
        }
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
