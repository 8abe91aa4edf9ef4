// Replacement for AMap's web service, which can't be had here: a loopback HTTP server that answers
// the AMap search SDK's reverse geocoding, input tips and share requests from the place list in
// places.tsv beside it. pointSdkHere() is the setting that points the SDK at it: plain HTTP through
// this server as the JVM's HTTP proxy. The app's code keeps the SDK's defaults.
package amap.webservice;

import com.amap.api.services.core.ServiceSettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class AMapWebService {
    private static final double EARTH_RADIUS = 6371008.8;

    private final HttpServer server;
    private final List<String[]> places = new ArrayList<>();
    private final AtomicLong shortUrls = new AtomicLong(System.currentTimeMillis() % 100000);

    public AMapWebService() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                AMapWebService.class.getResourceAsStream("places.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) places.add(line.split("\t"));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void pointSdkHere() {
        ServiceSettings.getInstance().setProtocol(ServiceSettings.HTTP);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String json;
        if (path.endsWith("/geocode/regeo")) {
            json = regeo(form(body));
        } else if (path.endsWith("/assistant/inputtips")) {
            json = inputTips(form(body));
        } else if (path.endsWith("/shortaddress/transform")) {
            // The request is encrypted; a shortener only needs to mint a new URL for it.
            json = "{\"code\":\"1\",\"message\":\"Successful.\",\"transfer_url\":\"http://127.0.0.1:"
                    + server.getAddress().getPort() + "/s/" + Long.toString(shortUrls.incrementAndGet(), 36) + "\"}";
        } else {
            json = "{\"status\":\"0\",\"info\":\"INVALID_REQUEST\",\"infocode\":\"20000\"}";
        }
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The nearest listed place within the radius gives the address and city. */
    private String regeo(Map<String, String> params) {
        // Where AMap's service looks the point up itself, this one knows only the listed places. A
        // point with none within the radius (1000 m when unset) gets [] for address, city and
        // district.
        String[] location = params.getOrDefault("location", "0,0").split(",");
        double lng = Double.parseDouble(location[0]);
        double lat = Double.parseDouble(location[1]);
        double radius = Double.parseDouble(params.getOrDefault("radius", "1000"));
        String[] nearest = null;
        for (String[] place : places) {
            double d = distance(lat, lng, Double.parseDouble(place[2]), Double.parseDouble(place[3]));
            if (d <= radius) {
                radius = d;
                nearest = place;
            }
        }
        String address = nearest == null ? "[]" : quote(nearest[4] + nearest[5] + nearest[6] + nearest[1]);
        String city = nearest == null ? "[]" : quote(nearest[4]);
        String district = nearest == null ? "[]" : quote(nearest[5]);
        // The province field repeats the city, where AMap's service gives the province, and the
        // reply holds far fewer address fields than the service's.
        return "{\"status\":\"1\",\"info\":\"OK\",\"infocode\":\"10000\",\"regeocode\":{\"formatted_address\":"
                + address + ",\"addressComponent\":{\"country\":\"中国\",\"province\":" + city
                + ",\"city\":" + city + ",\"district\":" + district + "}}}";
    }

    /** Listed places whose names hold the keywords, held to the city when the query asks. */
    private String inputTips(Map<String, String> params) {
        String keywords = params.getOrDefault("keywords", "");
        String city = params.get("city");
        boolean cityLimit = "true".equals(params.get("citylimit")) && city != null && !city.isEmpty();
        StringBuilder tips = new StringBuilder();
        int count = 0;
        for (String[] place : places) {
            // Matching is a plain substring test on the name, with none of the service's fuzzier
            // matching, and empty keywords match every listed place.
            if (!place[1].contains(keywords) || (cityLimit && !place[4].equals(city))) continue;
            if (count++ > 0) tips.append(',');
            tips.append("{\"id\":").append(quote(place[0])).append(",\"name\":").append(quote(place[1]))
                    .append(",\"district\":").append(quote(place[4] + place[5]))
                    .append(",\"location\":\"").append(place[3]).append(',').append(place[2])
                    .append("\",\"address\":").append(quote(place[6])).append('}');
        }
        return "{\"status\":\"1\",\"info\":\"OK\",\"infocode\":\"10000\",\"count\":\"" + count
                + "\",\"tips\":[" + tips + "]}";
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
