/*
 * Stand-in for the game's portal server, not the real one: a small HTTP server on this machine that
 * answers /help, /community and /login in the page format the MIDlet reads, one item a line with
 * fields split by '|'. Messages and users live in memory only.
 * Run: java stubs/PortalServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PortalServer {
    private static final List<String> messages = new ArrayList<>();
    private static final Map<String, Integer> userIds = new HashMap<>();
    private static String base;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        base = "http://localhost:" + port + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PortalServer::handle);
        server.start();
        System.out.println("Portal server on " + base);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = exchange.getRequestMethod().equals("POST");
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        StringBuilder page = new StringBuilder();
        if (path.equals("/help")) {
            page.append("t|Help\n")
                .append("t|Play opens the game menu. Move the cursor with the arrows or 1-9, place a stone with fire or 5.\n")
                .append("t|Five stones in a row, across, down or diagonally, win.\n")
                .append("a|Community|").append(base).append("community\n");
        } else if (path.equals("/community")) {
            if (post && "1".equals(params.get("clear"))) {
                messages.clear();
            }
            String msg = params.getOrDefault("msg", "").replaceAll("[|\r\n]", " ").trim();
            if (!msg.isEmpty()) {
                messages.add(msg);
            }
            page.append("t|Community: ").append(messages.size()).append(" messages\n");
            for (String m : messages) {
                page.append("t|").append(m).append('\n');
            }
            page.append("f|get|").append(base).append("community\n")
                .append("i|Message|msg|\n")
                .append("s|Send\n")
                .append("a|Clear|").append(base).append("community|clear=1\n");
        } else if (path.equals("/login")) {
            String user = params.getOrDefault("user", "").replaceAll("[|\r\n]", " ").trim();
            if (post && !user.isEmpty() && !params.getOrDefault("password", "").isEmpty()) {
                userIds.putIfAbsent(user, userIds.size() + 1);
                exchange.getResponseHeaders().add("X-User", user);
                exchange.getResponseHeaders().add("X-User-Id", String.valueOf(userIds.get(user)));
                exchange.getResponseHeaders().add("X-Session", UUID.randomUUID().toString());
                page.append("t|Welcome ").append(user).append('\n');
            } else {
                if (post) {
                    page.append("t|Please enter both user and password.\n");
                }
                page.append("f|post|").append(base).append("login\n")
                    .append("i|User|user|\n")
                    .append("i|Password|password|\n")
                    .append("s|Login\n");
            }
        } else {
            send(exchange, 404, "t|Not found\n");
            return;
        }
        send(exchange, 200, page.toString());
    }

    private static void send(HttpExchange exchange, int status, String page) throws IOException {
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String data) {
        Map<String, String> params = new HashMap<>();
        if (data != null && !data.isEmpty()) {
            for (String pair : data.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
