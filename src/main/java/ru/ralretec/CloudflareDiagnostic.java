package ru.ralretec;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/** The Cloudflare diagnostic's ports, its address setting and its success test. */
public final class CloudflareDiagnostic {
    /** The edge's TLS ports that every address is probed on. */
    public static final List ports = Arrays.asList(443, 8443);

    /**
     * The setting: a reported address a.b.c.d is reached at {@code edgeOctet}.b.c.d on port +
     * {@code edgePortShift} (properties joe.cf.octet, joe.cf.portShift). Default: the address itself.
     */
    public static volatile String edgeOctet = System.getProperty("joe.cf.octet");
    public static volatile int edgePortShift = Integer.getInteger("joe.cf.portShift", 0);

    private CloudflareDiagnostic() {
    }

    /** Where the scan and the probes connect for a reported address and port. */
    public static InetSocketAddress connectTo(String address, int port) {
        String host = edgeOctet == null ? address : edgeOctet + address.substring(address.indexOf('.'));
        return new InetSocketAddress(host, port + edgePortShift);
    }

    /** True if a handshake with address under serverName succeeded on any port. */
    public static boolean handshakeOk(List results, String address, String serverName) {
        for (Object o : results) {
            ProbeResult r = (ProbeResult) o;
            if (RuntimeHelpers.areEqual(r.address, address) && RuntimeHelpers.areEqual(r.serverName, serverName)
                    && StringMatching.startsWith(r.outcome, "ok")) {
                return true;
            }
        }
        return false;
    }
}
