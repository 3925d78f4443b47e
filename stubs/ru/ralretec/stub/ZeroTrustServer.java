package ru.ralretec.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a Zero Trust sign-in service on 127.0.0.1: a team's Access sign-in page
 * (GET /access/TEAM/warp, a form; GET /access/TEAM/login?email=… issues an Access token and hands
 * it back by redirecting to APP-SCHEME://TEAM-HOST/auth?token=…) and the client API's device
 * registration (POST /reg: a token it issued, sent as CF-Access-Jwt-Assertion, gets a
 * registration whose config names this machine as the endpoint; any other a 403 error JSON).
 * Point the app at it: signInUrl = start() + "/access/%s/warp", enrolmentUrl = start() + "/reg".
 */
public final class ZeroTrustServer {
    /** Access tokens issued and not revoked. */
    public static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static HttpServer server;

    /** Starts the server once; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/access/", ZeroTrustServer::signIn);
            server.createContext("/reg", ZeroTrustServer::register);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void signIn(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String query = exchange.getRequestURI().getQuery();
        if (path.length == 4 && path[3].equals("login") && query != null && query.startsWith("email=")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            exchange.getResponseHeaders().add("Location",
                    "com.cloudflare.warp://" + path[2] + ".cloudflareaccess.com/auth?token=" + token);
            send(exchange, 302, "");
        } else if (path.length == 4 && path[3].equals("warp")) {
            send(exchange, 200, "<html><body><h1>Sign in to " + path[2] + "</h1><form action=\"login\">"
                    + "<input name=\"email\" type=\"email\"><button>Sign in</button></form></body></html>");
        } else {
            send(exchange, 404, "not found");
        }
    }

    private static void register(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("CF-Access-Jwt-Assertion");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!exchange.getRequestMethod().equals("POST") || !body.contains("\"key\"")) {
            send(exchange, 400, "{\"success\":false,\"errors\":[{\"code\":400,\"message\":\"Bad request\"}]}");
        } else if (token == null || !tokens.contains(token)) {
            send(exchange, 403, "{\"success\":false,\"errors\":[{\"code\":1003,\"message\":\"Invalid Access token\"}]}");
        } else {
            send(exchange, 200, "{\"id\":\"" + UUID.randomUUID() + "\",\"token\":\"" + UUID.randomUUID() + "\",\"config\":{"
                    + "\"peers\":[{\"public_key\":\"" + UUID.nameUUIDFromBytes(token.getBytes()) + "\","
                    + "\"endpoint\":{\"v4\":\"127.0.0.1:0\",\"v6\":\"[::1]:0\"}}],"
                    + "\"interface\":{\"addresses\":{\"v4\":\"172.16.0.2\",\"v6\":\"fd01::2\"}}}}");
        }
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", text.startsWith("{") ? "application/json" : "text/html");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
