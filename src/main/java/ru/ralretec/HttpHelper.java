package ru.ralretec;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class HttpHelper {
    private HttpHelper() {
    }

    /** GETs https://host + path (see HttpSession.baseUrl); the body on a 2xx answer, otherwise null. */
    public static String fetch(HttpSession session, String host, String path) {
        String base = HttpSession.baseUrl;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(base == null ? "https://" + host + path : base + "/" + host + path).openConnection();
            connection.setConnectTimeout(session.connectTimeoutMs);
            connection.setReadTimeout(session.readTimeoutMs);
            try {
                if (connection.getResponseCode() / 100 != 2) {
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The top-level JSON string field key of body; null if body is no JSON object or the field is missing, not a string or empty. */
    public static String extractField(String body, String key) {
        try {
            Object value = new JSONObject(body).opt(key);
            return value instanceof String && !((String) value).isEmpty() ? (String) value : null;
        } catch (Exception e) {
            return null;
        }
    }
}
