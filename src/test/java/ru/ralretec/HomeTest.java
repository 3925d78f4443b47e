/*
 * Drives the home screen through its states by writing to the shared static state holders, then
 * checks the text, visibility and animation that follow, plus the service intents each tap sends.
 * reset clears those holders and makes VPN preparation succeed without a prompt, because statics
 * outlive a single test. set posts a state and drains the main looper. service pops one
 * started-service intent per call, so tests read stops and starts in the order they were sent.
 */
package ru.ralretec;

import static com.joevpn.app.R.id.*;
import static com.joevpn.app.R.string.*;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;

import android.animation.Animator;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.widget.TextView;

import com.joevpn.app.MainActivity;
import com.joevpn.app.ZeroTrustLoginActivity;
import com.joevpn.app.vpn.JoeVpnService;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import ru.ralretec.stub.IpEchoServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Activity under test; each test assigns it through AppDriver.launch before any helper runs.
     */
    MainActivity a;

    @Before
    public void reset() throws Exception {
        // IP lookups started by the home screen go to the local echo server instead of the
        // network.
        HttpSession.baseUrl = IpEchoServer.start();
        AppDriver.follow = false;
        // A null prepare result means consent is already given, so tapping connect starts the
        // service directly.
        ShadowVpnService.setPrepareResult(null);
        // The holders keep their last value across tests, so both are reset here.
        VpnStateHolder.state.setValue(DisconnectedState.INSTANCE);
        TunnelChoiceStore.state.setValue(TunnelChoice.Idle);
    }

    String t(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    String s(int id, Object... args) {
        return a.getString(id, args);
    }

    void vis(int visibility, int... ids) {
        for (int id : ids) assertEquals(visibility, a.findViewById(id).getVisibility());
    }

    String size(long bytes) {
        // Uses the same formatter and context as the screen, so expected sizes match its locale
        // and units.
        return Formatter.formatShortFileSize(a, bytes);
    }

    static void set(TunnelState state) {
        VpnStateHolder.state.setValue(state);
        // Observers run on the main looper; idling applies the new state before any assertion.
        AppDriver.idle();
    }

    static String service() {
        // Each call consumes one intent from the queue, so two calls return two successive starts.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (i == null) return "none";
        assertEquals(JoeVpnService.class.getName(), i.getComponent().getClassName());
        // Any intent other than ACTION_STOP counts as a start.
        return JoeVpnService.ACTION_STOP.equals(i.getAction()) ? "stop" : "start";
    }

    @Test
    public void disconnected() {
        ModeRepository.setMode(RuntimeEnvironment.getApplication(), TunnelMode.Warp);
        a = AppDriver.launch();
        assertEquals(s(vpn_disconnected), t(status_text));
        assertEquals(s(joe_tap_to_connect), t(status_subline));
        assertEquals(s(joe_tunnel_badge_pinned), t(tunnel_badge));
        assertEquals(s(joe_choice_warp), t(tunnel_value));
        // Indexed by TunnelChoice ordinal, so the order must match the enum's declaration; two
        // choices share the off notice.
        int[] notices = {joe_notice_off, joe_prep_server_list, joe_prep_account, joe_notice_off, joe_prep_failed};
        for (TunnelChoice choice : TunnelChoice.values()) {
            TunnelChoiceStore.state.setValue(choice);
            AppDriver.idle();
            assertEquals(s(notices[choice.ordinal()]), t(notice_text));
        }
        assertEquals("none", service());
    }

    @Test
    public void toggleAndConnecting() {
        a = AppDriver.launch();
        AppDriver.tap("status_button_card");
        assertEquals("start", service());
        TunnelChoiceStore.state.setValue(TunnelChoice.ServerList);
        set(ConnectingState.INSTANCE);
        assertEquals(s(joe_connecting_title), t(status_text));
        assertEquals(s(joe_prep_connecting), t(notice_text));
        vis(VISIBLE, sky, dove, ring_a, ring_b);
        vis(GONE, status_button_icon);
        // Keeps these animator instances, to check later that these same ones were stopped.
        BirdAnimator bird = ((HomeFragment) a.currentFragment).birdAnimator;
        Object[] running = bird.animators.toArray();
        assertEquals(6, running.length); // 3 clouds, 2 rings, the dove
        set(new ConnectedState(TunnelKind.Cloudflare));
        // Connecting ends by stopping every animator from that phase, not just by dropping them.
        for (Object animator : running) assertFalse(((Animator) animator).isStarted());
        vis(VISIBLE, status_button_icon);
        AppDriver.tap("status_button_card");
        // While connected, the same button sends a stop.
        assertEquals("stop", service());
        set(ConnectingState.INSTANCE);
        // Connecting again builds a fresh set of six.
        assertEquals(6, bird.animators.size());
        getInstrumentation().callActivityOnPause(a);
        // Pausing the activity ends the animation and empties the set.
        assertTrue(bird.animators.isEmpty());
    }

    @Test
    public void connectedAndMeters() {
        a = AppDriver.launch();
        // Static counters read by the home screen meters.
        JoeVpnService.bytesDown = 2048;
        JoeVpnService.bytesUp = 512;
        set(new ConnectedState(TunnelKind.Psiphon));
        assertEquals(s(vpn_connected), t(status_text));
        assertEquals(s(joe_notice_on_tunnel, s(joe_tunnel_psiphon)), t(notice_text));
        assertEquals(s(joe_choice_auto_now, s(joe_tunnel_psiphon)), t(tunnel_value));
        assertEquals(size(2048) + size(512), t(meter_down) + t(meter_up));
        JoeVpnService.bytesDown = 5_000_000;
        // The meters refresh on a one-second tick, so the new count shows only after a second of
        // looper time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(size(5_000_000), t(meter_down));
        set(DisconnectedState.INSTANCE);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // When disconnected, each meter shows a dash instead of a byte count.
        assertEquals("––", t(meter_down) + t(meter_up));
    }

    @Test
    public void failureRender() {
        a = AppDriver.launch();
        // Indexed by FailureReason ordinal, so it must follow the enum order.
        int[] why = {joe_fail_why_other, joe_fail_why_account, joe_fail_why_cloudflare, joe_fail_why_psiphon, joe_fail_why_stopped};
        for (FailureReason reason : FailureReason.values()) {
            set(new FailedState(reason, reason.ordinal() == 0 ? null : ""));
            boolean stopped = reason == FailureReason.TunnelStopped;
            assertEquals(s(why[reason.ordinal()]), t(status_subline));
            // TunnelStopped offers retry and hides the secondary action; every other reason offers
            // the joe_fail_use_psiphon action.
            assertEquals(s(stopped ? joe_fail_retry : joe_fail_use_psiphon), t(failure_primary));
            vis(stopped ? GONE : VISIBLE, failure_secondary);
            vis(GONE, notice_text, failure_more);
        }
        // In ZeroTrust mode the NotEnrolled reason reads as a Zero Trust failure and offers
        // sign-in.
        ModeRepository.setMode(a, TunnelMode.ZeroTrust);
        set(new FailedState(FailureReason.NotEnrolled, "no team"));
        assertEquals(s(joe_fail_why_zerotrust), t(status_subline));
        assertEquals(s(joe_fail_sign_in), t(failure_primary));
        vis(GONE, failure_detail);
        // A non-empty detail makes failure_more visible; tapping it reveals the detail text.
        AppDriver.tap("failure_more");
        assertEquals("no team", t(failure_detail));
        vis(VISIBLE, failure_detail);
        set(DisconnectedState.INSTANCE);
        // Leaving the failed state hides the whole failure block.
        vis(GONE, failure_actions, failure_detail, failure_more);
    }

    @Test
    public void failureActions() {
        a = AppDriver.launch();
        set(new FailedState(FailureReason.TunnelStopped, "x"));
        AppDriver.tap("failure_primary");
        assertEquals("start", service());
        set(new FailedState(FailureReason.Other, "x"));
        AppDriver.tap("failure_secondary");
        assertEquals("start", service());
        set(new FailedState(FailureReason.Cloudflare, "x"));
        // For a Cloudflare failure the primary action switches the mode to Psiphon and reconnects.
        AppDriver.tap("failure_primary");
        assertEquals(TunnelMode.Psiphon, ModeRepository.getMode(a));
        assertEquals("start", service());
        ModeRepository.setMode(a, TunnelMode.ZeroTrust);
        set(new FailedState(FailureReason.NotEnrolled, "x"));
        AppDriver.tap("failure_primary");
        // Sign-in opens the login activity and starts no service.
        assertEquals(ZeroTrustLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("none", service());
    }

    @Test
    public void tunnelPick() {
        a = AppDriver.launch();
        set(new ConnectedState(TunnelKind.Cloudflare));
        AppDriver.tap("tunnel_card");
        AppDriver.tap(s(joe_choice_psiphon));
        assertEquals(TunnelMode.Psiphon, ModeRepository.getMode(a));
        assertEquals(s(joe_choice_psiphon), t(tunnel_value));
        // Picking a different tunnel while connected restarts it, so a stop is queued before the
        // start.
        assertEquals("stop", service());
        assertEquals("start", service());
        AppDriver.tap("tunnel_card");
        // Picking the current choice again sends nothing.
        AppDriver.tap(s(joe_choice_psiphon));
        assertEquals("none", service());
    }

    @Test
    public void autoConnect() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("auto_connect", true).commit();
        set(new ConnectedState(TunnelKind.Cloudflare));
        // Already connected at launch, so auto-connect must not start the service again.
        a = AppDriver.launch();
        assertEquals("none", service());
        set(DisconnectedState.INSTANCE);
        // On resume, with auto_connect on and the state disconnected, the service starts.
        getInstrumentation().callActivityOnResume(a);
        assertEquals("start", service());
    }
}
