/*
 * Runs a failure screen's main action, chosen by two flags that are fixed at construction and
 * checked in order.
 */
package ru.ralretec;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.joevpn.app.ZeroTrustLoginActivity;

/** The failure's primary action: retry, sign in, or connect with Psiphon. */
public final class RetryClickListener implements View.OnClickListener {
    public final boolean isStopped;
    public final HomeFragment fragment;
    public final boolean isSignInNeeded;

    public RetryClickListener(boolean isStopped, HomeFragment fragment, boolean isSignInNeeded) {
        this.isStopped = isStopped;
        this.fragment = fragment;
        this.isSignInNeeded = isSignInNeeded;
    }

    @Override
    public void onClick(View view) {
        Context context = fragment.requireContext();
        // isStopped is checked first, so with both flags true only the VPN toggle runs.
        if (isStopped) {
            fragment.toggleVpn();
        } else if (isSignInNeeded) {
            context.startActivity(new Intent(context, ZeroTrustLoginActivity.class));
        } else {
            // The mode is stored before the labels refresh and the VPN toggles, so both run after
            // TunnelMode.Psiphon is saved.
            ModeRepository.setMode(context, TunnelMode.Psiphon);
            fragment.refreshTunnelLabels();
            fragment.toggleVpn();
        }
    }
}
