/*
 * Keeps a static snapshot of device state (power, Wi-Fi SSID, Bluetooth audio, connected Bluetooth
 * device names, headset and docks, notification apps) and turns it into an SQL condition that
 * TriggerDatabase uses to select matching triggers. applyTriggers reads the current setting values
 * from the default SharedPreferences and overlays the settings of the triggers returned by
 * consumeActive. It then passes the merged values to applyReadout, overlays what that returns, and
 * saves the keys that changed. The smallest "summary" value seen schedules reapplyRunnable that
 * many seconds later. Both paths share the busy flag through acquireLock and releaseLock, while
 * initEasyTriggers and cleanConnections keep the "connections" and "delay" preferences in step
 * with the easy triggers in the database.
 */
package hu.zenveza.notifications.pro.triggers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import hu.zenveza.notifications.free.R;
import hu.zenveza.notifications.pro.FullscreenActivity;
import hu.zenveza.notifications.pro.NoscreenActivity;
import hu.zenveza.notifications.pro.NotifyUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TriggerHelper {
	static boolean carDock = false;
	static boolean deskDock = false;
	static boolean wiredHeadset = false;
	static boolean bluetoothAudio = false;
	static boolean powerConnected = false;
	static String wifiSsid = ""; 
    static Context appContext;
    static Calendar calendar;
    static SharedPreferences prefs;
    /**
     * A null entry stands for a connected device whose name is not known yet.
     */
    static List<String> btDevices = new LinkedList<String>();
    /**
     * Apps that are also in positiveNotificationApps produce '+' matches in buildCondition, and
     * the other listed apps produce '-' matches.
     */
    public static List<String> notificationApps = new LinkedList<String>();
    public static List<String> positiveNotificationApps = new LinkedList<String>();
    /**
     * Set by refresh and read by hasChangeExpired.
     */
    static long lastChangeTime = 0;
	/**
	 * Parallel to triggerIsBoolean: a true flag means the key is stored as a boolean preference
	 * and written as "y"/"n" in trigger settings. The last key, detail, lives in the "mDetail"
	 * string set, so the plain-preference loops stop one short of the end.
	 */
	final static String[] triggerKeys = new String[] { "car", "show", "wave", "shake", "reply", "voice", "stream", "duck", "detail" };
    final static boolean[] triggerIsBoolean = new boolean[] { false, false, true, true, false, false, false, false, false };
    
    
	/**
	 * Reads the plug state from the sticky ACTION_BATTERY_CHANGED intent, which registerReceiver
	 * returns for a null receiver, then refreshes wifiSsid and bluetoothAudio and stamps
	 * lastChangeTime.
	 */
	public static void refresh(Context context) {
		try {
			Intent stickyIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			// AC, USB and wireless all count as connected; a failure such as a missing intent
			// leaves the previous value.
			powerConnected = stickyIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_AC
						|| stickyIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_USB
						|| stickyIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_WIRELESS;
		}	catch (Exception e) { }
		isWifiChanged(context, "");
		refreshBluetooth(context);
		lastChangeTime = System.currentTimeMillis();
	}
	
	public static void refreshBluetooth(Context context) {
		try {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			bluetoothAudio =  audioManager.isBluetoothA2dpOn();
		}	catch (Exception e) { }
	}

	/**
	 * Returns true when the newly read SSID differs from priorWifi, so callers can pass the
	 * previous wifiSsid to detect a change.
	 */
	static public boolean isWifiChanged(Context context, String priorWifi) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi.isConnected()) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
				wifiSsid = wifiInfo.getSSID().replace("\"", "").replace("'", "''");
				return !wifiSsid.equals(priorWifi);
			}
		}
		// Reached when Wi-Fi is not connected or has no SSID, so passing the marker as priorWifi
		// returns false for as long as the device stays disconnected.
		wifiSsid = "@@NO@WIFI@@";
		return !wifiSsid.equals(priorWifi);
	}
	
	/**
	 * Takes the connection state from the NetworkInfo extra of a Wi-Fi broadcast and asks
	 * WifiManager only for the SSID.
	 */
	static public boolean isWifiChangedFromIntent(Context context, String priorWifi, Intent intent) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
			wifiSsid = wifiManager.getConnectionInfo().getSSID().replace("\"", "").replace("'", "''");
			return !wifiSsid.equals(priorWifi);
		}
		wifiSsid = "@@NO@WIFI@@";
		return !wifiSsid.equals(priorWifi);
	}
    
	// Builds the SQL condition that selects the triggers matching the current device state
	static String buildCondition() {
		// Zero-padded HH:MM makes SQL string order match clock order. A range stored as start-end,
		// with the start at characters 1-5 and the end at 7-11, wraps past midnight when start >
		// end: "22:00-07:00" matches 23:30 and 06:59 but not 07:00.
		String currentTime = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
		String positiveMatches, negativeExclusions, positiveExclusions, negativeMatches;
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives a zero-based index.
		String today = ConditionEdit.dayShortNames[calendar.get(Calendar.DAY_OF_WEEK) - 1];
		String condition;
		// Each rule column is empty (no restriction), '+' (must hold) or '-' (must not hold); a
		// row passes when the column is empty, does not mention the item, or carries the sign of
		// the current state. A headset or either dock gives '+' to all three plug items. A '+'
		// wifi rule needs the current SSID, or "Any network" while connected, and a '-' rule must
		// name neither.
		condition = "\n(IFNULL(plug,'')='' OR plug NOT LIKE '%jack%' OR plug LIKE '" + (wiredHeadset || carDock || deskDock ? "+" : "-") + "%jack%')"
					+"\nAND (IFNULL(plug,'')='' OR plug NOT LIKE '%Car%' OR plug LIKE '" + (wiredHeadset || carDock || deskDock ? "+" : "-") + "%Car%')"
					+"\nAND (IFNULL(plug,'')='' OR plug NOT LIKE '%Desk%' OR plug LIKE '" + (wiredHeadset || carDock || deskDock ? "+" : "-") + "%Desk%')"
					+"\nAND (IFNULL(power,'')='' OR power LIKE '" + (powerConnected ? "+" : "-") + "%')"
					+"\nAND (IFNULL(wifi,'')='' OR wifi NOT LIKE '+%' OR wifi LIKE '%" + wifiSsid + "%'" + (wifiSsid.equals("@@NO@WIFI@@") ? "" : " OR wifi LIKE '%Any network%'") + ")"
					+"\nAND (IFNULL(wifi,'')='' OR wifi NOT LIKE '-%' OR (wifi NOT LIKE '%" + wifiSsid + "%'" + (wifiSsid.equals("@@NO@WIFI@@") ? "" : " AND wifi NOT LIKE '%Any network%'") + "))"
					+"\nAND (IFNULL(time,'')='' \nOR time='" + currentTime + "'\n"
						+"OR (SUBSTR(time,1,5)<SUBSTR(time,7,5) AND '" + currentTime + "' >=SUBSTR(time,1,5) AND '" + currentTime 
							+ "'<SUBSTR(time,7,5))\n"
						+"OR (SUBSTR(time,1,5)>SUBSTR(time,7,5) AND ('" + currentTime + "'<SUBSTR(time,7,5) OR SUBSTR(time,1,5)<='" + currentTime + "'))"
						+")"
				+"\nAND (IFNULL(day,'')='' OR day LIKE '%" + today + "%')";
		// A '+' bt rule passes if it names a connected device, "Any audio device" while A2DP is
		// on, or "Any device" while any device is connected. A '-' rule passes when it names none
		// of these or when nothing of that kind is connected.
		positiveMatches = "";
		negativeExclusions = "";
		negativeMatches = "";
		for(String btDevice : btDevices) {
			if (btDevice == null)	// a device whose name is not known yet only counts as a device
				continue;
			// Doubling single quotes keeps a name containing an apostrophe from ending the SQL
			// literal.
			String escapedDevice = btDevice.replace("'", "''");
			positiveMatches += " OR bt LIKE '+%" + escapedDevice +"%'";
			negativeExclusions += (negativeExclusions.isEmpty() ? "" : " AND ") + "bt NOT LIKE '-%" + escapedDevice +"%'";
		}
		if (bluetoothAudio) {
			positiveMatches += " OR bt LIKE '+%Any audio device%'";
			negativeExclusions += (negativeExclusions.isEmpty() ? "" : " AND ") + "bt NOT LIKE '-%" + "Any audio device" +"%'";
		}	else 
			negativeMatches += " OR bt LIKE '-%Any audio device'";
		// Skipped null entries still make the list non-empty, so an unnamed device satisfies "Any
		// device".
		if (!btDevices.isEmpty()) {
			positiveMatches += " OR bt LIKE '+%Any device%'";
			negativeExclusions += (negativeExclusions.isEmpty() ? "" : " AND ") + "bt NOT LIKE '-%" + "Any device" +"%'";
		}	else
			negativeMatches += " OR bt LIKE '-%'";
		condition += "\nAND (IFNULL(bt,'')='' OR bt NOT LIKE '+%'" + positiveMatches + ")";
		// The exclusions are wrapped only when present, which avoids an empty "OR ()".
		condition += "\nAND (IFNULL(bt,'')='' OR bt NOT LIKE '-%'" + (negativeExclusions.isEmpty() ? negativeExclusions : " OR (" + negativeExclusions + ")") + negativeMatches + ")";
		positiveMatches = "";
		negativeExclusions = "";
		positiveExclusions = "";	
		negativeMatches = "";
		// Positive apps let matching '+' rows through and reject matching '-' rows, while other
		// listed apps do the reverse. Each of the four clauses is added only when it has terms, so
		// an empty notificationApps leaves the notification column unrestricted.
		for(String appName : notificationApps) {
			String escapedName = appName.replace("'", "''");
			if (positiveNotificationApps.contains(appName)) {
				positiveMatches += " OR notification='+" + escapedName +"'";
				negativeExclusions += (negativeExclusions.isEmpty() ? "" : " AND ") + "notification!='-" + escapedName +"'";
			}	else {
				positiveExclusions += (positiveExclusions.isEmpty() ? "" : " AND ") + "notification!='+" + escapedName +"'";
				negativeMatches += " OR notification='-" + escapedName +"'";
			}
		}
		if (!positiveMatches.isEmpty())
			condition += "\nAND (IFNULL(notification,'')='' OR notification NOT LIKE '+%'" + positiveMatches + ")";
		if (!negativeExclusions.isEmpty())
			condition += "\nAND (IFNULL(notification,'')='' OR notification NOT LIKE '-%'" + " OR (" + negativeExclusions + "))";
		if (!positiveExclusions.isEmpty())
			condition += "\nAND (IFNULL(notification,'')='' OR notification NOT LIKE '+%'" + " OR (" + positiveExclusions + "))";
		if (!negativeMatches.isEmpty())
			condition += "\nAND (IFNULL(notification,'')='' OR notification NOT LIKE '-%'" + negativeMatches + ")";
		return condition;
	}
	
    /**
     * handler is created on the thread of the first call that schedules a re-check; busy backs
     * acquireLock.
     */
    static Handler handler = null;
    static boolean busy = false;
    
    // Busy-wait lock shared by applyTriggers and the delayed re-apply task
    static void acquireLock() {
    	// Polls every 200 ms and ignores interrupts until the flag clears.
    	while (busy) {
    		try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
    	}
    	busy = true;
    }

    /**
     * Both callers release in finally, because a missed release would make every later acquireLock
     * wait forever.
     */
    static void releaseLock() {
    	busy = false;
    }
    
    /**
     * Uses the appContext and prefs left by the last applyTriggers call. It opens a full-screen or
     * no-screen activity, chosen by whether the "show" preference contains 's', only when
     * applyReadout with no values returns null and nothing is speaking, running or in a call.
     */
    static Runnable reapplyRunnable = new Runnable() {
		@Override
		public void run() {
			appContext.getClass().getSimpleName();
			acquireLock();
			try {
			TriggerDatabase db = new TriggerDatabase(appContext);
			calendar = Calendar.getInstance();	// time and day rules are checked at the time of the re-check
			if (db.applyReadout(buildCondition(), null) == null && !TriggerMonitoringService.isSpeaking
				&& !TriggerMonitoringService.isRunning && !TriggerMonitoringService.inCall)
			{
				Intent  intent = new Intent(appContext, prefs.getString("show", "siw").contains("s") ? FullscreenActivity.class : NoscreenActivity.class);
				// Starting an activity from a non-Activity context requires NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appContext.startActivity(intent);
			}
			db.close();
			} finally {
			releaseLock();
			}
		}
    };
    
    /**
     * Set by requestSkipNextUpdate; it stops the next applyTriggers call from scheduling a
     * re-check and is then cleared.
     */
    private static boolean skipNextUpdate = false;
    
    /**
     * Settings strings are comma-separated key=value pairs in which unknown keys are ignored and
     * "summary" sets the re-check delay in seconds. The first pass applies consumeActive's
     * triggers, and the second applies what applyReadout returns for the merged values. Only
     * altered keys are saved and toasted, for example "car=n,wave=y".
     */
    public static void applyTriggers(Context context) {
    	acquireLock();
    	
    	try {
    	appContext = context;
		TriggerDatabase	db = new TriggerDatabase(context);
		context.getClass().getSimpleName();		
		calendar = Calendar.getInstance();
		String condition = buildCondition();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = prefs.edit();
		String[] result = new String[triggerKeys.length];
		boolean[] altered = new boolean[result.length];
		int i = 0;
		// 999 means no summary was seen; summary=30, for example, schedules the re-check after 30
		// 000 ms.
		int min = 999;
		// A missing string preference stays null, and booleans become "y"/"n" to compare like
		// trigger values.
		while (i < triggerKeys.length-1) {
			if (triggerIsBoolean[i])
				result[i] = prefs.getBoolean(triggerKeys[i], false) ? "y" : "n";
			else 
				result[i] = prefs.getString(triggerKeys[i], null);
			i++;
		}
		// The detail slot holds the letter code that encodeDetails builds.
		result[i] = encodeDetails(prefs.getStringSet("mDetail", new HashSet<String>()));
		List<String> triggers = db.consumeActive(condition);
		boolean settingChanged = false;
		boolean done = false;
		// altered is shared by both passes, so keys changed in the first pass are saved and
		// toasted even if the second pass does not touch them.
		Arrays.fill(altered, false);
		for(int iteration = 0; !done; iteration++) {
			for(String settings : triggers) {
				if (TriggerMonitoringService.logEnabled)
					TriggerMonitoringService.log("TS" + (iteration==0 ? "\u2190" : "\u2192") + settings);
				for(String entry : settings.split(",")) {
					if (entry.length()>1) {
						String[] setting = entry.split("=");
						// Entries with nothing after '=' split into one part and are skipped.
						if (setting.length<2)
							continue;
						if (setting[0].equals("summary"))
							min = Math.min(min, Integer.parseInt(setting[1]));
						else {
							for(i=0; i<triggerKeys.length; i++)
								if (setting[0].equals(triggerKeys[i])) {
									result[i] = setting[1];
									altered[i] = true;
								}
						}
					}
				}
			}
			// When this loop ends, i is the last index, so the check below handles detail by
			// turning the letters back into a set.
			for (i=0; i<triggerKeys.length-1; i++)
				if (altered[i]) {
					settingChanged = true;
					if (triggerIsBoolean[i])
						ed.putBoolean(triggerKeys[i], result[i].equals("y"));
					else
						ed.putString(triggerKeys[i], result[i]);
				}
			if (altered[i]) {
				settingChanged = true;
				ed.putStringSet("mDetail", NotifyUtils.parseDetails(result[i]));
			}
			// Only one re-read: the second pass applies applyReadout's triggers and ends the loop.
			if (iteration == 0) {
				triggers = db.applyReadout(condition, result);
			}	else 
				done = true;
		}
		if (settingChanged) {
			String newSettings = "";
			for(i=0; i<triggerKeys.length; i++ )
				if (altered[i])
					newSettings += (newSettings.isEmpty() ? "" : ",") + triggerKeys[i] + "=" + result[i];
			if (prefs.getBoolean("trigger_toast", true))
				Toast.makeText(context, newSettings, Toast.LENGTH_SHORT).show();
			ed.apply();
		}
		
		db.close();
		
		// Each new schedule cancels the pending re-check, so only the latest delay stays queued.
		if ((min<999)&&!skipNextUpdate) {
			if (handler == null)
				handler = new Handler();
			else
				handler.removeCallbacks(reapplyRunnable);
			handler.postDelayed(reapplyRunnable, min*1000);
		}
		
		} finally {
		releaseLock();
		}
		// Cleared whether or not a re-check was due, so a skip request covers just one call.
		skipNextUpdate = false;
		
        // TriggerList listeners are told after the lock is released.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        Intent updateListIntent = new Intent(TriggerList.updateAction);
        lbm.sendBroadcast(updateListIntent);
	}    

	/**
	 * Appends one letter per selected detail in the fixed key order, so {"all","app"} gives "PA".
	 */
	static String encodeDetails(Set<String> details) {
    	String output = "";
    	String[] keys = new String[] {"app", "title", "message", "ticker", "expanded", "short", "all"};
    	String[] encodeKeys = new String[] {"P", "T", "2", "S", "F", "E", "A"};
    	for(int i = 0; i<keys.length; i++)
    		if (details.contains(keys[i]))
    			output += encodeKeys[i];
    	return output;
    }

	static public boolean isAudioConnected() {
		return bluetoothAudio || wiredHeadset;
	}
	
	static public boolean isPowerConnected() {
		return powerConnected;
	}

	/**
	 * Power is not counted here.
	 */
	static public boolean isAnyConnected() {
		return bluetoothAudio || wiredHeadset || carDock || deskDock;
	}
	
	static public boolean isCarDocked() {
		return carDock;
	}

	// Rebuilds the easy triggers whenever the stored connection settings fingerprint changes
	public static void initEasyTriggers(Context context, SharedPreferences prefs) {
        Set<String> connectionDefault = new HashSet<String>(Arrays.asList(new String[] {"Wired headset", "Bluetooth headset", "Car dock", "Desk dock"}));
        Set<String> connections = prefs.getStringSet("connections", connectionDefault);
        // Puts the set hash in the high 32 bits and adds 10 per connection and 100 per second of
        // delay; four connections with delay 30 add 3040. Any change in this value rebuilds the
        // easy triggers.
        long valueToCheck = ((long) connections.hashCode() << 32) + 10 * connections.size() + 100 * prefs.getInt("delay", 30);
        long prevValue = prefs.getLong("easy_triggers", 0);
        if (prevValue != valueToCheck) {
    		TriggerDatabase db = new TriggerDatabase(context);
			Trigger newTrigger = new Trigger();
			newTrigger.power = context.getResources().getString(R.string.plugged);
			// When no value has been stored yet, a plugged-in night trigger for 22:00-07:00 with
			// "car=n" is added once, outside the easy set.
			if (!prefs.contains("easy_triggers")) {

				newTrigger.status = 2;
				newTrigger.summary = -1;
				newTrigger.time = "22:00-07:00";
				newTrigger.settings = "car=n";
				db.insert(newTrigger);

				newTrigger.settings = null;
				newTrigger.time = null;
			}
			// One Trigger object is reused and its fields are changed between inserts; deleteEasy
			// drops the previous easy triggers first.
			prefs.edit().putLong("easy_triggers", valueToCheck).apply();
			db.deleteEasy();
			newTrigger.easy = true;
			newTrigger.status = 1;
			newTrigger.summary = 0;
			
			if (connections.contains("Power")) {
				db.insert(newTrigger, true);
			}
			newTrigger.power = context.getResources().getString(R.string.unplugged);
			if (connections.contains("Power unplugged")) {
				db.insert(newTrigger, true);
			}
			
			newTrigger.power = null;
			// Plug triggers re-check after "delay" seconds and the Bluetooth one 5 seconds later,
			// for example 30 and 35.
			newTrigger.summary = prefs.getInt("delay", 30);
			// Builds a value such as "+Audio jack,Car dock" that buildCondition's jack, Desk and
			// Car patterns match.
			newTrigger.plug = "+" + (connections.contains("Wired headset") ? "Audio jack," : "") + (connections.contains("Desk dock") ? "Desk dock," : "") + (connections.contains("Car dock") ? "Car dock" : "");
	        if (connections.contains("Wired headset") || connections.contains("Car dock") || connections.contains("Desk dock")) {
	        	db.insert(newTrigger, true);
	        }
			newTrigger.plug = null;
			newTrigger.summary += 5;
			newTrigger.bt = "+Any audio device";
	        if (connections.contains("Bluetooth headset")) {
	        	db.insert(newTrigger, true);
	        }
			db.close();
		}
	}

	/**
	 * True once more than 2 seconds have passed since refresh.
	 */
	public static boolean hasChangeExpired() {
		return System.currentTimeMillis() - lastChangeTime > 2000;
	}

	/**
	 * Removes each connection choice that no longer has a matching easy trigger and stores the
	 * delay that getEasyScore derives from the current one.
	 */
	public static void cleanConnections(Context context, SharedPreferences prefs) {
		Set<String> connectionDefault = new HashSet<String>(Arrays.asList(new String[] {"Wired headset", "Bluetooth headset", "Car dock", "Desk dock"}));
		// Copied because a set returned by getStringSet must not be modified.
		Set<String> connections = new HashSet<String>(prefs.getStringSet("connections", connectionDefault));
		int score = prefs.getInt("delay", 30);
		TriggerDatabase db = new TriggerDatabase(context);
		
		if (connections.contains("Wired headset") && !db.hasEasyMatching("plug LIKE '+%jack%'"))
			connections.remove("Wired headset");
		if (connections.contains("Car dock") && !db.hasEasyMatching("plug LIKE '+%Car%'"))
			connections.remove("Car dock");
		if (connections.contains("Desk dock") && !db.hasEasyMatching("plug LIKE '+%Desk%'"))
			connections.remove("Desk dock");
		if (connections.contains("Power") && !db.hasEasyMatching("power LIKE '+%'"))
			connections.remove("Power");
		if (connections.contains("Power unplugged") && !db.hasEasyMatching("power LIKE '-%'"))
			connections.remove("Power unplugged");
		if (connections.contains("Bluetooth headset") && !db.hasEasyMatching("bt LIKE '+%Any audio device%'"))
			connections.remove("Bluetooth headset");

		score = db.getEasyScore(score);
		
		prefs.edit().putStringSet("connections", connections).putInt("delay", score).apply();	
		db.close();
	}

	/**
	 * Clears the active triggers and makes the next applyTriggers skip its delayed re-check.
	 */
	public static void requestSkipNextUpdate(Context context) {
		TriggerDatabase db = new TriggerDatabase(context);
		db.clearActive();
		db.close();
		skipNextUpdate = true;
	}
}
