/*
 * Acts as an invisible hop for an incoming call. If TriggerMonitoringService reports it is running
 * or speaking, it broadcasts an incoming_call command on the NLS action. Otherwise it launches the
 * fullscreen or no-screen activity chosen by the show preference. It finishes itself on every
 * path, so it never stays on screen.
 */
package hu.zenveza.notifications.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import hu.zenveza.notifications.pro.triggers.TriggerMonitoringService;

public class IncomingCallActivity extends Activity {
    private String className = getClass().getSimpleName();
    private SharedPreferences preferences;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (TriggerMonitoringService.isRunning) {
        	finish();
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (TriggerMonitoringService.isRunning || TriggerMonitoringService.isSpeaking) {
        	Intent phoneState = new Intent("hu.zenveza.notifications.NLS");
			phoneState.putExtra("command", "incoming_call");
			try {
				sendBroadcast(phoneState);
			} catch (Exception e) { }
        } else {
        	Intent i = new Intent();
        	// Any show value containing s, including the default siw, picks FullscreenActivity; i
        	// or w alone picks NoscreenActivity.
        	String clsName = preferences.getString("show", "siw").contains("s") ?
    				"hu.zenveza.notifications.pro.FullscreenActivity" :
    					"hu.zenveza.notifications.pro.NoscreenActivity";
    		i.setClassName("hu.zenveza.notifications.free", clsName);
    		// Needed because the start goes through the application context, which has no task of
    		// its own.
    		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		getApplicationContext().startActivity(i);
        	finish();
        }
        finish();
    }
}
