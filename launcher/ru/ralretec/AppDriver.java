/*
 * Drives the app under Robolectric the way a user and the system would. launch() clears the
 * driver's static stacks, fills host settings from IpEchoServer and ZeroTrustServer, registers
 * do-nothing device binders, then builds MainActivity. tap() finds a view in the topmost shown
 * window, clicks it or its list row, and calls settle(). settle() drains the main looper and, when
 * follow is set, keeps running queued services, stacking in-package activities, answering outside
 * activities with RESULT_OK and popping finished ones until a round changes nothing. pass() and
 * waitUntil() move real time and the looper clock forward together, settling each time.
 */
package ru.ralretec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.IPackageManager;
import android.net.IVpnManager;
import android.os.IInterface;
import android.os.ServiceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import com.joevpn.app.MainActivity;
import com.joevpn.app.ZeroTrustLoginActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import ru.ralretec.stub.IpEchoServer;
import ru.ralretec.stub.ZeroTrustServer;

/**
 * Does the host's part for the start and the tests: starts MainActivity under Robolectric, taps
 * views as a user would, runs the services the app starts and, with follow set, the app's own
 * activities it opens, as Android would.
 */
public final class AppDriver {
    /** When set, each tap also runs started services and opens or closes started activities. */
    public static boolean follow;
    /**
     * Back stack of activity controllers, top first; the bottom is the launched MainActivity,
     * which settle never pops because it only pops while more than one entry remains.
     */
    private static final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * Start requests of the activities above the bottom one, pushed and popped in step with
     * activities, so it always holds one entry fewer; a popped request's code decides whether the
     * child's result goes back.
     */
    private static final Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();
    /**
     * Service controllers by class name: a class is built and created once, gets every later start
     * command, and is dropped only after it stops itself.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * startId handed to each onStartCommand; launch does not reset it, so it keeps rising across
     * launches in one JVM.
     */
    private static int startId;

    private AppDriver() {
    }

    /** Starts the app afresh, on a host whose outside services are this machine's stand-ins. */
    public static MainActivity launch() {
        try {
            setUpHost();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // The collections are static, so leftovers from an earlier launch in the same JVM would
        // otherwise become the top activity or reuse an old service.
        activities.clear();
        requests.clear();
        services.clear();
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully
        // shown before idle runs what onCreate posted.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        activities.push(main);
        idle();
        return main.get();
    }

    private static void setUpHost() throws IOException {
        // A value given on the command line wins; otherwise stubs/bin is resolved against the
        // working directory.
        if (System.getProperty(PsiphonFiles.BIN_DIR) == null) {
            System.setProperty(PsiphonFiles.BIN_DIR, new File("stubs/bin").getAbsolutePath());
        }
        // baseUrl and edgeOctet are filled only when still null, so they keep their first value
        // across launches, while signInUrl and enrolmentUrl are reassigned from a fresh
        // ZeroTrustServer.start() call each time; the %s stays for showWeb to format the team name
        // into.
        if (HttpSession.baseUrl == null) HttpSession.baseUrl = IpEchoServer.start();
        ZeroTrustLoginActivity.signInUrl = ZeroTrustServer.start() + "/access/%s/warp";
        if (CloudflareDiagnostic.edgeOctet == null) CloudflareDiagnostic.edgeOctet = "127";
        ZeroTrustEnrolmentKt.enrolmentUrl = ZeroTrustServer.start() + "/reg";
        // Device services that Robolectric leaves out and VpnService.Builder needs
        for (Class<?> type : new Class<?>[]{IPackageManager.class, IVpnManager.class}) {
            // Service-manager name for each interface: vpn_management for IVpnManager, package for
            // IPackageManager.
            String name = type == IVpnManager.class ? "vpn_management" : "package";
            // A name that already has a binder is left alone, so repeated launches register each
            // at most once.
            if (ServiceManager.getService(name) != null) continue;
            // A dynamic proxy that answers every call with null; that only works for methods
            // returning an object or void, since a null for a primitive return type makes the
            // proxy call throw.
            Object none = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> null);
            // The raw Class cast lets the Class<?> loop variable pass where addBinderService
            // expects a class typed to the interface.
            ShadowServiceManager.addBinderService(name, (Class) type, (IInterface) none);
        }
    }

    /**
     * Calling this before launch fails, as the stack is empty and peek returns null.
     */
    public static Activity topActivity() {
        return activities.peek().get();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The top window: a dialog or popup of the top activity if one shows, else the activity. */
    public static View topWindow() {
        // Walks the window manager's roots from the newest; the first shown root added after the
        // activity's decor view wins, and reaching the decor stops the search. Example: roots
        // [decor, dialog] give the dialog while it shows; roots [olderDialog, decor] give the
        // decor.
        View activityRoot = topActivity().getWindow().getDecorView();
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            if (root == activityRoot) break;
            if (root.isShown()) return root;
        }
        return activityRoot;
    }

