/*
 * Robolectric tests of JoeVpnService and its tunnels, with PsiphonFiles.BIN_DIR pointed at
 * stubs/bin. Tests choose a TunnelMode, tap the status button, wait in tap for the state after
 * Connecting, then read the logs and configs the tunnels write under the app's files folder. The
 * VPN system service is a proxy that keeps the VpnConfig passed to establishVpn, so tests can see
 * which apps were left out. tearDown stops the VPN and waits for Disconnected before the next
 * test.
 */
package ru.ralretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.IPackageManager;
import android.net.IVpnManager;
import android.preference.PreferenceManager;

import com.android.internal.net.VpnConfig;
import com.joevpn.app.vpn.JoeVpnService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    private static VpnConfig vpn;
    private Application ctx;

    /**
     * Builds a dynamic proxy for the interface: every call returns null, and establishVpn also
     * stores its first argument in vpn. A method with a primitive result would make the proxy
     * throw, as null cannot be unboxed.
     */
    private static <T> T host(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (m.getName().equals("establishVpn")) vpn = (VpnConfig) a[0];
            return null;
        }));
    }

    @Before
    public void setUp() {
        System.setProperty(PsiphonFiles.BIN_DIR, new File("stubs/bin").getAbsolutePath());
        // Tests lower or raise this limit on waiting for a tunnel; tearDown clears it again.
        System.setProperty(JoeVpnService.TIMEOUT, "5000");
        ShadowVpnService.setPrepareResult(null);
        // The package and VPN system services, which Robolectric leaves out; the VPN one keeps the config.
        ShadowServiceManager.addBinderService("package", IPackageManager.class, host(IPackageManager.class));
        ShadowServiceManager.addBinderService("vpn_management", IVpnManager.class, host(IVpnManager.class));
        ctx = RuntimeEnvironment.getApplication();
        AppDriver.launch();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the VPN and lets the services run, so each test starts from a stopped,
        // disconnected state.
        AndroidUtils.stopVpn(ctx);
        AppDriver.runServices();
        AppDriver.waitUntil(() -> VpnStateHolder.state.getValue() == DisconnectedState.INSTANCE, 10000);
        JoeVpnService.executor.submit(() -> { }).get(10, TimeUnit.SECONDS); // no work left to publish later
        System.clearProperty(JoeVpnService.TIMEOUT);
    }

    /** Taps the status button; returns the state the service settles on after Connecting. */
    private static TunnelState tap() {
        // Compared with the new state, so the wait cannot end on the state held before the tap.
        Object before = VpnStateHolder.state.getValue();
        AppDriver.tap("status_button_card");
        AppDriver.runServices();
        AppDriver.waitUntil(() -> VpnStateHolder.state.getValue() != before
                && !(VpnStateHolder.state.getValue() instanceof ConnectingState), 15000);
        return (TunnelState) VpnStateHolder.state.getValue();
    }

    private File file(String path) {
        File file = new File(ctx.getFilesDir(), path);
        file.getParentFile().mkdirs();
        return file;
    }

    private String read(String path) {
        File file = file(path);
        // A missing file reads as empty, so waitFor keeps polling until the file appears and holds
        // the text.
        return file.exists() ? FilesKt.readText(file, Charsets.UTF_8) : "";
    }

    private void waitFor(String path, String text) {
        AppDriver.waitUntil(() -> read(path).contains(text), 5000);
    }

    private void write(String path, String text) {
        FilesKt.writeText(file(path), text, Charsets.UTF_8);
    }

    /**
     * Casts to FailedState, so a state of any other kind fails the test with a ClassCastException;
     * the message is returned for pattern checks.
     */
    private static String failure(TunnelState state, FailureReason reason) {
        assertEquals(reason, ((FailedState) state).reason);
        return ((FailedState) state).message;
    }

    @Test
    public void warpRegistersConnectsAndXrayCarriesTheInterface() {
        ModeRepository.setMode(ctx, TunnelMode.Warp);
        // Warp writes warp/config.json with endpoint_v4, and Xray sends the interface to socks
        // port 1081, against 1082 in the Psiphon fallback test.
        assertEquals(new ConnectedState(TunnelKind.Cloudflare), tap());
        assertEquals(TunnelChoice.Ready, TunnelChoiceStore.state.getValue());
        assertTrue(read("warp/config.json").contains("endpoint_v4"));
        waitFor("router/usque.log", "Connected to MASQUE server");
        waitFor("router/xray.log", "-> socks 127.0.0.1:1081");
    }

    @Test
    public void psiphonFailuresAndStopWhileConnecting() {
        ModeRepository.setMode(ctx, TunnelMode.Psiphon);
        // The text of server_entries.dat decides how the psiphon run ends: crash, exit, none and
        // drop each give their own failure.
        write("psiphon/server_entries.dat", "crash");
        assertTrue(failure(tap(), FailureReason.Psiphon).matches(
                "crashed after \\d+ s: panic: runtime error: invalid memory address or nil pointer dereference"));
        assertEquals(TunnelChoice.Failed, TunnelChoiceStore.state.getValue());
        write("psiphon/server_entries.dat", "exit");
        assertTrue(failure(tap(), FailureReason.Psiphon).matches("exited after \\d+ s: .*no server entries.*"));
        // With a limit of 1500 the message reports 1 s, in whole seconds, and quotes the last
        // output line.
        System.setProperty(JoeVpnService.TIMEOUT, "1500");
        write("psiphon/server_entries.dat", "none");
        assertTrue(failure(tap(), FailureReason.Psiphon).matches(
                "no tunnel in 1 s \\(\\{\"noticeType\":\"Tunnels\",\"data\":\\{\"count\":0}}\\)"));

        // Stopped while waiting: the stop condition ends the wait long before the timeout.
        System.setProperty(JoeVpnService.TIMEOUT, "60000");
        // The old log is removed so that waitFor sees this run's count line, which shows the wait
        // has begun before the stopping tap.
        file("router/psiphon.log").delete();
        AppDriver.tap("status_button_card");
        AppDriver.runServices();
        waitFor("router/psiphon.log", "count");
        assertEquals(DisconnectedState.INSTANCE, tap());
    }

    @Test
    public void stopThenConnectAgain() {
        ModeRepository.setMode(ctx, TunnelMode.Psiphon);
        // The button toggles: Connected, Disconnected, then Connected again, so a start after a
        // stop must succeed.
        assertEquals(new ConnectedState(TunnelKind.Psiphon), tap());
        assertEquals(DisconnectedState.INSTANCE, tap());
        assertEquals(new ConnectedState(TunnelKind.Psiphon), tap());
    }

    @Test
    public void zeroTrustNeedsItsRegistration() {
        ModeRepository.setMode(ctx, TunnelMode.ZeroTrust);
        failure(tap(), FailureReason.NotEnrolled);
        // Only the registration file is needed for Zero Trust to connect; without it the failure
        // is NotEnrolled.
        write("zerotrust/registration.json", "{\"endpoint_v4\":\"127.0.0.1\"}");
        assertEquals(new ConnectedState(TunnelKind.Cloudflare), tap());
    }

    @Test
    public void autoFallsBackFromCloudflareToPsiphon() {
        // With no mode chosen, an empty Warp endpoint makes usque fail and the service falls back
        // to Psiphon, on socks 1082.
        write("warp/config.json", "{\"endpoint_v4\":\"\"}");
        assertEquals(new ConnectedState(TunnelKind.Psiphon), tap());
        waitFor("router/usque.log", "Failed to connect tunnel");
        waitFor("router/xray.log", "-> socks 127.0.0.1:1082");
    }

    @Test
    public void tunnelDyingWhileConnectedFails() {
        ModeRepository.setMode(ctx, TunnelMode.Psiphon);
        write("psiphon/server_entries.dat", "drop");
        tap(); // Connected, unless the drop a second later was quicker to be seen
        // Whatever tap returned, the drop must end in TunnelStopped with the text tunnel lost.
        AppDriver.waitUntil(() -> VpnStateHolder.state.getValue() instanceof FailedState, 10000);
        assertTrue(failure((TunnelState) VpnStateHolder.state.getValue(), FailureReason.TunnelStopped).contains("tunnel lost"));
    }

    @Test
    public void selectedAppsAreLeftOutInBlacklistModeOnly() {
        ModeRepository.setMode(ctx, TunnelMode.Warp);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putStringSet("selected_apps", Set.of("org.example.a", "org.example.b")).commit();
        tap();
        // In the default list type the selected apps and the app itself are disallowed; with
        // disable only the app itself is left out. The tap in between disconnects, so the next tap
        // connects with the new setting.
        assertEquals(Set.of("com.joevpn.app", "org.example.a", "org.example.b"), Set.copyOf(vpn.disallowedApplications));
        tap();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("applist_type", "disable").commit();
        tap();
        assertEquals(Set.of("com.joevpn.app"), Set.copyOf(vpn.disallowedApplications));
    }

    @Test
    public void bootStartsTheVpnOnlyWithAutostart() {
        // Without autostart the boot broadcast starts no service.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppDriver.idle();
        assertNull(shadowOf(ctx).getNextStartedService());
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("autostart", true).commit();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppDriver.idle();
        assertEquals(JoeVpnService.class.getName(), shadowOf(ctx).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void psiphonStopEndsAWaitAsRequestedAndFreesTheStartLockWhenInterrupted() throws Exception {
        // First, stop must wake a waitForStatus on another thread, which then returns null within
        // 5 s though its own limit is 10000. Second, interrupting stop in its pause after the
        // process has ended must still release startLock.
        write("psiphon/server_entries.dat", "none");
        PsiphonTunnelManager m = new PsiphonTunnelManager(ctx);
        m.start();
        FutureTask<String> wait = new FutureTask<>(() -> m.waitForStatus(10000, () -> false));
        new Thread(wait).start();
        // Gives the waiting thread time to enter the wait before stop.
        Thread.sleep(300);
        m.stop();
        assertNull(wait.get(5, TimeUnit.SECONDS));

        m.start();
        Process p = m.process;
        Thread stopper = new Thread(m::stop);
        stopper.start();
        AppDriver.waitUntil(() -> !p.isAlive(), 5000);
        Thread.sleep(300); // now in the pause after the process ended
        stopper.interrupt();
        stopper.join(5000);
        // Released again because startLock is static and shared by the tests that follow.
        assertTrue(PsiphonTunnelManager.startLock.tryAcquire(2, TimeUnit.SECONDS));
        PsiphonTunnelManager.startLock.release();
    }

    @Test
    public void psiphonReaderKeepsTheFirstCrashLineAndSkipsBlankAndZeroTunnelLines() throws Exception {
        // The shell prints an indented panic, a blank line, a panic with spaces round it, a fatal
        // error line, a zero-count Tunnels notice and a whitespace-only line.
        Process p = new ProcessBuilder("/bin/sh", "-c", "printf 'x\\n  panic: inside\\n\\npanic: first  \\n"
                + "fatal error: second\\n{\"noticeType\":\"Tunnels\",\"data\":{\"count\":0}}\\n  \\n'").start();
        PsiphonTunnelManager m = new PsiphonTunnelManager(ctx);
        new LogReaderTask(p, m, file("t.log"), 1).execute();
        // The indented panic is not taken as a crash, the first unindented one is kept trimmed,
        // and the later fatal error does not replace it. Blank lines are left out of both the log
        // and lastOutput, while the other lines keep their spacing.
        assertTrue(m.crashed);
        assertEquals("panic: first", m.crashMessage);
        assertFalse(m.stopRequested);
        assertEquals("{\"noticeType\":\"Tunnels\",\"data\":{\"count\":0}}", m.lastOutput);
        assertEquals("x\n  panic: inside\npanic: first  \nfatal error: second\n{\"noticeType\":\"Tunnels\",\"data\":{\"count\":0}}\n",
                read("t.log"));
    }
}
