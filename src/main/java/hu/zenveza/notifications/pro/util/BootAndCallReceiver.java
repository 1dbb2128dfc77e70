/*
 * Reacts to boot, own-package-update and phone-state broadcasts, but only while the "central"
 * preference is true. On boot or update it starts TriggerMonitoringService at once and posts a
 * second start 20 seconds later. For phone-state changes it keeps the static
 * TriggerMonitoringService.inCall flag up to date. On ringing it also broadcasts an
 * "incoming_call" command on the NLS action.
 */
package hu.zenveza.notifications.pro.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import hu.zenveza.notifications.pro.triggers.TriggerMonitoringService;

public class BootAndCallReceiver extends BroadcastReceiver
{
    private Context context;

    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The whole receiver is gated on "central", which defaults to false, so nothing happens
        // until that preference is stored as true.
        if (!prefs.getBoolean("central", false)) {
            return;
        }
        // Kept in a field so the delayed Runnable below can reach the context after onReceive has
        // returned.
        this.context = context;
        Bundle extras = intent.getExtras();
        String state = null;
        // getExtras returns null for intents without extras, such as boot broadcasts; the call
        // then throws, the exception is swallowed and state stays null.
        try {
            state = extras.getString("state");
        } catch (Exception ignored) {}
        String action = "?";
        try {
            action = intent.getAction();
        } catch (Exception ignored) {}
        if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED))
        {
            if (prefs.getBoolean("central", false))
            {
                try {
                context.startService(new Intent(context, TriggerMonitoringService.class));
                } catch (Exception e) { e.printStackTrace(); }
                // The Handler is bound to the looper of the thread running onReceive, so the retry
                // runs there 20000 ms (20 s) later; any failure is only printed.
                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        try {
                        BootAndCallReceiver.this.context.startService(new Intent(BootAndCallReceiver.this.context, TriggerMonitoringService.class));
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                }, 20000L);
            }
        } else if(state != null) {
            // Compared case-insensitively against the TelephonyManager state strings; unknown
            // states change nothing.
            if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                // Both ringing and off-hook set inCall to true. Only ringing also notifies the NLS
                // listener, and only idle clears the flag.
                TriggerMonitoringService.inCall = true;
                Intent i = new Intent("hu.zenveza.notifications.NLS");
                i.putExtra("command", "incoming_call");
                try {
                    context.sendBroadcast(i); //sending out to NLS service
                } catch (Exception e) {}
            } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                TriggerMonitoringService.inCall = true;
            } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                TriggerMonitoringService.inCall = false;
            }
        }
    }
}
