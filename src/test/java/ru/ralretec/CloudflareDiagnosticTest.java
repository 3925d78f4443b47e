/*
 * Runs the settings screen's network diagnostic against local TLS listeners and checks the report
 * it shows in a dialog. Each test opens TlsEdgeServer listeners on loopback addresses that match
 * the probed ones, with first octet 127 instead of 162 and ports raised by SHIFT. It chooses which
 * server names each listener completes a handshake for, then reads the per-probe lines and the
 * closing verdict. The diagnostic redirect and the team preference must be set before the activity
 * launches, so openSettings does both first.
 */
package ru.ralretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.joevpn.app.MainActivity;
import com.joevpn.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.ralretec.stub.TlsEdgeServer;

/** Conscrypt off: the stand-in's SunJSSE cannot start while Conscrypt is the first provider. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudflareDiagnosticTest {
    private static final String OWN = "consumer-masque.cloudflareclient.com";
    /**
     * Subject of the certificate the edge tests present; OWN is also passed as its name list.
     */
    private static final String CF = "CN=" + OWN + ", O=Cloudflare";
    private static final String EDGE = "127.159.197.2";
    private static final String DEFAULT = "127.159.198.2";
    /**
     * Added to 443 and 8443, so a probe of port 443 lands on 20443, where the listeners are
     * opened.
     */
    private static final int SHIFT = 20000;
    /**
     * Created only by tests that need a listener; nothingAnswers leaves it null, so every probe is
     * refused.
     */
    private TlsEdgeServer edge;

    @After
    public void stop() throws Exception {
        // Tests without a listener leave edge null, hence the check.
        if (edge != null) edge.close();
    }

    private static MainActivity openSettings(String team) {
        // Both fields are static, so each test sets them again before launch to keep the probes on
        // loopback.
        CloudflareDiagnostic.edgeOctet = "127";
        CloudflareDiagnostic.edgePortShift = SHIFT;
        // commit writes synchronously, so the team is stored before the activity reads it.
        RuntimeHelpers.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("joe_zt_team", team).commit();
        MainActivity main = AppDriver.launch();
        AppDriver.tap("open_settings");
        return main;
    }

    /** Settings, then the diagnostic row: the report writeLog shows. */
    private static String diagnose(String team) {
        MainActivity main = openSettings(team);
        // Taps the diagnostic row by its visible title.
        AppDriver.tap(main.getString(R.string.joe_cf_diag_title));
        // The report dialog appears only once every probe has finished, so the wait allows up to
        // 60 seconds.
        AppDriver.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 60000);
        TextView shown = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        return shown.getText().toString();
    }

    /**
     * Pads the name to 38 columns, so "acme" is followed by 34 spaces before the outcome. A name
     * of 39 characters or more gets no padding, which is why onlyTeamNameAnswers builds its
     * expected line by hand.
     */
    private static String line(int port, String name, String outcome) {
        return String.format("  %d  %-38s%s", port, name, outcome);
    }

    private static String verdict(String report) {
        // 14 is the length of "-- verdict --\n", so the result starts right after that header.
        return report.substring(report.indexOf("-- verdict --\n") + 14);
    }

    @Test
    public void nothingAnswers() {
        // No listener exists, so every connection is refused.
        String report = diagnose("acme");

        assertTrue(report, report.contains("team: acme\n\n-- consumer range, TCP only --\n"
                + "none of 48 sampled addresses in 162.159.198-199 answered\n\n"));
        StringBuilder expected = new StringBuilder();
        // Sampling finds nothing, so only the two fixed addresses are probed, each on two ports
        // with four names: 16 lines in this order.
        for (String addr : new String[]{"197.2  (Zero Trust edge - the control)", "198.2  (consumer default)"}) {
            expected.append("-- 162.159.").append(addr).append('\n');
            for (int port : new int[]{443, 8443}) {
                for (String name : new String[]{"acme", OWN, "www.speedtest.net", "(no name offered)"}) {
                    expected.append(line(port, name, "failed: Connection refused\n"));
                }
            }
            expected.append('\n');
        }
        // The block must follow a blank line and be followed directly by the verdict header.
        assertTrue(report.contains("\n\n" + expected + "-- verdict --\nThe Zero Trust edge did not answer either"));
    }

    @Test
    public void ownNameAnswers() throws Exception {
        edge = new TlsEdgeServer(CF, OWN);
        // The edge answers only for the team name, and the default address only for OWN.
        edge.listen(EDGE, SHIFT + 443, "acme");
        edge.listen(DEFAULT, SHIFT + 443, OWN);

        String report = diagnose("acme");

        // The subject is printed without the space after the comma, followed by the SAN entry.
        assertTrue(report, report.contains(line(443, OWN, "ok  CN=" + OWN + ",O=Cloudflare  SAN " + OWN)));
        assertTrue(verdict(report).startsWith("A consumer address completed the handshake under its own name"));
    }

    @Test
    public void onlyTeamNameAnswers() throws Exception {
        // A certificate with the offered name is no warning, even without "cloudflare".
        String team = "a-long-zero-trust-team-name.example.org";
        // A certificate whose CN is the team name and which has no name list, so the report line
        // shows its issuer rather than a SAN.
        edge = new TlsEdgeServer("CN=" + team);
        // The empty name lets the edge also complete a handshake that offers no name.
        edge.listen(EDGE, SHIFT + 443, team, "");
        edge.listen(DEFAULT, SHIFT + 443, team);

        String report = diagnose(team);

        // The team name is 39 characters, one more than the field width, so the outcome follows it
        // with no space.
        assertTrue(report, report.contains("\n  443  " + team + "ok  CN=" + team + "  issuer CN=" + team + "\n"));
        assertTrue(report.contains(line(443, "(no name offered)", "ok  CN=" + team)));
        assertTrue(verdict(report).startsWith("A consumer address completed the handshake under the Zero Trust"
                + " name but not under its own. ⇒ THE NAME IS WHAT IS BLOCKED"));
    }

    @Test
    public void noNameAnswersWhileTheEdgeDoes() throws Exception {
        edge = new TlsEdgeServer(CF, OWN);
        edge.listen(EDGE, SHIFT + 8443, "acme");
        // The default listener gets no names, so no consumer handshake completes, while the edge
        // still answers on 8443.
        edge.listen(DEFAULT, SHIFT + 443);

        String report = diagnose("acme");

        assertTrue(report, report.contains(line(8443, "acme", "ok  ")));
        assertTrue(verdict(report).startsWith("No consumer address completed the handshake under any name,"
                + " while the Zero Trust edge did. ⇒ THE ADDRESS RANGE IS WHAT IS BLOCKED"));
    }

    @Test
    public void foreignCertificateWarns() throws Exception {
        // The subject is an unrelated host, yet acme is among the listed names, so handshakes
        // complete under a certificate that is not the expected one.
        edge = new TlsEdgeServer("CN=filter.example", "filter.example", "acme");
        edge.listen(EDGE, SHIFT + 443, "acme");
        edge.listen(DEFAULT, SHIFT + 443, OWN);

        String v = verdict(diagnose("acme"));

        // The warning comes before the usual verdict, which still follows starting with "A
        // consumer".
        assertTrue(v, v.startsWith("\nA handshake completed under a certificate Cloudflare would not serve for"
                + " that name, so something on this network is answering in Cloudflare's place.\nA consumer"));
    }

    @Test
    public void sampling_noTeam() throws Exception {
        edge = new TlsEdgeServer(CF, OWN);
        edge.listen(EDGE, SHIFT + 443, OWN);
        // Every host from 1 to 254 in both consumer blocks answers for OWN, so every sampled
        // address responds.
        for (int host = 1; host <= 254; host++) {
            edge.listen("127.159.198." + host, SHIFT + 443, OWN);
            edge.listen("127.159.199." + host, SHIFT + 443, OWN);
        }

        // With an empty team no team name is probed, which leaves three names per port.
        String report = diagnose("");

        Matcher m = Pattern.compile("\n48 of 48 sampled addresses answered: (.*)\n").matcher(report);
        assertTrue(report, m.find());
        List<String> live = Arrays.asList(m.group(1).split(", "));
        assertEquals(new ArrayList<>(new TreeSet<>(live)), live);
        for (String a : live) assertTrue(a, a.matches("162\\.159\\.19[89]\\.\\d+"));
        List<String> probed = new ArrayList<>(Arrays.asList("162.159.197.2", "162.159.198.2"));
        // The first three live addresses join the two fixed ones unless they are already there, so
        // four or five addresses get probed.
        for (String a : live.subList(0, 3)) if (!probed.contains(a)) probed.add(a);
        List<String> headers = new ArrayList<>();
        // Collects each section header's address in report order.
        for (Matcher h = Pattern.compile("\n-- (\\S+)  \\(").matcher(report); h.find(); ) headers.add(h.group(1));
        assertEquals(probed, headers);
        // Addresses times 2 ports times 3 names; with five addresses that is 30.
        int n = probed.size() * 2 * 3;
        assertTrue(ShadowToast.showedToast("probing " + n + " combinations…"));
        // Splitting on the probe-line prefix yields one more piece than there are lines.
        assertEquals(n, report.split("\n  (443|8443)  ").length - 1);
        assertTrue(verdict(report).startsWith("The Zero Trust edge did not answer either"));
    }

    @Test
    public void abortedProbes() throws Exception {
        edge = new TlsEdgeServer(CF, OWN);
        edge.listen(EDGE, SHIFT + 443, "acme");
        // Takes the fragment directly, so the card binder can be invoked and its report returned
        // without waiting for a dialog.
        SettingsFragment screen = (SettingsFragment) openSettings("acme").currentFragment;

        String report = (String) new SettingsCardBinder(screen, 0).invoke((UnaryFunction) line -> {
            // Interrupting the probing thread when the "probing" line arrives cuts short the probe
            // that runs next.
            if (line.toString().startsWith("probing")) Thread.currentThread().interrupt();
            return null;
        });

        // The first probe is cut short; the 15 after it are still reported.
        assertTrue(report, report.contains("\n\nprobe aborted: null\n-- 162.159.197.2  (Zero Trust edge - the"
                + " control)\n  443  consumer-masque.cloudflareclient.com "));
        // 2 addresses times 2 ports times 4 names make 16 probes; the aborted one gets no line.
        assertEquals(15, report.split("\n  (443|8443)  ").length - 1);
    }
}
