/*
 * Listens for posted and removed status-bar notifications and runs each new one through a chain of
 * early returns: mode, connection, call, do-not-disturb, screen, blocked apps, rate limits and
 * repeats. A notification that passes either schedules FullscreenActivity or is turned into speech
 * by a TextToSpeech engine that is created and shut down for each announcement. buildSpeechText
 * serves both paths: it pulls ticker, title, message and expanded text, rewrites them per package,
 * applies the phrase filters and replace rules, and returns speech alone or display markup joined
 * to speech by '#!#'. A registered receiver passes commands to a background task that launches,
 * replies to, dismisses or lists active notifications, publishing lists through the static
 * pendingEvents. Static fields such as lastKey, lastPackage and lastInteraction tie posting,
 * removal and commands together, while the app files read.dat and exceptions.dat keep the read
 * notification keys and the seen app names.
 */
package hu.zenveza.notifications.pro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import hu.zenveza.notifications.free.R;
import hu.zenveza.notifications.pro.triggers.TriggerHelper;
import hu.zenveza.notifications.pro.triggers.TriggerMonitoringService;
import hu.zenveza.notifications.pro.util.SerializeObject;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

public class NLService extends NotificationListenerService implements SensorEventListener {
	private String logTag = getClass().getSimpleName();
	private SharedPreferences prefs;
	/**
	 * Created and registered at most once, in onStartCommand; onDestroy unregisters it and sets it
	 * back to null.
	 */
	private NotificationCommandReceiver commandReceiver = null;
	private String streamType;
	private boolean useCustomStream = false;
	private NotificationManager notificationManager = null;
	/**
	 * Last announced combination of title, message, package and post time, plus the fields read
	 * the previous time, which the one-second repeat check in buildSpeechText compares against.
	 */
	private String lastSpoken = "", previousExtra, previousMessage, previousTitle, previousTicker, previousPackage;
	private long lastWhen;
	private NotificationListenerService service = null;
	/**
	 * Both are set as side effects of buildSpeechText and read by callers right after it returns:
	 * the package plus time-bucket key, and the sortable post-time prefix of a list entry.
	 */
	private String notificationKey, formattedPostTime;
	/**
	 * lastKey is the package followed by the time bucket of the last notification that got past
	 * the early filters; lastSingle is the package of the last message app read as a single
	 * notification.
	 */
	private static String lastKey = "", lastPackage = "", lastSingle = "";
	/**
	 * lastInteraction and lastPackage are set when a command launches an action or sends a reply;
	 * isRecentlyInteracted uses them as a five-minute window.
	 */
	private static long lastPostTime, lastInteraction, lastWhatsApp;
	/**
	 * Loaded from preferences by loadSettings, and partly again by list commands; blacklist starts
	 * empty on each load and collects packages whose display name is in appFilter.
	 */
	private static Set<String> appFilter, messageApps, blacklist, phraseFilters, replaceRules, detailOptions;
	HashSet<String> defaultMessages, defaultTriggers, defaultReplace, defaultPhrases, defaultDetail;
	private Sensor accelerometer = null, magnetometer = null, proximitySensor = null;
	/**
	 * Overwritten in startSpeech from the shake_sensitivity preference; compared with the total
	 * acceleration in g units.
	 */
	private float shakeThreshold = 2.0f;
	/**
	 * isBusy marks a notification skipped because TriggerMonitoringService was running, and
	 * onNotificationRemoved clears it when that notification goes away.
	 */
	public static Boolean isBusy = false, showSettingsOnStart = false;
	public static Boolean skipBlanks = true;
	public static long settingsRequestTime = 0;
	/**
	 * Last expanded text read per message app name, so a later single reading can drop the lines
	 * already spoken.
	 */
	private static Map<String, String> spokenTexts;
	static String lastTicker, lastTitle, lastMessage;
	/**
	 * Replaced with a new list by each list or error command and filled with '#!#'-separated
	 * entries before the READING_ACTIVITY broadcast; its readers pick it up from there.
	 */
	public static ArrayList<String> pendingEvents;
	/**
	 * True between scheduling the delayed fullscreen launch and either running it or having
	 * onNotificationRemoved cancel it.
	 */
	boolean fullscreenPending = false;
	private String carMode = null;
	/**
	 * Latest magnetometer and accelerometer readings; both must be set before a wave can be
	 * checked for a flat device, and stopSpeech clears them.
	 */
	private float[] magneticValues = null;
	private float[] accelerometerValues = null;
	Handler handler;
	private AudioManager audioManager;
	/**
	 * Either the result of the last audio focus request or the 1971 marker for speaking without
	 * focus; stopSpeech abandons focus only when it equals AUDIOFOCUS_REQUEST_GRANTED.
	 */
	private int audioFocusResult;
	private AudioManager.OnAudioFocusChangeListener focusListener;
	private SensorManager sensorManager;
	private boolean musicActive;
	protected TextToSpeech tts;

