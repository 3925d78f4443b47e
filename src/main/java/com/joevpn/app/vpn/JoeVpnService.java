/*
 * Runs each start or stop as a task on the single-thread executor, so those tasks never overlap.
 * onStartCommand bumps run and hands the new id to the task; a task whose id is no longer run
 * stops publishing and returns. connect releases what a prior run left, brings up the usque tunnel
 * unless the mode is Psiphon, falls back to psiphon in Auto mode, then establishes the VPN
 * interface and starts xray against the tunnel's local SOCKS port. It then polls traffic counters
 * and both processes every 500 ms until superseded or a process dies.
 */
package com.joevpn.app.vpn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.io.FilesKt;

import ru.ralretec.BackgroundTasks;
import ru.ralretec.CharsetConstants;
import ru.ralretec.ConnectedState;
import ru.ralretec.ConnectingState;
import ru.ralretec.DisconnectedState;
import ru.ralretec.EmptyValues;
import ru.ralretec.FailedState;
import ru.ralretec.FailureReason;
import ru.ralretec.LogReaderTask;
import ru.ralretec.ModeRepository;
import ru.ralretec.PsiphonFiles;
import ru.ralretec.PsiphonTunnelManager;
import ru.ralretec.RouterUtils;
import ru.ralretec.TunnelChoice;
import ru.ralretec.TunnelChoiceStore;
import ru.ralretec.TunnelKind;
import ru.ralretec.TunnelMode;
import ru.ralretec.TunnelState;
import ru.ralretec.UsqueOutput;
import ru.ralretec.VpnStateHolder;
import ru.ralretec.XrayOutput;

/**
 * Brings up the tunnel of the saved mode (usque for Cloudflare, psiphon, or Cloudflare then
 * psiphon), then the VPN interface and xray, which carries it to the tunnel's SOCKS port, and
 * publishes the state. The work runs on executor, one step after another.
 */
