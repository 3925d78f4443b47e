/*
 * Handles a settings row tap according to its code. Codes 0 and 1 open the sign-in and apps
 * activities. Code 2 launches a RouterLogWriter on the view's lifecycle scope. Code 3 runs a
 * SettingsCardBinder diagnostic on its own thread, posting each progress line as a toast and the
 * final report to writeLog on the main thread. The diagnosing flag is static, so all instances
 * share it.
 */
package ru.ralretec;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.joevpn.app.AppsActivity;
import com.joevpn.app.R;
import com.joevpn.app.ZeroTrustLoginActivity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * A settings row's tap, by code: 0 Zero Trust sign-in, 1 apps, 2 router log, 3 Cloudflare
 * diagnostic, 4 licences.
 */
public final class CardRowAction implements View.OnClickListener {
    /** Set while a diagnostic runs, so a second tap is refused; main thread only. */
    static boolean diagnosing;

    public final SettingsFragment screen;
    public final int code;

    public CardRowAction(SettingsFragment screen, int code) {
        this.screen = screen;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        // Read before any branch, so a tap on a detached screen throws before anything starts.
        Context ctx = screen.requireContext();
        switch (code) {
            case 0:
                ctx.startActivity(new Intent(ctx, ZeroTrustLoginActivity.class));
                break;
            case 1:
                ctx.startActivity(new Intent(ctx, AppsActivity.class));
                break;
            case 2:
                // The writer fetches on IO and shows the log back on the view's main-thread scope.
                AndroidUtils.launch(AndroidUtils.getLifecycleScope(screen.viewLifecycleOwner), null, null, new SuspendingBlock(2, null) {
                    @Override
                    public ResumeCallback create(Object value, ResumeCallback completion) {
                        return this;
                    }

                    @Override
                    public Object execute(Object result) {
                        // Only run does the work; execute just yields Unit.
                        return Unit.INSTANCE;
                    }

                    /** The suspending run, in its compiled continuation-passing shape. */
                    @Override
                    public Object run(TaskScope scope, Continuation c) {
                        // Passes the continuation on, so the writer may suspend and resume the
                        // block later.
                        return new RouterLogWriter(ctx, screen).invoke(c);
                    }
                }, 3);
                break;
            case 3:
                // A tap made while a diagnostic runs is dropped silently, with no toast.
                if (diagnosing) break;
                diagnosing = true;
                Handler main = new Handler(Looper.getMainLooper());
                // Progress can arrive from the worker thread, so each line is posted to the main
                // looper before the Toast is shown.
                UnaryFunction progress = line -> {
                    main.post(() -> Toast.makeText(ctx, line.toString(), Toast.LENGTH_SHORT).show());
                    return Unit.INSTANCE;
                };
                new Thread(() -> {
                    // Blocks this worker thread until the binder returns the whole report as a
                    // String, reporting progress through progress on the way.
                    String report = (String) new SettingsCardBinder(screen, 0).invoke(progress);
                    main.post(() -> {
                        // Cleared inside the main-thread post together with the result, so
                        // diagnosing is read and written on the main thread.
                        diagnosing = false;
                        screen.writeLog(screen.getString(R.string.joe_cf_diag_title), report);
                    });
                }, "CloudflareDiagnostic").start();
                break;
            default:
                // Every code other than 0 to 3 ends up here, including 4.
                screen.writeLog(screen.getString(R.string.joe_licenses), screen.getString(R.string.joe_licenses_text));
        }
    }
}
