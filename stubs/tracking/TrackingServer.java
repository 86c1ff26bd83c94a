/*
 * Stand-in for the tracking server, which can't be had here: a small HTTP server on this machine
 * that keeps each vehicle's fence in memory and answers the fence screen's two SafetyZone calls.
 */
package tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class TrackingServer {

    private final Map<String, String> fences = new ConcurrentHashMap<>();
    private final HttpServer server;

    private TrackingServer(String baseUrl) throws IOException {
        URI uri = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        handle(uri.getPath() + "http/SafetyZone/SetVehicleCircle.json", this::set);
        handle(uri.getPath() + "http/SafetyZone/GetVehicleCircle.json", this::get);
        server.start();
    }

    /** Starts the stand-in at the host and port of the given base URL. */
    public static TrackingServer start(String baseUrl) throws IOException {
        return new TrackingServer(baseUrl);
    }

    public void stop() {
        server.stop(0);
    }

    private String set(Map<String, String> params) {
        String vehicle = vehicle(params);
        int radii = Integer.parseInt(params.get("radii"));
        double lat = Double.parseDouble(params.get("lat"));
        double lon = Double.parseDouble(params.get("lon"));
        if (radii > 0) {
            fences.put(vehicle, "{\"radii\":" + radii + ",\"lon\":" + lon + ",\"lat\":" + lat + "}");
        } else {
            fences.remove(vehicle);
        }
        return "{\"msg\":\"操作成功\"}";
    }

    private String get(Map<String, String> params) {
        String fence = fences.get(vehicle(params));
        return fence == null ? "{\"msg\":\"未设置围栏\"}" : "{\"obj\":" + fence + "}";
    }

    private static String vehicle(Map<String, String> params) {
        return Integer.parseInt(params.get("vehicleId")) + "/" + Integer.parseInt(params.get("groupId"));
    }

    private void handle(String path, Function<Map<String, String>, String> answer) {
        server.createContext(path, exchange -> {
            String body;
            try {
                body = answer.apply(params(exchange));
            } catch (RuntimeException e) {
                body = "{\"msg\":\"参数错误\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
