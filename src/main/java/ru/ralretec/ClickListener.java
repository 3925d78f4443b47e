/*
 * Routes Home's taps by kind: 0 and 3 toggle the VPN, 1 opens a tunnel-mode picker, 2 refreshes
 * the IP, and any other kind shows or hides the failure detail. The same instance also answers the
 * picker as a dialog listener. It turns the chosen row into a TunnelMode and hands that to
 * SwitchCallback kind 1 with the fragment.
 */
package ru.ralretec;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.joevpn.app.R;

/** Home's clicks, by kind; also the tunnel picker's answer. */
public final class ClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
    public final HomeFragment fragment;
    public final int kind;

    public ClickListener(HomeFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0: // status card
            case 3: // failure "try again"
                fragment.toggleVpn();
                return;
            case 1: // tunnel card: pick a TunnelMode
                // The four labels must stay in TunnelMode's declaration order, because the answer
                // indexes TunnelMode.values() by row.
                new AlertDialog.Builder(fragment.requireContext())
                        .setTitle(R.string.joe_choice_title)
                        .setItems(new String[]{fragment.getString(R.string.joe_choice_auto), fragment.getString(R.string.joe_choice_warp),
                                fragment.getString(R.string.joe_choice_zerotrust), fragment.getString(R.string.joe_choice_psiphon)}, this)
                        .show();
                return;
            case 2: // IP card
                fragment.refreshIp();
                return;
            default: // 4, failure "show detail": shows or hides the message
                HomeBinding binding = fragment.binding;
                // The detail's visibility is the only state kept; each tap reads it back, so the
                // detail and the button label stay in step.
                boolean show = binding.failureDetail.getVisibility() != View.VISIBLE;
                binding.failureDetail.setVisibility(show ? View.VISIBLE : View.GONE);
                binding.failureMore.setText(show ? R.string.joe_fail_hide_detail : R.string.joe_fail_show_detail);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped row index; e.g. row 2 picks the third TunnelMode constant.
        new SwitchCallback(1, fragment).invoke(TunnelMode.values()[which]);
    }
}
