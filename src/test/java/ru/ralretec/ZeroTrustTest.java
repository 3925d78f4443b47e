/*
 * Robolectric tests of Zero Trust sign-in against ZeroTrustServer. ZeroTrustLoginActivity asks for
 * a team and loads the team's sign-in page in a WebView; the redirect that carries a token is
 * enrolled at the server. Success writes the registration file, while a refused token stays
 * pending for Settings to retry. setUp points both the sign-in and the enrolment URLs at the
 * running server.
 */
package ru.ralretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.joevpn.app.MainActivity;
import com.joevpn.app.R;
import com.joevpn.app.ZeroTrustLoginActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import ru.ralretec.stub.ZeroTrustServer;

@RunWith(RobolectricTestRunner.class)
public class ZeroTrustTest {
    private static final String PENDING = "Sign-in to acme not finished. Tap to continue.";

    @Before
    public void useStandIn() throws Exception {
        String base = ZeroTrustServer.start();
        // %s takes the team name, as the String.format in the first test shows.
        ZeroTrustLoginActivity.signInUrl = base + "/access/%s/warp";
        ZeroTrustEnrolmentKt.enrolmentUrl = base + "/reg";
    }

    @After
    public void stopFollowing() {
        AppDriver.follow = false;
    }

    /** Settings, its Zero Trust row, the team step. */
    private static ZeroTrustLoginActivity teamFromSettings(String team) {
        // Set before the taps so that the sign-in activity they start is the top activity cast
        // below.
        AppDriver.follow = true;
        AppDriver.launch();
        AppDriver.tap("open_settings");
        AppDriver.tap("Not signed in. Tap to sign in to your team.");
        ZeroTrustLoginActivity a = (ZeroTrustLoginActivity) AppDriver.topActivity();
        ((EditText) a.findViewById(R.id.zt_team_input)).setText(team);
        AppDriver.tap("zt_team_next");
        return a;
    }

    /** The page leaving for url; the toast once back in Settings. */
    private static String handBack(ZeroTrustLoginActivity a, String url) {
        // Calls the WebView client as the page would when leaving for url; true means the app took
        // over that navigation itself.
        assertTrue(a.binding.webView.getWebViewClient().shouldOverrideUrlLoading(a.binding.webView, url));
        return untilSettings();
    }

    private static String untilSettings() {
        AppDriver.waitUntil(() -> AppDriver.topActivity() instanceof MainActivity, 10000);
        // The latest toast, read once the sign-in screen has closed and MainActivity is on top
        // again.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String ztCard() {
        View card = AppDriver.topActivity().findViewById(R.id.settings_card_zt);
        return ((TextView) card.findViewById(R.id.row_summary)).getText().toString();
    }

    @Test
    public void signInPageTokenEnrolsAndSettingsShowsSignedIn() throws Exception {
        // The team is typed with spaces, yet the page loaded is the one for acme.
        ZeroTrustLoginActivity a = teamFromSettings(" acme ");
        WebView web = a.binding.webView;
        String page = String.format(ZeroTrustLoginActivity.signInUrl, "acme");
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // Until onPageFinished the loading view shows over the page; the team step is hidden once
        // a team is given.
        assertTrue(web.isShown() && a.binding.loadingView.isShown() && !a.binding.teamView.isShown());
        web.getWebViewClient().onPageFinished(web, page);
        assertFalse(a.binding.loadingView.isShown());

        // the sign-in form redirects to the token
        HttpURLConnection form = (HttpURLConnection) new URL(page.replace("warp", "login?email=a@b.c")).openConnection();
        // Redirects are not followed, so the Location header, the app link that carries the token,
        // can be handed to the WebView client.
        form.setInstanceFollowRedirects(false);
        assertEquals(a.getString(R.string.joe_zt_enrolled, "127.0.0.1"), handBack(a, form.getHeaderField("Location")));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Success records the endpoint in the registration file, sets the pending token to empty
        // and shows signed in on the card.
        assertTrue(Files.readString(RouterUtils.registrationFile(a).toPath()).contains("\"endpoint_v4\":\"127.0.0.1\""));
        assertEquals("", RouterUtils.pendingRegistration(a));
        assertEquals("Signed in to acme", ztCard());
    }

    @Test
    public void refusedTokenStaysPendingAndSettingsResumesIt() {
        ZeroTrustLoginActivity a = teamFromSettings("acme");
        // The server does not know this token, so enrolment fails with HTTP 403, which the toast
        // shows; the token stays pending and no registration file is written.
        String toast = handBack(a, "com.cloudflare.warp://acme.cloudflareaccess.com/auth?token=forged");
        assertTrue(toast, toast.startsWith(a.getString(R.string.joe_zt_enrol_failed, "enrolment refused: HTTP 403 {")));
        assertEquals("forged", RouterUtils.pendingRegistration(a));
        assertFalse(RouterUtils.registrationFile(a).exists());
        assertEquals(PENDING, ztCard());

        // Once the server accepts the token, tapping the pending card enrols it without signing in
        // again.
        ZeroTrustServer.tokens.add("forged");
        AppDriver.tap(PENDING);
        assertEquals(a.getString(R.string.joe_zt_enrolled, "127.0.0.1"), untilSettings());
        assertEquals("Signed in to acme", ztCard());
    }

    @Test
    public void emptyTeamIsNotAccepted() {
        // Built directly, without Settings. Whitespace alone counts as empty, so the field shows
        // an error, no page loads and no team is saved.
        ZeroTrustLoginActivity a = Robolectric.buildActivity(ZeroTrustLoginActivity.class).setup().get();
        EditText team = a.findViewById(R.id.zt_team_input);
        team.setText("  ");
        a.findViewById(R.id.zt_team_next).performClick();
        assertNotNull(team.getError());
        assertNull(shadowOf(a.binding.webView).getLastLoadedUrl());
        assertEquals("", RouterUtils.teamName(a));
    }

    @Test
    public void backGoesThroughPageHistoryThenToTeamThenCloses() {
        RuntimeHelpers.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("joe_zt_team", "acme").commit();
        ZeroTrustLoginActivity a = Robolectric.buildActivity(ZeroTrustLoginActivity.class).setup().get();
        // The team stored in preferences fills the field, so Next goes straight to the page.
        a.findViewById(R.id.zt_team_next).performClick(); // saved team prefilled
        ShadowWebView web = shadowOf(a.binding.webView);
        web.pushEntryToHistory("page");
        web.pushEntryToHistory("next page");
        // With two history entries, the first Back goes back in the WebView; the next returns to
        // the team step, and only a Back there finishes.
        a.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(LoginScreen.Web, a.currentScreen);

        a.onBackPressed();
        assertEquals(LoginScreen.Team, a.currentScreen);
        assertTrue(a.binding.teamView.isShown() && !a.binding.webView.isShown() && !a.binding.loadingView.isShown());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
