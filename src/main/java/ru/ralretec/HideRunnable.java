/*
 * Refreshes the home screen's download and upload counters from JoeVpnService's byte totals, then
 * reposts itself on the fragment's handler every second.
 */
package ru.ralretec;

import android.text.format.Formatter;

import com.joevpn.app.vpn.JoeVpnService;

/** Kind 9: the traffic meters' tick, once a second while connected. */
public final class HideRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public HideRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        HomeFragment fragment = (HomeFragment) target;
        HomeBinding binding = fragment.binding;
        // A null binding means the view is gone; returning here without reposting ends the loop.
        if (binding == null) return;
        binding.meterDown.setText(Formatter.formatShortFileSize(fragment.requireContext(), JoeVpnService.bytesDown));
        binding.meterUp.setText(Formatter.formatShortFileSize(fragment.requireContext(), JoeVpnService.bytesUp));
        fragment.handler.postDelayed(this, 1000L);
    }
}
