/*
 * Starts an HTTP server on the loopback address with port 0, so the system picks a free port, and
 * serves every request from eight pooled threads. Each request is handled the same way. The first
 * path segment is taken as the original host and the rest as the path. The fields of a POST body
 * are merged into the query, overwriting any query entry with the same name. route then tests path
 * patterns in a fixed order, and the first match wins, so the catch-all z/x/y tile rule must stay
 * last. The answer's handler name is counted for hits(). HEAD gets headers only, and any
 * RuntimeException becomes a 500 carrying the exception text.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for every server the app calls (its registration, alert, weather, zip code,
 * temperature, station-status, radar index and tile, help and log servers, and the public
 * forecast API), none of which can be reached here. It listens on 127.0.0.1 with a free port and is
 * started in-process by the tests and the launcher. With the app's serverOverride setting set to
 * {@link #url()}, a request for https://host/path?query arrives as /host/path?query; the answer is
 * computed from the request and the small data files in stubs/server/data, in the format the app's
 * parsers read.
 */
public final class StandInServer {
    private final HttpServer server;
    final Data data;
    private final Map<String, Integer> hits = new LinkedHashMap<>();

    private StandInServer(HttpServer server, Data data) {
        this.server = server;
        this.data = data;
    }

    /** Starts a server on 127.0.0.1 with a free port, reading data from stubs/server/data. */
    public static StandInServer start() throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        StandInServer standIn = new StandInServer(http, Data.load(new File(projectDir(), "stubs/server/data"),
                new File(projectDir(), "src/main/res/raw")));
        http.createContext("/", standIn::handle);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        return standIn;
    }

    static File projectDir() {
        File dir = new File("").getAbsoluteFile();
        while (dir != null && !new File(dir, "stubs/server/data").isDirectory())
            dir = dir.getParentFile();
        return dir != null ? dir : new File("").getAbsoluteFile();
    }

    /** The value for the app's serverOverride setting, e.g. http://127.0.0.1:41234 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** How many requests reached each handler, by name (e.g. "register", "tile.radar"). */
    public synchronized int hits(String handler) {
        return hits.getOrDefault(handler, 0);
    }

    private volatile int temperatureMapStations = -1;

    /** For tests: the temperature map lists only the first {@code count} stations of the data (all when negative). */
    public void limitTemperatureMap(int count) {
        temperatureMapStations = count;
    }

    private synchronized void count(String handler) {
        hits.merge(handler, 1, Integer::sum);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String raw = exchange.getRequestURI().getRawPath();
            String rest = raw.startsWith("/") ? raw.substring(1) : raw;
            int slash = rest.indexOf('/');
            String host = slash < 0 ? rest : rest.substring(0, slash);
            String path = slash < 0 ? "/" : URLDecoder.decode(rest.substring(slash), "UTF-8");
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                query.putAll(parseQuery(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            }
            Request request = new Request(exchange.getRequestMethod(), host, path, query);
            Response response = route(request);
            count(response.handler);
            byte[] body = "HEAD".equalsIgnoreCase(request.method) ? new byte[0] : response.body;
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (RuntimeException e) {
            byte[] body = ("Server error: " + e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private Response route(Request r) {
        String p = r.path;
        if (p.endsWith("/register.pl")) return Registration.answer(r, data);
        if (p.endsWith("/find_fips.pl")) return Alerts.findFips(r, data);
        if (p.endsWith("fips_alerts.txt")) return Alerts.fipsList(data);
        if (p.contains("/alerts/") && p.endsWith(".json")) return Alerts.alertFile(r, data);
        if (p.endsWith("/weather.pl")) return Weather.conditions(r, data);
        if (p.endsWith("weather_help.json")) return Response.text("help.weather", data.weatherHelp, "application/json");
        if (p.endsWith("/zipcode.pl")) return Weather.zipCode(r, data);
        if (p.contains("setcurtemp")) return Weather.temperatureMap(data, temperatureMapStations);
        if (p.endsWith("Status.txt")) return Response.text("station-status", data.stationStatus, "text/plain");
        if (p.endsWith("diagnostics.htm")) return Response.text("diagnostics", "<html><body>OK</body></html>", "text/html");
        if (p.endsWith("/applog.pl")) return Registration.appLog(r);
        if (p.endsWith("app-help.htm")) return Response.text("help.online", "<html><body><h1>Radar Now help</h1>"
                + "<p>Online help is answered by the stand-in server.</p></body></html>", "text/html");
        if (r.host.equals("api.weather.gov")) return Weather.forecast(r, data);
        if (p.endsWith("_overlayfiles.txt")) return Radar.noaaIndex(r, data);
        if (p.contains("/times/") && p.endsWith(".json")) return Radar.backupIndex(r, data);
        if (p.contains("/radarimg/") || p.startsWith("/RadarImg/")) return Radar.stationImage(r, data);
        if (r.host.equals("dd.weather.gc.ca")) return Radar.canadaImage(r, data);
        if (p.endsWith("getutc.pl") || p.endsWith("getutc.txt")) return Radar.fullViewIndex(r);
        if (p.endsWith("/ows") || p.endsWith("/radar.pl")) return Radar.fullViewTile(r, data);
        if (p.contains("/county/") || p.contains("/tiles/top/")) return Tiles.countyTile(r, data);
        Response tile = Tiles.baseTile(r, data);
        if (tile != null) return tile;
        return Response.notFound();
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                map.put(key, value);
            } catch (Exception e) {
                map.put(pair, "");
            }
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** One request: method, original host, path and the query (plus form fields of a POST). */
    static final class Request {
        final String method;
        final String host;
        final String path;
        final Map<String, String> query;

        Request(String method, String host, String path, Map<String, String> query) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
        }

        String param(String name, String fallback) {
            String value = query.get(name);
            return value == null ? fallback : value;
        }
    }

    /** One answer, with the name of the handler that made it. */
    static final class Response {
        final String handler;
        final int status;
        final byte[] body;
        final String contentType;

        Response(String handler, int status, byte[] body, String contentType) {
            this.handler = handler;
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Response text(String handler, String text, String contentType) {
            return new Response(handler, 200, text.getBytes(StandardCharsets.UTF_8), contentType + "; charset=utf-8");
        }

        static Response image(String handler, byte[] bytes, String type) {
            return new Response(handler, 200, bytes, "image/" + type);
        }

        static Response notFound() {
            return new Response("not-found", 404, "Not found".getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }
}
