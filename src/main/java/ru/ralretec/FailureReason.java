package ru.ralretec;

/** Why a connection failed. HomeFragment maps the ordinals, so the order is fixed. */
public enum FailureReason {
    Other,
    NotEnrolled,
    Cloudflare,
    Psiphon,
    TunnelStopped
}
