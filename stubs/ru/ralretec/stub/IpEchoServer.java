package ru.ralretec.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the four public-IP echo services (www.cloudflare.com/cdn-cgi/trace, api.country.is,
 * ipwho.is, api.ipify.org): one HTTP server on 127.0.0.1 answering GET /<host><path> in each
 * service's format with the caller's address. Point the app at it with HttpSession.baseUrl = start().
 */
public final class IpEchoServer {
    /** The location reported for every caller. */
    public static final String LOC = "NL";
    /** Services (by host) switched to fail: "500" answers an error status, "noip" an answer without the address. */
    public static final Map<String, String> failing = new ConcurrentHashMap<>();
    private static HttpServer server;

    /** Starts the server once; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", IpEchoServer::answer);
            server.start();
        }
        return url();
    }

    public static String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestURI().getPath().substring(1).split("/", 2)[0];
        String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        String mode = failing.getOrDefault(host, "");
        String ipField = mode.equals("noip") ? "" : "\"ip\":\"" + ip + "\",";
        String body;
        switch (host) {
            case "www.cloudflare.com":
                body = "fl=1f1\nh=" + host + "\n" + (ipField.isEmpty() ? "" : "ip=" + ip + "\n") + "colo=AMS\nloc=" + LOC + "\nwarp=off\n";
                break;
            case "api.country.is":
                body = "{" + ipField + "\"country\":\"" + LOC + "\"}";
                break;
            case "ipwho.is":
                body = "{" + ipField + "\"success\":true,\"type\":\"IPv4\",\"country_code\":\"" + LOC + "\"}";
                break;
            case "api.ipify.org":
                body = ipField.isEmpty() ? "" : ip;
                break;
            default:
                body = null;
        }
        // a failing service keeps its body, so only the status tells the failure
        int status = body == null ? 404 : mode.equals("500") ? 500 : 200;
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
