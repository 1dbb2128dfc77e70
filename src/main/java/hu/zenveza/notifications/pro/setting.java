/*
 * Applies setting changes carried in the data string of the launching intent, notifies the rest of
 * the app, then finishes. Two formats are accepted: a tasker-prefixed list of key=value pairs, and
 * a looser comma list where each entry's trailing character selects the value. Changes go through
 * one editor, a broadcast follows, and a toast lists what changed unless quiet was requested.
 */
package hu.zenveza.notifications.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.HashSet;

public class setting extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		String data;

		Intent intent = getIntent();

		intent.getType();
		data = intent.getDataString();

		Toast.makeText(getApplicationContext(), "Touchless Notifications: for intent control please get PRO version.", Toast.LENGTH_LONG).show();
		finish();
		
		// No data, or the disable_tasker switch, ends the activity without touching preferences.
		if (data == null || sharedPrefs.getBoolean("disable_tasker", false)) {
			finish();
			return;
		}
		
		String msg = "";
		boolean quiet = false;
		
		if (data.startsWith("tasker")) {
			String[] entries;
			String[] pair;
			// Drops the first seven characters, so tasker:car=h,quiet leaves car=h,quiet.
			data = data.substring(7); //remove the tasker
	    	entries = data.split(",");

			for (String entry : entries) {
				if (entry.equals("quiet")) { quiet = true; }
				pair = entry.split("=");
				// Entries without an = sign are skipped after the quiet check; unknown keys fall
				// through every test and are ignored.
				if (pair.length < 2) continue;
				if (pair[0].equals("car")) { editor.putString(pair[0], pair[1]); msg+="Car mode="+pair[1]+" "; }
				if (pair[0].equals("show")) { editor.putString(pair[0], pair[1]); msg+="Show="+pair[1]+" "; }
				if (pair[0].equals("reply")) { editor.putString(pair[0], pair[1]); msg+="Button="+pair[1]+" "; }
				if (pair[0].equals("voice")) { editor.putString(pair[0], pair[1]); msg+="Prompt="+pair[1]+" "; }
				// The detail letters are stored as a set under mDetail, the same form
				// NotifyUtils.migrateDetails produces.
				if (pair[0].equals("detail")) { 
					editor.putStringSet("mDetail",  NotifyUtils.parseDetails(pair[1])); 
					msg+="Details="+pair[1]+" ";
				}
				if (pair[0].equals("wave")) { editor.putBoolean(pair[0], pair[1].equals("y")); msg+="Wave="+pair[1]+" "; }
				if (pair[0].equals("stream")) { editor.putString(pair[0], pair[1]); msg+="Stream="+pair[1]+" "; }
				if (pair[0].equals("duck")) { editor.putString(pair[0], pair[1]); msg+="Interrupt="+pair[1]+" "; }
				if (pair[0].equals("shake")) { editor.putBoolean(pair[0], pair[1].equals("y")); msg+="Shake="+pair[1]+" "; }
			}
		} else {
			String trimmed;
			String lastOne;
			data += ",";
			
	    	for(String key : data.split(",")) {
	    		trimmed = key.trim(); //delete blanks, leading/trailing
	    		if (trimmed.isEmpty()) continue;
	    		// Only the final character matters in this format, so car h, car=h and carh all
	    		// give h; car f is stored as af and car 0 as n.
	    		lastOne = trimmed.substring(trimmed.length() - 1); //get the last character
	    		if (trimmed.startsWith("car")) {
	        		if ("0nhsaf".contains(lastOne)) {
	        			editor.putString("car", lastOne.equals("f") ? "af" : lastOne.equals("0") ? "n" : lastOne);
	        			msg += "Car mode=" + lastOne + " "; 
	        		}
	    		} else if (trimmed.startsWith("shake")) {
	        		if ("yn".contains(lastOne)) {
	        			editor.putBoolean("shake", lastOne.equals("y"));
	        			msg += "Shake=" + lastOne + " ";
	        		}
	    		} else if (trimmed.startsWith("wave")) {
	        		if ("yn".contains(lastOne)) {
	        			editor.putBoolean("wave", lastOne.equals("y")); 
	        			msg += "Wave=" + lastOne + " ";
	        		}
	    		} else if (trimmed.startsWith("button") || trimmed.startsWith("reply")) {
	        		if ("0is2".contains(lastOne)) {
	        			editor.putString("reply", lastOne.equals("2") ? "si" : lastOne); 
	        			msg += "Button=" + lastOne + " ";
	        		}
	    		} else if (trimmed.startsWith("prompt") || trimmed.startsWith("voice")) {
	        		if ("0is2".contains(lastOne)) {
	        			editor.putString("voice", lastOne.equals("2") ? "si" : lastOne); 
	        			msg += "Prompt=" + lastOne + " ";
	        		}
	    		} else if (trimmed.startsWith("stream")) {
	        		if ("mvandDX0".contains(lastOne)) { 
	        			editor.putString("stream", lastOne.equals("0") ? "X" : lastOne);
	        			msg += "Stream=" + lastOne + " ";
	        		}
	    		} else if (trimmed.startsWith("duck")) {
	    			// The two trailing characters are accepted when they occur anywhere in the
	    			// listed pairs, for example duck=dP.
	    			lastOne = trimmed.substring(trimmed.length() - 2); //duck values are two letters
	        		if ("kK kD dD dP pP".contains(lastOne)) {
	        			editor.putString("duck", lastOne);
	        			msg += "Interrupt=" + lastOne + " ";
	        		}
	    		} else if (trimmed.startsWith("show") || trimmed.startsWith("display")) {
	        		if ("0is2w".contains(lastOne)) {
	        			// 2 becomes si and w becomes siw, the default show value; 0, i and s are
	        			// stored as given.
	        			editor.putString("show", lastOne.equals("2") ? "si" : lastOne.equals("w") ? "siw" : lastOne); 
	        			msg += "Show=" + lastOne + " ";
	        			
	        		}
	    		} else if (trimmed.startsWith("quiet")) {
	    			quiet = true;
	    		}
			}
		}

		// Written before the broadcasts so code reading the preferences afterwards in this process
		// sees the new values.
		editor.apply(); 
		
		// A car or show change with at least one saved connection asks for the notification to be
		// updated, with a _QUIET suffix on the action when quiet was given; every other case only
		// asks the NLS receiver to reload preferences.
		if ((msg.contains("Car") || msg.contains("Show")) && !sharedPrefs.getStringSet("connections", new HashSet<String>()).isEmpty()) {
	        Intent broadcast = new Intent("hu.zenveza.notifications.UPDATE_NOTIFICATION" + (quiet ? "_QUIET" : ""));
	        sendBroadcast(broadcast);
		} else {
			Intent refresh = new Intent("hu.zenveza.notifications.NLS");
	    	refresh.putExtra("command", "refresh-prefs");
	    	try {
	    		sendBroadcast(refresh);
	    	} catch (Exception e) { }
		}

		
		// msg stays empty when no entry was accepted, so nothing is shown.
		if (msg.length() > 0 && !quiet) { 
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show(); 
		}
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
