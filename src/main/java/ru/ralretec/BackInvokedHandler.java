package ru.ralretec;

import android.window.OnBackInvokedCallback;

/** Forwards a system back (API 33+) to the activity's navigator. */
public final class BackInvokedHandler implements OnBackInvokedCallback {
    public final TeamContext.Navigator navigator;

    public BackInvokedHandler(TeamContext.Navigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void onBackInvoked() {
        navigator.handleBack();
    }
}