public class JoeVpnService extends VpnService {
    public static final String ACTION_STOP = "com.joevpn.app.vpn.STOP";
    /** System property: how long a tunnel may take to come up, in ms. */
    public static final String TIMEOUT = "joevpn.connect.timeout";
    /**
     * Single thread: a later start or stop waits in the queue until the running connect notices
     * run has moved on, within its 100 ms or 500 ms polls or psiphon's abort check.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();
    /** The tunnel's traffic since it came up: this app's uid, which the tunnel programs run as. */
    public static volatile long bytesDown, bytesUp;
    /** Bumped by every start and stop; work begun under an older number gives up. */
    static volatile int run;
    /**
     * Shared by connect and release on the executor thread; release clears them so each run starts
     * with none.
     */
    static Process usque, xray;
    static UsqueOutput usqueOut;
    static XrayOutput xrayOut;
    static PsiphonTunnelManager psiphon;
    static ParcelFileDescriptor tun;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken before queuing, so ids follow the order of start commands, not of execution; a
        // null intent counts as a start.
        int id = ++run;
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            executor.execute(() -> {
                release();
                VpnStateHolder.state.setValue(DisconnectedState.INSTANCE);
            });
            // The service stops at once, while the queued release and Disconnected state still run
            // on the executor afterwards.
            stopSelf();
        } else {
            executor.execute(() -> connect(id));
        }
        // Not restarted by the system after being killed.
        return START_NOT_STICKY;
    }

    private static void publish(int id, TunnelState state) {
        // Drops states from an outdated run, so a replaced connection cannot overwrite the newer
        // one's state.
        if (id == run) VpnStateHolder.state.setValue(state);
    }

    private void connect(int id) {
        try {
            // Ends processes and the interface left by an earlier run so only one set runs.
            release();
            publish(id, ConnectingState.INSTANCE);
            TunnelMode mode = ModeRepository.getMode(this);
            // failed stays null when the usque tunnel came up; Psiphon mode skips it.
            FailedState failed = mode == TunnelMode.Psiphon ? null : cloudflare(id, mode);
            // Example: Auto with a failed usque tunnel switches to psiphon; ZeroTrust with a
            // failure does not, and fails below.
            boolean viaPsiphon = mode == TunnelMode.Psiphon || mode == TunnelMode.Auto && failed != null;
            if (viaPsiphon) {
                TunnelChoiceStore.state.setValue(TunnelChoice.ServerList);
                psiphon = new PsiphonTunnelManager(this);
                psiphon.start();
                // Waits up to the TIMEOUT property, 60000 ms by default, and gives up early once
                // run moves on; a null answer means the tunnel is up.
                String why = psiphon.waitForStatus(Long.getLong(TIMEOUT, 60000), () -> id != run);
                failed = why == null ? null : new FailedState(FailureReason.Psiphon, why);
            }
            // A superseded run returns without publishing; its processes are ended by the next
            // task's release.
            if (id != run) return;
            if (failed != null) {
                fail(id, failed);
                return;
            }
            TunnelChoiceStore.state.setValue(TunnelChoice.Ready);
            // tun is set before xray starts, so start() passes the interface descriptor to xray
            // only; usque and psiphon were started while tun was null.
            tun = establish();
            File config = new File(getFilesDir(), "xray.json");
            // The SOCKS outbound port follows the tunnel: 1081 is the port cloudflare() gives
            // usque with -p, 1082 is used on the psiphon path.
            FilesKt.writeText(config, "{\"inbounds\":[{\"protocol\":\"tun\",\"settings\":{\"mtu\":1500}}],\"outbounds\":[{\"protocol\":\"socks\","
                    + "\"settings\":{\"servers\":[{\"address\":\"127.0.0.1\",\"port\":" + (viaPsiphon ? 1082 : 1081) + "}]}}]}", CharsetConstants.DEFAULT);
            xrayOut = new XrayOutput();
            xray = start(xrayOut, 3, "xray", "run", "-c", config.getPath());
            publish(id, new ConnectedState(viaPsiphon ? TunnelKind.Psiphon : TunnelKind.Cloudflare));
            // The counters cover the whole uid, the tunnel programs included; the baseline taken
            // here makes the published values start at zero.
            int uid = getApplicationInfo().uid;
            long down = TrafficStats.getUidRxBytes(uid), up = TrafficStats.getUidTxBytes(uid);
            while (id == run) {
                bytesDown = TrafficStats.getUidRxBytes(uid) - down;
                bytesUp = TrafficStats.getUidTxBytes(uid) - up;
                Process tunnel = viaPsiphon ? psiphon.process : usque;
                // Either process dying fails the run with the last output of the one that died,
                // xray checked first.
                if (!tunnel.isAlive() || !xray.isAlive()) {
                    String last = !xray.isAlive() ? xrayOut.lastOutput : viaPsiphon ? psiphon.lastOutput : usqueOut.lastOutput;
                    fail(id, new FailedState(FailureReason.TunnelStopped, last));
                    return;
                }
                Thread.sleep(500);
            }
        } catch (Exception e) {
            // Any exception, including an interrupted sleep, fails with reason Other; a null
            // message becomes the text null.
            fail(id, new FailedState(FailureReason.Other, String.valueOf(e.getMessage())));
        }
    }

    private void fail(int id, FailedState failed) {
        release();
        // Only the current run marks the tunnel choice failed and publishes the failure.
        if (id != run) return;
        TunnelChoiceStore.state.setValue(TunnelChoice.Failed);
        publish(id, failed);
    }

    /** usque with the WARP account (registered first if missing) or the Zero Trust registration. */
    private FailedState cloudflare(int id, TunnelMode mode) throws Exception {
        TunnelChoiceStore.state.setValue(TunnelChoice.Account);
        boolean zeroTrust = mode == TunnelMode.ZeroTrust;
        // ZeroTrust uses the registration file from RouterUtils; other modes keep the account in
        // warp/config.json under the files directory, created on demand.
        File config = zeroTrust ? RouterUtils.registrationFile(this) : new File(getFilesDir(), "warp/config.json");
        if (!config.exists()) {
            // A missing Zero Trust registration is not created here; ZeroTrustLoginActivity enrols
            // it.
            if (zeroTrust) return new FailedState(FailureReason.NotEnrolled, "no Zero Trust registration");
            config.getParentFile().mkdirs();
            // Runs usque register to completion; success is judged only by whether the config file
            // now exists.
            start(new UsqueOutput(), 0, "usque", "-c", config.getPath(), "register").waitFor();
            if (!config.exists()) return new FailedState(FailureReason.NotEnrolled, "WARP registration failed");
        }
        usqueOut = new UsqueOutput();
        usque = start(usqueOut, 0, "usque", "-c", config.getPath(), "socks", "-b", "127.0.0.1", "-p", "1081");
        long deadline = System.currentTimeMillis() + Long.getLong(TIMEOUT, 60000);
        // Polls every 100 ms until usque reports connected or failed, exits, the run is superseded
        // or the timeout passes.
        while (!usqueOut.connected && !usqueOut.connectionFailed && usque.isAlive() && id == run
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // Only a reported connection counts; every other way out of the loop ends in
        // FailureReason.Cloudflare.
        if (usqueOut.connected) return null;
        // Waits for the exit so the process is gone before psiphon may start.
        usque.destroy();
        usque.waitFor();
        usque = null;
        return new FailedState(FailureReason.Cloudflare, usqueOut.lastOutput);
    }

    /** The VPN interface: everything but this app's tunnel programs and, in blacklist mode, the selected apps. */
    private ParcelFileDescriptor establish() throws IOException {
        Builder builder = new Builder().setSession("JoeVPN").addAddress(InetAddress.getByName("10.8.0.2"), 24)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0).addDnsServer(InetAddress.getByName("1.1.1.1"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        List<String> excluded = new ArrayList<>();
        // This app is always excluded, so its tunnel programs' own traffic leaves outside the VPN
        // instead of looping back into it.
        excluded.add(getPackageName());
        // In disable mode the selected apps are not excluded; only blacklist, also the default,
        // adds them.
        if ("blacklist".equals(prefs.getString("applist_type", "blacklist"))) {
            excluded.addAll(prefs.getStringSet("selected_apps", EmptyValues.emptySet));
        }
        for (String app : excluded) {
            try {
                builder.addDisallowedApplication(app);
            } catch (PackageManager.NameNotFoundException ignored) {
                // not installed (any more)
            }
        }
        return builder.establish();
    }

    /** Starts the program called name; its output is drained into sink and filesDir/router/name.log. */
    private Process start(Object sink, int kind, String name, String... args) throws IOException {
        List<String> command = new ArrayList<>();
        // Every program, usque and xray too, is resolved through PsiphonFiles.getBinary.
        command.add(PsiphonFiles.getBinary(this, name).getAbsolutePath());
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout so the one log reader drains both; an undrained pipe could
        // block the program.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // the VPN interface, for xray (the one program started once it is up)
        if (tun != null) builder.environment().put("XRAY_TUN_FD", String.valueOf(tun.getFd()));
        Process process = builder.start();
        // Each program logs to router/<name>.log under the files directory, the folder made when
        // missing.
        File log = new File(getFilesDir(), "router/" + name + ".log");
        log.getParentFile().mkdirs();
        BackgroundTasks.execute(name + "Log", new LogReaderTask(process, sink, log, kind), 21);
        return process;
    }

    /** Ends the tunnel programs and closes the interface; psiphon's stop frees its start lock. */
    static void release() {
        // Each field is checked and then cleared, so a second call does nothing.
        if (xray != null) xray.destroy();
        if (usque != null) usque.destroy();
        if (psiphon != null) psiphon.stop();
        try {
            if (tun != null) tun.close();
        } catch (IOException ignored) {
            // already closed
        }
        xray = usque = null;
        psiphon = null;
        tun = null;
    }
}
