package ru.ralretec;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * Runs the psiphon binary under a shell wrapper. The static startLock is shared by every instance,
 * so only one start is in progress at a time.
 */
public final class PsiphonTunnelManager {
    public volatile String lastOutput = "";

    public volatile Process process;
    public volatile boolean stopRequested;
    public volatile boolean permitHeld;
    public volatile boolean crashed;
    public volatile String crashMessage = "";

    // apenas um start por vez
    public static final Semaphore startLock = new Semaphore(1, true);

    public final Context context;

    public PsiphonTunnelManager(Context context) {
        this.context = context;
    }

    // ----- controle de processo -----

    // relança a exceção sem precisar declará-la (inclusive checked)
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * aguarda por polling (sleep de 200ms) até o timeout, até a parada ser pedida
     * ou até o psiphon sair/cair.
     *
     * @return null se a parada foi pedida; senão a descrição do motivo
     */
    public final String waitForStatus(long timeoutMs, StopCondition stopCondition) throws InterruptedException {
        long start = System.currentTimeMillis();
        long deadline = start + timeoutMs;
        while (System.currentTimeMillis() < deadline && !stopRequested) {
            Process p = process;
            if (p == null) break;
            try { p.exitValue(); break; } catch (IllegalThreadStateException e) { /* ainda vivo */ }
            // The stop condition result is cast to Boolean, so a value of another type throws
            // ClassCastException and null throws NullPointerException.
            if (crashed || (Boolean) stopCondition.execute()) break;
            Thread.sleep(200);
        }
        // stop() clears the process (and stopRequested), so a null process is a requested stop too.
        if (stopRequested || process == null) return null;
        long elapsed = (System.currentTimeMillis() - start) / 1000;
        if ((Boolean) stopCondition.execute()) return "stopped after " + elapsed + " s";
        if (crashed) return "crashed after " + elapsed + " s: " + crashMessage;
        Process p2 = process;
        if (p2 != null) {
            try { p2.exitValue(); } catch (IllegalThreadStateException e2) {
                return "no tunnel in " + elapsed + " s (" + lastOutput + ")";
            }
        }
        return "exited after " + elapsed + " s: " + lastOutput;
    }

    /**
     * permitHeld keeps repeated calls from releasing more than once, so startLock never gains
     * extra permits.
     */
    public final void releasePermit() {
        if (permitHeld) {
            permitHeld = false;
            startLock.release();
        }
    }

    public final void start() throws IOException, InterruptedException {
        // The binary is checked before the lock is taken, so a missing binary never holds the
        // permit.
        if (process != null) throw new IllegalStateException("psiphon already started");

        File binary = PsiphonFiles.getPsiphonBinary(context);
        if (!binary.exists()) {
            throw new IllegalStateException("psiphon binary missing: " + binary);
        }
        // Blocks until the previous holder releases. The fair semaphore serves waiters in
        // arrival order.
        startLock.acquire();
        permitHeld = true;

        File cfg = PsiphonFiles.getPsiphonDataDir(context);
        File router = new File(context.getFilesDir(), "router");
        router.mkdirs();
        File log = new File(router, "psiphon.log");
        // Removes the previous log before the reader task writes to it.
        try { log.delete(); } catch (Exception ignored) { }

        int appPid = android.os.Process.myPid();
        StringBuilder scriptBuilder = new StringBuilder();
        // Paths are quoted because the command goes through sh -c. A double quote inside a
        // path would break the command.
        scriptBuilder.append("\"" + binary.getAbsolutePath() + "\" -socks 1082 -dir \"" + cfg.getAbsolutePath() + "\"");

        String region = "";

        File filesDir = PsiphonFiles.getPsiphonDataDir(context);
        File source = new File(filesDir, "server_entries.dat");
        File path = source.exists() ? source : null;

        // The server list is passed only when the file exists.
        if (path != null) {
            scriptBuilder.append(" -servers \"" + path.getAbsolutePath() + "\"");
        }

        if (!StringHelper.isBlank(region)) {
            scriptBuilder.append(" -region \"" + region + "\"");
        }

        // o script faz polling do PID do app e encerra o psiphon quando ele morre
        String parentMonitorSnippet = "while kill -0 " + appPid + " 2>/dev/null; do ";
        // The wrapper starts psiphon in the background and kills it on TERM, INT or exit. It
        // checks the app PID every second. If psiphon dies first, the shell exits with
        // psiphon's exit code.
        String cleanShutdownScript = scriptBuilder.toString() + " & child=$!; " + "trap 'kill $child 2>/dev/null; exit 0' TERM INT; " + "trap 'kill $child 2>/dev/null' EXIT; " + parentMonitorSnippet + "if ! kill -0 $child 2>/dev/null; then wait $child; exit $?; fi; " + "sleep 1; " + "done; " + "kill $child 2>/dev/null; wait $child";
        Process started;
        try {
            String[] shellArgs = {"/system/bin/sh", "-c", cleanShutdownScript};
            started = new ProcessBuilder(shellArgs).directory(cfg).redirectErrorStream(true).start();
        } catch (Exception e) {
            // Without this release a failed launch would leave startLock taken for good.
            releasePermit();
            throw e;
        }
        // Set only after a successful launch, so the guard in start sees a process only when
        // one is running.
        process = started;

        BackgroundTasks.execute("PsiphonLog", new LogReaderTask(started, this, log, 1), 21);
        Log.i("PsiphonCore", "started " + binary.getName());
    }

    public final void stop() {
        try {
            Process p = process;
            if (p == null) {
                releasePermit();
                return;
            }
            // Cleared first, so a second stop only releases the permit and a new start is
            // allowed.
            process = null;
            stopRequested = false;
            crashed = false;
            crashMessage = "";
            try {
                p.destroy();

                long deadline = System.currentTimeMillis() + 2000;

                while (System.currentTimeMillis() < deadline) {
                    try {
                        p.exitValue();
                        // Returning here still runs the finally block, so the sleep and the
                        // permit release always happen.
                        return;
                    } catch (IllegalThreadStateException stillRunning) {
                        Thread.sleep(50);
                    }
                }
            } catch (Exception e) {
                Log.w("PsiphonCore", "stop failed", e);
            } finally {
                // The next start waits at least 1.2 s after a stop, even when the process
                // exited quickly. The permit is released even when that pause is interrupted.
                try {
                    Thread.sleep(1200);
                } finally {
                    releasePermit();
                }

            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }
}
