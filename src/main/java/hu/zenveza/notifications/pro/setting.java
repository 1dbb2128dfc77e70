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
		String str;

		Intent intent = getIntent();

		intent.getType();
		str = intent.getDataString();

		Toast.makeText(getApplicationContext(), "Touchless Notifications: for intent control please get PRO version.", Toast.LENGTH_LONG).show();
		finish();
		
		if (str == null || sharedPrefs.getBoolean("disable_tasker", false)) {
			finish();
			return;
		}
		
		String msg = "";
		boolean quiet = false;
		
		if (str.startsWith("tasker")) {
			String[] parts;
			String[] parts2;
			str = str.substring(7); //remove the tasker
	    	parts = str.split(",");

			for (String entry : parts) {
				if (entry.equals("quiet")) { quiet = true; }
				parts2 = entry.split("=");
				if (parts2.length < 2) continue;
				if (parts2[0].equals("car")) { editor.putString(parts2[0], parts2[1]); msg+="Car mode="+parts2[1]+" "; }
				if (parts2[0].equals("show")) { editor.putString(parts2[0], parts2[1]); msg+="Show="+parts2[1]+" "; }
				if (parts2[0].equals("reply")) { editor.putString(parts2[0], parts2[1]); msg+="Button="+parts2[1]+" "; }
				if (parts2[0].equals("voice")) { editor.putString(parts2[0], parts2[1]); msg+="Prompt="+parts2[1]+" "; }
				if (parts2[0].equals("detail")) { 
					editor.putStringSet("mDetail",  NotifyUtils.parseDetails(parts2[1])); 
					msg+="Details="+parts2[1]+" ";
				}
				if (parts2[0].equals("wave")) { editor.putBoolean(parts2[0], parts2[1].equals("y")); msg+="Wave="+parts2[1]+" "; }
				if (parts2[0].equals("stream")) { editor.putString(parts2[0], parts2[1]); msg+="Stream="+parts2[1]+" "; }
				if (parts2[0].equals("duck")) { editor.putString(parts2[0], parts2[1]); msg+="Interrupt="+parts2[1]+" "; }
				if (parts2[0].equals("shake")) { editor.putBoolean(parts2[0], parts2[1].equals("y")); msg+="Shake="+parts2[1]+" "; }
			}
		} else {
			String trimmed;
			String lastOne;
			str += ",";
			
	    	for(String key : str.split(",")) {
	    		trimmed = key.trim(); //delete blanks, leading/trailing
	    		if (trimmed.isEmpty()) continue;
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
	    			lastOne = trimmed.substring(trimmed.length() - 2); //duck values are two letters
	        		if ("kK kD dD dP pP".contains(lastOne)) {
	        			editor.putString("duck", lastOne);
	        			msg += "Interrupt=" + lastOne + " ";
	        		}
	    		} else if (trimmed.startsWith("show") || trimmed.startsWith("display")) {
	        		if ("0is2w".contains(lastOne)) {
	        			editor.putString("show", lastOne.equals("2") ? "si" : lastOne.equals("w") ? "siw" : lastOne); 
	        			msg += "Show=" + lastOne + " ";
	        			
	        		}
	    		} else if (trimmed.startsWith("quiet")) {
	    			quiet = true;
	    		}
			}
		}

		editor.apply(); 
		
		if ((msg.contains("Car") || msg.contains("Show")) && !sharedPrefs.getStringSet("connections", new HashSet<String>()).isEmpty()) {
	        Intent broadcast = new Intent("hu.zenveza.notifications.UPDATE_NOTIFICATION" + (quiet ? "_QUIET" : ""));
	        sendBroadcast(broadcast);
		} else {
			Intent intent2 = new Intent("hu.zenveza.notifications.NLS");
	    	intent2.putExtra("command", "refresh-prefs");
	    	try {
	    		sendBroadcast(intent2);
	    	} catch (Exception e) { }
		}

		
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
