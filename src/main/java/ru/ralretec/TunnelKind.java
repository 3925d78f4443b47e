package ru.ralretec;

/** The tunnel that carries the connection. HomeFragment maps the ordinals, so the order is fixed. */
public enum TunnelKind {
    None,
    Cloudflare,
    Psiphon
}
