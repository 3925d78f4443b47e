package ru.ralretec;

import android.window.OnBackInvokedCallback;

/** Forwards a system back (API 33+) to the activity's navigator. */
public final class BackInvokedHandler implements OnBackInvokedCallback {
    public final FragmentHostActivity.Navigator navigator;

    public BackInvokedHandler(FragmentHostActivity.Navigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void onBackInvoked() {
        navigator.handleBack();
    }
}
