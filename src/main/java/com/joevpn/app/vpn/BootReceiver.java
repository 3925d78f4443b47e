/*
 * Starts the VPN through AndroidUtils.startVpn when the boot-completed broadcast arrives and
 * autostart is true; any other action, or a missing setting, does nothing.
 */
package com.joevpn.app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import ru.ralretec.AndroidUtils;

/** Starts the VPN after boot when the "autostart" setting is on. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autostart", false)) {
            AndroidUtils.startVpn(context);
        }
    }
}
