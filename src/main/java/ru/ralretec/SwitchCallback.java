/*
 * Runs one of several callback bodies, chosen by kind, against a captured target. Kind 0 formats a
 * collection element, and kind 1 applies a tunnel mode change. Kinds 2 and 3 handle back presses
 * for the main and login activities, and any other kind appends a line to a string builder. Each
 * body casts the captured target and the argument to the types it expects, so a kind paired with
 * the wrong target fails with a ClassCastException. Every body except kind 0 returns Unit.
 */
package ru.ralretec;

import android.content.Context;

import com.joevpn.app.MainActivity;
import com.joevpn.app.ZeroTrustLoginActivity;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

// One class for several callbacks; kind selects which body runs on the captured target.
public final class SwitchCallback implements UnaryFunction {
    /**
     * Chooses the branch in invoke; any value outside 0 to 3 goes to the string-builder branch.
     */
    public final int kind;
    public final Object target;

    public SwitchCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // ru.ralretec.UnaryFunction
    public final Object invoke(Object arg) {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        Object captured = this.target;
        switch (kind) {
            case 0:
                BaseCollection collection = (BaseCollection) captured;
                // An element that is the collection itself prints as a placeholder instead of
                // going through String.valueOf on the collection.
                return arg == collection ? "(this Collection)" : String.valueOf(arg);
            case 1:
                HomeFragment fragment = (HomeFragment) captured;
                TunnelMode mode = (TunnelMode) arg;
                Intrinsics.checkNotNullParameter(mode, "it");
                Context requireContext = fragment.requireContext();
                // Only a changed mode is saved and acted on, so picking the current mode again
                // does nothing.
                if (ModeRepository.getMode(requireContext) != mode) {
                    ModeRepository.setMode(fragment.requireContext(), mode);
                    fragment.refreshTunnelLabels();
                    // A running service is shut down and then updated after the new mode is
                    // stored; a stopped service is left alone.
                    if (VpnStateHolder.isRunning()) {
                        AndroidUtils.shutdownService(fragment.requireContext());
                        AndroidUtils.updateService(fragment.requireContext());
                    }
                }
                return unit;
            case 2:
                MainActivity activity = (MainActivity) captured;
                OnBackPressedCallback addCallback = (OnBackPressedCallback) arg;
                Intrinsics.checkNotNullParameter(addCallback, "$this$addCallback");
                // On the home screen the callback disables itself around the navigator's
                // handleBack and re-enables afterwards, so it stays active for later presses; from
                // any other screen, back returns to home.
                if (activity.currentScreen == Screen.Home) {
                    addCallback.setEnabled(false);
                    activity.navigator().handleBack();
                    addCallback.setEnabled(true);
                } else {
                    activity.showScreen(Screen.Home);
                }
                return unit;
            case 3:
                ZeroTrustLoginActivity loginActivity = (ZeroTrustLoginActivity) captured;
                OnBackPressedCallback callback = (OnBackPressedCallback) arg;
                Intrinsics.checkNotNullParameter(callback, "$this$addCallback");
                // On the web screen, back first steps through the web view's history, returning
                // early; only when no history is left does control fall through to the screen
                // change below.
                if (loginActivity.currentScreen == LoginScreen.Web) {
                    ActivityBinding activityBinding = loginActivity.binding;
                    // Each read of binding checks for null and throws an uninitialized-property
                    // exception, so this path must not run before binding is assigned.
                    if (activityBinding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    } else if (activityBinding.webView.canGoBack()) {
                        ActivityBinding activityBinding2 = loginActivity.binding;
                        if (activityBinding2 != null) {
                            activityBinding2.webView.goBack();
                            return unit;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                }
                // Leaving the web screen switches to the team screen, stops loading, hides the web
                // and loading views (GONE) and shows the team view (VISIBLE); from any other
                // screen the activity finishes.
                if (loginActivity.currentScreen == LoginScreen.Web) {
                    loginActivity.currentScreen = LoginScreen.Team;
                    ActivityBinding activityBinding3 = loginActivity.binding;
                    if (activityBinding3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    activityBinding3.webView.stopLoading();
                    ActivityBinding activityBinding4 = loginActivity.binding;
                    if (activityBinding4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    activityBinding4.webView.setVisibility(8);
                    ActivityBinding activityBinding5 = loginActivity.binding;
                    if (activityBinding5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    activityBinding5.loadingView.setVisibility(8);
                    ActivityBinding activityBinding6 = loginActivity.binding;
                    if (activityBinding6 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    activityBinding6.teamView.setVisibility(0);
                } else {
                    loginActivity.finish();
                }
                return unit;
            default:
                // Appends the string argument followed by a newline, building the text one line
                // per call.
                StringBuilder this_buildString = (StringBuilder) captured;
                this_buildString.append((String) arg).append('\n');
                return unit;
        }
    }
}
