// Stand-in for the app's own push-registration server (not to be had here): a small HTTP server
// on this machine. DeviceRegistrar POSTs the device's JSON to <server_url>push/api-user/; the
// server keeps it under its gcm_regid and answers with the stored record and its number.
// Start it with: java stubs/push/PushServer.java [port]   (port 8765, as R.string.server_url says)
package push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer {
    private static final Pattern REG_ID = Pattern.compile("\"gcm_regid\"\\s*:\\s*\"([^\"]+)\"");
    private final Map<String, String> devices = new LinkedHashMap<>();
    private final HttpServer server;

    public PushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/push/api-user/", this::register);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher regId = REG_ID.matcher(body);
        if (!"POST".equals(exchange.getRequestMethod()) || !regId.find()) {
            answer(exchange, 400, "{\"error\":\"POST a device with its gcm_regid\"}");
            return;
        }
        String answer;
        synchronized (devices) {
            devices.put(regId.group(1), body);
            int number = new ArrayList<>(devices.keySet()).indexOf(regId.group(1)) + 1;
            answer = "{\"id\":" + number + ",\"device\":" + devices.get(regId.group(1)) + "}";
        }
        answer(exchange, 200, answer);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new PushServer(port).start();
        System.out.println("Push server listening on http://localhost:" + port + "/push/api-user/");
    }
}
