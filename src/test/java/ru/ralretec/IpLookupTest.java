package ru.ralretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;

import android.widget.TextView;

import com.joevpn.app.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.ralretec.stub.IpEchoServer;

@RunWith(RobolectricTestRunner.class)
public class IpLookupTest {
    @Before
    public void useStandIn() throws Exception {
        HttpSession.baseUrl = IpEchoServer.start();
        // The failing map is static and shared across tests, so it is emptied first.
        IpEchoServer.failing.clear();
        VpnStateHolder.state.setValue(DisconnectedState.INSTANCE);
    }

    private static String text(int id) {
        return ((TextView) AppDriver.topActivity().findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return AppDriver.topActivity().getString(id);
    }

    private static void tapShows(String expected) {
        AppDriver.tap("ip_card");
        // The lookup runs asynchronously; waiting for the exact text also proves that the earlier
        // result was replaced.
        AppDriver.waitUntil(() -> expected.equals(text(R.id.ip_value)), 10000);
    }

    @Test
    public void tapOnIpCardShowsAddressAndLocation() {
        AppDriver.launch();
        for (String host : new String[] {"www.cloudflare.com", "api.country.is", "ipwho.is", "api.ipify.org"}) {
            // Every service fails, so the lookup at launch ends in not found.
            IpEchoServer.failing.put(host, "500");
        }
        // the lookup at start finds nothing, so only the tap's lookup can show the address
        AppDriver.waitUntil(() -> text(R.id.ip_value).equals(string(R.string.joe_ip_not_found)), 10000);
        // Cleared only after the launch lookup has settled, so the address can come only from the
        // tap.
        IpEchoServer.failing.clear();
        tapShows("127.0.0.1 · NL");
        assertEquals(string(R.string.joe_ip_label_disconnected), text(R.id.ip_label));
    }

    @Test
    public void failingServicesFallBackToTheNextDownToNotFound() {
        AppDriver.launch();
        IpEchoServer.failing.put("www.cloudflare.com", "500");
        tapShows("127.0.0.1 · NL");
        // "noip" makes api.country.is answer without an address, so the lookup moves on to
        // ipwho.is, which still reports NL.
        IpEchoServer.failing.put("api.country.is", "noip");
        tapShows("127.0.0.1 · NL");
        IpEchoServer.failing.put("ipwho.is", "500");
        // With ipwho.is down too, api.ipify.org gives the address alone.
        tapShows("127.0.0.1");
        IpEchoServer.failing.put("api.ipify.org", "noip");
        // All four services fail, so the card shows not found.
        tapShows(string(R.string.joe_ip_not_found));
    }

    private static void flipLooksUpAfter1500ms(Object state, int label) {
        VpnStateHolder.state.setValue(state);
        AppDriver.idle();
        // At 1499 ms the lookup has not started: neither the looking text nor the new label shows.
        ShadowLooper.idleMainLooper(1499, TimeUnit.MILLISECONDS);
        assertNotEquals(string(R.string.joe_ip_looking), text(R.id.ip_value));
        assertNotEquals(string(label), text(R.id.ip_label));
        // The last millisecond reaches 1500 ms, and the lookup runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        AppDriver.waitUntil(() -> text(R.id.ip_label).equals(string(label))
                && text(R.id.ip_value).equals("127.0.0.1 · NL"), 10000);
    }

    @Test
    public void lookupRunsByItself1500msAfterConnectOrDisconnect() {
        AppDriver.launch();
        AppDriver.waitUntil(() -> text(R.id.ip_value).equals("127.0.0.1 · NL"), 10000);
        flipLooksUpAfter1500ms(new ConnectedState(TunnelKind.Cloudflare), R.string.joe_ip_label_connected);
        flipLooksUpAfter1500ms(DisconnectedState.INSTANCE, R.string.joe_ip_label_disconnected);
    }

    /** One lookup against a server answering each host in bodies with its body, and any other with 500. */
    private static IpInfo lookup(Map<String, String> bodies) throws Exception {
        // Port 0 picks a free port; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            // The first path segment names the host, so /api.country.is/... is answered with
            // bodies.get("api.country.is"). A host not in the map gets 500 with an empty body.
            String body = bodies.get(x.getRequestURI().getPath().substring(1).split("/", 2)[0]);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(body == null ? 500 : 200, bytes.length);
            x.getResponseBody().write(bytes);
            x.close();
        });
        server.start();
        try {
            HttpSession.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            return (IpInfo) new IpLookupCoroutine(new HttpSession(), null).invoke(null, null);
        } finally {
            // Stopped in finally, so the port is released even when the lookup throws.
            server.stop(0);
        }
    }

    @Test
    public void traceParsing() throws Exception {
        IpInfo last = lookup(Map.of("www.cloudflare.com", "ip=10.0.0.1\r\nloc=DE\rno line\nip= 10.0.0.9 \nloc=FR\n"));
        assertEquals("10.0.0.9 FR", last.ip + " " + last.location);
        // A blank ip counts as no answer, so the lookup falls through to api.country.is.
        IpInfo blank = lookup(Map.of("www.cloudflare.com", "ip= \nloc=DE\n", "api.country.is", "{\"ip\":\"10.0.0.2\",\"country\":\"US\"}"));
        assertEquals("10.0.0.2 US", blank.ip + " " + blank.location);
        IpInfo noLoc = lookup(Map.of("www.cloudflare.com", "ip=10.0.0.3=x\n"));
        assertEquals("10.0.0.3=x ", noLoc.ip + " " + noLoc.location);
    }

    @Test
    public void extractFieldReadsTopLevelNonEmptyStrings() {
        // Only top-level, non-empty string fields count: the empty country, the number n and the
        // nested c all yield null, as do a missing key and a body that is not JSON.
        String body = "{ \"ip\" : \"10.0.0.4\", \"country\": \"\", \"n\": 5, \"o\": {\"c\": \"NL\"} }";
        assertEquals("10.0.0.4", HttpHelper.extractField(body, "ip"));
        assertNull(HttpHelper.extractField(body, "country"));
        assertNull(HttpHelper.extractField(body, "n"));
        assertNull(HttpHelper.extractField(body, "c"));
        assertNull(HttpHelper.extractField(body, "missing"));
        assertNull(HttpHelper.extractField("10.0.0.4", "ip"));
    }
}
