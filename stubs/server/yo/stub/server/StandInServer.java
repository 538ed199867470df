package yo.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server, for runs and tests only (not the real service): a JDK HTTP server
 * on 127.0.0.1 answering from a data file of locations, read again on every request.
 * GET /location?...&id=<id> or &lat=&lon= (nearest) gives {"l": node}; an unknown id gives
 * {"error": {"id": "notFound", ...}}. GET /weather/current?location=<id> gives the location's
 * current weather from its "weather" node, with its digest (and its city's for a district). GET /files/<name> serves
 * a file of filesDir.
 */
public class StandInServer {
    private final HttpServer myServer;
    private final File myLocationsFile;
    private final File myFilesDir;

    private StandInServer(File locationsJson, File filesDir) throws IOException {
        myLocationsFile = locationsJson;
        myFilesDir = filesDir;
        myServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        myServer.createContext("/", this::handle);
    }

    public static StandInServer start(File locationsJson, File filesDir) throws IOException {
        StandInServer server = new StandInServer(locationsJson, filesDir);
        server.myServer.start();
        return server;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + myServer.getAddress().getPort();
    }

    public void stop() {
        myServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String type = "application/json";
        byte[] body;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/files/")) {
                File file = new File(myFilesDir, path.substring("/files/".length()));
                type = "application/octet-stream";
                body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                if (!file.isFile()) code = 404;
            } else if (path.equals("/location")) {
                body = location(query).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/weather/current")) {
                body = weather(query).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                body = error("notFound", "no such path " + path).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 500;
            type = "text/plain";
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject location(Map<String, String> query) throws Exception {
        JSONArray locations = readLocations();
        JSONObject node = null;
        if (query.containsKey("id")) {
            node = find(locations, query.get("id"));
        } else if (query.containsKey("lat") && query.containsKey("lon")) {
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            double best = Double.MAX_VALUE;
            for (int i = 0; i < locations.length(); i++) {
                JSONObject o = locations.getJSONObject(i);
                double dLat = o.getDouble("latitude") - lat;
                double dLon = (o.getDouble("longitude") - lon) * Math.cos(Math.toRadians(lat));
                if (dLat * dLat + dLon * dLon < best) {
                    best = dLat * dLat + dLon * dLon;
                    node = o;
                }
            }
        }
        if (node == null) return error("notFound", "Location not found, id=" + query.get("id"));
        JSONObject city = find(locations, node.optString("city", null));
        if (city != null) node.put("e_city_digest", city.optString("e_digest"));
        return new JSONObject().put("l", node);
    }

    private JSONObject weather(Map<String, String> query) throws Exception {
        JSONArray locations = readLocations();
        JSONObject node = find(locations, query.get("location"));
        if (node == null) return error("notFound", "Location not found, id=" + query.get("location"));
        JSONObject location = new JSONObject().put("id", node.getString("id"));
        location.put("digest", new JSONObject().put("value", node.optString("e_digest")));
        JSONObject city = find(locations, node.optString("city", null));
        if (city != null) location.put("cityDigest", new JSONObject().put("value", city.optString("e_digest")));
        JSONObject current = node.getJSONObject("weather");
        return new JSONObject().put("location", location)
                .put("updateTime", System.currentTimeMillis())
                .put("temperature", new JSONObject().put("value", current.get("temperature")))
                .put("pressure", new JSONObject().put("value", current.get("pressure")))
                .put("sky", new JSONObject().put("description", current.get("sky")));
    }

    private JSONArray readLocations() throws IOException, JSONException {
        String text = new String(Files.readAllBytes(myLocationsFile.toPath()), StandardCharsets.UTF_8);
        return new JSONObject(text).getJSONArray("locations");
    }

    /**
     * A bare numeric id is a geonames id: "5128581" finds "gn:5128581".
     */
    private static JSONObject find(JSONArray locations, String id) throws JSONException {
        if (id == null) return null;
        if (id.matches("\\d+")) id = "gn:" + id;
        for (int i = 0; i < locations.length(); i++) {
            if (id.equals(locations.getJSONObject(i).getString("id"))) return locations.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject error(String id, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("id", id).put("message", message));
    }

    /**
     * Each name=value pair, decoded; a name without '=' gets "".
     */
    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }
}