    /** Clicks the view with that id name, else the one showing that text, in the top window. */
    public static void tap(String idOrText) {
        View root = topWindow();
        // getIdentifier gives 0 when no id resource has that name, so a label such as Apps goes
        // straight to the text search.
        int id = root.getResources().getIdentifier(idOrText, "id", root.getContext().getPackageName());
        View view = id != 0 ? find(root, v -> v.getId() == id) : null;
        // contentEquals compares the displayed CharSequence, so styled text still matches; both
        // searches are depth-first and take the first shown match.
        if (view == null) view = find(root, v -> v instanceof TextView && idOrText.contentEquals(((TextView) v).getText()));
        if (view == null) throw new AssertionError("nothing to tap: " + idOrText);
        // A view inside an AdapterView is clicked through performItemClick on that list, which
        // dispatches the item listener with the row's position and item id; the walk climbs from
        // the view until a parent is an AdapterView.
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        settle();
    }

    /** Creates and starts every service the app asked for; a stop-self service is destroyed. */
    public static void runServices() {
        Intent intent;
        // Consumes each started-service intent once, in the order the app started them.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Only explicit intents are handled: the component is read without a check.
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            try {
                // Matches Android's one instance per service: the first start builds and creates
                // it, later starts reuse it.
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Each start delivers onStartCommand with flags 0 and a fresh startId.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // After all starts, a service that called stopSelf, such as JoeVpnService on ACTION_STOP,
        // is destroyed and removed so its next start creates a new instance.
        services.values().removeIf(s -> {
            if (!shadowOf(s.get()).isStoppedBySelf()) return false;
            s.destroy();
            return true;
        });
        idle();
    }

    /** Runs the main looper as time passes until the condition holds; fails after timeoutMs. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        // The deadline is wall-clock; each round sleeps and advances the looper 20 ms, so a
        // condition that never holds fails after roughly timeoutMs plus one round.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The condition is tested first, so a timeoutMs of 0 still passes when it already
            // holds.
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out after " + timeoutMs + " ms");
            pass(20);
        }
    }

    /** Lets ms of time pass, on the clock and the main looper alike. */
    public static void pass(long ms) {
        try {
            // The real sleep lets background threads, such as the VPN service's executor, make
            // progress, while idleFor runs looper tasks due within the same span.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms));
        settle();
    }

    static void settle() {
        idle();
        // Without follow, started services and activities stay queued for the caller to handle.
        if (!follow) return;
        // Loops because each step can start more work: a new activity may start a service or
        // another activity, and a finishing one resumes the one below.
        for (boolean changed = true; changed; ) {
            runServices();
            changed = false;
            ActivityController<? extends Activity> top = activities.peek();
            // Only the top activity's starts are read; a request code below zero marks a start
            // that wants no result, so none is delivered back.
            ShadowActivity.IntentForResult next = shadowOf(top.get()).getNextStartedActivityForResult();
            // An activity of the app's own package is built and stacked, with the one below paused
            // and stopped first, as Android orders them.
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getPackageName().equals(top.get().getPackageName())) {
                top.pause().stop();
                requests.push(next);
                activities.push(Robolectric.buildActivity(classOf(next.intent), next.intent).setup());
                changed = true;
            } else if (next != null) {
                // a system screen, such as the VPN consent: the user agrees
                shadowOf(top.get()).receiveResult(next.intent, Activity.RESULT_OK, null);
                changed = true;
            } else if (top.get().isFinishing() && activities.size() > 1) {
                activities.pop();
                ShadowActivity.IntentForResult request = requests.pop();
                ActivityController<? extends Activity> back = activities.peek();
                // The result reaches the activity below before it restarts, so its
                // onActivityResult runs ahead of onRestart and onResume.
                if (request.requestCode >= 0) {
                    shadowOf(back.get()).receiveResult(request.intent, shadowOf(top.get()).getResultCode(),
                            shadowOf(top.get()).getResultIntent());
                }
                top.pause().stop().destroy();
                back.restart().resume();
                changed = true;
            }
            // Runs what the lifecycle calls posted before the next round checks for changes.
            idle();
        }
    }

    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // A class that is not an Activity throws ClassCastException; an unknown name becomes
            // an AssertionError.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static View find(View view, Predicate<View> match) {
        // isShown also needs every ancestor visible, so a hidden view's whole subtree is skipped;
        // the search is depth-first, parent before children.
        if (!view.isShown()) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
