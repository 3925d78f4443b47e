/*
 * Runs one TLS handshake as a Callable and always returns a ProbeResult, so a caller collecting
 * futures gets an answer for every probe. call opens a plain TCP socket with 5-second connect and
 * read limits and layers TLS over it. It offers the name only when one is given, then describes
 * the server's leaf certificate. Any exception along the way becomes a one-line failure text
 * instead of propagating.
 */
package ru.ralretec;

import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One TLS handshake of the Cloudflare diagnostic with address:port, offering serverName (null: no
 * name). Every certificate is accepted, so that a foreign one shows up in the outcome.
 */
public final class HandshakeProbe implements Callable {
    public final String address;
    public final int port;
    /**
     * Sent as SNI only when non-null, and copied unchanged into the ProbeResult.
     */
    public final String serverName;

    public HandshakeProbe(String address, int port, String serverName) {
        this.address = address;
        this.port = port;
        this.serverName = serverName;
    }

    /** Never throws: the outcome is "ok" with the certificate's names, or a short failure reason. */
    @Override
    public Object call() {
        String outcome;
        // try-with-resources closes the plain socket on every path, including when the handshake
        // throws before socket.close() below is reached.
        try (Socket raw = new Socket()) {
            raw.connect(CloudflareDiagnostic.connectTo(address, port), 5000);
            // Bounds each read during the handshake to 5 seconds, so a server that accepts TCP but
            // never answers ends as a failure instead of blocking.
            raw.setSoTimeout(5000);
            SSLContext tls = SSLContext.getInstance("TLS");
            // The check methods below throw nothing, so the handshake completes whatever chain the
            // server presents.
            tls.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String type) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String type) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            // autoClose true means closing the TLS socket also closes raw; address and port name
            // the peer for the session.
            SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(raw, address, port, true);
            SSLParameters params = socket.getSSLParameters();
            // An empty list sends no server_name extension; an invalid name makes SNIHostName
            // throw, which lands in the catch as a failure outcome.
            params.setServerNames(serverName == null ? Collections.emptyList()
                    : Collections.singletonList(new SNIHostName(serverName)));
            socket.setSSLParameters(params);
            socket.startHandshake();
            // Index 0 of the peer chain is the server's own certificate, not an issuer.
            X509Certificate cert = (X509Certificate) socket.getSession().getPeerCertificates()[0];
            StringBuilder sb = new StringBuilder("ok  ").append(cert.getSubjectX500Principal().getName());
            if (cert.getSubjectAlternativeNames() != null) {
                sb.append("  SAN");
                // Each entry is a two-element list of type code and value, and only the value is
                // printed, e.g. ok  CN=a.test  SAN a.test b.test  issuer CN=Test CA.
                for (List name : cert.getSubjectAlternativeNames()) {
                    sb.append(' ').append(name.get(1));
                }
            }
            outcome = sb.append("  issuer ").append(cert.getIssuerX500Principal().getName()).toString();
            socket.close();
        } catch (Exception e) {
            String why = e.getMessage();
            // Keeps only the first line of the message; a null message falls back to the class
            // name, e.g. failed: SocketTimeoutException.
            outcome = "failed: " + (why == null ? e.getClass().getSimpleName() : why.split("\n")[0]);
        }
        return new ProbeResult(address, port, serverName, outcome);
    }
}
