/*
 * Makes one EC key and self-signed certificate with keytool, then runs a selector thread that
 * accepts on each address:port given to listen and hands each connection to its own thread; the
 * key manager offers the certificate only when the requested server name is in that address's
 * allowed set, so any other name fails the handshake.
 */
package ru.ralretec.stub;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Stands in for Cloudflare's TLS edge (162.159.x.y), reached as 127.159.x.y once the diagnostic's
 * setting (CloudflareDiagnostic.edgeOctet, edgePortShift) points here. Each address:port it listens
 * on accepts TCP, and completes a TLS handshake only for the server names allowed there ("" = none
 * offered), with a self-signed certificate that the JDK's keytool makes with the given names.
 */
public final class TlsEdgeServer implements Closeable {
    private final Map<String, Set<String>> allowed = new ConcurrentHashMap<>();
    private final List<ServerSocketChannel> channels = new ArrayList<>();
    private final Selector selector = Selector.open();
    private final SSLContext tls;

    /** dname: the certificate's subject (also its issuer); dnsNames: its SAN entries. */
    public TlsEdgeServer(String dname, String... dnsNames) throws Exception {
        File file = new File(System.getProperty("java.io.tmpdir"), "edge" + System.nanoTime() + ".p12");
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
                "-J-XX:TieredStopAtLevel=1", "-genkeypair", "-alias", "edge", "-keyalg", "EC", "-groupname",
                "secp256r1", "-dname", dname, "-keystore", file.getPath(), "-storepass", "edgepass"));
        if (dnsNames.length > 0) cmd.addAll(Arrays.asList("-ext", "SAN=dns:" + String.join(",dns:", dnsNames)));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        if (p.waitFor() != 0) throw new IOException("keytool: " + new String(p.getInputStream().readAllBytes()));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, "edgepass".toCharArray());
        }
        file.delete();
        PrivateKey key = (PrivateKey) store.getKey("edge", "edgepass".toCharArray());
        X509Certificate[] chain = {(X509Certificate) store.getCertificate("edge")};
        tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(new KeyManager[]{new X509ExtendedKeyManager() {
            public String chooseServerAlias(String type, Principal[] issuers, Socket s) {
                return "EC".equals(type) && permits((SSLSocket) s) ? "edge" : null;
            }

            public String[] getServerAliases(String type, Principal[] issuers) {
                return null;
            }

            public X509Certificate[] getCertificateChain(String alias) {
                return chain;
            }

            public PrivateKey getPrivateKey(String alias) {
                return key;
            }

            public String[] getClientAliases(String type, Principal[] issuers) {
                return null;
            }

            public String chooseClientAlias(String[] type, Principal[] issuers, Socket s) {
                return null;
            }
        }}, null, null);
        Thread t = new Thread(this::acceptLoop, "TlsEdgeServer");
        t.setDaemon(true);
        t.start();
    }

    /** Listens on addr:port; the handshake completes only for these names ("" = none offered). */
    public void listen(String addr, int port, String... names) throws IOException {
        ServerSocketChannel ch = ServerSocketChannel.open();
        ch.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        ch.bind(new InetSocketAddress(addr, port));
        ch.configureBlocking(false);
        allowed.put(addr + ":" + port, Set.of(names));
        channels.add(ch);
        ch.register(selector, SelectionKey.OP_ACCEPT);
        selector.wakeup();
    }

    private boolean permits(SSLSocket s) {
        List<SNIServerName> asked = ((ExtendedSSLSession) s.getHandshakeSession()).getRequestedServerNames();
        String name = asked.isEmpty() ? "" : new String(asked.get(0).getEncoded());
        return allowed.get(s.getLocalAddress().getHostAddress() + ":" + s.getLocalPort()).contains(name);
    }

    private void acceptLoop() {
        try {
            while (true) {
                selector.select();
                for (SelectionKey k : selector.selectedKeys()) {
                    SocketChannel c = ((ServerSocketChannel) k.channel()).accept();
                    if (c != null) new Thread(() -> serve(c.socket())).start();
                }
                selector.selectedKeys().clear();
            }
        } catch (Exception closed) {
        }
    }

    private void serve(Socket raw) {
        try (Socket s = tls.getSocketFactory().createSocket(raw, null, true)) {
            s.setSoTimeout(5000);
            ((SSLSocket) s).startHandshake();
            // Reads at most one byte and then closes, never answering HTTP as the edge it stands
            // in for does.
            s.getInputStream().read();
        } catch (IOException refusedOrGone) {
        }
    }

    @Override
    public void close() throws IOException {
        selector.close();
        for (ServerSocketChannel ch : channels) ch.close();
    }
}
