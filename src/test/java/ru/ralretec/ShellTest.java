/*
 * Robolectric tests of MainActivity as the app's shell: launching onto Home, moving between Home
 * and Settings with the open_settings button and the Back key, asking for VPN consent before the
 * service starts, and showing screens again after state has been saved. Started services are read
 * from the application's shadow, and shown returns the first child of screen_container, which must
 * be the current fragment's view.
 */
package ru.ralretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joevpn.app.MainActivity;
import com.joevpn.app.R;
import com.joevpn.app.vpn.JoeVpnService;

import kotlinx.coroutines.CoroutineScopeKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Takes the next service start that Robolectric recorded, or null when none was made.
     */
    private static Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static void back(Activity activity) {
        // Sends a full press, down then up, so the Back handling runs whichever of the two it acts
        // on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.idle();
    }

    private static View shown(MainActivity activity) {
        return ((ViewGroup) activity.findViewById(R.id.screen_container)).getChildAt(0);
    }

    @Test
    public void launchShowsHomeStartedAndResumed() {
        ShadowVpnService.setPrepareResult(null); // consent already given
        VpnStateHolder.state.setValue(DisconnectedState.INSTANCE);
        // auto_connect is on, so resuming starts the service without a tap; the state is set to
        // disconnected first so the status text has a known value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("auto_connect", true).commit();
        MainActivity activity = AppDriver.launch();
        assertEquals(Screen.Home, activity.currentScreen);
        assertSame(activity.currentFragment.view, shown(activity));
        // onStart rendered the state, onResume auto-connected.
        assertEquals(activity.getString(R.string.vpn_disconnected), ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        assertEquals(JoeVpnService.class.getName(), nextService().getComponent().getClassName());
    }

    @Test
    public void settingsThenBackToHomeThenBackLeaves() {
        MainActivity activity = AppDriver.launch();
        // The Home fragment's view scope, kept to check that leaving Home cancels it.
        LifecycleScope homeScope = activity.currentFragment.viewLifecycleOwner.scope;
        AppDriver.tap("open_settings");
        assertTrue(activity.currentFragment instanceof SettingsFragment);
        assertSame(activity.currentFragment.view, shown(activity));
        // Settings hides the button that opens it; the button shows again on Home.
        assertEquals(View.GONE, activity.findViewById(R.id.open_settings).getVisibility());
        assertFalse(CoroutineScopeKt.isActive(homeScope));

        back(activity);
        assertEquals(Screen.Home, activity.currentScreen);
        assertTrue(activity.currentFragment instanceof HomeFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_settings).getVisibility());
        // The first Back returns to Home; only a Back on Home finishes the activity.
        assertFalse(activity.isFinishing());

        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void vpnConsentOkStartsVpnCancelDoesNot() {
        // A non-null prepare result means consent is still needed, so the tap must start this
        // intent for a result instead of the service.
        Intent consent = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
        ShadowVpnService.setPrepareResult(consent);
        MainActivity activity = AppDriver.launch();

        AppDriver.tap("status_button_card");
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(consent.filterEquals(asked.intent));
        assertEquals(MainActivity.REQUEST_CODE, asked.requestCode);
        // Cancelling the consent starts nothing; RESULT_OK on the second try starts JoeVpnService.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertNull(nextService());

        AppDriver.tap("status_button_card");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(JoeVpnService.class.getName(), nextService().getComponent().getClassName());
    }

    @Test
    public void configChangeAndNewIntentAllowTransactionsAgain() {
        // After onSaveInstanceState a fragment commit is normally refused; here showScreen must
        // work again once a configuration change or a new intent has followed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        controller.saveInstanceState(new Bundle());
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        activity.showScreen(Screen.Settings);

        controller.saveInstanceState(new Bundle());
        controller.newIntent(new Intent(activity, MainActivity.class));
        activity.showScreen(Screen.Home);
        assertTrue(activity.currentFragment instanceof HomeFragment);
    }
}
