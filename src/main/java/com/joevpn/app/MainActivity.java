/*
 * Hosts one screen fragment at a time in screen_container: Home at start, Settings after
 * open_settings is tapped, with that button hidden while Settings shows. Back presses go to a
 * SwitchCallback, and answers carrying REQUEST_CODE go to resultLauncher's callback.
 */
package com.joevpn.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import ru.ralretec.BaseFragment;
import ru.ralretec.FragmentHostActivity;
import ru.ralretec.HomeFragment;
import ru.ralretec.OnBackPressedCallback;
import ru.ralretec.ResultRegistration;
import ru.ralretec.Screen;
import ru.ralretec.SettingsFragment;
import ru.ralretec.SwitchCallback;

/** Shows Home or Settings in screen_container; back from Settings returns Home. */
public class MainActivity extends FragmentHostActivity {
    /** Request code of the VPN consent started for its result. */
    public static int REQUEST_CODE = 1;
    public Screen currentScreen;
    public BaseFragment currentFragment;
    /** The launcher that REQUEST_CODE answers go to: the last registered one. */
    public ResultRegistration resultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.open_settings).setOnClickListener(v -> showScreen(Screen.Settings));
        navigator().addCallback(new OnBackPressedCallback(new SwitchCallback(2, this)));
        showScreen(Screen.Home);
    }

    public void showScreen(Screen screen) {
        currentScreen = screen;
        // A new fragment on every switch, so returning Home builds it afresh.
        currentFragment = screen == Screen.Home ? new HomeFragment() : new SettingsFragment();
        findViewById(R.id.open_settings).setVisibility(screen == Screen.Home ? View.VISIBLE : View.GONE);
        controller.replace((ViewGroup) findViewById(R.id.screen_container), currentFragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only answers with REQUEST_CODE are passed on, and only while a launcher is registered;
        // other codes reach just the superclass.
        if (requestCode == REQUEST_CODE && resultLauncher != null) resultLauncher.callback.onActivityResult(resultCode, data);
    }
}
