package ru.ralretec;

/** One handshake of the diagnostic; outcome starts with "ok" on success. */
public final class ProbeResult {
    public final String address;
    public final int port;
    /** The name offered, or null for none. */
    public final String serverName;
    public final String outcome;

    public ProbeResult(String address, int port, String serverName, String outcome) {
        this.address = address;
        this.port = port;
        this.serverName = serverName;
        this.outcome = outcome;
    }
}