	@Override
	public void onCreate() {
		service = this;
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The monitoring service reads this static context and log flag, so they are set before
		// any notification can be handled.
		TriggerMonitoringService.appContext=getApplicationContext();
		TriggerMonitoringService.logEnabled = prefs.getBoolean("log", false);
		NotifyUtils.migrateDetails(prefs);
		String[] defaults = getResources().getStringArray(R.array.pref_msg_default);
		defaultMessages = new HashSet<>();
		for (String d : defaults) {
			defaultMessages.add(d);
		}
		defaultTriggers = new HashSet<>();
		defaultTriggers.add("wake");
		defaults = getResources().getStringArray(R.array.pref_phrases_default);
		defaultPhrases = new HashSet<>();
		for (String d : defaults) {
			defaultPhrases.add(d);
		}
		defaults = getResources().getStringArray(R.array.pref_replace_default);
		defaultReplace = new HashSet<>();
		for (String d : defaults) {
			defaultReplace.add(d);
		}
		defaults = getResources().getStringArray(R.array.pref_detail_default);
		defaultDetail = new HashSet<>();
		for (String d : defaults) {
			defaultDetail.add(d);
		}
		loadSettings();
		handler = new Handler();
		spokenTexts = new HashMap<>();

		// A static request flag: if it was raised before this service was created, settings open
		// once and the flag is cleared.
		if(showSettingsOnStart) {
			Intent settings = new Intent(this, SettingsActivity.class);
			settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);  //close running instances
			startActivity(settings);
			showSettingsOnStart = false;
		}

	}


	@Override
	public int onStartCommand (Intent intent, int flags, int startId){
		if(commandReceiver==null) {
			commandReceiver = new NotificationCommandReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("hu.zenveza.notifications.NLS");
			registerReceiver(commandReceiver,filter,getPackageName()+".permission.COMMAND",null);
		}
		return START_STICKY;
	}

	/**
	 * Called at creation, on the refresh-prefs command and by full list commands; every
	 * preference-backed filter is re-read, and the blacklist is reset so packages are matched
	 * again against the current app filter.
	 */
	void loadSettings(){
		appFilter = prefs.getStringSet("apps", new HashSet<String>());
		messageApps = prefs.getStringSet("msg", defaultMessages);
		phraseFilters = prefs.getStringSet("phrases", defaultPhrases);
		detailOptions = prefs.getStringSet("mDetail", defaultDetail);
		replaceRules = prefs.getStringSet("replace", defaultReplace);
		carMode = prefs.getString("car", "h");
		blacklist = new HashSet<>();
		TriggerMonitoringService.logEnabled = prefs.getBoolean("log",false);
		skipBlanks = prefs.getBoolean("skip_blanks", true);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			unregisterReceiver(commandReceiver);
			commandReceiver = null;
		}catch (Exception e){
		}

		if(settingsRequestTime>0){
			// The settings screen opens only when the stored request time is still more than 100
			// ms after now; either way the request is cleared.
			if(settingsRequestTime - System.currentTimeMillis() > 100 ){
				Intent settings = new Intent(this, SettingsActivity.class);
				settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);  //close running instances
				startActivity(settings);
			}
			settingsRequestTime = 0;
		}else if(System.currentTimeMillis()-prefs.getLong("bootFinish",0)<160000){
			for(int i = 0; i<3;i++) {
				Toast.makeText(this, R.string.toast_notification_access_next_step, Toast.LENGTH_LONG).show();
			}
		}
	}

	long elapsedSince(long time){
		return System.currentTimeMillis()-time;
	}


	boolean isRecentlyInteracted(String packageName){
		// Matches by prefix because lastPackage holds a package name; the window is 5 × 60 × 1000
		// = 300000 ms.
		return lastPackage.startsWith(packageName) && elapsedSince(lastInteraction)<5*60*1000;
	}
	long roundToNearest5Seconds(long timeInMillis) {
		// Integer division groups times into 5000 ms steps before a constant offset is added, so
		// posts whose times fall in the same step give the same key; for example 12,344,000 and
		// 12,347,999 both give (2468 + 2500) × 5000 = 24,840,000.
		return (timeInMillis / 5000 + 2500) * 5000;
	}

   @Override
   public void onNotificationPosted(StatusBarNotification sbn) {
       Notification n = sbn.getNotification();
       // Group summaries are skipped so that only the child notifications of a group are handled.
       if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
           TriggerMonitoringService.log("Skip: Group=" + sbn.getPackageName().replace("com.google.android.apps.", ""));
		   return;
       }
	   String notificationText = getNotificationText(this, sbn);
	   // When trigger phrases are configured, any phrase found in the lower-cased notification
	   // text is recorded as present and the trigger service is started to re-evaluate.
	   if(!TriggerHelper.notificationApps.isEmpty()){
		   boolean restart = false;
		   for (String trig:TriggerHelper.notificationApps){
			   if(notificationText.contains(trig)) {
				   TriggerHelper.positiveNotificationApps.add(trig);
				   restart = true;
			   }
		   }
		   if(restart){
			   Intent startTr = new Intent(this, TriggerMonitoringService.class);
			   startService(startTr);
		   }
	   }
	   // A single fixed text form, compared after newlines become '@', is ignored outright.
	   if(notificationText.replace("\n","@").equals("google now null google  google@•@@•@@•@@@@")){
		   TriggerMonitoringService.log("Skip: Google");
		   return;
	   }
	   // Car mode 'n' skips all speech; with 'h' the post is skipped unless isAnyConnected reports
	   // true; 's' is checked below, once the screen state is known.
	   if(carMode.equals("n")) {
           TriggerMonitoringService.log("Skip: car=n");
           return;
       }
       if(carMode.equals("h") && !TriggerHelper.isAnyConnected()){
           TriggerMonitoringService.log("Skip: not headphones");
           return;
       }
	   if(TriggerMonitoringService.inCall){
		   TriggerMonitoringService.log("Skip: call");
		   return;
	   }

	   // The do-not-disturb check needs API 23 or later; any interruption filter stricter than
	   // INTERRUPTION_FILTER_ALL counts as active.
	   if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && prefs.getBoolean("dnd", false)) { //DND check
		   if (notificationManager == null) {
			   notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		   }
		   if (notificationManager != null && notificationManager.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL) {
			   TriggerMonitoringService.log("Skip: DND");
			   return;
		   }
	   }
	   PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
	   boolean isScreenOn;
	   // On API 20 and later the screen counts as on if any display reports STATE_ON; older
	   // versions fall back to PowerManager.isScreenOn.
	   if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH) {
		   DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
		   isScreenOn = false;
		   for (Display display : dm.getDisplays()) {
			   if (display.getState() == Display.STATE_ON) {
				   isScreenOn = true;
			   }
		   }
	   }else{
		   isScreenOn = powerManager.isScreenOn();
	   }
	   if (carMode.equals("s") && isScreenOn) {
		   TriggerMonitoringService.log("Skip: screen on");
		   return;
	   }

	   String p = sbn.getPackageName();

       if (blacklist.contains(p)) {
           TriggerMonitoringService.log("Skip: blacklist " + p);
           return;
       }
	   // An ongoing-call notification from this package marks the device as in a call until
	   // onNotificationRemoved sees that notification removed.
	   if(p.equals("com.google.android.talk") && getNotificationExtra(n, "contentTitle", Notification.EXTRA_TITLE).toLowerCase().contains("ongoing")){
		   TriggerMonitoringService.inCall=true;
		   TriggerMonitoringService.log("Skip: Hangouts call");
		   return;
	   }
       String mApp = getDisplayAppName(this, p);
       // The app filter stores display names, so the package is added to the blacklist and later
       // posts from it stop at the cheaper package check above.
       if (appFilter != null && appFilter.contains(mApp)) {
           blacklist.add(p);
           TriggerMonitoringService.log("Skip: duplicate");
           return;
       }

       if("com.whatsapp".equals(p)){
           // Posts from this package less than 3000 ms after the last one it let through are
           // dropped; the timestamp updates only when a post passes.
           if(System.currentTimeMillis()-lastWhatsApp<3000) {
               TriggerMonitoringService.log("Skip: WhatsApp within " + (System.currentTimeMillis() - lastWhatsApp) + "ms");
               return;
           }
           lastWhatsApp=System.currentTimeMillis();
       }


       // && binds tighter than ||, so speech in progress always postpones; otherwise the post is
       // postponed only when it comes from the last handled package, with no recent interaction
       // and no single reading, and arrives within 2 s or matches a phrase filter. Resetting
       // lastPostTime keeps a steady burst postponed.
       if (TriggerMonitoringService.isSpeaking || lastKey.startsWith(p) && !isRecentlyInteracted(p) && !lastSingle.startsWith(p) && (elapsedSince(lastPostTime) < 2000 || matchesPhraseFilter(sbn))) {
           lastPostTime = System.currentTimeMillis();
           TriggerMonitoringService.log("Skip: postponed.");
           return;
       }

       // '?' is the marker for a missing field throughout this class; the null check is left to
       // the caught exception.
       String tickerText = "?";
       try {
           tickerText = n.tickerText.toString();
       } catch (Exception e) {
       }

       String msgText = getNotificationExtra(n, "contentText", Notification.EXTRA_TEXT);
       String titleText = getNotificationExtra(n, "contentTitle", Notification.EXTRA_TITLE);

       String combined = titleText+msgText +p+n.when;
	   // Only the very next identical post is dropped: lastSpoken is cleared on a match, so a
	   // third identical post is handled again.
	   if(combined.equals(lastSpoken)){
		   TriggerMonitoringService.log("Skip: repeated");
		   lastSpoken="";
		   return;
	   }else{
		   lastSpoken=combined;
	   }

       // A title that is missing or only repeats the app label, together with no message and no
       // ticker, leaves nothing to announce.
       if ((titleText.equals("?") || titleText.equals(getAppLabel(this, p))) && msgText.equals("?") && tickerText.equals("?") ) { //Skip notifications without any usable detail
           TriggerMonitoringService.log("Skip: empty");
           return;
       }

       //Gmail false blank message exception
       if (p.equals("com.google.android.gm") && titleText.contains(" new message"))  { //remove empty Gmail notifications with 'new message' in their title
           TriggerMonitoringService.log("Skip: Gmail blank");
           return;
       }

       //repeat detection keyed by package and the rounded post time
	   if (lastKey.equals(p + roundToNearest5Seconds(n.when))&&!isRecentlyInteracted(p)&&!lastSingle.startsWith(p)) {
           TriggerMonitoringService.log("Skip: repeat time");
           return;
       }

	   ArrayList<String> readKeys = new ArrayList<>();
	   // read.dat holds a serialized list mixing app names and package-plus-bucket keys; an empty
	   // or unreadable file leaves the list empty.
	   String rTest = SerializeObject.readFromFile(this,"read.dat");
	   if(rTest!=null && !rTest.equalsIgnoreCase("")) {
		   Object rObject = SerializeObject.deserialize(rTest);
		   if(rObject instanceof ArrayList)
			   readKeys = (ArrayList) rObject;
	   }
       // lastKey is updated before the read check, so a post already read still becomes the key
       // that removal and single-list commands match against.
       lastKey = p + roundToNearest5Seconds(n.when);
       lastPostTime = System.currentTimeMillis();
	   if(readKeys.contains(lastKey)){
		   TriggerMonitoringService.log("Skip: repeat");
		   return;
	   }

       // Nothing is spoken while the trigger monitoring service runs; isBusy lets
       // onNotificationRemoved notice when this notification goes away.
       if(TriggerMonitoringService.isRunning) {
		   isBusy=true;
           TriggerMonitoringService.log("Skip: busy");
           return;
       }


	   // Reads as: car mode contains 'f', or show mode contains 'i' and one of these holds: docked
	   // with car mode 'h', a recent interaction, isHungarianMms, or the screen off with show mode
	   // 'w' or the 'wake' trigger set.
	   if (prefs.getString("car", "h").contains("f") || prefs.getString("show", "siw").contains("i") && (TriggerHelper.isCarDocked() && prefs.getString("car", "h").contains("h")||isRecentlyInteracted(p)||isHungarianMms(p)||!isScreenOn && (prefs.getString("show", "siw").contains("w")||prefs.getStringSet("3sec", defaultTriggers).contains("wake")))) { //show the full screen view instead of speaking
		   fullscreenPending=true;
		   // The launch waits max(500, single_delay × 1000) ms, for example 500 ms for the default
		   // delay of 0 and 3000 ms for 3; removing the notification first cancels it.
		   handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (fullscreenPending) {
							Uri uri = Uri.parse("single");
							Intent i = new Intent(getApplicationContext(), FullscreenActivity.class);
							i.setDataAndType(uri, "text/plain");
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getApplicationContext().startActivity(i);
						}
						fullscreenPending = false;
					}
                }, Math.max(500,prefs.getInt("single_delay",0)*1000));

	   }else if(!prefs.getString("stream","m").equals("X")) { // stream "X" disables speech
		   // buildSpeechText also sets notificationKey, which the read-file update below depends
		   // on, so it must run before that update; short detail cuts text at 120 characters,
		   // otherwise 240.
		   String speakableOutgoing = buildSpeechText(true, sbn, p, mApp, false, detailOptions.contains("short") ? 120 : 240,true,readKeys.contains(mApp));
		   // start TTS
		   startSpeech(speakableOutgoing);
		   ArrayList<String> knownApps = new ArrayList<>();
		   // exceptions.dat keeps every app display name seen so far; a new name is appended and
		   // the list written back at once.
		   String rTest2 = SerializeObject.readFromFile(this, "exceptions.dat");
		   if (rTest2 != null && !rTest2.equalsIgnoreCase("")) {
			   Object rObject2 = SerializeObject.deserialize(rTest2);
			   if (rObject2 instanceof ArrayList)
				   knownApps = (ArrayList) rObject2;
		   }


		   if (!knownApps.contains(mApp)) {
			   knownApps.add(mApp);
			   String json = SerializeObject.serialize(knownApps);
			   if (json != null && !json.equalsIgnoreCase(""))
				   SerializeObject.writeToFile(this, json, "exceptions.dat");
			   else
				   SerializeObject.writeToFile(this, "", "exceptions.dat");
		   }

		   // The app name and notification key are marked as read only while isAudioConnected
		   // reports true, and the file is rewritten only when one of them is new.
		   if (TriggerHelper.isAudioConnected() &&(!readKeys.contains(mApp)||!readKeys.contains(notificationKey))) {
			   if(!readKeys.contains(mApp)) {
				   readKeys.add(mApp);
			   }
			   if(!readKeys.contains(notificationKey)) {
				   readKeys.add(notificationKey);
			   }
			   String json = SerializeObject.serialize(readKeys);

			   if (json != null && !json.equalsIgnoreCase(""))
				   SerializeObject.writeToFile(this, json, "read.dat");
			   else
				   SerializeObject.writeToFile(this, "", "read.dat");
		   }



	   }

   }

	private void stopSpeech() {
		// Tears down everything startSpeech set up; each release has its own catch so one failure
		// does not stop the rest, and any call order is tolerated because missing objects just
		// throw and are ignored.
		try {
			tts.shutdown();
			tts = null;
		} catch (Exception e) {
		}
		// Notification id 2 is the LED announcement posted by startSpeech.
		if (prefs.getStringSet("3sec", defaultTriggers).contains("LED")) {
			try {
				notificationManager.cancel(2);
			} catch (Exception e) {
			}
		}
		// Stream preferences that are one of the characters v, d or D routed audio over Bluetooth
		// SCO in startSpeech, so the route and the audio mode are restored here.
		if("vdD".contains(prefs.getString("stream","m"))) {
			try {
				audioManager.setBluetoothScoOn(false);  //off for bluetooth
				audioManager.stopBluetoothSco();
				audioManager.setMode(AudioManager.MODE_NORMAL);
			} catch (Exception e) {
			}
		}
		if(audioFocusResult==AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			try{
				audioManager.abandonAudioFocus(focusListener);
			}catch (Exception e){

			}
		}
		if(accelerometer!=null) {
			try{
				sensorManager.unregisterListener(this);
			}catch (Exception e){

			}
		}
		// Clearing isSpeaking re-enables the postpone check in onNotificationPosted; the
		// orientation values are dropped so a later wave needs fresh readings.
		TriggerMonitoringService.isSpeaking=false;
		magneticValues = null;
		accelerometerValues = null;
	}

	void playSilence(int delay, String utteranceId, Boolean isFirst) {
		// Like speakText but queues silence; the params map is passed only when a custom stream or
		// utterance id must be set, otherwise null.
		HashMap<String, String> ttsParams = new HashMap<String, String>();
		if (useCustomStream || utteranceId != null) {
			ttsParams.clear();
			if(useCustomStream) ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, streamType);
			ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
		}
		try {
			// isFirst true means QUEUE_ADD and false means QUEUE_FLUSH, which would drop anything
			// already queued; every caller here passes true.
			tts.playSilence(delay,isFirst?TextToSpeech.QUEUE_ADD:TextToSpeech.QUEUE_FLUSH, !useCustomStream && utteranceId == null ? null : ttsParams);
		}catch (Exception e){

		}
	}

	private void playChime() {
		try {
			// Each chime creates its own MediaPlayer, released by the completion listener once
			// playback ends.
			MediaPlayer mPlayer = MediaPlayer.create(getApplicationContext(), R.raw.pre);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mPlayer.start();
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		}
	}
	/**
	 * Removes the '‡' second-language cue before speaking, since the cue only selects the language
	 * and must not be read aloud.
	 */
	void speakText(String text, String utteranceId, Boolean isFirst) {
		HashMap<String, String> ttsParams = new HashMap<String, String>();
		if (useCustomStream || utteranceId != null) {
			ttsParams.clear();
			if(useCustomStream) ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, streamType);
			ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
		}
		try {
			tts.speak(text.replace("‡",""),isFirst?TextToSpeech.QUEUE_ADD:TextToSpeech.QUEUE_FLUSH, !useCustomStream && utteranceId == null ? null : ttsParams);
		}catch (Exception e){

		}
    }
	/**
	 * Falls back to the stored locale preference, split as language,country,tag. English is used
	 * when the locale is not English and either all2nd or second_language is off (second_language
	 * defaults to true here); otherwise the locale itself is used.
	 */
	public void configureLanguage(TextToSpeech tts, Locale l) {
		if(l==null) {
			l = new Locale(prefs.getString("locale", "es,US,es-US").split(",")[0], prefs.getString("locale", "es,US,es-US").split(",")[1]);
        }
		if( !l.getLanguage().equals("en") && (!prefs.getBoolean("all2nd", false) || !prefs.getBoolean("second_language", true))) {

			tts.setLanguage(Locale.ENGLISH);
		}else{
			tts.setLanguage(l);
		}

	}
	/**
	 * Returns at once for empty text, the value buildSpeechText gives for skipped notifications.
	 * Setup runs in order: stream, LED notification, chime, audio focus, SCO route, sensors, and
	 * finally the asynchronous engine whose init callback queues the speech.
	 */
	private void startSpeech(String text){
		if(text.isEmpty())return;
		useCustomStream = false;
		streamType = String.valueOf(AudioManager.STREAM_MUSIC);
		// Default is the music stream without params; 'a' and 'n' pick alarm and notification; 'v'
		// and 'D' change the stream only while isAudioConnected reports true.
		if(prefs.getString("stream","m").equals("a")){
			streamType = String.valueOf(AudioManager.STREAM_ALARM);
			useCustomStream = true;
		}
		if(prefs.getString("stream","m").equals("n")) {
			streamType = String.valueOf(AudioManager.STREAM_NOTIFICATION);
			useCustomStream = true;
		}
		if(prefs.getString("stream","m").equals("v") && TriggerHelper.isAudioConnected()) {
			streamType = String.valueOf(AudioManager.STREAM_VOICE_CALL);
			useCustomStream = true;
		}

		if(prefs.getString("stream","m").equals("D") && TriggerHelper.isAudioConnected()) {
			streamType = String.valueOf(AudioManager.STREAM_NOTIFICATION);
			useCustomStream = true;
		}

		if (prefs.getStringSet("3sec", defaultTriggers).contains("LED")) {
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Create the NotificationChannel, but only on API 26+ because
					// the NotificationChannel class is new and not in the support library
					int importance = NotificationManager.IMPORTANCE_MIN;
					NotificationChannel channel = new NotificationChannel("led", getString(R.string.led), importance);
					notificationManager.createNotificationChannel(channel);
				}}catch (Exception e){
				e.printStackTrace();
			}
			// Tapping the LED notification broadcasts the 'cancelled' command to this service's
			// receiver, which stops speech; FLAG_ONE_SHOT lets the pending intent fire only once.
			Intent ledIntent = new Intent("hu.zenveza.notifications.NLS");
			ledIntent.putExtra("command", "cancelled");
			PendingIntent pendingLedIntent = PendingIntent.getBroadcast(this, 0, ledIntent, PendingIntent.FLAG_ONE_SHOT);
			Notification ledNotification = new NotificationCompat.Builder(this, "led")
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setSmallIcon(R.drawable.ic_notebar)
					.setContentTitle(getString(R.string.notification_announcement))
					.setContentText(getString(R.string.notification_turn_off))
					.setContentIntent(pendingLedIntent)
					.setLights(Color.YELLOW, 3000, 100)
					.build();

			try {notificationManager.notify(2, ledNotification);}catch(Exception e){}
		}

	    audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        musicActive = audioManager.isMusicActive();

        // The chime plays only when a gesture is enabled, no music is playing and the 'click'
        // trigger is chosen.
        if (( prefs.getBoolean("wave", true)|| prefs.getBoolean("shake", true) )&&!musicActive&&prefs.getStringSet("3sec", defaultTriggers).contains("click")) playChime();




	    focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        };

		// With the default "dP" the 'k' and lowercase 'p' checks both fail, so focus is requested
		// with AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK; a lowercase 'p' asks for plain transient focus.
		if(prefs.getString("duck","dP").contains("k")){
			audioFocusResult=1971; //marker: speak without requesting audio focus
		}else{
			audioFocusResult = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_NOTIFICATION, prefs.getString("duck","dP").contains("p")?AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		}
		boolean canSpeak = audioFocusResult==1971 || audioFocusResult==AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		// Without granted focus nothing is spoken, and the LED notification posted just before is
		// withdrawn.
		if(!canSpeak){
			if (prefs.getStringSet("3sec", defaultTriggers).contains("LED")) notificationManager.cancel(2);
			return;
		}
		TriggerMonitoringService.isSpeaking=true;

		//bluetooth
		if("vdD".contains(prefs.getString("stream","m")) && TriggerHelper.isAudioConnected()) {
			try {
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setBluetoothScoOn(true);  //Force bluetooth on
				audioManager.startBluetoothSco();
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}catch (Exception e){

			}
		}

		if( prefs.getBoolean("wave", true)||prefs.getBoolean("shake", true)) {
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// A sensitivity of 50 gives 1 + 50/40 = 2.25 g, 100 gives 1.0 g and 0 gives 3.5 g, so
			// higher sensitivity means a lower threshold.
			shakeThreshold = 1.0f+(float)(100-prefs.getInt("shake_sensitivity", 50))/40;
		}

		// Wave needs the proximity sensor, plus the magnetometer for the flat-device check; the
		// accelerometer above serves both shake and that check.
		if (prefs.getBoolean("wave", true)) {
	       	proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
 		   	magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
		if(proximitySensor!=null) sensorManager.registerListener(this,proximitySensor,SensorManager.SENSOR_DELAY_FASTEST);
		if(accelerometer!=null) sensorManager.registerListener(this,accelerometer,SensorManager.SENSOR_DELAY_FASTEST);
		if(magnetometer!=null) sensorManager.registerListener(this,magnetometer,SensorManager.SENSOR_DELAY_FASTEST);

		// initialize text-to-speech
		try {
			// The engine named by the 'engine' preference starts asynchronously; all queuing
			// happens in onInit, and a failed init stops speech.
			tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {

				@Override
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS) {
						UtteranceProgressListener speechListener=new UtteranceProgressListener() {
							@Override
							public void onStart(String s) {
							}

							@Override
							public void onError(String s) {
								// Both completion and error end the session; the final '%'
								// utterance queued below is what signals that the queued text is
								// done.
								stopSpeech();
							}

							@Override
							public void onDone(String s) {
								stopSpeech();
							}
						};

						Locale mLocale;
						try {
                        	mLocale = new Locale(prefs.getString("locale", "es,US,es-US").split(",")[0], prefs.getString("locale", "es,US,es-US").split(",")[1]);
                    	}catch(Exception e){
							mLocale = new Locale("es","US");
						}
                    	try{
							tts.setOnUtteranceProgressListener(speechListener);
							// A rate preference of 150 gives 150/100 + 0.01 = 1.51.
							tts.setSpeechRate((float) prefs.getInt("rate", 150)/100+0.01f);
							configureLanguage(tts, mLocale); //default

                    	}catch (Exception e){
							stopSpeech();
						    return;
						}

						//pattern of characters and words that mark text for the second language
						String exceptions = TextUtils.join("|",prefs.getString("letters", "áéíóöőúüűÁÉÍÓÖŐŐÜŰ").replace(" ","").replace(",","").split("(?!^)"));
						// Without second_language there is no character rule; with 2nd or all2nd
						// the rule becomes the '‡' cue alone, which buildSpeechText puts before
						// message text.
						if(!prefs.getBoolean("second_language", false)){
							exceptions = "";
						}else if ((prefs.getBoolean("2nd", false)||prefs.getBoolean("all2nd", false))){
							exceptions = "‡";
						}

						Set<String> exceptionWords = prefs.getStringSet("words",new HashSet<String>());
						if(!exceptionWords.isEmpty()){
							// Marked words are appended as extra alternatives, using the
							// whole-word pattern built by wordPattern.
							exceptions = exceptions.concat(exceptions.isEmpty() ? "":"|").concat(wordPattern(exceptionWords));
						}

						String englishExceptions = null;
						Set<String> englishExceptionWords = prefs.getStringSet("english",new HashSet<String>());
						if(!englishExceptionWords.isEmpty()){
							// Segments matching these words always go to the default voice chosen
							// by configureLanguage, even when they also match the second-language
							// rule.
							englishExceptions = wordPattern(englishExceptionWords);
						}

                    	// Silence is queued first: the single_delay wait when the text is shown
                    	// before it is spoken, 3000 ms (5000 with 'double') for a gesture to
                    	// cancel, or 1500 ms on the voice-call route; the blank utterance before
                    	// each silence comes first in the queue.
                    	if(prefs.getInt("single_delay",0)>0) {
							//user wants to see the visual notification before it is spoken
							playSilence(prefs.getInt("single_delay", 0) * 1000, null, true);

						}else if (( prefs.getBoolean("wave", true)|| prefs.getBoolean("shake", true) )&&!musicActive&&!prefs.getStringSet("3sec", defaultTriggers).isEmpty()){
							 //pre-silence leaves time for the wave or shake mute gesture
							 speakText(" ", null, true);
							 playSilence(prefs.getStringSet("3sec", defaultTriggers).contains("double")?5000:3000, null,true);

						}else if(prefs.getString("stream","m").equals("v") && TriggerHelper.isAudioConnected()) {
							speakText(" ", null, true);
							playSilence(1500, null,true);
						}


						// buildSpeechText prefixes its result with the post time and a comma, so
						// everything up to the first comma is dropped, and the '@!@' placeholders
						// it inserts are removed before speaking.
						final String speak = text.substring(text.indexOf(",") + 1).replace("@!@","");
                		// For a Hungarian locale, grave-accented vowels are replaced with acute
                		// ones before speaking.
                		String forSpeaking = prefs.getString("locale", "es,US,es-US").toLowerCase().contains("hu") ? speak.replace("ò", "ó").replace("à", "á").replace("ì", "í").replace("Å", "Á").replace("Å", "Á") : speak;
						final String s = forSpeaking.replace("]"," ").replace("["," ").replace("|"," ");

						// '<>' marks segment boundaries in the speech text; without a language
						// rule they are simply removed and everything is spoken in one call.
						if(exceptions.length()<1){
							speakText(s.replace("<>",""), null,true);
						} else {
							String[] split = s.split("<>");
							int preLang = 1;
							String outString = "";
							// Consecutive segments of the same language are joined and spoken
							// together, so the language changes only at real switches; language 1
							// is configureLanguage's choice and language 2 is the stored locale.
							for (String st : split) {
								String checkingStr = st.replace("\n", "").toLowerCase();
								if ((englishExceptions !=null &&checkingStr.matches(".*("+englishExceptions+").*" )) || (exceptions.isEmpty() || !checkingStr.matches(".*(" + exceptions + ")+.*")) ) {
									if (preLang != 1) {
										try {
											if (outString.length() > 0) speakText(outString, null, true);
											configureLanguage(tts, mLocale);
										} catch (Exception e) {

										}
										outString = "";
										preLang = 1;
									}
									outString = outString + st;
								} else {
									if (preLang != 2) {
										try {
											if (outString.length() > 0) speakText(outString, null, true);
											tts.setLanguage(mLocale);
										} catch (Exception e) {

										}
										outString = "";
										preLang = 2;
									}
									outString = outString + st;
								}
							}
							if (outString.length() > 0) {
								speakText(outString, null, true);
							}
							// Restores the default language once the mixed segments are queued.
							configureLanguage(tts, mLocale);
						}

						long daysUsing;
						try {
							PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
							long timeInstalled = pInfo.firstInstallTime;
							// Days since first install, counting the install day as day 1; if the
							// package lookup fails, 3 is used.
							daysUsing = 1 + elapsedSince(timeInstalled)/(1000*60*60*24);
						}catch (Exception e){
							daysUsing = 3;
						}
						// The chance grows from 1/30 on day 1 to a maximum of 6/30 = 0.2 from day
						// 6 onwards.
						if(Math.random()<Math.min(6,daysUsing)/30f){
							speakText("Thank you for using the Free edition of Touchless Notifications.",null,true);
						}
						// The last utterance carries the '%' id, so its completion reaches onDone
						// and stopSpeech runs once the text queued before it has been spoken.
						speakText(" ", "%",true);


					} else {
						stopSpeech();
					}

				}
			}, prefs.getString("engine","com.google.android.tts"));
		}catch (Exception e){
			stopSpeech();
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		if(!TriggerHelper.notificationApps.isEmpty() && !TriggerHelper.positiveNotificationApps.isEmpty()){
			String notificationText = getNotificationText(this, sbn);
			boolean restart = false;
			for (String trig:TriggerHelper.notificationApps){
				if(notificationText.contains(trig)) {
					TriggerHelper.positiveNotificationApps.remove(trig);
					restart = true;
				}
			}
			if(restart){
				Intent startTr = new Intent(this, TriggerMonitoringService.class);
				startService(startTr);
			}
		}

		// Further checks matter only while a skip is pending, a fullscreen launch is scheduled or
		// a call is marked.
		if(!isBusy && !fullscreenPending && !TriggerMonitoringService.inCall) return;
		String p = sbn.getPackageName();
		if(TriggerMonitoringService.inCall && p.equals("com.google.android.talk") && getNotificationExtra(sbn.getNotification(), "contentTitle", Notification.EXTRA_TITLE).toLowerCase().contains("ongoing") ) {
			TriggerMonitoringService.inCall = false;
			return;
		}
		// Only the removal of the same package and time bucket as lastKey clears isBusy or cancels
		// the pending fullscreen launch; removeCallbacksAndMessages(null) drops every callback
		// queued on the handler.
		if (lastKey.equals(p + roundToNearest5Seconds(sbn.getNotification().when))){
			if(isBusy) {
				isBusy = false;
			} else if(fullscreenPending){
				fullscreenPending = false;
				handler.removeCallbacksAndMessages(null);
			}
		}
	}

	//whole-word alternatives in lower case, as the checked text is, each word taken literally
	static String wordPattern(Set<String> words) {
		// For example {"Foo", "bar"} gives \b\Qfoo\E\b|\b\Qbar\E\b, in the set's iteration order;
		// Pattern.quote makes regex symbols in a word match literally.
		ArrayList<String> quoted = new ArrayList<>();
		for (String w : words) quoted.add(Pattern.quote(w.toLowerCase()));
		return "\\b" + TextUtils.join("\\b|\\b", quoted) + "\\b";
	}

	public static String capitalize(String str)
	{
		// Empty input is returned as is, since substring(0, 1) would throw on it.
		if(str.length() == 0) return str;
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	String getNotificationExtra(Notification n, String view, String extra){
		// On API 19 and later the value comes from the extras bundle; when that key is missing, or
		// on older versions, the value is parsed out of Notification.toString().
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2&&n.extras.get(extra)!=null){
			return n.extras.get(extra).toString();
		}else{
				// The appended " view= view= " makes sure both indexOf calls find a match: with
				// "contentTitle=Hi all contentText=x" the result is "Hi all contentText" cut at
				// its last space, giving "Hi all"; when the key is absent only the sentinel is
				// found and an empty string results.
				String r= n.toString()+" "+view+"= "+view+"= "; //parse the value out of the notification's string form
				r = r.substring( r.indexOf(view + "=") + view.length() + 1 );
				r = r.substring( 0, r.indexOf( "=" ) );
				r = r.substring( 0, r.lastIndexOf( " " ) );
			return  r.equals("N")? "?":r;
		}

	}
	/**
	 * Accepts only values within int range, so a long run of digits counts as not numeric.
	 */
	public boolean isNumeric(String str) {
		try {
			Integer.parseInt(str);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Walks the inflated notification layout depth-first and joins the visible TextView texts with
	 * newlines; titles, buttons, time views, ellipses, the replacement character, integers, the
	 * exclude text and "N card(s)" counters are skipped.
	 */
	private String collectText(int depth, ViewGroup rootView,String exclude) {
		String extra = "";
		// A root view whose string form contains this id marker gives "?" instead of its text.
		if(rootView.toString().contains("app:id/zenveza")) return "?";
		for (int i = 0; i < rootView.getChildCount(); i++) {
			View customView = rootView.getChildAt(i);
			if (customView.getId() == android.R.id.title || customView instanceof Button || customView.getClass().toString().contains("android.widget.DateTimeView")  ) {
			} else if(customView instanceof TextView) {
				TextView textVw = (TextView) customView;
				if (!"...".equals(textVw.getText().toString()) && !"\ufffd".equals(textVw.getText().toString()) && (!(isNumeric(textVw.getText().toString()))) && (!textVw.getText().toString().trim().equalsIgnoreCase(exclude) && (! textVw.getText().toString().trim().matches("[1-9][0-9]* card[s]*")))  ) {
					extra = extra + textVw.getText().toString() + "\n";
				}
			} else if (customView instanceof ViewGroup) {
				extra = extra + collectText(depth + 1, (ViewGroup) customView,exclude);
			}

		}
		return extra;

	}


	public boolean isHungarianMms(String p) {
		// The locale preference is checked for "hu" anywhere, case-insensitively, and the package
		// must be exactly com.android.mms.
		return prefs.getString("locale", "es,US,es-US").toLowerCase().contains("hu") && p.equals("com.android.mms");
	}

	/**
	 * Rebuilds the collapsed notification view by inflating its layout and reapplying the
	 * RemoteViews, then collects its text; any failure gives "?".
	 */
	private String getContentText(Notification n,String exclude) {
		RemoteViews views;
		try {
			views= n.contentView;
		} catch (NoSuchFieldError e){
			e.printStackTrace();
			return "?";
		}

		if (views == null) {
			return "?";
		}
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		try {
			ViewGroup localView = (ViewGroup) inflater.inflate(views.getLayoutId(), null);
			// reapply must run on the main thread; CommandTask calls this from a background
			// thread, so the work is posted there and the caller waits until the semaphore is
			// released.
			if(Looper.myLooper() == Looper.getMainLooper()){
				views.reapply(inflater.getContext(), localView);
			}else{
				//perform on the Main Thread
				final Semaphore semaphore = new Semaphore(0);
				final RemoteViews finalViews = views;
				final ViewGroup finalLocalView = localView;
				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized(this) {
							try {
								finalViews.reapply(inflater.getContext(), finalLocalView);
							}catch (Exception e) {
								e.printStackTrace();
							}
							// The release sits outside the inner try, so the waiting thread
							// resumes even when reapply throws.
							semaphore.release();
						}
					}
				});
				semaphore.acquire();
			}
			return collectText(0, localView,exclude);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "?";
	}
	private String getBigText(Notification n, String exclude) {
        // On API 19 and later the big text comes from the extras, and a missing EXTRA_BIG_TEXT
        // gives back the exclude value; the view-based route only runs on older versions.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2&&n.extras!=null){
            return n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT,exclude).toString();
        }

		RemoteViews views;
		try {
			views= n.bigContentView;
		} catch (NoSuchFieldError e){
			e.printStackTrace();
			return getContentText(n,exclude); //this is not the big part, but it is useful instead of returning an error
		}

		if (views == null) {
			return getContentText(n,exclude); //this is not the big part, but it is useful instead of returning an error
		}
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		try {
			ViewGroup localView = (ViewGroup) inflater.inflate(views.getLayoutId(), null);
			if(Looper.myLooper() == Looper.getMainLooper()){
				views.reapply(inflater.getContext(), localView);
			}else{
				//perform on the Main Thread
				final Semaphore semaphore = new Semaphore(0);
				final RemoteViews finalViews = views;
				final ViewGroup finalLocalView = localView;
				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized(this) {
							try {
								finalViews.reapply(inflater.getContext(), finalLocalView);
							}catch (Exception e) {
								e.printStackTrace();
							}
							semaphore.release();
						}
					}
				});
				semaphore.acquire();
			}
			return collectText(0, localView,exclude);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "?";
	}

    /**
     * When the package is not installed, the segment after the last dot is capitalised, so a name
     * like com.example.notes gives "Notes".
     */
    public static String getAppLabel(Context context, String pName) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInformation = null;
        try {
            applicationInformation = packageManager.getApplicationInfo(pName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return (String) (applicationInformation != null ? packageManager.getApplicationLabel(applicationInformation) : pName.contains(".") ? capitalize(pName.substring(pName.lastIndexOf(".")+1)) : capitalize(pName) );
    }

    public static String getDisplayAppName(Context context, String pName) {
       // Three packages get fixed display names; all others use the installed label.
       if(pName.equals("com.google.android.googlequicksearchbox")) {
           return  "Google Now";
       }else if(pName.equals("com.sec.android.pagebuddynotisvc")) {
           return "Page Buddy" ;
       }else if(pName.equals("com.android.systemui")) {
           return "Your device" ;
       }
        return  getAppLabel(context,pName);
    }

    /**
     * Text longer than maxLength − 20 is cut at the first period at or after that position, with
     * newlines turned into sentences first; with maxLength 120 a 100-character text is kept whole
     * and a 150-character one is cut at the first period from index 100. When no period is found,
     * the plain first maxLength characters are used, or the whole text if shorter.
     */
    private String truncate(String text, int maxLength){

        int textLength = text.length();

        if(textLength>maxLength-20) {
            try {
                String trunc = text.trim().replace("\n",". ")+".";

                return trunc.substring(0,trunc.indexOf(".",maxLength-20))+"…";
            }catch(Exception e){
                try {
                    return text.substring(0,maxLength);
                }catch(Exception e2) {
                    return text;
                }

            }
        }else{
            return text;
        }

    }

	/**
	 * Turns an "HH:mm" calendar time into a spoken relative phrase such as " in about 40 minutes,
	 * "; unparsable input or the all-second-language setting gives "".
	 */
	String timeUntilPhrase(String hhmm) {
        if(prefs.getBoolean("second_language",true)&&prefs.getBoolean("all2nd",false)) return "";
		DateFormat formatter = new SimpleDateFormat("HH:mm");

		Date parsedTime = null;


		try {
			parsedTime = formatter.parse(hhmm);
		} catch (ParseException e) {
			return "";
		}

		Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        int todayYear = c.get(Calendar.YEAR);
		int todayMonth = c.get(Calendar.MONTH);
		int todayDay = c.get(Calendar.DAY_OF_MONTH);
        int nowHour = c.get(Calendar.HOUR_OF_DAY);


		c.setTime(parsedTime);

		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		// Only hour and minute are kept from the parsed time, placed on today's date, so the
		// difference below is measured within today.
		try{ //move the parsed time onto today's date
		c.set(todayYear, todayMonth, todayDay, hour, minute,0);
		}catch(Exception e){};

		// For "09:30" read at 16:00 the difference is −390 minutes; the afternoon rule adds 720 to
		// give 330, which rounds to 330 and then to 6 hours, producing " in about 6 hours, " with
		// a randomly chosen approximation word.
		long diff = ( c.getTimeInMillis() - System.currentTimeMillis() ) / 1000 /60;
        if(diff<=-360 && hour<12 && nowHour>=12){ //if alarmtime had happened this morning (before noon) but now it is afternoon, then add twelve hours to make it happen in the afternoon
			diff = diff+60*12;
        }

		// Times still negative are spoken as past, with the minutes converted to milliseconds for
		// formatRelativeTime.
		if(diff<0) return " "+NotifyUtils.formatRelativeTime(-diff*1000*60)+", ";
		String approx = Math.random()<0.4?"about ":Math.random()<0.5?"around ":"roughly ";


		if(diff<1){
			return Math.random()<0.4?" just now ": Math.random()<0.3?" at this moment, ":" ";
		}else if(diff<30){
			// For example diff 1 gives " in 1 minute, " and diff 5 gives " in 5 minutes, ".
			return " in "+diff+" minute"+(diff>=2?"s":"")+", ";
		}else if(diff<55){

			// Rounds to 5 minutes: diff 42 gives round(8.4) × 5 = 40.
			return " in "+approx+Math.round(diff/5.0)*5 +" minutes, ";
		}else {
			diff = Math.round(diff/30.0)*30;
			if(diff<180){

				// diff/60 is integer division; for diff 90 it gives 1, and 1.5 − 1 > 0.1 adds "
				// and a half", so the result is " in about 1 and a half hours, ".
				return " in "+approx+(diff/60) +(diff/60.0-diff/60>0.1?" and a half":"")+ " hour"+(diff>=75?"s":"")+", ";
			}else if (diff<48*60){
				// Times two days or more ahead get no phrase.
				return " in "+approx+Math.round(diff/60.0) +" hours, ";
			}
		}
		return "";
	}

	/**
	 * Called from the postpone check in onNotificationPosted; it reads only the fields enabled in
	 * detailOptions, so the comparison uses the same "?" defaults that buildSpeechText stored in
	 * lastTicker, lastTitle and lastMessage.
	 */
	private boolean matchesPhraseFilter(StatusBarNotification sbn){//just for speaking
		String tickerText = "?";
		String titleText = "?";
		String msgText = "?";

		if(null==sbn)
			return false;

		Notification notification = sbn.getNotification();
		if(null==notification)
			return false;

		if(detailOptions != null && detailOptions.contains("ticker")) {
			try {
				tickerText = notification.tickerText.toString();
			} catch (Exception e) {

			}
		}
		if(detailOptions != null) {
			if(detailOptions.contains("title")) titleText = getNotificationExtra(notification, "contentTitle", Notification.EXTRA_TITLE);
			if(detailOptions.contains("message")) msgText = getNotificationExtra(notification, "contentText", Notification.EXTRA_TEXT);
		}
        // True when ticker, message and title all equal the ones last passed to buildSpeechText.
        if(tickerText.equals(lastTicker)&&(msgText.equals(lastMessage))&&(titleText.equals(lastTitle)))
            return true;
        if(skipBlanks && (tickerText.length()==0 || tickerText.equals("?")) && (titleText.length()==0 || titleText.equals("?")) && (msgText.length()==0 || msgText.equals("?")))
            return true;

        String wholeText = tickerText + " "+msgText +" "+ titleText;
        String lowerText = wholeText.toLowerCase();

        String source = getDisplayAppName(this, sbn.getPackageName());
        String cleanSource = source.toLowerCase();

        for (String filter : phraseFilters) {
            // A filter written phrase~source applies only when the app's display name contains the
            // source part; the phrase is compared both as written against the original text and
            // against the lower-cased text.
            if(filter.contains("~")) { //phrase~source
                try {
                    if (cleanSource.contains(filter.split("\\~")[1].toLowerCase())) {
                        if(lowerText.contains(filter.split("\\~")[0]) || wholeText.contains(filter.split("\\~")[0]))
                            return true;
                    }
                }catch(Exception e){
                    e.printStackTrace(); //to prevent crash from bad user source entries
                }
            }else{
                if (lowerText.contains(filter) || wholeText.contains(filter))
                    return true;
            }
        }

		return false;
	} //for checking if a phrase was banned

	/**
	 * Each trimmed line of removeThis is removed wherever it occurs in input; an empty line
	 * replaces nothing. Any exception returns the input as processed so far.
	 */
	String removeLines(String input, String removeThis){
		try{
			for(String line:removeThis.split("\n")){
				input=input.replace(line.trim(),"").trim();
			}

		}catch(Exception e){}

		return input;
	}
    /**
     * Collects the enabled notification fields, filters blanks and quick repeats, then either uses
     * a package-specific phrasing (when fullStream is on) or a generic one built from
     * de-duplicated title, expanded and ticker text. It runs the phrase filters and replace rules,
     * and returns "" or "#!#" for a skipped notification, speech prefixed with the post time when
     * speak is true, and otherwise display markup, "#!#", then the speech.
     */
    private String buildSpeechText(boolean speak, StatusBarNotification sbn, String p, String mApp, boolean isRepeat, int longCut, boolean setSingle,boolean alreadyRead) {
		boolean isMessage = messageApps!=null&&messageApps.contains(mApp);
        // && binds tighter than ||, so the '‡' cue is used when second_language is on and either
        // all2nd is set or the app is a message app with 2nd set.
        String formatCue = (isMessage&&prefs.getBoolean("2nd", false)||prefs.getBoolean("all2nd", false))&&prefs.getBoolean("second_language",false)?"‡":"";
		boolean appNameDetail = detailOptions.contains("app");
        // Order "1" keys list entries by time elapsed since posting, so a sort puts the newest
        // first; any other order uses the post time, which puts the oldest first.
        if(prefs.getString("order","1").equals("1"))
            formattedPostTime = "00000000000000000000"+ elapsedSince(sbn.getPostTime());
        else
            formattedPostTime = "00000000000000000000"+sbn.getPostTime();

        // For example elapsed 1234 ms becomes "…0001234", and the last ten characters "0000001234"
        // are kept.
        formattedPostTime = formattedPostTime.substring(formattedPostTime.length()-10); //zero padding keeps the values sortable as strings
        String mDate = "?";
        Notification n = sbn.getNotification();

        notificationKey = p + roundToNearest5Seconds(n.when);
		String tickerText = "?", msgText = "?", titleText = "?", expandedText = "?";
        if(detailOptions.contains("ticker")) {
            try {
                tickerText = n.tickerText.toString();
            } catch (Exception e) {
            }
        }
        if(detailOptions.contains("title")) titleText = getNotificationExtra(n, "contentTitle", Notification.EXTRA_TITLE);
        if(detailOptions.contains("message")) msgText = getNotificationExtra(n, "contentText", Notification.EXTRA_TEXT);

        // These statics feed matchesPhraseFilter's same-as-last check for the next post.
        lastTicker = tickerText;
        lastMessage = msgText;
        lastTitle = titleText;

		long time = -1;
		try{
			// mDate stays "?" when the notification has no positive time; many package branches
			// below require it to be set.
			if(n.when>0) {
				mDate = NotifyUtils.formatDate(n.when,"h:mm");
				time=n.when;
			}
		}
		catch(Exception e){};



        // The expanded text is fetched whenever it might be read, or when the message is wanted
        // but missing, so that its first line can stand in for the message.
        if(detailOptions.contains("expanded") || detailOptions.contains("short") || detailOptions.contains("all") || (detailOptions.contains("message") && msgText.equals("?") )) {
            expandedText = getBigText(n,"?");
        }

        if((msgText.trim().endsWith("cards")||msgText.trim().endsWith("card" )) && msgText.trim().length()<10){ //short card counters carry no message
            msgText="?";
        }else if(detailOptions.contains("message")&&msgText.equals("?")){ //single line extract of expanded
            if(!expandedText.equals("?")) {
                msgText= expandedText.trim() + "\n  ";
                msgText = msgText.substring(0, msgText.indexOf("\n"));
            }else{
                msgText=expandedText;
            }
        }
        if(!(detailOptions.contains("short")||detailOptions.contains("expanded")||detailOptions.contains("all"))) expandedText = "?"; //clear expanded if it is not the user's choice to read it

        if(p.equals("com.google.android.gm") && titleText.contains(" new message"))  { //remove empty Gmail notifications with 'new message' in their title
            return speak? "" : "#!#";
        }
        // With skipBlanks, a notification whose four fields are all empty or "?" is skipped.
        if (skipBlanks && ((msgText.length()==0||msgText.equals("?")) && (titleText.length()==0||titleText.equals("?")) && (expandedText.length()==0||expandedText.equals("?")) && (tickerText.length()==0||tickerText.equals("?")) )) {
            return speak? "" : "#!#";

        }

		// A post from the same package with the same fields within 1000 ms of the previous one is
		// skipped; the previous values are updated only when it is not.
		if (time-lastWhen<1000 && p.equals(previousPackage) &&(msgText).equals(previousMessage) && (titleText).equals(previousTitle) && (expandedText).equals(previousExtra) && (tickerText).equals(previousTicker))
		{//repeat filter within one second
			return speak? "" : "#!#";
		}
 		lastWhen=time;
		previousPackage = p;
		previousExtra = expandedText;
		previousMessage = msgText;
		previousTicker = tickerText;
		previousTitle = titleText;

		// Each pass collapses doubled newlines, repeating until no blank lines remain; runs of
		// underscores are removed entirely below.
		while ( expandedText.contains("\n\n")) {
			expandedText=expandedText.replace("\n\n", "\n");
			expandedText=expandedText.replace("\n\n", "\n");
		}

        while ( expandedText.contains("__") ) {
            expandedText=expandedText.replace("__", "");
        }




		if(TriggerMonitoringService.logEnabled) {
            Time t= new Time();
            t.setToNow();
			if(TriggerMonitoringService.logEnabled)
			TriggerMonitoringService.log("\n"+t.format("%M:%S") + " " + mApp + ": " + p + "(" + mDate + ")"+(setSingle?" SINGLE" : "")+"\nTTL>" + titleText + "<\n2ND>" + msgText + "<\nTCK>" + tickerText + "<\nEXT>"+ expandedText.replace("\n","\\") + "<"+ longCut+"/"+expandedText.length());
        }
		// When the expanded text starts with the message, the message is moved to its own first
		// line and its other occurrences are removed from the rest.
		if(expandedText.trim().startsWith(msgText) && !"?".equals(msgText)) expandedText=msgText+"\n"+expandedText.replace(msgText,"").trim();

        // For message apps the last expanded text per app is swapped for the new one; when read as
        // a single notification, only lines not present the previous time remain.
        if(isMessage && !expandedText.equals("?")) {
			String lastExtra = null;
			if(spokenTexts.containsKey(mApp)) {
				lastExtra = spokenTexts.get(mApp);
				spokenTexts.remove(mApp);
			}
			spokenTexts.put(mApp,expandedText);
            if(setSingle) {
                lastSingle=p;
                if(lastExtra!=null) { //only speak the lines that were not in the previous expanded text
                    if(expandedText.contains(msgText)&& !msgText.equals("?"))msgText="?";
                    expandedText=removeLines(expandedText,lastExtra);
                    if(TriggerMonitoringService.logEnabled) TriggerMonitoringService.log("XT2>"+expandedText.replace("\n","\\")+"<");
                }
            }
        }

		// Keeps the first occurrence of the message in the expanded text and removes later repeats
		// of it.
		if(!msgText.equals("?") && !expandedText.equals("?") ) { //detect message not at the end
			int msgPos = expandedText.indexOf(msgText);
			if(msgPos>-1 && (msgPos+msgText.length())<expandedText.length()){
				expandedText = expandedText.substring(0,msgPos+msgText.length()) + expandedText.substring(msgPos+msgText.length()).replace(msgText,"");
			}
		}

        String defLocale = prefs.getString("locale","es,US,es-US");
        String ptext="";
        String foundFormatEN = "";

        // Package-specific phrasing is used only with 'full' on and either all2nd off or an
        // English locale.
        final boolean fullStream = prefs.getBoolean("full",true) &&( !prefs.getBoolean("all2nd",false) ||(defLocale!=null&&defLocale.contains("en")));
		if(fullStream) {
			String introReading = Math.random()<0.35f?"last":Math.random()<0.5f?"most recent":"newest";
			introReading+=Math.random()<0.4f?"":Math.random()<0.4f?" one":Math.random()<0.5f?" of these":" of them";
			String introReadingNum = Math.random()<0.35f?"first":Math.random()<0.5f?"earliest":"oldest";
			introReadingNum +=Math.random()<0.4f?"":Math.random()<0.4f?" one":Math.random()<0.5f?" of these":" of them";
			// For this package a leading parenthesised count is dropped from the title, so "(3)
			// general" becomes "general".
			if (p.equals("com.Slack")){
				if(titleText.startsWith("(")&&titleText.contains(") ")){ //prior labeling counts used by Slack in the title text appear
					titleText = titleText.substring(titleText.indexOf(") ")+2);
				}
				if(setSingle && !titleText.equals("?") && !msgText.equals("?") ){
					ptext = titleText + ": <>" + formatCue + msgText;
					foundFormatEN = "<big>" + mApp + "</big><small><br><br></small><b>" + titleText.trim() + ":</b> " + msgText;
				}else {
					if(expandedText.startsWith("Slack\n")) expandedText = expandedText.substring(6);
					ptext = titleText + ", <>" + formatCue + expandedText;
					foundFormatEN = "<big>" + mApp + "</big><small><br><br></small><b>" + titleText.trim() + ":</b> " + expandedText;
				}
			} else if (p.equals("com.android.mms")){
				msgText = msgText.replace("…","").trim();
				if ((!tickerText.equals("?") && !titleText.equals("?") && !msgText.equals("?") && !mDate.equals("?")) && (tickerText.contains(titleText.trim()) && tickerText.contains(msgText))) {
					// The regex shortens long digit runs for speech: "x1234567" has group one
					// "x12" and group two "34", and becomes " a number starting x12 34".
					ptext = titleText.replaceAll("(.[0-9][0-9])([0-9][0-9])[0-9][0-9][0-9]+" ," a number starting $1 $2") + "<> sent you a text message @!@ saying <>" + formatCue + msgText;
					foundFormatEN = "<big>" + mApp + "</big><small><br><br></small><b>" + titleText + ":</b> " + msgText;
				} else if (tickerText.startsWith(titleText) && !titleText.equals("?") && msgText.contains("new mess") && !mDate.equals("?")) {
					ptext = "You received " + msgText + " from <>" + titleText.replace(",","<> and <>").replaceAll("(.[0-9][0-9])([0-9][0-9])[0-9][0-9][0-9]+" ," a number starting $1 $2") + ". <> " + (isRepeat?"The " + introReading + " was sent @!@ ":"") + "saying <> "+ formatCue + tickerText.replace(titleText +":","").replaceAll("(.[0-9][0-9])([0-9][0-9])[0-9][0-9][0-9]+" ," a number starting $1 $2<>");
					expandedText="?";
				} else if (!titleText.equals("?") && !tickerText.equals("?") && !msgText.equals("?") && !mDate.equals("?") && tickerText.contains(titleText)) {
					ptext = "You received " + tickerText + " from <>" + msgText.replace(",","<> and <>").replaceAll("(.[0-9][0-9])([0-9][0-9])[0-9][0-9][0-9]+" ," a number starting $1 $2") +"<>  @!@.";
					expandedText="?"; //there will be no repeat
				} else if (!titleText.equals("?") && !tickerText.equals("?") && !msgText.equals("?") && !mDate.equals("?") ) {
					ptext = "You received " + titleText + " from <>" + msgText.replace(",","<> and <>").replaceAll("(.[0-9][0-9])([0-9][0-9])[0-9][0-9][0-9]+" ," a number starting $1 $2")  +".<> The " + introReading + " was sent @!@ by <>" +  tickerText.replaceAll("(.[0-9][0-9])([0-9][0-9])[0-9][0-9][0-9]+" ," a number starting $1 $2<>");
					expandedText="?";
				} else {
					ptext = "";
				}
			}else if (p.equals("netgenius.bizcal")||p.equals("mikado.bizcalpro")) { //BizCalendar
				// A message that does not start with "(" holds one event: a single time, or
				// comma-separated parts; otherwise the multiple-schedule form below is used.
				if(!msgText.startsWith("(")&&!titleText.equals("?") && !msgText.equals("?")) {
					ptext = "Calendar reminder for <> "+formatCue + titleText + " <> ";
					String foundFormat = "<big>"+mApp+"</big><small><br><br></small>";
					if(!msgText.contains(",")) {
						foundFormatEN = foundFormat+msgText+"<br><b>"+titleText+"</b>";
						formattedPostTime = msgText;
						String timeUntil =  timeUntilPhrase(formattedPostTime);
						// '.' in this regex matches any character, so "14:00" is read as "14
						// hundred hours", "9:00" as "9 o'clock" and "9:05" as "9 o 5".
						if(formattedPostTime.matches("(([1][3-9])|([2][0-3])).00")) formattedPostTime = formattedPostTime.replace(":00"," hundred hours");
						if(formattedPostTime.contains(":00")) formattedPostTime = formattedPostTime.replace(":00"," o'clock");
						formattedPostTime = formattedPostTime.replace(":0"," o ");
						ptext+= timeUntil + "at "+formattedPostTime;
					}else {
						formattedPostTime = ""; //comma separated parts: date before the time, location after it
						String[] exp = msgText.split(",");
						String date = "", location = "";
						for (String m:exp){
							// Parts before the one containing a time become the date and parts
							// after it the location: "Mon, 14:30, Hall" gives date "Mon", time "
							// 14:30" and location " Hall".
							if(m.matches(".*[0-9]+:[0-9][0-9].*")) formattedPostTime=m;
							else if(formattedPostTime.length()<=1) date+=(date.length()>1?", ":"")+m;
							else location+=(location.length()>1?", ":"")+m;
						}
						foundFormatEN=foundFormat+(date.length()>1?date+" ":"")+formattedPostTime+"<br><b>"+titleText+"</b>"+(location.length()>1?"<br>("+location.trim()+")":"");
						String timeUntil =  timeUntilPhrase(formattedPostTime);
						if(formattedPostTime.matches("(([1][3-9])|([2][0-3])).00")) formattedPostTime = formattedPostTime.replace(":00"," hundred hours");
						if(formattedPostTime.contains(":00")) formattedPostTime = formattedPostTime.replace(":00"," o'clock");
						formattedPostTime = formattedPostTime.replace(":0"," o ");
						ptext+= (date.length()>1?(date.matches(".*[1-9].*")?"on ":"")+date : timeUntil)+ " at "+formattedPostTime+(location.length()>1?", location: <> "+formatCue+location:"");
					}
				}else{
                    if(titleText.equals("?")) {
					    ptext ="";//title is first
                    }else {
                        //MULTIPLE SCHEDULES
                        if (expandedText.equals("?") || setSingle) expandedText=titleText+"\n";
                        // Each schedule line is parsed as date, time, event name and then
                        // location; each new line is put in front of the text built so far, so the
                        // last line is spoken first.
                        String[] exp = expandedText.split("\n");
                        String repText="",repHTML="";
                        for (String line:exp){
                            if(!line.trim().startsWith("…")&&line.trim().length()>2) {
                                String location = "";
                                String date = "";
                                formattedPostTime = "";
                                if(!line.contains(",")){ //single line schedule
                                    location="";
                                }else{ //Multi-line schedule
                                    String[] exp1 = line.split(",");
                                    location = "";
                                    date = "";
                                    line = "";
                                    for (String t:exp1) {
                                        if(t.matches(".*[0-9]+:[0-9][0-9].*")) formattedPostTime=t;
                                        else if(formattedPostTime.length()>1&&line.length()>0) location+=(location.length()>1?", ":"")+t;
                                        else if(formattedPostTime.length()>1&&line.length()<1) line=t;
                                        else date+=(date.length()>1?", ":"")+t;
                                    }
                                }
                                repHTML = ( (date.length()>1 ? date + ", " + formattedPostTime + "<br></small>" : "</small>" + formattedPostTime)) + "<b>"+line + "</b>" + (location.length()>1?" ("+location.trim()+")":"") + (repHTML.length()>0?"<small><br><br>"+repHTML:"");
                                String timeUntil =  timeUntilPhrase(formattedPostTime);
                                if(formattedPostTime.matches("(([1][3-9])|([2][0-3])).00")) formattedPostTime = formattedPostTime.replace(":00"," hundred hours");
                                if(formattedPostTime.contains(":00")) formattedPostTime = formattedPostTime.replace(":00"," o'clock");
                                formattedPostTime = formattedPostTime.replace(":0"," o ");
                                repText = formatCue + line + " <> " + (date.length() > 1 ? "on " + date : timeUntil) + ((formattedPostTime.length()>0)?" at "+formattedPostTime:"")+ (location.length()>1?", location: <> "+formatCue+location:"") + (repText.length()>0?". <> Then, for <> " + repText:"");
                            }
                        }
                        ptext = "Calendar reminder"+(repText.contains("<> Then")?"s":"")+" for <> " +  repText;
						foundFormatEN = "<big>"+mApp+"</big><small><br><br>"+repHTML;

                    }
				}
			} else if (p.equals("com.google.android.gm") || p.equals("com.google.android.apps.inbox")) { //eMail from Gmail or Inbox app
				String appAlias =  p.equals("com.google.android.apps.inbox")?"inbox":"g mail";
				String appName = p.equals("com.google.android.apps.inbox")?"Inbox":"Gmail";
				// The host is the ticker text before the title with colons removed; it names the
				// mailbox and is trimmed from the end of the expanded text.
				String host = !tickerText.contains(titleText)?"":tickerText.substring(0,tickerText.indexOf(titleText)).replace(":","");
				foundFormatEN = "<big>"+appName+"</big><small><br>"+(host.length()<1?"":"("+host+")<br>")+"<br></small><b>"+titleText+"</b>";
				if(!titleText.contains("new messages")) {
					ptext = "" + titleText+"<> sent you a " +(host.length()>2?host:"")+ " "+appAlias + " message @!@, ";
					if (expandedText.equals("?")) {
						if (!msgText.equals("?") && msgText.length() > 0) {
							ptext += " subject line <> " + formatCue + msgText + ".";
							foundFormatEN+= ": "+msgText;
						}
					} else {
						expandedText = expandedText.trim();
						//base Gmail trailing e-mail awareness
						if(expandedText.contains("@") && expandedText.contains("\n") && expandedText.lastIndexOf("@")>expandedText.lastIndexOf("\n")) {
							expandedText=expandedText.substring(0,expandedText.lastIndexOf("\n"));
						} else if (host.length()>0 && expandedText.endsWith(host)){ //Inbox email awareness
							expandedText=expandedText.substring(0,expandedText.length()-host.length());
						}
						// Long bodies are cut at the first period from longCut − 20; the appended
						// ".  " and ".|  " make sure a period or bar is always found.
						if(expandedText.length()>longCut-20) {
							String fs = expandedText.replace("\n",". ")+".  ";
							ptext+= " saying <> " + formatCue + fs.substring(0, fs.indexOf(".", longCut - 20) + 1);
							String fs2 = expandedText.replace("\n","|")+".|  ";
							expandedText = fs2.substring(0, Math.min(fs2.indexOf(".", longCut - 20),fs2.indexOf("|", longCut - 20)));
							foundFormatEN+= "<br><SMALL>" + expandedText.replace("|","<br>") +"…</SMALL>" ;
						}else{
							ptext+= " saying <> " + formatCue + expandedText.replace("\n",". ");
							foundFormatEN+= "<br><SMALL>" + expandedText.replace("\n"," ") +".</SMALL>" ;
						}
					}
				}else{
					String mboxName = host.length()<1?appAlias:host + " mailbox";
					ptext= "You have "+titleText+" in your "+ mboxName;
					if (expandedText.equals("?")) {
						ptext+=  ", the "+introReading+" was sent @!@";
						if (!msgText.equals("?")) {
								ptext += ", by <> " + formatCue + msgText;
								foundFormatEN+=":<br>"+msgText;
						}
						ptext+= ".";
					} else {
						expandedText = expandedText.trim();
						//base Gmail trailing e-mail awareness
						if(expandedText.contains("@") && expandedText.contains("\n") && expandedText.lastIndexOf("@")>expandedText.lastIndexOf("\n")) {
							expandedText=expandedText.substring(0,expandedText.lastIndexOf("\n"));
						} else if (host.length()>0 && expandedText.endsWith(host)){ //Inbox email awareness
							expandedText=expandedText.substring(0,expandedText.length()-host.length());
						}
						expandedText = expandedText.replace("\n","|")+"|";
						// Because the text now ends with '|', indexOf always finds a bar at or
						// after longCut − 20, so the cut ends at a line boundary.
						if(expandedText.length()>longCut) expandedText = expandedText.substring(0,expandedText.indexOf("|",longCut -20)+1);
						ptext+=((setSingle && expandedText.replace("|","").trim().length()>3)?", the "+introReading.replace(" one","")+" was sent @!@ by <> ":"") + " <> "+formatCue+expandedText.replace("|",". <> ");
						if(!setSingle) ptext+=", the "+introReading+" was sent @!@.";
						foundFormatEN+= "<SMALL><br><br><b>" + expandedText.replace("|","<br></b><b>").replace("    ","").replace("   ",":</b> ").trim()+"</b></SMALL>" ;

					}
				}
			} else if (p.equals("com.google.android.apps.plus")) { // Google plus
				if (tickerText.toLowerCase().contains("commented") && !tickerText.equals("?") && !msgText.equals("?") && ( (!mDate.equals("?")) && (tickerText.contains(titleText) && tickerText.contains(msgText))) && !expandedText.equals("?") ) {
					// A prefix up to the first ':' within 30 characters is removed from the
					// expanded text.
					if(expandedText.contains(":")&&expandedText.indexOf(":")<30) expandedText=expandedText.replace(expandedText.substring(0,expandedText.indexOf(":")+1),""); //truncate expanded text after comment author
					titleText = truncate(titleText,longCut/2);
					expandedText = truncate(expandedText,longCut);
                    msgText =truncate(msgText,longCut/2);

					ptext = "" + titleText + " <> " + formatCue + msgText + " <> "+formatCue+ expandedText +(isRepeat?"<> The " + introReading + " was posted @!@.":"");
					foundFormatEN =  "<big>" + mApp + "</big><small><br><br></small><b>" + titleText + ":</b> " + msgText + "<br>" + expandedText;
				 } else {
					ptext = "";
				}
			} else if (p.equals("com.google.android.talk") ) { //Hangouts
				if (!expandedText.equals("?")) {
					expandedText = expandedText.trim();
					if(expandedText.contains("@") && expandedText.contains("\n") && expandedText.lastIndexOf("@")>expandedText.lastIndexOf("\n")) { //drop a trailing e-mail address line
						expandedText=expandedText.substring(0,expandedText.lastIndexOf("\n"));
					}
				}
               // Summaries counting several new messages get a fixed sentence; single messages
               // read the message or, when the expanded text already holds it, the expanded text
               // without a leading title.
               if (!tickerText.equals("?") && !(titleText).equals("?") && (msgText.contains("new Hangouts")) && !mDate.equals("?")){
                    ptext= "You received <>"+formatCue+msgText+"<> and others sent you <>"+formatCue+titleText+".";
					ptext+=(isRepeat?"<> The " + introReading + " came @!@.":"");
                }else if (!tickerText.equals("?") && !(titleText).equals("?") && (msgText.contains("new messages")) && !mDate.equals("?")){
                    ptext= formatCue+titleText+"<> sent you <>"+formatCue+msgText+"<> on google hangouts.";
					ptext+=(isRepeat?" The " + introReading + " came @!@.":"");
                }else if (!tickerText.equals("?") && !(titleText).equals("?") && (!msgText.equals("?") || !expandedText.equals("?")) && (!mDate.equals("?")) && tickerText.contains(titleText) && (tickerText.contains(msgText) || msgText.equals("?"))) {
					if (!msgText.equals("?") && !expandedText.contains(msgText)) {
						ptext =formatCue+titleText + (!isRecentlyInteracted(p) && appNameDetail?"<> sent you a hangouts message @!@ saying <>" : "<> said <>") + formatCue + msgText + " .";
					} else {
						String extr = expandedText;
						if (expandedText.startsWith(titleText) && expandedText.length()>titleText.length()) extr = expandedText.substring(titleText.length()).trim();
						msgText = extr;
						ptext = formatCue+titleText + (!isRecentlyInteracted(p) && appNameDetail?"<> sent you a hangouts message @!@ saying <>" : "<> said <>") + formatCue + extr.replace("\n", ", ") + " .";
						expandedText = extr;
					}
				} else {
					ptext = "";
				}

			} else if (p.equals("com.android.phone")) { //missed calls
				// Several forms of the missed-call notification are recognised by which fields
				// exist and contain the title; anything else gives an empty phrase, so the generic
				// form below is used.
				if (tickerText.equals("?") && !titleText.equals("?") && titleText.contains("call") && !mDate.equals("?") && !msgText.equals("?")) {
					ptext = "You missed a call from <>" + msgText.replaceAll("(.[0-9][0-9])([0-9][0-9])[0-9][0-9][0-9]+" ," a number starting $1 $2") + "<> @!@.";
				} else if (!tickerText.equals("?") && !titleText.equals("?") && titleText.contains("call") && !mDate.equals("?") && tickerText.contains(titleText) && tickerText.contains(msgText)) {
					ptext = "You missed a call from <>" + msgText.replaceAll("(.[0-9][0-9])([0-9][0-9])[0-9][0-9][0-9]+" ," a number starting $1 $2") + "<> @!@.";
				} else if (!tickerText.equals("?") && !titleText.equals("?") && titleText.contains("call") && msgText.contains(" ") && expandedText.length() > msgText.length() && !mDate.equals("?") && tickerText.contains("Missed call from ")) {
					msgText = msgText + " ";
					// The count is the message up to its first space, "3 missed calls" giving "3";
					// substring(17) drops the 17-character "Missed call from " prefix of the
					// ticker.
					ptext = "You missed " + msgText.substring(0, msgText.indexOf(" ")) + " calls from <>" + expandedText.substring(msgText.length()).replace("…", "").replace("\n", ", ").replaceAll("(.[0-9][0-9])([0-9][0-9])[0-9][0-9][0-9]+" ," a number starting $1 $2") + "<> @!@ the " + introReadingNum + " was from <>" + tickerText.substring(17).replaceAll("(.[0-9][0-9])([0-9][0-9])[0-9][0-9][0-9]+" ," a number starting $1 $2") + ".";
					tickerText = expandedText;
				} else if (!tickerText.equals("?") && !titleText.equals("?") && titleText.contains("call") && (!mDate.equals("?") && tickerText.contains(titleText) && tickerText.contains(msgText))) {
					ptext = "You missed a call @!@.";
				} else {
					ptext = "";
				}
			}
		}else{
			// The appended ".!?" guarantees each search succeeds, so the cut falls at the first
			// sentence end from longCut; when that is past 1.25 × longCut it is cut again at the
			// first comma or newline.
			if(expandedText.length()>longCut){  //cut the expanded text at the first sentence end after the limit
				String shortened = expandedText+".!?";
				int cut = Math.min(Math.min(shortened.indexOf(".",longCut),shortened.indexOf("?",longCut)),shortened.indexOf("!",longCut));
				shortened = shortened.substring(0,cut)+"…";
				if(shortened.length()>longCut*5/4) {
					shortened+="\n,";
					cut =Math.min(shortened.indexOf(",",longCut),shortened.indexOf("\n",longCut))-1;
					shortened = shortened.substring(0,cut)+"…";
				}

				expandedText = shortened.replace("..",".").replace("..",".").replace("  "," ").replace("  "," ");

			}
			ptext="";
		}

		// The block from here to the comma check removes overlap between the four fields, so that
		// text contained in another field is spoken once, in whichever field holds the longer
		// form.
		if(expandedText.replace(" :",":").contains(tickerText.replace(" :",":")) && !tickerText.equals("?")) {tickerText=expandedText;expandedText="?";}
		if(expandedText.contains(msgText) && !msgText.equals("?") && !expandedText.contains(titleText) && tickerText.contains(titleText) && !tickerText.contains(msgText)) {tickerText="?"; msgText=expandedText; expandedText="?";}
		if(expandedText.contains(titleText) ) {titleText=expandedText; expandedText="?";} //if we only have one general text element (but no separators)
		String origExpanded = "?";
		// origExpanded keeps the expanded text while the message takes its place; it is restored
		// below when every comma-separated part of the message already appears in it.
		if(!expandedText.contains(msgText) && !msgText.equals("?") ) {origExpanded=expandedText; expandedText=msgText;}

		//clean up
		if(!titleText.equals("?")){
			if(titleText.endsWith(tickerText) && !tickerText.equals("?")) titleText = titleText.substring(0,titleText.indexOf(tickerText)).trim();
			if(titleText.endsWith(expandedText) && !expandedText.equals("?")) titleText = titleText.substring(0,titleText.indexOf(expandedText)).trim();

		}

		if(!titleText.equals("?")) {
			if (titleText.contains(mApp) ) {
				titleText = titleText.replace(mApp,"").trim();
				if (titleText.length()<2) titleText = "?"; }
			if (titleText.contains(expandedText) && !expandedText.equals("?")) {
				expandedText = titleText;
				titleText = "?";
			}
			if (mApp.toLowerCase().contains(titleText.toLowerCase().trim())) {
				titleText = "?";
			} //title only repeats the app name
		}
		if(!tickerText.equals("?")) {
			if(!expandedText.equals("?")&&!titleText.equals("?")&&tickerText.contains(expandedText)&&tickerText.contains(titleText)) tickerText="?";
            if(tickerText.contains(expandedText.trim()) && !expandedText.equals("?")) {expandedText=tickerText;tickerText="?";} //for cases where the big part is actually just a shortened version of the ticker
            if(tickerText.contains(titleText) && !titleText.equals("?")) {titleText=tickerText;tickerText="?";} //for cases where the title is actually just a shortened version of the ticker
        }
		if(titleText.contains(tickerText)) tickerText="?"; //for shortened version of the first line
		if(expandedText.equals("?")&&!tickerText.equals("?")) {expandedText=tickerText; tickerText="?"; }

		if(expandedText.contains(",")&&!origExpanded.equals("?")) {
			String expandedBody = origExpanded.replace("\n","");
			String[] parts = expandedText.split(",");
			boolean allFound = true;
			for(String part:parts){
				if(!expandedBody.contains(part.trim())) allFound=false;
			}
			if(allFound) expandedText=origExpanded; //every comma separated part is already in the big text, so read that instead
		}

	    // Text from com.android.mms may be twice as long before truncate cuts it.
	    String expandedFed = truncate(expandedText,longCut*(p.equals("com.android.mms")?2:1));
        String tickerFed = truncate(tickerText, longCut*(p.equals("com.android.mms")?2:1));
		String titleFed = truncate(titleText, longCut*(p.equals("com.android.mms")?2:1));
        String filterExtra=""; //extra text for the phrase filter check
		if(ptext.length()<2) {
			if(fullStream&&!isRecentlyInteracted(p)) {
				String timeCue = mDate.equals("?")?"":"@!@ ";
				// The intro is chosen at random; an app already read, with no_repeat on, is
				// announced as having updated its notification instead of having notified.
				String msgIntroThis = appNameDetail?timeCue+(alreadyRead&&prefs.getBoolean("no_repeat",true)?"<>"+mApp+"<> "+(Math.random()<0.25?"updated its notification ":Math.random()<0.25?"changed its notification ":Math.random()<0.2?"refreshed its notification ":Math.random()<0.4?"refreshed ":"updated ")+((titleFed.equals("?")&&expandedFed.equals("?"))?"":"to "):"<>"+mApp+"<> "+(Math.random()<(0.33)?"notified you":(Math.random()<(0.33)&&!(titleFed.equals("?")&&expandedFed.equals("?"))?"reported":"notification"))+((titleFed.equals("?")&&expandedFed.equals("?"))?" ":": ")):timeCue;
				ptext = msgIntroThis + (titleFed.equals("?")?"" :"<>"+formatCue+titleFed)+ (titleFed.equals("?") || expandedFed.equals("?")?"":": ")+(expandedFed.equals("?")?"" :"<>"+formatCue+expandedFed+ ". ")+(tickerFed.equals("?")?"" :"<>"+formatCue+tickerFed+ ". ");
				if(expandedFed.equals("?") && titleFed.equals("?") && tickerFed.equals("?")) {
                    // filterExtra gives the phrase filters the plain wording, without markers, to
                    // match against.
                    filterExtra = mApp.toLowerCase()+" appeared in the notification bar ";
					if(Math.random()<0.7) ptext = mApp+"<> appeared in the notification bar"+ (mDate.equals("?")?"":" @!@")+".";
				}else{
                    filterExtra = (mApp.toLowerCase() + " " + titleFed + " " + expandedFed + " " + tickerFed).replace("?","").toLowerCase();
				}
			}else{
				ptext = (mDate.equals("?")?"":"@!@ ")+(appNameDetail?"<>"+mApp+"<> ":"")+(titleFed.equals("?")?"":"<>"+formatCue+titleFed)+(titleFed.equals("?") || expandedFed.equals("?")?"":": ")+(expandedFed.equals("?")?"" :"<>"+formatCue+expandedFed+ ". ")+(tickerFed.equals("?")?"" :"<>"+formatCue+tickerFed+ ". ");
			}

		}
        // The post time and a comma are put first; startSpeech removes everything up to the first
        // comma.
        String speech=time+","+ptext.replace("--","-").trim();
		speech = speech.endsWith("\n.")?speech.substring(0,speech.length()-2):speech;
		if(TriggerMonitoringService.logEnabled) TriggerMonitoringService.log("RAW>"+speech.replace("\n","\\")+"<");
		if(!tickerFed.equals("?") && !tickerFed.contains(expandedFed) && !tickerFed.contains(titleFed)) expandedFed+="<br><br>"+tickerFed;
		//Clean up the spoken/written text
		try {
			String filterText = filterExtra + speech.toLowerCase().replace("<>", "").replace("  ", " ");
			String source = getDisplayAppName(this, sbn.getPackageName());
			String cleanSource = source.toLowerCase();
			for (String filter : phraseFilters) {
				if(filter.contains("~")) { //phrase~source
					try {
						if (cleanSource.contains(filter.split("\\~")[1].toLowerCase())) {
							// A matching phrase filter empties the speech; in list mode the result
							// then ends with "#!#", which CommandTask treats as a skipped entry.
							if(filterText.contains(filter.split("\\~")[0]) || speech.contains(filter.split("\\~")[0])) {
								speech="";
								break;
							}
						}
					}catch(Exception e){
						e.printStackTrace(); //to prevent crash from bad user source entries
					}
				}else{
					if (filterText.contains(filter) || speech.contains(filter)) {
						speech = "";
						break;
					}
				}
			}

			for (String filt: replaceRules) {
				String[] spl;
				// Rules are written from→to; the surrounding '←' keep split from dropping an empty
				// replacement, so "a→" gives ["←a", "←"] and then "a" and "". A rule needs the
				// '→', since otherwise the second element is missing and the outer catch ends rule
				// processing for this text.
				spl = ("←"+filt+"←").split("→");
				spl[1] = spl[1].replace("←", "");
				spl[0] = spl[0].replace("←", "");
				// Such a rule is used as a case-insensitive regex, and its result is kept only
				// when longer than 3 characters; other rules are plain literal replacements.
				if (spl[0].equals(spl[0].toLowerCase()) && !spl[0].contains(".") && !spl[0].contains("?")){ //lower case rules without '.' or '?' are applied as case insensitive patterns
					String replaced="";
					try {
						replaced = Pattern.compile(spl[0], Pattern.CASE_INSENSITIVE).matcher(speech).replaceAll(spl[1]);
					}catch(Exception e){
						e.printStackTrace();
					}if(replaced.length()>3) {
						speech = replaced;
					}
				}else{
					speech = speech.replace(spl[0], spl[1]);
				}
			}
		}catch (Exception e){}
		if(TriggerMonitoringService.logEnabled) TriggerMonitoringService.log("SAY>"+speech.replace("\n","\\")+"<");
		// The speech path ends here; the rest builds display markup for list entries.
		if(speak) return speech.replace("•\n","");

		String format = "";
		if(!mDate.equals("?") && titleFed.equals("?") && expandedFed.equals("?"))format = mDate+"<br><br><big>"+mApp+"</big>";
		else{
			if(foundFormatEN.length()<2)foundFormatEN = "<big>"+mApp+":</big><br><br><b>"+ (!titleFed.equals("?") && !origExpanded.contains(titleFed)?titleFed:"")+ ((!titleFed.equals("?") && !expandedFed.trim().equals("?") && !origExpanded.contains(titleFed) && !origExpanded.contains(expandedFed))?":<br>":"")+"</b>"+(expandedFed.trim().equals("?")?"":expandedFed);
            // With longCut above 300, markup longer than 400 characters is cut to 399 characters
            // plus an ellipsis.
            String clipped = (longCut>300 && foundFormatEN.length()>400)?foundFormatEN.substring(0,399)+"…":foundFormatEN;
			format = ""+clipped+( mDate.equals("?") ? "" : "<br><br><b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</b><small>"+mDate+"</small>");
		}
		format = format.replace("•","");
		return format+ "#!#"+speech.replace("•\n","");

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType()==Sensor.TYPE_PROXIMITY) { //wave

			// A near proximity reading stops speech when power is connected, or when both
			// orientation readings exist and the device lies flat.
			if (prefs.getBoolean("wave", true) && event.values[0] < 1 && (TriggerHelper.isPowerConnected() || !(magneticValues == null || accelerometerValues == null))) { //proximity hand wave while lying flat, or any wave with power connected

				float[] R = new float[9];
				float[] values = new float[3];

				if (magneticValues != null && accelerometerValues != null) { //flat check
					SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticValues);
					SensorManager.getOrientation(R, values);
				}

				// Flat means pitch and roll within 0.1 radian; without both readings the
				// orientation stays zero, which is enough only because power is connected.
				if (TriggerHelper.isPowerConnected() || (Math.abs(values[1]) < 0.1 && Math.abs(values[2]) < 0.1)) {
					try {
						tts.stop();
					} catch (Exception e) {
					}
					stopSpeech();
					if(prefs.getStringSet("3sec", defaultTriggers).contains("unclick"))  playChime();
					if (TriggerMonitoringService.logEnabled)
						TriggerMonitoringService.log("Wave to mute");

				}
			}
		}else if (event.sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD){
			magneticValues = event.values.clone();

		}else if (event.sensor.getType()==Sensor.TYPE_ACCELEROMETER) {
		   accelerometerValues = event.values.clone();

			if (!prefs.getBoolean("shake", true))
				return;

			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// Readings are converted to g units, so a still device reading (0, 0, 9.81) gives a
			// total of 1.0, below any threshold of 1.0 g or more.
			float gX = x / SensorManager.GRAVITY_EARTH;
			float gY = y / SensorManager.GRAVITY_EARTH;
			float gZ = z / SensorManager.GRAVITY_EARTH;
			// gForce will be close to 1 when there is no movement.
			double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
			if (gForce > shakeThreshold) {
				try {
					tts.stop();
				} catch (Exception e) {
				}
				stopSpeech();
				if(prefs.getStringSet("3sec", defaultTriggers).contains("unclick"))  playChime();
				if (TriggerMonitoringService.logEnabled) TriggerMonitoringService.log("Shake to mute");
			}
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Sends msg as a reply: it is stored under every remote input's result key, the inputs are
	 * rebuilt with their labels, choices and extras, and the results are attached to a fill-in
	 * intent sent through the action's pending intent. Missing inputs, message or intent send
	 * nothing.
	 */
	private void sendActions(Context context, String msg, RemoteInput[] inputs, PendingIntent pendingIntent) {
		if(inputs == null || msg == null || pendingIntent == null) {
			return;
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		ArrayList<RemoteInput> ready = new ArrayList<>();
		for(RemoteInput input : inputs) {
			bundle.putCharSequence(input.getResultKey(), msg);

			RemoteInput.Builder builder = new RemoteInput.Builder(input.getResultKey());

			builder.setLabel(input.getLabel());
			builder.setChoices(input.getChoices());
			builder.setAllowFreeFormInput(input.getAllowFreeFormInput());
			builder.addExtras(input.getExtras());
			ready.add(builder.build());
		}
		RemoteInput.addResultsToIntent(ready.toArray(new RemoteInput[ready.size()]), intent, bundle);
		try {
			pendingIntent.send(context, 0, intent);
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks through the wearable-extender actions and returns the first one that accepts remote
	 * input, or null.
	 */
	private NotificationCompat.Action findReplyAction(Notification n) {
		NotificationCompat.WearableExtender w = new NotificationCompat.WearableExtender(n);
		if (w.getActions() != null) {
			for (NotificationCompat.Action a : w.getActions()) {
				if (a.getRemoteInputs() != null) return a;
			}
		}
		return null;
	}
	/**
	 * Same search over the standard notification actions, read through NotificationCompat.
	 */
	private NotificationCompat.Action findReplyActionCompat(Notification n) {
		if(n != null) {
			for(int i = 0; i < NotificationCompat.getActionCount(n); i++) {
				NotificationCompat.Action a = NotificationCompat.getAction(n, i);
				if(a.getRemoteInputs() != null) {
					return a;
				}
			}
		}
		return null;
	}

	/**
	 * Lower-cased app name, ticker, title, message and big text joined by spaces; trigger phrases
	 * are matched against this text, and a missing ticker shows up as "null".
	 */
	private String getNotificationText(Context context, StatusBarNotification sbn) {
		String app = getDisplayAppName(context, sbn.getPackageName());
		Notification n = sbn.getNotification();
		return (app + " " + n.tickerText + " "
				+ getNotificationExtra(n, "contentTitle", Notification.EXTRA_TITLE) + " "
				+ getNotificationExtra(n, "contentText", Notification.EXTRA_TEXT)
				+ " " + getBigText(n,"?")).toLowerCase();
	}

	class NotificationCommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 'testcrash' is handled at once with a single fixed event; every other command runs
			// on a background CommandTask, so reading notification views there goes through the
			// main-thread hand-off.
			if(intent != null && "testcrash".equals(intent.getStringExtra("command"))){
				ArrayList<String> events = new ArrayList<>();
				events.add("0:0#!#tn#!#Touchless Notifications#!#Too many notifications#!# Too many notifications for summary, please clear some #!#hash#!#n");
				Intent bc = new Intent("hu.zenveza.notifications.READING_ACTIVITY");
				bc.putStringArrayListExtra("notification_event", events);
				context.sendBroadcast(bc);
			}else{
				CommandTask task = new CommandTask();
				task.context = context;
				task.intent = intent;
				task.execute();
			}
		}
	}

	class CommandTask extends AsyncTask<Void, Void, Void> {
		public Context context;
		public Intent intent;
		@Override
		protected Void doInBackground(Void... params) {

			ArrayList<String> readKeys = new ArrayList<>();
			ArrayList<String> listedKeys = new ArrayList<>();
			ArrayList<String> knownApps = new ArrayList<>();
			Intent bc;
			if(intent != null && intent.hasExtra("command")) {
				// Simple commands return at once: stop the service, cancel all notifications,
				// reload settings, forward an incoming call to the reading activity while triggers
				// run, or stop speech on an incoming call or 'cancelled'.
				if(intent.getStringExtra("command").equals("kill-yourself")) {
					NLService.this.service.stopSelf();
					return null;
				}else if(intent.getStringExtra("command").equals("clearall")){
					NLService.this.cancelAllNotifications();
					return null;
				}else if(intent.getStringExtra("command").equals("refresh-prefs")){
					loadSettings();
					return null;
				}else if(intent.getStringExtra("command").equals("incoming_call")&&TriggerMonitoringService.isRunning){
					Intent broadcast = new Intent("hu.zenveza.notifications.READING_ACTIVITY");
					broadcast.putExtra("incoming_call",true);
					try{context.sendBroadcast(broadcast);}catch (Exception e){}
					return null;
				}else if(intent.getStringExtra("command").equals("incoming_call")&&TriggerMonitoringService.isSpeaking){

                    try{tts.stop();}catch (Exception e){}
					stopSpeech();
					return null;
				}else if(intent.getStringExtra("command").equals("cancelled")){
					try {
						if(tts.isSpeaking()) tts.stop();
					}catch(Exception e){}
					stopSpeech();
					return null;
				}

				StatusBarNotification[] sbnn=null;
				try {
					sbnn =NLService.this.getActiveNotifications();
				}catch (Exception e){
					e.printStackTrace();
					NLService.pendingEvents = new ArrayList<>();
					// When the active notifications cannot be read, one explanatory entry replaces
					// the pending list and the reading activity is told to show it.
					NLService.pendingEvents.add("Now "+"#!#"+context.getPackageName()+"#!#"+"Touchless Notifications"+ " #!#" + "Problem: too many active notifications. Please remove some of them. #!# Too many active notifications. Please remove some of them. #!#"+(context.getPackageName().hashCode()+0)+"#!#n");
					bc = new Intent("hu.zenveza.notifications.READING_ACTIVITY");
					bc.putExtra("notification_event", true);
					sendBroadcast(bc);
					return null;
				}

				if(sbnn==null){
					return null;
				}

				String sendMessage = intent.getStringExtra("msg");

				String command = intent.getStringExtra("command");
				// Command flags combine by substring, so a command containing both 'launch' and
				// 'action' opens a reply or action instead of the content intent.
				boolean launch = command.contains("launch");
				boolean action = command.contains("action");
				boolean dismiss = command.contains("dismiss");
				if(launch||dismiss) {

					Intent fillIn = new Intent();

					int selectedNotificationRealId = intent.getIntExtra("id", 0);
					NotificationCompat.Action replyAction = null;
					PendingIntent launchIntent = null;
					for (StatusBarNotification sbn:sbnn) {
						// Notifications are identified by id plus package-name hash, the same sum
						// placed in each list entry below.
						if ( sbn.getId() + sbn.getPackageName().hashCode()!=selectedNotificationRealId) continue;
						String packageName = sbn.getPackageName();
						Notification notification = sbn.getNotification();
						if(launch) {
							if(action) {
								if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M)replyAction=findReplyActionCompat(sbn.getNotification());
								if(replyAction==null)replyAction=findReplyAction(sbn.getNotification());
							}
							if( replyAction==null && (Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2 && notification.actions!=null && notification.actions.length>0) ) {
								// The first action becomes the choice, and a later one whose title
								// contains "rep" replaces it, so the last such action wins.
								for (Notification.Action act : notification.actions) { //prefer a reply action
									if( launchIntent==null ||  act.title.toString().toLowerCase().contains("rep"))
									launchIntent = act.actionIntent;
								}
							}
							// || binds loosest: the content intent is used when no action was
							// found, or whenever the command is not an action command.
							if( replyAction==null && launchIntent==null || !action ) {
								launchIntent = notification.contentIntent;
							}
						}
						try {
							// A found reply action with a message sends that message as the reply;
							// otherwise the chosen intent is fired, and only action commands
							// record the interaction time.
							if( replyAction!=null    &&  sendMessage!=null) {
								sendActions(context, sendMessage, replyAction.getRemoteInputs(), replyAction.actionIntent);
								lastPackage=packageName;
								lastInteraction = System.currentTimeMillis();
							}else if(launchIntent != null) {
								launchIntent.send(getApplicationContext(), 0, fillIn);
								if(action) {
									lastPackage=packageName;
									lastInteraction = System.currentTimeMillis();
								}
							}

						} catch (Exception e1) {
							e1.printStackTrace();
						}
						if (dismiss) {
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
								NLService.this.cancelNotification(packageName, sbn.getTag(), sbn.getId());
							else
								NLService.this.cancelNotification(sbn.getKey());
							if(lastPackage.startsWith(packageName)) lastPackage ="";
						}
					}
					return null;
				}else if(command.equals("triggers")) {
					// Rebuilds the present trigger phrases from all active notifications, then
					// starts the trigger service to re-evaluate.
					TriggerHelper.positiveNotificationApps = new LinkedList<>();
					for (StatusBarNotification sbn : sbnn) {
						String notificationText = getNotificationText(context, sbn);
						for (String trig : TriggerHelper.notificationApps) {
							if (notificationText.contains(trig)) {
								TriggerHelper.positiveNotificationApps.add(trig);
							}
						}
					}
					startService(new Intent(context, TriggerMonitoringService.class));
				}else if(command.equals("list") || command.equals("apps")) {
					NLService.pendingEvents = new ArrayList<>();
					// 'single' lists only the notification recorded in lastKey and skips the
					// settings reload; 'apps' only updates the known-app list.
					boolean single = command.equals("list") ? intent.getBooleanExtra("single", false) : false;
					if(!single) {
						loadSettings();
					}

					String oldExc = SerializeObject.readFromFile(context, "exceptions.dat");
					if (oldExc != null && !oldExc.equalsIgnoreCase("")) {
						Object newExcObj = SerializeObject.deserialize(oldExc);
						if (newExcObj instanceof ArrayList) {
							knownApps = (ArrayList) newExcObj;
						}
					}
					String rTest = SerializeObject.readFromFile(context, "read.dat");
					if (rTest != null && !rTest.equalsIgnoreCase("")) {
						Object rObject = SerializeObject.deserialize(rTest);
						if (rObject instanceof ArrayList) {
							readKeys = (ArrayList) rObject;
						}
					}
					bc = new Intent("hu.zenveza.notifications.READING_ACTIVITY");

				appFilter = new HashSet<>(prefs.getStringSet("apps", new HashSet<String>())); //a copy: new apps are added to it and written back
				messageApps = prefs.getStringSet("msg", defaultMessages);

				// Short detail gives 120 characters; 'all' allows 3000 for full lists; otherwise
				// 240.
				int longPart= detailOptions.contains("short")?120:detailOptions.contains("all")&&!single?3000:240;
				boolean appendTime = (prefs.getString("stamp","AW").equals("0")) ? false : true;
				appendTime = single?false:appendTime;

				try{
					if(NLService.this==null||sbnn==null){
						try{NLService.this.startService(new Intent(NLService.this.getApplicationContext(), NLService.class));} catch (Exception e2) {e2.printStackTrace();}
						return null;
					}
				}catch (Exception e){
					e.printStackTrace();
					try{NLService.this.startService(new Intent(NLService.this.getApplicationContext(), NLService.class));} catch (Exception e2) {e2.printStackTrace();}
					return null;
				}

				for (StatusBarNotification sbn: sbnn) {
					if ((sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0) continue;
					String p = sbn.getPackageName();
					String mApp = getDisplayAppName(context,p);
					boolean hasAppReplyAction = false;
					// Reply capability marks the entry with 'q' instead of 'n'; the
					// standard-action lookup needs API 24 or later and the wearable-extender
					// lookup is the fallback.
					if(!hasAppReplyAction && Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){NotificationCompat.Action replyAction = findReplyActionCompat(sbn.getNotification()); hasAppReplyAction = replyAction!=null;}
					if(!hasAppReplyAction) {NotificationCompat.Action replyAction = findReplyAction(sbn.getNotification()); hasAppReplyAction = replyAction!=null;}
					if(!knownApps.contains(mApp)){
						knownApps.add(mApp);
						// With blacklist_new, apps seen for the first time are hidden at once and
						// the filter is written back to preferences.
						if(prefs.getBoolean("blacklist_new",false)) {
							appFilter.add(mApp);
							blacklist.add(p);
							prefs.edit().putStringSet("apps",appFilter).apply();
						}
					}

					if (!command.equals("list")) continue;
					// A single listing keeps only the package that lastKey starts with.
					if (single &&(lastKey.indexOf(p)!=0)) continue;
					if (appFilter!=null&&appFilter.contains(mApp)) continue;

					String speakableOutgoing = buildSpeechText(false, sbn, p, mApp, !single&&appendTime, longPart, single,readKeys.contains(mApp));
					// An entry ending with "#!#" was skipped by buildSpeechText, but its keys are
					// still listed so the rewritten read file counts it as seen.
					if(speakableOutgoing.endsWith("#!#")) {
						listedKeys.add(mApp);
						listedKeys.add(notificationKey);
						continue;
					}
					// Full lists include unread notifications, or all of them when no_repeat is
					// off; a single listing includes only the notification matching lastKey and
					// marks it read.
					if(!single&&(!readKeys.contains(notificationKey) || !prefs.getBoolean("no_repeat",true))||(single&&lastKey.equals(notificationKey))) {
						// Entry fields are joined by "#!#": sort key, package, app name, the
						// markup and speech from buildSpeechText, the id sum used for launch and
						// dismiss, and the reply flag.
						pendingEvents.add(formattedPostTime +"#!#"+p+"#!#"+mApp+"#!#"+speakableOutgoing+"#!#"+(sbn.getId() + sbn.getPackageName().hashCode())+"#!#"+(hasAppReplyAction?"q":"n"));
						if(single) {
							if(!readKeys.contains(mApp)) readKeys.add(mApp);
							if(!readKeys.contains(notificationKey)) readKeys.add(notificationKey);
						}
					}
					listedKeys.add(mApp);
					listedKeys.add(notificationKey);
				}
				if(command.equals("list")) {
					// The zero-padded sort key at the start of each entry orders the list as the
					// 'order' preference chose.
					Collections.sort(pendingEvents);
					bc.putExtra("notification_event", true);
					sendBroadcast(bc);
					if(!single||TriggerHelper.isAudioConnected()) {

						// A full listing keeps the old read file as read.bak and writes only the
						// keys listed now, so keys of notifications that are gone drop out; a
						// single listing adds to the existing keys.
						if(!single) {

							File dir = getFilesDir();
							File file = new File(dir, "read.bak");
							if (file.exists())
								file.delete();
							file = new File(dir, "read.dat");
							File bak = new File(dir, "read.bak");
							if (file.exists())
								file.renameTo(bak);
						}

						String json = single ? SerializeObject.serialize(readKeys) : SerializeObject.serialize(listedKeys);
						if (json != null && !json.equalsIgnoreCase(""))
							SerializeObject.writeToFile(context, json, "read.dat");
						else
							SerializeObject.writeToFile(context, "", "read.dat");
					}
				}

					// The known-app list is saved for list and apps commands alike; only 'apps'
					// broadcasts without the notification_event extra.
					String json2 = SerializeObject.serialize(knownApps);
					if (json2 != null && !json2.equalsIgnoreCase(""))
						SerializeObject.writeToFile(context, json2, "exceptions.dat");
					else
						SerializeObject.writeToFile(context, "", "exceptions.dat");
					if (intent.getStringExtra("command").equals("apps")) {
						sendBroadcast(bc);
					}
				}
			}
			return null;
		}
	}
}
