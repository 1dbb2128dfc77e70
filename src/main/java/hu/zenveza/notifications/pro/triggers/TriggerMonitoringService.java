/*
 * Runs a background service that keeps the receivers needed for the active trigger conditions
 * registered, schedules alarms for day and time conditions, and shows an ongoing status
 * notification. Each onStartCommand applies triggers if allowed, reloads the combined conditions
 * from TriggerDatabase, and rebuilds the receiver only when those conditions differ from the ones
 * already active. TriggerReceiver updates the shared static state in TriggerHelper and restarts
 * this service, which closes the loop. The static fields let other classes read whether logging is
 * on and write to the log through appContext.
 */
package hu.zenveza.notifications.pro.triggers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import hu.zenveza.notifications.free.R;
import hu.zenveza.notifications.pro.AliasActivity1;
import hu.zenveza.notifications.pro.SettingsActivity;
import hu.zenveza.notifications.pro.TNWidgetProvider;
import hu.zenveza.notifications.pro.util.PopUpCar;
import hu.zenveza.notifications.pro.util.PopUpShow;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;

public class TriggerMonitoringService extends Service
{
	private String logTag = this.getClass().getSimpleName();
	public static boolean isRunning = false;
	public static boolean isSpeaking = false;
	public static boolean inCall = false;
	private SharedPreferences prefs;
	BroadcastReceiver triggerReceiver = null;
	static NotificationManager notificationManager;
	Trigger activeTriggers = null;
	/**
	 * Remembers the last alarm that was scheduled, so a repeated start with the same target time
	 * does not schedule it again.
	 */
	private static long nextAlarmTime = 0l;
	public static Context appContext = null;
	/**
	 * Read once in onCreate from the "log" preference; log() writes nothing while this is false.
	 */
	public static boolean logEnabled = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		appContext = this.getApplicationContext();
		logEnabled = prefs.getBoolean("log",false);

		TriggerHelper.initEasyTriggers(this,prefs);
		// The skip request comes before refresh, so the first pass after creation does not apply
		// an update straight away.
		TriggerHelper.requestSkipNextUpdate(this);
		TriggerHelper.refresh(this);

