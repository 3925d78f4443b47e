package ru.ralretec;

/** Settings shared by the public-IP requests: timeouts, and where the requests go. */
public final class HttpSession {
    /** When set (e.g. "http://127.0.0.1:8080"), fetch GETs base + "/" + host + path instead of https://host + path. */
    public static volatile String baseUrl;

    public final int connectTimeoutMs = 5000;
    public final int readTimeoutMs = 8000;
}
