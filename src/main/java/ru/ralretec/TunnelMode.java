package ru.ralretec;

/** The tunnel the user picked; Auto tries Cloudflare, then Psiphon. */
public enum TunnelMode {
    Auto,
    Warp,
    ZeroTrust,
    Psiphon
}
