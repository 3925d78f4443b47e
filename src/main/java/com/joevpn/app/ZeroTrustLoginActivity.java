package com.joevpn.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.util.List;

import ru.ralretec.ActivityBinding;
import ru.ralretec.LoginScreen;
import ru.ralretec.OnBackPressedCallback;
import ru.ralretec.RouterUtils;
import ru.ralretec.RuntimeHelpers;
import ru.ralretec.SwitchCallback;
import ru.ralretec.ZeroTrustEnrolmentKt;

/**
 * Zero Trust sign-in: the team name, then the team's sign-in page in a WebView; the token the
 * page hands back is kept as the pending registration and enrolled.
 */
public class ZeroTrustLoginActivity extends Activity {
    /** The sign-in page of team %s; point it at a stand-in to sign in on this machine. */
    public static String signInUrl = "https://%s.cloudflareaccess.com/warp";
    public LoginScreen currentScreen = LoginScreen.Team;
    public ActivityBinding binding;
    public final OnBackPressedCallback back = new OnBackPressedCallback(new SwitchCallback(3, this));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zero_trust_login);
        binding = new ActivityBinding(findViewById(R.id.zt_web_view), findViewById(R.id.zt_loading),
                findViewById(R.id.zt_team_view));
        EditText team = findViewById(R.id.zt_team_input);
        team.setText(RouterUtils.teamName(this));
        findViewById(R.id.zt_team_next).setOnClickListener(v -> showWeb(team));
        binding.webView.getSettings().setJavaScriptEnabled(true);
        binding.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                binding.loadingView.setVisibility(View.GONE);
            }

            /** The page hands the token back by leaving for <app scheme>://<team host>/auth?token=… */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String token = "/auth".equals(uri.getPath()) ? uri.getQueryParameter("token") : null;
                if (token == null || token.isEmpty()) return false;
                RuntimeHelpers.getDefaultSharedPreferences(ZeroTrustLoginActivity.this).edit()
                        .putString("joe_zt_pending", token).apply();
                enrol();
                return true;
            }
        });
        // A sign-in left unfinished (Settings reopens it) goes straight to the enrolment.
        if (!RouterUtils.pendingRegistration(this).isEmpty()) enrol();
    }

    /** The Team step: a name is saved and its sign-in page opened; an empty one is refused. */
    void showWeb(EditText input) {
        String team = input.getText().toString().trim();
        if (team.isEmpty()) {
            input.setError(getString(R.string.joe_zt_team_empty));
            return;
        }
        RuntimeHelpers.getDefaultSharedPreferences(this).edit().putString("joe_zt_team", team).apply();
        currentScreen = LoginScreen.Web;
        binding.teamView.setVisibility(View.GONE);
        binding.webView.setVisibility(View.VISIBLE);
        binding.loadingView.setVisibility(View.VISIBLE);
        binding.webView.loadUrl(String.format(signInUrl, team));
    }

    /** Enrols the pending token while the loading view shows; EnrollZeroTrust then finishes. */
    void enrol() {
        binding.teamView.setVisibility(View.GONE);
        binding.webView.setVisibility(View.GONE);
        binding.loadingView.setVisibility(View.VISIBLE);
        ZeroTrustEnrolmentKt.enrolPending(this);
    }

    @Override
    public void onBackPressed() {
        back.handleOnBackPressed();
    }
}
