package ru.ralretec;

import android.app.Activity;
import android.content.Intent;

/** The answer to the VPN consent: OK starts the VPN, anything else leaves it off. */
public final class ResultRegistryCallback {
    public final HomeFragment fragment;

    public ResultRegistryCallback(HomeFragment fragment) {
        this.fragment = fragment;
    }

    public void onActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            AndroidUtils.startVpn(fragment.requireContext());
        }
    }
}