		notificationReceiver = new NotificationUpdateReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("hu.zenveza.notifications.UPDATE_NOTIFICATION");
		intentFilter.addAction("hu.zenveza.notifications.UPDATE_NOTIFICATION_QUIET");
		// This receiver covers the whole service lifetime and is unregistered in onDestroy, unlike
		// triggerReceiver, which is replaced whenever the conditions change.
		registerReceiver(notificationReceiver,intentFilter);
	}

	private static NotificationUpdateReceiver notificationReceiver;

	class NotificationUpdateReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context ctx, Intent i)
		{
			TriggerDatabase database = new TriggerDatabase(ctx);
			// The QUIET action passes "x", which produces a notification without the subtext; the
			// other action passes an empty flag, which builds the car and fullscreen subtext.
			showNotification(i.getAction().contains("QUIET") ? "x" : "",database.describe());
			database.close();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Triggers are only applied when TriggerHelper reports that the previous change has
		// expired and the user has not disabled triggers.
		if (TriggerHelper.hasChangeExpired() && !prefs.getBoolean("disable_triggers",false))
		{
			TriggerHelper.applyTriggers(this);
		}

		TriggerDatabase database = new TriggerDatabase(this);

		Trigger newTrigger;

		try {
			newTrigger = database.getEasySummary();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			database.close();
			// Without a summary there is nothing to monitor, so the database is closed and the
			// system is told not to restart the service.
			return Service.START_NOT_STICKY;
		}

		// Car and wave conditions come from preferences rather than from stored triggers, so they
		// take part in the comparison below.
		if(prefs.getString("car", "h").equals("h"))
			newTrigger.plug = "car";

		if(prefs.getBoolean("wave", true))
			newTrigger.power = "wave";

		if(intent != null && intent.hasExtra("notification") && activeTriggers != null)
			activeTriggers.notification = null;

		// The receiver is only rebuilt when the conditions change, which avoids unregistering and
		// re-registering on every start.
		if(!newTrigger.sameAs(activeTriggers))
		{
			activeTriggers = newTrigger;
			if(logEnabled)
				log(activeTriggers.describe("TR:"));

			if(triggerReceiver != null)
				unregisterReceiver(triggerReceiver);

			IntentFilter filters = new IntentFilter();

			triggerReceiver = new TriggerReceiver();

			if(activeTriggers.wifi != null)
				filters.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

			// Bluetooth connect and disconnect are always listened for, whatever the conditions.
			filters.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filters.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

			if(activeTriggers.plug != null)
			{
				filters.addAction(Intent.ACTION_HEADSET_PLUG);
				filters.addAction(Intent.ACTION_DOCK_EVENT);
			}
			else {
				// Without a car condition, the dock and headset flags are cleared so stale values
				// cannot satisfy later checks.
				TriggerHelper.wiredHeadset = false;
				TriggerHelper.deskDock = false;
				TriggerHelper.carDock = false;
			}

			if(activeTriggers.power != null)
			{
				filters.addAction(Intent.ACTION_POWER_CONNECTED);
				filters.addAction(Intent.ACTION_POWER_DISCONNECTED);
			}

			if (activeTriggers.notification != null)
			{
				// Ask the notification listener to re-check the current notifications
				TriggerHelper.notificationApps = database.getNotifications();

				Intent nlsIntent = new Intent("hu.zenveza.notifications.NLS");
				nlsIntent.putExtra("command","triggers");
				try {
					sendBroadcast(nlsIntent);
				} catch (Exception e) {
				}
			}
			else
			{
				// With no notification condition, both app lists are emptied so no earlier match
				// is kept.
				TriggerHelper.notificationApps = new LinkedList<>();
				TriggerHelper.positiveNotificationApps = new LinkedList<>();
			}

			registerReceiver(triggerReceiver,filters);
		}

		// If any times were input, we need to set an alarm for the current/next day
		if(activeTriggers.day != null || activeTriggers.time != null)
		{
			Calendar now = Calendar.getInstance();
			String time = String.format("%02d:%02d",now.get(Calendar.HOUR_OF_DAY),now.get(Calendar.MINUTE));

			// midnight is the same object as now, so this moves now to today's midnight plus 500
			// ms; the current time had to be formatted above, before this change.
			Calendar midnight = now;
			midnight.set(Calendar.HOUR_OF_DAY,0);
			midnight.set(Calendar.MINUTE,0);
			midnight.set(Calendar.SECOND,0);
			midnight.set(Calendar.MILLISECOND,500);

			long alarmTime = Long.MAX_VALUE;

			if(activeTriggers.day != null)
				alarmTime = midnight.getTimeInMillis() + (24l*60l*60l*1000l);

			if(activeTriggers.time != null)
			{
				// getNextTime receives the current HH:mm string and returns a colon-separated time
				// split into three numbers below.
				String nextTime = database.getNextTime(time);
				if(nextTime != null)
				{
					String[] splitTime = nextTime.split(":");
					try{
						int days = Integer.parseInt(splitTime[0]);
						int hours = Integer.parseInt(splitTime[1]);
						int minutes = Integer.parseInt(splitTime[2]);

						long timeDiff = ((days * 24l * 60l) + (hours * 60l) + minutes) * 60l * 1000l;

						// The earlier of the day alarm and the time alarm wins.
						alarmTime = Math.min(alarmTime, midnight.getTimeInMillis() + timeDiff);
					}
					catch (NumberFormatException ex)
					{
						// ignore failed format attempts
					}
				}
			}

			// Long.MAX_VALUE means no alarm could be worked out, so nothing is scheduled.
			if(alarmTime < Long.MAX_VALUE && alarmTime != nextAlarmTime)
			{
				nextAlarmTime = alarmTime;
				AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
				// The alarm restarts this same service, so the conditions are evaluated again when
				// it fires.
				Intent serviceIntent = new Intent(this, this.getClass());
				PendingIntent alarmIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mgr.set(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
				if(logEnabled)
					log("TR:" + new SimpleDateFormat("dd/HH:mm:ss").format(alarmTime));
			}
		}

		try {
			// A failure while describing triggers or building the notification is only printed, so
			// the database below is still closed.
			showNotification("x", database.describe());
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}

		database.close();
		// START_STICKY lets the system recreate the service after it is killed, which runs
		// onCreate and onStartCommand again.
		return Service.START_STICKY;
	}

	private void showNotification(String flag, String description)
	{
		PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, SettingsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent ring = PendingIntent.getActivity(this, 0, new Intent(this, AliasActivity1.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
		String text = flag;
		// An empty flag gets a readable summary of the car and show preferences. Any other flag is
		// used as the text itself, and "x" later selects the builder without subtext.
		if(flag.length() < 1) {
			text = "";
			if(prefs.getString("car", "h").equals("n"))
				text = "Car mode: OFF";
			if(prefs.getString("car", "h").equals("h"))
				text = "Car mode: If headset";
			if(prefs.getString("car", "h").equals("s"))
				text = "Car mode: If screen off";
			if(prefs.getString("car", "h").equals("a"))
				text = "Car mode: ON";
			if(prefs.getString("car", "h").equals("af"))
				text = "Car mode: ON + always show";

			if(prefs.getString("show", "siw").equals("0"))
				text += " Fullscreen: OFF";
			if(prefs.getString("show", "siw").equals("i"))
				text += " Fullscreen: Immediate only";
			if(prefs.getString("show", "siw").equals("s"))
				text += " Fullscreen: Summary only";
			if(prefs.getString("show", "siw").equals("si"))
				text += " Fullscreen: Always";
			if(prefs.getString("show", "siw").equals("siw"))
				text += " Fullscreen: Always + wake";
		}
		// Short labels for the action buttons; a preference value outside the listed codes leaves
		// the label empty.
		String car = "";
		if(prefs.getString("car", "h").equals("n"))
			car = "OFF";
		if(prefs.getString("car", "h").equals("h"))
			car = "H";
		if(prefs.getString("car", "h").equals("s"))
			car = "S";
		if(prefs.getString("car", "h").equals("a"))
			car = "A";
		if(prefs.getString("car", "h").equals("af"))
			car = "A+";

		String show = "";
		if(prefs.getString("show", "siw").equals("0"))
			show = "OFF";
		if(prefs.getString("show", "siw").equals("i"))
			show = "I";
		if(prefs.getString("show", "siw").equals("s"))
			show = "S";
		if(prefs.getString("show", "siw").equals("si"))
			show = "IS";
		if(prefs.getString("show", "siw").equals("siw"))
			show = "IS+";

		PendingIntent carPopup = PendingIntent.getActivity(this, 0, new Intent(this, PopUpCar.class), 0);
		PendingIntent showPopup = PendingIntent.getActivity(this, 0, new Intent(this, PopUpShow.class), 0);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		try
		{
			// Notification channels exist from Android O on. The "monitor" channel is created with
			// minimal importance and used by both builders below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// The id of the channel.
				String id = "monitor";

				int importance = NotificationManager.IMPORTANCE_MIN;
				NotificationChannel mChannel = new NotificationChannel(id, getString(R.string.notification_channel), importance);

				notificationManager.createNotificationChannel(mChannel);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		Notification n;
		// Both branches build the same ongoing notification; only the else branch adds the
		// subtext.
		if(text.equals("x")) {
			n = new NotificationCompat.Builder(this,"monitor")
					.setContentTitle(getString(R.string.app_name))
					.setContentText(description + " - Pull \u2193\u2193 to expand")
					.setColor(Color.WHITE)
					.setContentIntent(pi)
					.setOngoing(true)
					.setSmallIcon(R.drawable.ic_notebar)
					.addAction(R.drawable.ic_car, (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ? "" : "\uD83D\uDE98") + car, carPopup)
					.addAction(R.drawable.ic_show, (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ? "" : "\uD83D\uDC41\uFE0F") + show, showPopup)
					.addAction(R.drawable.ic_test, (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ? "" : "\uD83D\uDD09"), ring)
					.build();
		} else {
			n = new NotificationCompat.Builder(this,"monitor")
					.setContentTitle(getString(R.string.app_name))
					.setContentText(description + " - Pull \u2193\u2193 to expand")
					.setSubText(text)
					.setColor(Color.WHITE)
					.setContentIntent(pi)
					.setOngoing(true)
					.setSmallIcon(R.drawable.ic_notebar)
					.addAction(R.drawable.ic_car, (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ? "" : "\uD83D\uDE98") + car, carPopup)
					.addAction(R.drawable.ic_show, (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ? "" : "\uD83D\uDC41\uFE0F") + show, showPopup)
					.addAction(R.drawable.ic_test, (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ? "" : "\uD83D\uDD09"), ring)
					.build();
		}

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Always id 1, so each call replaces the previous status notification, and onDestroy
		// cancels the same id.
		notificationManager.notify(1, n);

		// Home-screen widgets are redrawn with the new state; null is passed as the widget id
		// array.
		new TNWidgetProvider().onUpdate(this,AppWidgetManager.getInstance(getApplication()),null);

		Intent intent = new Intent("hu.zenveza.notifications.NLS");
		intent.putExtra("command","refresh-prefs");
		try {
			// Failures of this broadcast are swallowed, because the notification has already been
			// posted.
			sendBroadcast(intent);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy()
	{
		try
		{
			// notificationManager is only set once showNotification has run, so a failure here is
			// ignored.
			notificationManager.cancel(1);
		} catch (Exception ex)
		{
			// ignore
		}

		try
		{
			unregisterReceiver(notificationReceiver);
		} catch (Exception ex)
		{
			// ignore
		}

		// triggerReceiver is only set after the first condition change, hence the null check.
		if(triggerReceiver != null)
			unregisterReceiver(triggerReceiver);
	}

	public static void log(String message) {
		logIf(message,false);
	}

	public static void logIf(String message,boolean override){
		// Writing needs appContext, which is set in onCreate. override forces the write even while
		// logging is turned off.
		if(appContext == null || (!logEnabled && !override))
			return;

		FileOutputStream fOut = null;
		try {
			// append the message to log.txt
			fOut = appContext.openFileOutput("log.txt", Context.MODE_APPEND);
			OutputStreamWriter osw = new OutputStreamWriter(fOut);

			try {
				osw.write(message + "\n");
				osw.flush();
				osw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
