package com.joevpn.app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.ralretec.AndroidUtils;
import ru.ralretec.kq;

/** Starts the VPN after boot when the "autostart" setting is on. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && kq.A(context).getBoolean("autostart", false)) {
            AndroidUtils.startVpn(context);
        }
    }
}
