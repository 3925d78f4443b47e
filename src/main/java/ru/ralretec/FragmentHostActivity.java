/*
 * Maps the activity's own lifecycle onto its HostController, dispatching a LifecycleState from
 * each start, resume, pause, stop and destroy. Saving state sets the controller's stateSaved flag.
 * Configuration changes and new intents go to ActionConsumer kinds 0 and 1. Back presses, whether
 * from onBackPressed or the API 33 callback, go to the Navigator.
 */
package ru.ralretec;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

/** An Activity hosting BaseFragment screens through its controller, with its own back dispatch. */
public abstract class FragmentHostActivity extends Activity {
    public final HostController controller = new HostController(this);
    public final Navigator navigator = new Navigator();
    public final ValueConsumer onConfigurationChangedListener = new ActionConsumer(this, 0);
    public final ValueConsumer onNewIntentListener = new ActionConsumer(this, 1);

    public Navigator navigator() {
        return navigator;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken only when the app enables OnBackInvokedCallback; otherwise back comes through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) BackCallbacks.registerBackCallback(getOnBackInvokedDispatcher(), new BackInvokedHandler(navigator));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs before STARTED is dispatched, so the controller treats its state as unsaved during
        // that dispatch.
        controller.markStateNotSaved();
        controller.dispatch(LifecycleState.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.dispatch(LifecycleState.RESUMED);
    }

    @Override
    protected void onPause() {
        // Dispatched before super, the reverse of onResume's order, so screens step down before
        // the platform pause runs.
        controller.dispatch(LifecycleState.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Screens drop to CREATED before the activity itself stops.
        controller.dispatch(LifecycleState.CREATED);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // DESTROYED goes out before super.onDestroy runs.
        controller.dispatch(LifecycleState.DESTROYED);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set only after super has written the bundle.
        controller.stateSaved = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onConfigurationChangedListener.accept(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onNewIntentListener.accept(intent);
    }

    @Override
    public void onBackPressed() {
        // Skipping super keeps the platform from finishing directly; the navigator finishes only
        // when no callback is enabled.
        navigator.handleBack();
    }

    /** Back dispatch: the last added enabled callback takes a press; with none, the activity finishes. */
    public final class Navigator {
        /**
         * Kept in add order, and handleBack searches from the end.
         */
        public final ArrayList<OnBackPressedCallback> callbacks = new ArrayList<>();

        public void addCallback(OnBackPressedCallback callback) {
            callbacks.add(callback);
        }

        public void handleBack() {
            // Newest first; e.g. with [A enabled, B disabled], B is skipped and A handles the
            // press.
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                if (callbacks.get(i).enabled) {
                    callbacks.get(i).handleOnBackPressed();
                    return;
                }
            }
            // With no callbacks, or with every callback disabled, back closes the activity.
            finish();
        }
    }
}
