/*
 * Handles the host's fire-setting broadcast: after checking the intent and its extra bundle, it
 * reads the stored message from a valid plug-in bundle and starts the setting activity with that
 * message in a data URI, logging it when logging is on.
 */
package hu.zenveza.notifications.pro.tasker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import hu.zenveza.notifications.pro.tasker.plugin.TaskerBundle;
import hu.zenveza.notifications.pro.tasker.plugin.TaskerChecks;
import hu.zenveza.notifications.pro.triggers.TriggerMonitoringService;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plugin.
 */
public final class FireReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // Any other action is ignored and nothing is started.
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
        {
        	return;
        }

        TaskerChecks.check(intent);

        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        TaskerChecks.check(bundle);

        if (TaskerBundle.isValidBundle(bundle))
        {
            final String message = bundle.getString(TaskerBundle.EXTRA_STRING_MESSAGE);
        	Intent settingIntent = new Intent(context, hu.zenveza.notifications.pro.setting.class);
        	// The message is prefixed rather than encoded, so a message "x" becomes the URI
        	// "tasker,x".
        	Uri uri = Uri.parse("tasker,"+message);
        	if (TriggerMonitoringService.logEnabled)
        	{
        		TriggerMonitoringService.log("TKR:"+message);
        	}
        	settingIntent.setDataAndType(uri, "text/plain");
        	// A receiver's context is not an Activity, so starting an activity from it needs a new
        	// task.
        	settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	context.startActivity(settingIntent);
        }
    }
}
