/*
 * Robolectric tests of the Settings screen inside MainActivity. Each test first writes shared
 * preferences or files, then opens Settings through AppDriver so that the rows are bound from that
 * state, and checks the rows by their visible text. shown and find look views up by exact text in
 * the top activity's window, and dialogOf waits for a new AlertDialog after a tap. The Zero Trust
 * card moves between not signed in, pending and signed in as the pending token, the team name and
 * the registration file change.
 */
package ru.ralretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.joevpn.app.AppsActivity;
import com.joevpn.app.MainActivity;
import com.joevpn.app.R;
import com.joevpn.app.ZeroTrustLoginActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.ralretec.stub.ZeroTrustServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Summaries of the Zero Trust card; PENDING carries the team name acme that the tests store.
     */
    private static final String PENDING = "Sign-in to acme not finished. Tap to continue.";
    private static final String NONE = "Not signed in. Tap to sign in to your team.";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

    @After
    public void stopFollowing() {
        // AppDriver.follow is static, so a test that sets it would otherwise leave it set for the
        // tests that run after it.
        AppDriver.follow = false;
    }

    /**
     * cardsShowEachState calls this again after each change of preferences, so the rows are bound
     * anew each time.
     */
    private static MainActivity openSettings() {
        MainActivity main = AppDriver.launch();
        AppDriver.tap("open_settings");
        return main;
    }

    private static TextView shown(String text) {
        // The text doubles as the assertion message, so a failure names the row that was not
        // found.
        TextView t = find(AppDriver.topActivity().getWindow().getDecorView(), text);
        assertNotNull(text, t);
        return t;
    }

    /**
     * Depth-first search that returns the first view whose text equals the given text char for
     * char, or null when none matches; contentEquals lets a styled CharSequence match a plain
     * String.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The tests rely on the file existing: with just "{}" in it the card already reads signed in.
     * Parent folders are made first, as Files.writeString does not create them.
     */
    private File registration() throws Exception {
        File file = RouterUtils.registrationFile(ctx);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "{}");
        return file;
    }

    /** The dialog a tap on the row shows. */
    private static AlertDialog dialogOf(String row) {
        // Kept so that the wait below ends only on a dialog newer than this one, not on one an
        // earlier tap left behind.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.tap(row);
        AppDriver.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 5000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void cardsShowEachState() throws Exception {
        openSettings();
        for (String s : new String[]{NONE, "No apps selected",
                "Start on boot", "Connect on launch", "Router log", "Cloudflare diagnostic", "Version", "1.12.4", "Licences"})
            shown(s);

        // A pending token with no team gives the shorter pending text, without a team name.
        prefs.edit().putString("joe_zt_pending", "token").putStringSet("selected_apps", Set.of("a.b")).commit();
        openSettings();
        shown("Sign-in not finished. Tap to continue.");
        shown("1 app selected");

        // The spaces around acme are dropped in the summary, as PENDING shows.
        prefs.edit().putString("joe_zt_team", " acme ").putStringSet("selected_apps", Set.of("a", "b", "c")).commit();
        openSettings();
        shown(PENDING);
        shown("3 apps selected");

        // Once the registration file exists, the card reads signed in, in the accent colour,
        // although the pending token is still stored; the disable list type shows no apps even
        // with three saved.
        registration();
        prefs.edit().putString("applist_type", "disable").commit();
        openSettings();
        assertEquals(ctx.getColor(R.color.joe_accent), shown("Signed in to acme").getCurrentTextColor());
        shown("No apps selected");
    }

    @Test
    public void switchRowFlipsAndSaves() {
        prefs.edit().putBoolean("autostart", true).commit();
        openSettings();
        // Each switch is looked up inside the row that holds its title text.
        Switch autostart = ((View) shown("Start on boot").getParent()).findViewById(R.id.row_switch);
        Switch autoConnect = ((View) shown("Connect on launch").getParent()).findViewById(R.id.row_switch);
        assertTrue(autostart.isChecked() && !autoConnect.isChecked());

        AppDriver.tap("Start on boot");
        AppDriver.tap("Connect on launch");
        assertTrue(!autostart.isChecked() && autoConnect.isChecked());
        // Tapping the row text flips both the switch and the stored preference; auto_connect was
        // never set, so it started off.
        assertTrue(!prefs.getBoolean("autostart", true) && prefs.getBoolean("auto_connect", false));
    }

    @Test
    public void zeroTrustRowOpensSignInAndCardRebinds() throws Exception {
        // Set so that the sign-in activity the tap starts becomes the top activity checked below.
        AppDriver.follow = true;
        openSettings();
        AppDriver.tap(NONE);
        assertTrue(AppDriver.topActivity() instanceof ZeroTrustLoginActivity);
        // Written while the sign-in screen is on top, so the card must bind again on return in
        // order to show PENDING.
        prefs.edit().putString("joe_zt_team", "acme").putString("joe_zt_pending", "token").commit();
        backToSettings();

        ZeroTrustServer.tokens.add("token"); // one the sign-in service issued
        AppDriver.tap(PENDING); // resumes the enrolment, which closes the sign-in screen
        AppDriver.waitUntil(() -> AppDriver.topActivity() instanceof MainActivity, 10000);
        shown("Signed in to acme");
        // The pending text must be gone from the whole window, not only replaced in the card.
        assertNull(find(AppDriver.topActivity().getWindow().getDecorView(), PENDING));
    }

    private static void backToSettings() {
        // Finishes whatever is on top, then waits until MainActivity is on top again.
        AppDriver.topActivity().finish();
        AppDriver.waitUntil(() -> AppDriver.topActivity() instanceof MainActivity, 5000);
    }

    @Test
    public void signOutAfterConfirm() throws Exception {
        File file = registration();
        prefs.edit().putString("joe_zt_team", "acme").putString("joe_zt_pending", "token").commit();
        openSettings();
        AlertDialog confirm = dialogOf("Signed in to acme");
        assertTrue(shadowOf(confirm).getMessage().toString().contains("acme"));
        // The confirmation names the team; confirming removes both the registration file and the
        // pending token, and the card falls back to NONE.
        AppDriver.tap("Sign out");

        assertFalse(file.exists());
        assertFalse(prefs.contains("joe_zt_pending"));
        shown(NONE);
    }

    @Test
    public void appsRowOpensAppsScreen() {
        MainActivity main = openSettings();
        AppDriver.tap("Apps");
        // Checks the start request recorded on main's shadow rather than a new top activity.
        assertEquals(AppsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void routerLogShowsLogsOrNone() throws Exception {
        openSettings();
        AlertDialog dialog = dialogOf("Router log");
        assertEquals("Router log", shadowOf(dialog).getTitle().toString());
        assertEquals("No router log yet.", shadowOf(dialog).getMessage().toString());
        // With no log file the dialog says so; OK dismisses it before the log is written.
        AppDriver.tap("OK");

        File log = new File(ctx.getFilesDir(), "router/psiphon.log");
        log.getParentFile().mkdirs();
        Files.writeString(log.toPath(), "line one\nline two\n");
        String text = shadowOf(dialogOf("Router log")).getMessage().toString();
        // Each log is shown under a header with its file name; startsWith leaves room for text
        // after the two lines.
        assertTrue(text, text.startsWith("== psiphon.log ==\nline one\nline two"));
    }

    @Test
    public void licencesShowTheText() {
        openSettings();
        AlertDialog dialog = dialogOf("Licences");
        assertEquals("Licences", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Apache License 2.0"));
    }
}
