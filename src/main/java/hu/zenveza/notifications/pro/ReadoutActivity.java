/*
 * Reads pending notifications aloud with text-to-speech while showing each one on a two-page
 * flipping card. onCreate takes the mode from the launching intent's text/plain data, builds the
 * layout, registers sensors and a command receiver, takes audio focus and starts the engine, whose
 * init callback queues a greeting. A notification-event broadcast leads to readNotifications,
 * which queues each NLService.pendingEvents entry as utterances whose IDs encode the card. The
 * progress listener decodes those IDs to redraw the card, and on the final "$" marker adds extras
 * or calls shutdown. Shake, wave, proximity, back key, calls and idle timers also end in shutdown,
 * which clears TriggerMonitoringService.isRunning.
 */
package hu.zenveza.notifications.pro;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import hu.zenveza.notifications.free.R;
import hu.zenveza.notifications.pro.triggers.TriggerHelper;
import hu.zenveza.notifications.pro.triggers.TriggerMonitoringService;
import hu.zenveza.notifications.pro.util.ShakeDetector;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Proximity, temperature, accelerometer and magnetometer events arrive through onSensorChanged,
 * while shake events go to a separate ShakeDetector listener. The protected hooks hideControls,
 * startReply, onReplyRequested and showControls are empty here, so a subclass can supply the
 * controls they stand for.
 */
public class ReadoutActivity extends Activity implements SensorEventListener {
    protected String className = getClass().getSimpleName();
    /**
     * Loaded first in onCreate and read almost everywhere; shutdown and the delayed restart
     * runnable both read it.
     */
    protected SharedPreferences prefs;
    DevicePolicyManager devicePolicy;
    ComponentName adminComponent;
    /**
     * Starts at 3 so the thank-you chance in readNotifications still has a value if the package
     * lookup in onCreate fails. onCreate then caps it at 5, so that chance tops out at 5/10 per
     * reading, or 5/30 in single mode.
     */
    private long daysInstalled = 3; // days since install, used for the free edition message
    /**
     * Both come from the launching intent's data: "test" sets testMode only, "switch" sets both. A
     * plain test run swaps read.bak into place for the session and shows the user's name and tips;
     * switchMode greets with a plain "Hi".
     */
    protected Boolean testMode = false, switchMode = false;
    protected ViewFlipper flipper;
    /**
     * defaultMessages is the fallback for the "msg" set that decides which senders allow replies;
     * wakeDefaults, holding only "wake", is the fallback for the "3sec" set.
     */
    private HashSet<String> defaultMessages = null, wakeDefaults = null;
    private Handler delayHandler;
    protected AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    private Handler lockHandler=null;
    protected TextToSpeech tts;
    protected DisplayMetrics displayMetrics = null;
    protected ImageView rightIcon, rightIcon2, leftIcon;
    protected ImageView backIcon;
    protected ImageView iconImage;
    protected ImageView helpIcon;
    protected boolean showHints = true;
    protected boolean landscape = false;
    protected RelativeLayout card;
    protected TextView rightText, rightText2, leftText, mainText, helpText, centerText;
    protected LinearLayout topPanel;
    protected SensorManager sensorManager;
    protected Sensor shakeSensor = null;
    protected Sensor proximitySensor = null;
    /**
     * Preset from a launch intent whose data ends in "woke", but onCreate resets it to false
     * whenever the display is allowed; releaseWakeLock clears it and onResume can set it again.
     */
    boolean wakeLockHeld = false;
    /**
     * The screen and proximity check in onStart runs only once per activity; this records that it
     * has run.
     */
    boolean wakeChecked = false;
    /**
     * True when the screen was off at start and the "show" or "3sec" settings ask for waking; it
     * selects the single-card layout and the gesture intro in readNotifications.
     */
    boolean screenWasOff = false;
    protected ShakeDetector shakeDetector;
    /**
     * One slot per entry of NLService.pendingEvents, indexed by the event's position, so onStart
     * can fetch the icon from the index in the utterance ID; slots stay null when the package is
     * not found.
     */
    private Drawable[] appIcons;
    /**
     * dominantColor is written by extractColors as the most saturated sampled colour; streamType
     * is the audio stream chosen in onCreate and used for the volume checks.
     */
    protected int dominantColor, streamType;

    /**
     * Created just before the speech engine; non-null means the crash check may still fire.
     * NotificationReceiver, onBackPressed and readNotifications remove the pending runnables and
     * set it to null.
     */
    private Handler crashHandler = null;
    /**
     * Runs only if nothing removed it within 200 ms of the "testcrash" command: it opens settings
     * with the "crashed" extra and shuts the reading down.
     */
    private Runnable crashRunnable=new Runnable(){
        public void run() {
            crashHandler = null;
            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("crashed", true);
            getApplicationContext().startActivity(intent);
            shutdown("crash2");
        }
    };
    /**
     * Posted five seconds after the greeting starts speaking. It arms crashRunnable first and then
     * sends the "testcrash" command, so a broadcast reaching NotificationReceiver within 200 ms
     * removes crashRunnable before it runs.
     */
    private Runnable testCrashRunnable=new Runnable(){
        public void run() {
            crashHandler.postDelayed(crashRunnable, 200);
            Intent intent = new Intent("hu.zenveza.notifications.NLS");
            intent.putExtra("command", "testcrash");
            sendBroadcast(intent);
        }
    };
    /**
     * Non-null only while a timeout is pending; scheduleTimeout and cancelTimeout keep it in step
     * with timeoutRunnable.
     */
    private Handler timeoutHandler=null;
    /**
     * Fires 20 s (fullscreen) or 60 s after onPause scheduled it. In fullscreen mode it brings
     * FullscreenActivity forward and reads again; with a reply requested or an idle timeout
     * flagged it ends the session; otherwise it hides the controls and, if speech has gone quiet,
     * reads the remaining notifications.
     */
    private Runnable timeoutRunnable=new Runnable(){
        public void run() {
            timeoutHandler=null;
            if (fullscreenMode) {
                Intent intent = new Intent(getApplicationContext(), FullscreenActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                hideControls();
                readNotifications();
            } else if (replyRequested || idleTimeout) {
                shutdown("timer");
            } else {
                hideControls();
                onSpeechIdle();
            }
        }
    };

    protected void hideControls() {}
    protected void startReply() {}
    protected void onReplyRequested() {}
    /**
     * -99 lets readNotifications queue every event on the first pass, since n > lastIndex holds
     * for n = 0. onStart sets it to the index of the card on screen, so a later pass after card 2
     * was shown starts at n = 3; greeting cards write -1 back, which reopens the whole list.
     */
    protected int lastIndex = -99;
    /**
     * Filled from the utterance ID in onStart; currentItem is kept for IDs that start with ":",
     * which continue the previous card.
     */
    protected int repeatCount = -1, currentItem = -1;
    protected boolean quiet = false;
    /**
     * "?" marks text with no known sender; in single mode such text leaves canReply and lastQuiet
     * unchanged.
     */
    protected String sender = "?";
    private String currentText;
    /**
     * pendingRead and waitingReply steer onDone: while either is set the "$" marker does not
     * simply close the activity. hideCard blanks the next card's content once after a flip;
     * canReply is recomputed for each card from the "msg" set.
     */
    protected boolean pendingRead = false, waitingReply = false, hideCard = false, canReply = false, lastQuiet = false, replyRequested = false, idleTimeout = false, flagged = false;
    /**
     * paused follows onPause and onResume and blocks reply handling in onStart; fullscreenMode
     * picks the shorter timeout and the FullscreenActivity branch of timeoutRunnable.
     */
    protected boolean paused = false, fullscreenMode = false;

    /**
     * Always true here; a false value sends the task to the back in onCreate and makes onStart
     * skip every card update after the wake-lock check.
     */
    protected Boolean isDisplayAllowed() {
        return true;
    }

    private double screenInches;
    private boolean musicActive;
    /**
     * Static, so it outlives one reading; 100 means nothing near. A wake lock is taken only above
     * 0.9, and releaseWakeLock puts it back to 100.
     */
    private static float proximityValue = 100;
    /**
     * Cleared when a notification event arrives and set again when "$" finishes; shutdown restores
     * read.bak over read.dat while it is still false, so an interrupted reading leaves the
     * previous saved reading in place.
     */
    private static boolean readingSaved = true;
    /**
     * Static so other classes can read the mode of the running reading; singleLayout records
     * whether activity_single was inflated.
     */
    public static boolean singleMode, singleLayout;
    protected int pageIndex;
    /**
     * One map reused for every queued utterance; speak and speakPause clear and refill it before
     * each call.
     */
    private HashMap<String, String> utteranceParams;
    private String streamName = "";
    /**
     * True for any stream other than music; only then is the stream key added to the utterance
     * parameters.
     */
    private boolean customStream = false;
    private Sensor temperatureSensor = null;
    /**
     * -100 means no reading yet, and only the first sensor value is kept; after it is spoken
     * onDone sets -200, which also stops a tip from being added a second time.
     */
    private float temperature = -100;
    private Sensor accelSensor = null, magnetSensor = null;
    PowerManager.WakeLock wakeLock = null;
    /**
     * AUDIOFOCUS_REQUEST_GRANTED or the marker value let the reading proceed; shutdown abandons
     * focus only when it was granted.
     */
    private int focusResult;
    /**
     * Non-null only while the settings-timeout lock waits for the screen to go off; onDestroy and
     * the restore runnable unregister it.
     */
    BroadcastReceiver screenOffReceiver = null;
    /**
     * Latest magnetometer and accelerometer samples; both must be present before the wave gesture
     * checks the device orientation, and shutdown clears them.
     */
    private float[] geomagnetic = null, gravity = null;

    // true if notification access is not granted to this app
    boolean isNotificationAccessOff() {
        // The secure setting holds all enabled listener components as one string, so a substring
        // test on the package name decides; a missing setting counts as off.
        String enabledListeners = Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners");
        String packageName = getPackageName();
        return enabledListeners == null || !enabledListeners.contains(packageName);
    }

    // open the settings if notification access is missing
    public void checkNotificationAccess() {
        // Setting "central" here is what makes later onCreate calls start NLService and the
        // trigger service; without access the user is sent to settings and the reading is shut
        // down.
        if (isNotificationAccessOff()) {
            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
            shutdown("check NA");
        } else {
            prefs.edit().putBoolean("central", true).apply();
        }
    }

    /**
     * Sets up the reading in a fixed order: services, duplicate-launch guard, mode flags, file
     * swap, layout, command receiver, sensors, audio focus and finally the speech engine. The
     * notifications themselves are queued later, from NotificationReceiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        NotifyUtils.migrateDetails(prefs);

        // Failures to start the services are only logged and the reading carries on; without
        // "central" the trigger service is stopped instead.
        if (prefs.getBoolean("central", false)) {
            try {
                startService(new Intent(this, NLService.class));
                TriggerHelper.initEasyTriggers(this, prefs);
                startService(new Intent(this, TriggerMonitoringService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            stopService(new Intent(this, TriggerMonitoringService.class));
        }

        // Both handlers are created on the main thread before any path that may reach shutdown or
        // lockScreen, which post to them.
        delayHandler = new Handler();
        lockHandler = new Handler();

        // if already started, close immediately
        if (TriggerMonitoringService.isRunning) {
            finishing = true; // the running reading keeps its audio, files and flag
            finish();
            return;
        }

        // From here this instance owns the reading; shutdown sets the flag back to false, and
        // finishing is reset so shutdown and onDestroy will clean up.
        TriggerMonitoringService.isRunning = true;
        finishing = false;
        TriggerMonitoringService.appContext = getApplicationContext();
        TriggerMonitoringService.logEnabled = prefs.getBoolean("log", false);

        Intent launchingIntent = getIntent();
        String type = launchingIntent.getType();
        String text = launchingIntent.getDataString();
        // Example: data "switch" gives testMode and switchMode; "test" gives testMode only;
        // "single woke" gives singleMode and presets wakeLockHeld with testMode false. Any type
        // other than text/plain leaves all four false.
        testMode = (type != null && "text/plain".equals(type) && (text != null) && (text.equals("test") || text.equals("switch")));
        switchMode = (type != null && "text/plain".equals(type) && (text != null) && (text.equals("switch")));
        singleMode = (type != null && "text/plain".equals(type) && (text != null) && (text.startsWith("single")));
        wakeLockHeld =(type != null && "text/plain".equals(type) && (text != null) && (text.endsWith("woke")));
        // Without display, and outside a plain test run, the task moves to the background so
        // speech runs without covering the screen.
        if (!isDisplayAllowed() && (!testMode || switchMode))
            moveTaskToBack(true);

        // restore old reading temporarily if in test mode
        if (testMode && !switchMode) {
            // Swap for a plain test run: the current read.dat goes to read.tmp and read.bak
            // becomes read.dat. shutdown undoes it by deleting read.dat and renaming read.tmp
            // back; nothing moves when read.bak is absent.
            File filesDir = getFilesDir();
            File f0bak = new File(filesDir, "read.bak");
            File f0dat = new File(filesDir, "read.dat");
            if (f0bak.exists()) {
                File f0tmp = new File(filesDir, "read.tmp");
                if (f0tmp.exists()) f0tmp.delete();
                f0dat.renameTo(f0tmp);
                f0bak.renameTo(f0dat);
            }
        }

        // The default list of senders whose messages accept replies, used whenever "msg" is not
        // set.
        String[] defaults = getResources().getStringArray(R.array.pref_msg_default);
        defaultMessages = new HashSet<String>();
        for (String s : defaults) {
            defaultMessages.add(s);
        }
        wakeDefaults = new HashSet<String>();
        wakeDefaults.add("wake");

        // read global preferences
        customStream = false;
        // The "stream" setting maps to an audio stream: "a" alarm, "n" notification, "v" voice
        // call and "D" notification, the last two only while audio is connected; anything else,
        // including "d" and "X", stays on music. "X" makes speak play silence instead of speech.
        streamType = AudioManager.STREAM_MUSIC;
        if (prefs.getString("stream", "m").equals("a")) {
            streamType = AudioManager.STREAM_ALARM;
            customStream = true;
        }
        if (prefs.getString("stream", "m").equals("n")) {
            streamType = AudioManager.STREAM_NOTIFICATION;
            customStream = true;
        }
        if (prefs.getString("stream", "m").equals("v") && TriggerHelper.isAudioConnected()) {
            streamType = AudioManager.STREAM_VOICE_CALL;
            customStream = true;
        }
        if (prefs.getString("stream", "m").equals("D") && TriggerHelper.isAudioConnected()) {
            streamType = AudioManager.STREAM_NOTIFICATION;
            customStream = true;
        }
        try {
            // The stream constant as a decimal string, the form passed as the engine's stream
            // parameter.
            streamName = String.valueOf(streamType);
        } catch (Exception ne) {
            ne.printStackTrace();
        }

        try {
            PackageInfo myPackageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Whole days since install plus one: installed 36 hours ago gives 129,600,000 /
            // 86,400,000 = 1, then 2. The divisor fits in an int.
            daysInstalled = (long) (System.currentTimeMillis() - myPackageInfo.firstInstallTime) / (1000 * 60 * 60 * 24) + 1;
        } catch (Exception die) {
        }
        // Hints stay only during the first 90 days and while "skip" is true; the cap to 5 comes
        // after this test and does not affect it.
        if (daysInstalled > 90 || !prefs.getBoolean("skip", true))
            showHints = false;
        daysInstalled = Math.min(daysInstalled, 5);

        wakeChecked = false;
        screenWasOff = false;
        if (isDisplayAllowed()) {

            // check whether the screen was off when the reading started
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            boolean isScreenOn;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // If API is 20 or greater,
                // check if any of the displays connected are in the ON state
                isScreenOn = false;
                DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
                for (Display display : dm.getDisplays()) {
                    if (display.getState() == Display.STATE_ON)
                        isScreenOn = true;
                }
            } else {
                // If API < 20, check if the screen is interactive
                isScreenOn = pm.isScreenOn();
            }

            // The screen only counts as off when "show" contains "w" or "3sec" contains "wake";
            // the woke broadcast, the single layout and the gesture intro all depend on this.
            screenWasOff = !isScreenOn && (prefs.getString("show", "siw").contains("w") || prefs.getStringSet("3sec", wakeDefaults).contains("wake") );
            // Any "woke" preset from the intent is dropped here; onStart takes the real wake lock
            // and sets the flag then.
            wakeLockHeld = false;

            if (screenWasOff) {
                Intent intent = new Intent();
                intent.setAction("hu.zenveza.notifications.woke");
                sendBroadcast(intent);
            }

            // The single-card layout is used only for single mode with the screen off; single mode
            // with the screen on gets the full layout.
            if (singleMode && screenWasOff) {
                setContentView(R.layout.activity_single);
                singleLayout = true;
            } else {
                setContentView(R.layout.activity_fullscreen);
                singleLayout = false;
            }

            if (prefs.getBoolean("immersive", false))
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |View.SYSTEM_UI_FLAG_LAYOUT_STABLE |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |View.SYSTEM_UI_FLAG_FULLSCREEN |View.SYSTEM_UI_FLAG_IMMERSIVE |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            // resizeCard needs the icon and top panel of the full layout, so it is skipped for
            // activity_single.
            if (!singleMode || !screenWasOff) {
                iconImage = (ImageView) findViewById(R.id.imageView);
                topPanel = (LinearLayout) findViewById(R.id.topPanel2);
                resizeCard();
            }

            flipper = (ViewFlipper) findViewById(R.id.view_flipper);

            // Single mode with the screen on writes into page 1 and flips only while a wake lock
            // is held; every other case binds page 2, which the first showNext reveals.
            if (singleMode && !screenWasOff)
                bindViews(1);
            else
                bindViews(2);

            // pageIndex 1 means the flipper shows its first child; onStart toggles it on every
            // flip.
            pageIndex = 1;
            resizeCard();
            if (singleMode && !screenWasOff) {
                topPanel = (LinearLayout) findViewById(R.id.topPanel);
                resizeCard();
            }
            // The help icon starts hidden; onStart shows it only for cards 3 and 4 while hints are
            // on.
            helpIcon.setVisibility(View.INVISIBLE);

            displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Diagonal in inches from pixels and dpi, turned into a text-size factor: 1080 x 1920
            // at 420 dpi gives about 5.24 in, below 6.5, so the factor is 5.24 / 5.7 ≈ 0.92;
            // screens of 6.5 in or more get 1. onStart multiplies every card text size by it.
            screenInches = Math.sqrt(Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2) + Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2));
            if (screenInches < 6.5) screenInches /= 5.7;
            else screenInches = 1;

            // single_in/out animations for the single layout, fades for the full layout in normal
            // mode, none otherwise; onStart later switches normal mode to slide animations.
            if (prefs.getBoolean("animation", true) && singleLayout) {
                flipper.setInAnimation(this, R.anim.single_in);
                flipper.setOutAnimation(this, R.anim.single_out);
            } else if (prefs.getBoolean("animation", true) && !singleMode) {
                flipper.setInAnimation(this, R.anim.fade_in);
                flipper.setOutAnimation(this, R.anim.fade_out);
            } else
                flipper.clearAnimation();

            pendingRead = false;
        }

        checkNotificationAccess();

        readingReceiver = new NotificationReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("hu.zenveza.notifications.READING_ACTIVITY");
        // Only senders holding the package's COMMAND permission can deliver to this receiver;
        // shutdown unregisters it.
        registerReceiver(readingReceiver, filter, getPackageName() + ".permission.COMMAND", null);

        // audio focus stuff
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Captured once at start; the single-mode gesture intro in readNotifications is skipped
        // when music was already playing, unless "stream" is "X".
        musicActive = audioManager.isMusicActive();

        // Focus changes are ignored, so losing focus does not stop the reading.
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        };
        focusResult=AudioManager.AUDIOFOCUS_REQUEST_FAILED;

        // proximity and shake sensor specific initialization
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        if (prefs.getBoolean("shake", true)) { // measures acceleration (includes gravity)
            // Accelerometer data for the ShakeDetector, whose threshold comes from
            // "shake_sensitivity" (default 50).
            shakeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            shakeDetector = new ShakeDetector(prefs.getInt("shake_sensitivity", 50));
            shakeDetector.setListener(new ShakeDetector.OnShakeListener() {
                @Override
                public void onShake(int count) {
                    // A shake with a positive count stops speech, plays the click sound in single
                    // mode when "3sec" includes "unclick", and ends the reading.
                    if (count>0) {
                        stopSpeech();
                        if (singleMode && prefs.getStringSet("3sec", wakeDefaults).contains("unclick"))
                            playIntroSound();
                        if (TriggerMonitoringService.logEnabled)
                            TriggerMonitoringService.log("Shake to mute");
                        shutdown("shake");
                    }
                }
            });
        }

        // Fills batteryLevel for the greeting card and sentence.
        registerBatteryReceiver();
        // Looked up unless "temperature" is "0"; getDefaultSensor returns null on devices without
        // the sensor, and then nothing is registered for it.
        if (!prefs.getString("temperature", "f").equals("0"))
            temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);

        // Proximity serves proximity sleep ("sleep" = "p") outside single mode and the wave
        // gesture in single mode.
        if ((!singleMode && prefs.getString("sleep", "p").equals("p")) || (singleMode && prefs.getBoolean("wave", true)))
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Accelerometer and magnetometer give the orientation used to accept a wave only while the
        // device lies flat.
        if (singleMode && prefs.getBoolean("wave", true)) {
            accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }

        // Temperature, proximity, accelerometer and magnetometer report to this activity; shake
        // data goes straight to the detector at UI rate.
        if (temperatureSensor != null)
            sensorManager.registerListener(this, temperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
        if (proximitySensor != null)
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        if (shakeSensor != null)
            sensorManager.registerListener(shakeDetector, shakeSensor, SensorManager.SENSOR_DELAY_UI);
        // sensor specific initialization done

        if (accelSensor != null)
            sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_NORMAL);
        if (magnetSensor != null)
            sensorManager.registerListener(this, magnetSensor, SensorManager.SENSOR_DELAY_NORMAL);

        // setup and start talking
        utteranceParams = new HashMap<String, String>();
        // 1971 marks that audio focus was not requested
        focusResult = prefs.getString("duck", "dP").contains(singleMode ? "k" : "K") ? 1971 : audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_NOTIFICATION, prefs.getString("duck", "dP").contains(singleMode ? "p" : "P") ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        // The "duck" setting uses lower-case letters for single mode and upper-case otherwise:
        // "k"/"K" skips the focus request and stores the marker, "p"/"P" asks for transient focus,
        // anything else for transient focus that lets others duck. The default "dP" therefore
        // ducks in single mode and asks for plain transient focus in normal mode.
        if (focusResult==AudioManager.AUDIOFOCUS_REQUEST_GRANTED || focusResult==1971) {
            // For "v", "d" and "D" with audio connected, speech goes over the Bluetooth SCO link
            // in communication mode; shutdown reverses all three calls.
            if ("vdD".contains(prefs.getString("stream", "m")) && TriggerHelper.isAudioConnected()) {
                try {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                } catch (Exception ne) {
                }
            }
            // For "d" and "D" the routing call is made by reflection and any failure is ignored;
            // shutdown repeats the call with 0 as the second argument.
            if ("dD".contains(prefs.getString("stream", "m")) && TriggerHelper.isAudioConnected()) {
                try { // force media routing through the hidden AudioSystem API
                    Class<?> audioSystem = Class.forName("android.media.AudioSystem");
                    Method m = audioSystem.getMethod("setForceUse", int.class, int.class);
                    m.invoke(null, 1, 1);
                } catch (Exception ne) {
                }
            }

            // Created here, on the main thread, so testCrashRunnable can be posted to it from the
            // listener's callback thread.
            crashHandler = new Handler();
            try {
                // The engine package comes from the "engine" setting; if construction throws, the
                // activity shuts down straight away.
                tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // Only a successful init queues anything; on failure no utterance is
                        // queued.
                        if (status == TextToSpeech.SUCCESS) {
                            setSpeechLocale(tts, null);// set language to user's preference
                            // The listener drives the whole display: each utterance ID tells it
                            // what to draw when that utterance starts or what to do when it ends.
                            UtteranceProgressListener listener = new UtteranceProgressListener() {
                                private float textSize;

                                @Override
                                public void onStart(String utteranceId) {
                                    // IDs of the form "%%<text>" mark the greeting: starting it
                                    // asks NLS for the notification list, passing the single-mode
                                    // flag, and arms the five-second crash check.
                                    boolean isGreeting = false;
                                    // Measured on the visible text of the whole ID before any
                                    // prefix is cut. Example: 34 characters, not a greeting, gives
                                    // 48; 150 gives 26; 250 gives 22; 400 gives 18; anything else
                                    // 32.
                                    int charCount = Html.fromHtml(utteranceId).toString().length();
                                    if (utteranceId.length() > 2 && utteranceId.substring(0, 2).equals("%%")) {
                                        Intent intent = new Intent("hu.zenveza.notifications.NLS");
                                        intent.putExtra("command", "list");
                                        intent.putExtra("single", singleMode);
                                        sendBroadcast(intent);
                                        crashHandler.postDelayed(testCrashRunnable, 5000);
                                        utteranceId=utteranceId.substring(2);
                                        isGreeting = true;
                                    }
                                    int index = -1;
                                    textSize = 32;
                                    if (charCount < 35 && !isGreeting) textSize = 48;
                                    if (charCount > 120) textSize = 26;
                                    if (charCount > 200) textSize = 22;
                                    if (charCount > 300) textSize = 18;
                                    // "+" is the pause queued after each item when "voice" allows
                                    // it; reaching it while replies are permitted stops speech and
                                    // hands over to onReplyRequested.
                                    if (!paused && canReply && (!waitingReply || prefs.getString("reply", "si").contains(singleMode?"i":"s")) && utteranceId.equals("+")) { // start requested spoken reply
                                        replyRequested = true;
                                        stopSpeech();
                                        onReplyRequested();
                                        return;
                                    }
                                    // One-character IDs such as "-", "$", "+" and "%" carry no
                                    // card, so nothing is drawn for them.
                                    if (utteranceId.length() > 1) {
                                        // While a reply is awaited, any new card stops speech
                                        // unless replies are allowed for this sender and mode.
                                        if (waitingReply && !paused && (!canReply || !prefs.getString("reply", "si").contains(singleMode?"i":"s"))) {
                                            stopSpeech();
                                            return;
                                        }
                                        // Card IDs from readNotifications have six fields: index,
                                        // sender, text, repeat count, a 1/0 flag and "q" or other.
                                        // Example "3#!#pkg#!#Hi#!#-1#!#0#!#n" gives index 3,
                                        // sender "pkg", repeat -1, flagged false, quiet false. The
                                        // flag is the value readNotifications computes as is2nd.
                                        if (utteranceId.contains("#!#")) {
                                            String[] split = utteranceId.split("#!#");
                                            currentText = split[2];
                                            index = Integer.parseInt(split[0]);
                                            currentItem = index;
                                            sender = split[1];
                                            repeatCount = Integer.parseInt(split[3]);
                                            flagged = Integer.parseInt(split[4]) == 1;
                                            quiet = split.length > 5 && split[5].equals("q");
                                        } else if (utteranceId.startsWith(":")) {
                                            currentText = utteranceId.substring(1);
                                            sender = "?";
                                            index = currentItem;
                                        } else {
                                            currentText = utteranceId;
                                            sender = "?";
                                        }
                                        // In single mode text without a sender keeps the reply
                                        // state of the previous card.
                                        if (!singleMode || !sender.equals("?")) {
                                            canReply = prefs.getStringSet("msg", defaultMessages).contains(sender);
                                            lastQuiet = quiet;
                                        }
                                        if (!wakeChecked) { // get a wakelock if the screen is off and nothing is near the proximity sensor
                                            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                                            boolean isScreenOn;
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                                                // If API is 20 or greater,
                                                // check if any of the displays connected are in the ON state
                                                isScreenOn = false;
                                                DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
                                                for (Display display : dm.getDisplays()) {
                                                    if (display.getState() == Display.STATE_ON)
                                                        isScreenOn = true;
                                                }
                                            } else {
                                                // If API < 20, check if the screen is interactive
                                                isScreenOn = pm.isScreenOn();
                                            }
                                            // The wake lock is taken only when the screen is still
                                            // off, "show" contains "w", nothing is near the
                                            // proximity sensor and no lock is already held;
                                            // ACQUIRE_CAUSES_WAKEUP turns the screen on.
                                            if (!isScreenOn && prefs.getString("show", "siw").contains("w") && proximityValue > 0.9 && !wakeLockHeld)
                                                try {
                                                    wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TN:readout");
                                                    wakeLock.acquire();
                                                    wakeLockHeld = true;
                                                    if (TriggerMonitoringService.logEnabled)
                                                        TriggerMonitoringService.log("WakeLock");
                                                } catch (Exception ne) {
                                                }
                                            else if (TriggerMonitoringService.logEnabled)
                                                TriggerMonitoringService.log("NoWake: p=" + proximityValue + " w=" + wakeLockHeld + " s=" + isScreenOn);

                                            wakeChecked = true;
                                        }

                                        // Everything below is display work.
                                        if (!isDisplayAllowed()) return;
                                        final boolean greeting = isGreeting;
                                        final float size = textSize;
                                        final int itemIndex = index;
                                        // Progress callbacks arrive off the main thread, so all
                                        // view changes are posted to it; the final copies freeze
                                        // this utterance's values.
                                        ReadoutActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                int[] colors = new int[2];
                                                if (!singleMode)
                                                    hideControls();
                                                if (!greeting && helpText != null)
                                                    helpText.setText("");
                                                // "!!" is queued at the end of a single-mode
                                                // screen-off reading: it leaves the text as it is
                                                // but still shows and may flip the card.
                                                if (!currentText.equals("!!")) {
                                                    mainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size * (float) screenInches);
                                                    // A non-negative index is a notification card with
                                                    // dismiss, reply-or-blacklist and launch labels;
                                                    // greetings and other text get help,
                                                    // upgrade-or-unmute and settings labels with the
                                                    // app's own icon.
                                                    if (itemIndex > -1) {
                                                        try {
                                                            leftIcon.setImageResource(R.drawable.b_dismiss);
                                                            leftText.setText(R.string.b_dismiss);
                                                            if (canReply) {
                                                                rightIcon.setImageResource(R.drawable.b_reply);
                                                                rightText.setText(R.string.b_reply);
                                                            } else {
                                                                rightIcon.setImageResource(R.drawable.b_blacklist);
                                                                rightText.setText(R.string.b_blacklist);
                                                            }
                                                            centerText.setText(R.string.b_launch);
                                                        } catch (Exception ne) {
                                                        }
                                                        try {
                                                            iconImage.setImageDrawable(appIcons[itemIndex]);
                                                        } catch (Exception ne) {
                                                        }
                                                        // Colours come from the icon just set; colors[0] is
                                                        // the accent for the frame and text, colors[1] the
                                                        // icon background.
                                                        colors = extractColors();
                                                        ((GradientDrawable) iconImage.getBackground()).setColor(colors[1]);
                                                        ((GradientDrawable) iconImage.getBackground()).setStroke((int) (5 * Resources.getSystem().getDisplayMetrics().density), colors[0]);
                                                    } else {
                                                        try {
                                                            rightIcon.setImageResource(R.drawable.b_help);
                                                            rightText.setText(R.string.action_help);
                                                            // Zero volume on the chosen stream, unless "stream"
                                                            // is "X", shows the unmute button instead.
                                                            leftIcon.setImageResource(prefs.getString("stream", "m").equals("X") || audioManager.getStreamVolume(streamType) >= 1 ? R.drawable.b_gopro : R.drawable.b_unmute);
                                                            leftText.setText(prefs.getString("stream", "m").equals("X") || audioManager.getStreamVolume(streamType) >= 1 ? R.string.b_gopro : R.string.b_unmute);
                                                            centerText.setText(R.string.b_settings);
                                                        } catch (Exception ne) {
                                                        }
                                                        try {
                                                            iconImage.setImageResource(R.drawable.nonadaptive_launcher);
                                                            colors[1] = Color.argb(255, 0, 0, 0);
                                                            ((GradientDrawable) iconImage.getBackground()).setColor(colors[1]);
                                                            colors[0] = Color.rgb(0x94, 0xc1, 0x47);
                                                            ((GradientDrawable) iconImage.getBackground()).setStroke((int) (5 * Resources.getSystem().getDisplayMetrics().density), colors[0]);
                                                        } catch (Exception ne) {
                                                        }
                                                    }
                                                    // A weighted sum of the background channels picks
                                                    // the centre label colour: black (0,0,0) gives 0,
                                                    // below 1500, so white text; (240,240,240) gives 240
                                                    // + 960 + 720 = 1920, so black text.
                                                    centerText.setTextColor(Color.blue(colors[1]) + 4 * Color.green(colors[1]) + 3 * Color.red(colors[1]) < 1500 ? Color.WHITE : Color.BLACK);
                                                    lastIndex = itemIndex;
                                                    // If the accent is less saturated than the
                                                    // background, measured as the sum of channel
                                                    // differences, the background colour becomes the
                                                    // accent.
                                                    if (Math.abs(Color.red(colors[0]) - Color.blue(colors[0])) +
                                                            Math.abs(Color.red(colors[0]) - Color.green(colors[0])) +
                                                            Math.abs(Color.green(colors[0]) - Color.blue(colors[0])) <
                                                            Math.abs(Color.red(colors[1]) - Color.blue(colors[1])) +
                                                                    Math.abs(Color.red(colors[1]) - Color.green(colors[1])) +
                                                                    Math.abs(Color.green(colors[1]) - Color.blue(colors[1])))
                                                        colors[0] = colors[1];

                                                    // Dark accents are scaled so their strongest channel
                                                    // reaches 255: (40,80,20) weighs 460, under 1500,
                                                    // and becomes (127,255,63). The floor of 1 avoids
                                                    // division by zero for black.
                                                    if (Color.blue(colors[0]) + 4 * Color.green(colors[0]) + 3 * Color.red(colors[0]) < 1500) {
                                                        int max = Math.max(1, Math.max(Color.red(colors[0]), Math.max(Color.green(colors[0]), Color.blue(colors[0]))));
                                                        colors[0] = Color.rgb(Color.red(colors[0]) * 255 / max, Color.green(colors[0]) * 255 / max, Color.blue(colors[0]) * 255 / max);
                                                    }
                                                    // Every <big> and <small> section of the card text
                                                    // is wrapped in a font tag with the accent as six
                                                    // hex digits, the alpha byte masked off.
                                                    mainText.setText(Html.fromHtml(currentText.replace("<big>", "<big><font color='#" + String.format("%06X", 0xFFFFFF & colors[0]) + "'>").replace("</big>", "</font></big>").replace("<small>", "<small><font color='#" + String.format("%06X", 0xFFFFFF & colors[0]) + "'>").replace("</small>", "</font></small>")));
                                                    leftText.setTextColor(colors[0]);
                                                    rightText.setTextColor(colors[0]);
                                                    // The help hint appears only on cards 3 and 4, and
                                                    // only while showHints holds.
                                                    helpIcon.setVisibility((itemIndex == 3 || itemIndex == 4) && showHints ? View.VISIBLE : View.INVISIBLE);
                                                }
                                                iconImage.setVisibility(View.VISIBLE);
                                                mainText.setVisibility(View.VISIBLE);
                                                // Normal mode flips on every card; single mode flips
                                                // only with a wake lock held and no reply or idle
                                                // timeout pending.
                                                if (!singleMode || (wakeLockHeld && !replyRequested && !idleTimeout)) {
                                                    // After showNext the page-1 views are bound, so the
                                                    // next card is written to the hidden page before the
                                                    // following flip reveals it; showPrevious binds page
                                                    // 2 likewise. Single mode skips the rebinding after
                                                    // showNext.
                                                    if (pageIndex == 1) {
                                                        flipper.showNext();
                                                        pageIndex = 2;
                                                        if (!singleMode)
                                                            bindViews(1);
                                                    } else {
                                                        flipper.showPrevious();
                                                        pageIndex = 1;
                                                        bindViews(2);
                                                    }

                                                    try {
                                                        // hideCard blanks the freshly flipped card once and
                                                        // is then reset.
                                                        if (hideCard) {
                                                            iconImage.setVisibility(View.INVISIBLE);
                                                            mainText.setVisibility(View.INVISIBLE);
                                                        }
                                                    } catch (Exception ne) {
                                                    }
                                                    hideCard = false;
                                                    // Later flips in normal mode use slide animations.
                                                    if (prefs.getBoolean("animation", true)) {
                                                        if (!singleMode) {
                                                            flipper.setInAnimation(ReadoutActivity.this, R.anim.in_from_right);
                                                            flipper.setOutAnimation(ReadoutActivity.this, R.anim.out_to_left);
                                                        }
                                                    } else
                                                        flipper.clearAnimation();

                                                    // For the greeting (negative index) with the stream
                                                    // muted and "unmute" on, controls are shown so the
                                                    // volume can be raised.
                                                    if (!prefs.getString("stream", "m").equals("X") && audioManager.getStreamVolume(streamType) < 1 && itemIndex < 0 && prefs.getBoolean("unmute", true))
                                                        showControls();
                                                }
                                                // A card that accepts replies keeps its controls
                                                // visible and cancels the idle timeout.
                                                if (canReply && !sender.equals("?") && prefs.getString("reply", "si").contains(singleMode?"i":"s")) {
                                                    showControls();
                                                    cancelTimeout();
                                                }
                                            }
                                        });

                                        try {
                                            // Blocks the engine's callback thread for 100 ms after
                                            // posting the card update.
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onDone(String utteranceId) {
                                    // "-" is the ID of the count announcement and of follow-up
                                    // speech chunks; when a reply was requested, the end of one of
                                    // them starts the reply.
                                    if (replyRequested && utteranceId.equals("-")) {
                                        startReply();
                                        return;
                                    }
                                    // "$" is queued last by readNotifications and may be re-queued
                                    // here: the first time it can add a temperature or tip card
                                    // and queue itself again; otherwise it decides whether the
                                    // reading ends.
                                    if (utteranceId.equals("$")) {
                                        // Tips appear in plain test runs only, when commands are
                                        // set, the commands set was never stored, or connections
                                        // are set.
                                        Boolean showTip = testMode && !switchMode && (!prefs.getStringSet("commands", new HashSet<String>()).isEmpty() || prefs.getStringSet("commands", null)==null || !prefs.getStringSet("connections", new HashSet<String>()).isEmpty());
                                        // Example: a first "$" with a reading of 21.5 speaks it,
                                        // sets temperature to -200 and queues "$" again; on that
                                        // second "$" both tests fail and the branch is skipped.
                                        if (!singleMode && ((temperature>-100 && !prefs.getString("temperature", "F").equals("0")) || (showTip && temperature>-200))) {
                                            String unit = "\u00B0C";
                                            String cardText = "", spokenText = "";
                                            if (temperature>-100 && !prefs.getString("temperature", "F").equals("0")) {
                                                if (prefs.getString("temperature", "F").equals("F")) {
                                                    // Fahrenheit conversion: 21.5 °C becomes 70.7.
                                                    temperature = temperature * 1.8f + 32;
                                                    unit = "\u00B0F";
                                                }
                                                // One decimal on the card, whole degrees in speech.
                                                cardText = "<BIG>" + (Math.round(temperature * 10.0) / 10.0) + "<b>" + unit + "</b></BIG>";
                                                String localeSetting = prefs.getString("locale", "es,US,es-US");
                                                // The English sentence is used with "full" on,
                                                // unless everything is read in the second language
                                                // and the locale is not English.
                                                if (prefs.getBoolean("full", true) && (!prefs.getBoolean("all2nd", false) || (localeSetting != null && localeSetting.contains("en"))))
                                                    spokenText = "Room temperature is " + Math.round(temperature) + " degrees.";
                                                else
                                                    spokenText = Math.round(temperature) + "\u00B0";
                                            }
                                            if (showTip) {
                                                String tipText = randomTip();
                                                // In tip text "{" and "}" switch between small and
                                                // SMALL sections and "=" becomes a line break; for
                                                // speech all three become spaces.
                                                cardText += (cardText.length() > 1 ? "<br><br><br>" : "") + "<small><b>TIP:</b><br>" +
                                                        tipText.replace("{", "</small><SMALL><br>").replace("}", "</SMALL><small><br>").replace("=", "<br>") + "</small>";
                                                // With no temperature to speak, the tip itself is
                                                // spoken and the one-second pause after it is
                                                // dropped.
                                                if (spokenText.length() < 1) {
                                                    spokenText = tipText.replace("{", " ").replace("}", " ").replace("=", " ");
                                                    showTip = false;
                                                }
                                            }
                                            speak(spokenText, cardText, true);
                                            temperature = -200;
                                            if (showTip)
                                                speakPause(1000, null, true);
                                            speak(" ", "$", true);
                                            return;
                                        }
                                        // The reading counts as complete here, so shutdown keeps
                                        // the new read.dat.
                                        readingSaved = true;
                                        // With nothing pending and no reply awaited the activity
                                        // closes. If a reply is awaited and allowed it closes as
                                        // well; in the other cases pendingRead is cleared so the
                                        // next "$" can close it.
                                        if (!pendingRead && !waitingReply)
                                            shutdown("done1");
                                        if (!waitingReply || !canReply || !prefs.getString("reply", "si").contains(singleMode ? "i" : "s"))
                                            pendingRead = false;
                                        else {
                                            waitingReply = false;
                                            shutdown("done2");
                                        }
                                    }
                                }

                                @Override
                                public void onError(String utteranceId) {
                                }
                            };
                            try {
                                tts.setOnUtteranceProgressListener(listener);
                                // Setting 150 gives a rate of 1.51, and 0 gives 0.01.
                                tts.setSpeechRate((float) prefs.getInt("rate", 150) / 100 + 0.01f);
                                setSpeechLocale(tts, null);
                            } catch (Exception e) {
                            }

                            Calendar cal = Calendar.getInstance();
                            // 12-hour clock without am or pm: 14:05 shows "2:05", 00:07 shows
                            // "0:07", 12:30 stays "12:30".
                            String cardTime = cal.get(Calendar.HOUR_OF_DAY) - (cal.get(Calendar.HOUR_OF_DAY) > 12 ? 12 : 0) + ":" + (cal.get(Calendar.MINUTE) < 10 ? "0" : "") + cal.get(Calendar.MINUTE);
                            // Spoken form: 14:00 is "2 o'clock", 9:05 is "9 O 5", and 0:00 becomes
                            // "midnight" below.
                            String spokenTime = cal.get(Calendar.HOUR_OF_DAY) - (cal.get(Calendar.HOUR_OF_DAY) > 12 ? 12 : 0) + " " + (cal.get(Calendar.MINUTE) < 1 ? "o'clock" : ((cal.get(Calendar.MINUTE) < 10 ? "O " : "") + cal.get(Calendar.MINUTE)));
                            if (spokenTime.equals("0 o'clock"))
                                spokenTime = "midnight";
                            // Before 3 "Good evening", before 11 "Good morning", before 18
                            // "Hello", later "Good evening"; outside test runs the name is
                            // replaced by "Free user".
                            String hi = "Good evening", username = prefs.getString("user_name", "").trim();
                            if (!testMode)
                                username = "Free user";
                            if (cal.get(Calendar.HOUR_OF_DAY) < 18)
                                hi = "Hello";
                            if (cal.get(Calendar.HOUR_OF_DAY) < 11)
                                hi = "Good morning";
                            if (cal.get(Calendar.HOUR_OF_DAY) < 3)
                                hi = "Good evening";
                            // A fully second-language reading uses plain "Hello".
                            if (prefs.getBoolean("all2nd", false) && prefs.getBoolean("second_language", true))
                                hi = "Hello";
                            // Switch runs say "Hi" and drop the placeholder name.
                            if (switchMode) {
                                hi = "Hi";
                                if (username.equals("Free user"))
                                    username = "";
                            }
                            // In a plain test run with "greeting" off and a name set, only the
                            // name is shown.
                            if (!switchMode && testMode && !prefs.getBoolean("greeting", true) && username.length() > 0)
                                hi = "";
                            // A line break separates greeting and name when together they exceed
                            // 16 characters and each is longer than 3: "Good morning" (12) with a
                            // 9-letter name breaks; "Hi" with any name does not.
                            String cardGreeting = username.length() > 0 ? (hi.length() > 0 ? hi + (hi.length() + username.length() > 16 && hi.length() > 3 && username.length() > 3 ? "<br>" : " ") : hi) + "<b>" + username + "</b>" : hi;
                            // An exclamation mark is added unless the text already ends in !, . or
                            // ?, optionally followed by </b>.
                            if (cardGreeting.length() > 0 && !cardGreeting.matches(".*[!.?](</b>)?"))
                                cardGreeting += "!";
                            // The same greeting rules for speech; trim removes the space left by
                            // an empty greeting or name.
                            String spokenGreeting = (((testMode && !switchMode && !prefs.getBoolean("greeting", true)) ? "" : hi) + " " + username).trim();
                            if (spokenGreeting.length() > 0 && !spokenGreeting.matches(".*[!.?]"))
                                spokenGreeting += "! ";
                            // Single mode queues only "%%%", which triggers the list request and
                            // crash check without drawing a card or speaking a greeting.
                            if (singleMode)
                                speak(" ", "%%%", false);
                            else {
                                // The greeting card carries greeting, time and battery; starting
                                // it triggers the list request.
                                speak(" ", "%%" + cardGreeting + "<br><br><big><b>" + cardTime + "</b></big><br><br>" + batteryLevel + "%", false);
                                // Voice-call routing gets 2.5 s of silence before the spoken
                                // greeting.
                                if (prefs.getString("stream", "m").equals("v") && TriggerHelper.isAudioConnected())
                                    speakPause(2500, null, true);
                                String localeSetting = prefs.getString("locale", "es,US,es-US");
                                boolean allNonEnglish = prefs.getBoolean("all2nd", false) && localeSetting != null && !localeSetting.contains("en") && prefs.getBoolean("second_language", true);
                                boolean full = prefs.getBoolean("full", true) && !allNonEnglish;
                                // Example at 9:05 with time and battery on and "full" true: "Good
                                // morning <name>!  It's 9 O 5, the battery level is 80%." Without
                                // time or battery the comma is left out, and without both the
                                // closing period too.
                                speak(spokenGreeting +
                                                (!prefs.getBoolean("time", true) ? "" : ((full ? " It's " : " ") + spokenTime)) +
                                                ((prefs.getBoolean("time", true) && prefs.getBoolean("battery", true)) ? "," : "") +
                                                (!prefs.getBoolean("battery", true) ? "" : ((full ? " the battery level is " : (allNonEnglish ? " " : " battery ")) + batteryLevel + "%")) +
                                                (!prefs.getBoolean("time", true) && !prefs.getBoolean("battery", true) ? "" : "."), null, true);
                            }
                        }
                    }
                }, prefs.getString("engine", "com.google.android.tts"));
            } catch (Exception ee) { // if engine cannot be opened or yields an error
                ee.printStackTrace();
                shutdown("error");
            }
        } else shutdown("no focus");
    }

    /**
     * The card edge is two fifths of the shorter screen side: 1080 x 1920 gives 432 px. The top
     * panel takes the same length minus padding, across in landscape and down in portrait.
     */
    protected void resizeCard() {
        ViewGroup.LayoutParams params = iconImage.getLayoutParams();
        int cardSize = Math.min(getWindowManager().getDefaultDisplay().getHeight(), getWindowManager().getDefaultDisplay().getWidth()) * 2 / 5;
        params.height = cardSize;
        params.width = cardSize;
        landscape = getWindowManager().getDefaultDisplay().getWidth() > getWindowManager().getDefaultDisplay().getHeight();
        if (landscape)
            topPanel.getLayoutParams().width = cardSize - (int) getResources().getDimension(R.dimen.padding) * 2;
        else
            topPanel.getLayoutParams().height = cardSize - (int) getResources().getDimension(R.dimen.padding);
    }

    /**
     * Page 1 and page 2 use mirrored view sets; rightIcon2 and rightText2 point at the other
     * page's right button, and helpIcon is shared by both.
     */
    protected void bindViews(int page) {
        if (page == 1) {
            card = (RelativeLayout) findViewById(R.id.card2);
            mainText = (TextView) findViewById(R.id.textView);
            helpText = (TextView) findViewById(R.id.helpView);
            iconImage = (ImageView) findViewById(R.id.imageView);
            backIcon = (ImageView) findViewById(R.id.imageView2);
            topPanel = (LinearLayout) findViewById(R.id.topPanel2);
            leftIcon = (ImageView) findViewById(R.id.iconLeft);
            leftText = (TextView) findViewById(R.id.textLeft);
            rightIcon = (ImageView) findViewById(R.id.iconRight);
            rightIcon2 = (ImageView) findViewById(R.id.iconRight2);
            rightText = (TextView) findViewById(R.id.textRight);
            rightText2 = (TextView) findViewById(R.id.textRight2);
            centerText = (TextView) findViewById(R.id.textCenter);
        } else {
            card = (RelativeLayout) findViewById(R.id.card);
            mainText = (TextView) findViewById(R.id.textView2);
            helpText = (TextView) findViewById(R.id.helpView2);
            iconImage = (ImageView) findViewById(R.id.imageView2);
            backIcon = (ImageView) findViewById(R.id.imageView);
            topPanel = (LinearLayout) findViewById(R.id.topPanel);
            leftIcon = (ImageView) findViewById(R.id.iconLeft2);
            leftText = (TextView) findViewById(R.id.textLeft2);
            rightIcon = (ImageView) findViewById(R.id.iconRight2);
            rightIcon2 = (ImageView) findViewById(R.id.iconRight);
            rightText = (TextView) findViewById(R.id.textRight2);
            rightText2 = (TextView) findViewById(R.id.textRight);
            centerText = (TextView) findViewById(R.id.textCenter2);
        }
        helpIcon = (ImageView) findViewById(R.id.imageHelp);
    }

    /**
     * Plays the short raw sound and releases the player once it completes.
     */
    private void playIntroSound() {
        try {
            MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.pre);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.start();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

    /**
     * Queues silence of pause ms. A non-null stopOn becomes the utterance ID, so the listener sees
     * the pause start and end; the parameter map is passed only when a stream or ID is set.
     */
    void speakPause(int pause, String stopOn, Boolean queue) {
        utteranceParams.clear();
        if (customStream || stopOn != null) {
            if (customStream)
                utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, streamName);
            utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, stopOn);
        }
        try {
            tts.playSilence(pause, queue ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, customStream || stopOn != null ? utteranceParams : null);
        } catch (Exception ne) {
        }
    }

    void speak(String what, String tag, Boolean queue) {
        if (customStream || tag != null) {
            utteranceParams.clear();
            if (customStream)
                utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, streamName);
            utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, tag);
        }
        try {
            if (prefs.getString("stream", "m").equals("X"))
                tts.playSilence(what.length() * (10000 / prefs.getInt("rate", 150)), queue ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, customStream || tag != null ? utteranceParams : null);
            else
                tts.speak(what.replace("\u2021", ""), queue ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, customStream || tag != null ? utteranceParams : null);
        } catch (Exception ne) {
        }
    }

    /**
     * Collects the connection tips for enabled connections, in the order of the connection values,
     * so the tips array must line up with that list, then appends all general tips. A chosen
     * connection tip gets a random ending.
     */
    String randomTip() {
        String[] connectionValues = getResources().getStringArray(R.array.pref_connection_values);
        String[] tips = getResources().getStringArray(R.array.pref_connection_tips);
        String[] tipEnds = getResources().getStringArray(R.array.pref_connection_tip_ends);
        String[] defaultCommands = getResources().getStringArray(R.array.pref_command_default);
        String[] generalTips = getResources().getStringArray(R.array.pref_general_tips);
        HashSet<String> defaults = new HashSet<String>();
        for (String s : defaultCommands) {
            defaults.add(s);
        }
        ArrayList<String> items = new ArrayList<String>();
        int tipIndex = 0;
        for (String connection : connectionValues) {
            if (prefs.getStringSet("connections", new HashSet<String>()).contains(connection)) {
                items.add(tips[tipIndex]);
            }
            tipIndex++;
        }
        int connectionTipCount = items.size();
        for (String tip : generalTips)
            items.add(tip);
        // Example: two connection tips and five general ones give seven items; index 0 or 1 gets
        // an ending, 2 to 6 do not.
        int idx = (int) Math.floor(Math.random() * items.size());
        return items.get(idx) + (idx < connectionTipCount ? tipEnds[(int) Math.floor(Math.random() * tipEnds.length)] : "");
    }

    /**
     * The "locale" setting is "language,country,tag" (default es and US). The engine gets it only
     * if it is English or everything is read in the second language; otherwise, or if setLanguage
     * throws, English is used.
     */
    public void setSpeechLocale(TextToSpeech tts, Locale loc) {
        if (tts == null)
            return;
        if (loc == null)
            loc = new Locale(prefs.getString("locale", "es,US,es-US").split(",")[0], prefs.getString("locale", "es,US,es-US").split(",")[1]);
        if (loc.getLanguage().equals("en") || (prefs.getBoolean("all2nd", false) && prefs.getBoolean("second_language", true)))
            try {
                tts.setLanguage(loc);
                return;
            } catch (Exception ne) {
                ne.printStackTrace();
            }
        tts.setLanguage(Locale.ENGLISH);
    }

    /**
     * Samples the icon bitmap on a grid from 1/5 to 4/5 of each side in steps of a tenth (a 100 px
     * icon gives x = 20, 30 ... 80, so 7 x 7 points), merges samples within RGB distance 200 into
     * buckets, and returns {accent, background}. Icons that are not bitmaps return the default
     * pair.
     */
    protected int[] extractColors() {
        int[] colors = {0xff94c147, 0xff000000}; // Default colors to fallback
        int w, h;

        try {
            w = ((BitmapDrawable) iconImage.getDrawable()).getBitmap().getWidth();
        } catch (Exception e) {return colors;}
        h = ((BitmapDrawable) iconImage.getDrawable()).getBitmap().getHeight();
        List<ColorBucket> cBuckets = new ArrayList<ColorBucket>();
        int higherSpread=0;
        for (int x=w/5; x<=4*w/5; x+=w/10) {
            for (int y=h/5; y<=4*h/5; y+=h/10) {
                boolean fit = false;
                ColorBucket newBucket = new ColorBucket(((BitmapDrawable) iconImage.getDrawable()).getBitmap().getPixel(x, y));
                for (ColorBucket cb : cBuckets) {
                    if (cb.distanceTo(newBucket.color)<200) {
                        cb.count++;
                        fit = true;
                        break;
                    }
                }
                if (!fit) {
                    if (newBucket.colorSpread()>higherSpread) { // the most colorful sampled color becomes the dominant one
                        higherSpread=newBucket.colorSpread();
                        dominantColor=newBucket.color;
                    }
                    cBuckets.add(newBucket);
                }
            }
        }

        // Orders buckets from most to fewest samples.
        Collections.sort(cBuckets, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareBuckets((ColorBucket)lhs, (ColorBucket)rhs);
            }
            public int compareBuckets(ColorBucket first, ColorBucket second) {
                return second.count-first.count;
            }
        });

        // The dominant colour pairs with one of the two largest buckets: if the largest lies
        // further from it, the largest becomes the accent and the dominant colour the background;
        // otherwise the second becomes the background and the dominant colour the accent. With a
        // single bucket the defaults stay.
        if (cBuckets.size()>1) {
            if (cBuckets.get(0).distanceTo(dominantColor)>cBuckets.get(1).distanceTo(dominantColor)) {
                colors[0] = cBuckets.get(0).color;
                colors[1] = dominantColor;
            } else {
                colors[1] = cBuckets.get(1).color;
                colors[0] = dominantColor;
            }
        }

        // Pairs closer than 200 get a fixed background instead: (30,30,30) and (60,60,60) differ
        // by 90, and the accent's channel sum of 90 is under 384, so the background becomes light
        // grey f0f0f0; a bright accent gets near-black 141414.
        if (Math.abs(Color.red(colors[0])-Color.red(colors[1])) + Math.abs(Color.green(colors[0])-Color.green(colors[1])) + Math.abs(Color.blue(colors[0])-Color.blue(colors[1])) < 200)
            if (Color.red(colors[0]) + Color.blue(colors[0]) + Color.green(colors[0]) < 128*3)
                colors[1]=Color.rgb(0xf0, 0xf0, 0xf0);
            else
                colors[1]=Color.rgb(0x14, 0x14, 0x14);

        return colors;
    }

    /**
     * One bucket per distinct sampled colour; count grows for each later sample that falls within
     * range.
     */
    protected class ColorBucket {
        public int color;
        public int count;
        public ColorBucket(int color) {
            this.color = color;
            this.count = 1;
        }
        /**
         * Manhattan distance in RGB, from 0 to 765.
         */
        public int distanceTo(int otherColor) {
            return Math.abs(Color.red(color)-Color.red(otherColor)) +
                    Math.abs(Color.green(color)-Color.green(otherColor)) +
                    Math.abs(Color.blue(color)-Color.blue(otherColor));
        }
        /**
         * Saturation measure, 0 for greys: (255,0,0) gives 255 + 255 + 0 = 510.
         */
        public int colorSpread() {
            return Math.abs(Color.red(color)-Color.blue(color)) +
                    Math.abs(Color.red(color)-Color.green(color)) +
                    Math.abs(Color.blue(color)-Color.green(color));
        }
    }

    private NotificationReceiver readingReceiver;
    /**
     * Guards finish so it runs at most once; onCreate sets it for a duplicate launch so onDestroy
     * skips shutdown for an instance that never started a reading.
     */
    private boolean finishing=false;

    /**
     * A destroy that did not come through shutdown still runs it. In settings-timeout mode with a
     * lock in progress, the saved screen timeout is written back here.
     */
    @Override
    protected void onDestroy() {
        if (!finishing) {
            finishing = true;
            shutdown("destroy");
        }

        cancelTimeout();
        releaseWakeLock();

        if (SettingsActivity.getDeviceAdminMode(prefs).equals("s") && currentScreenTimeout>0) {
            try {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, savedScreenTimeout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (screenOffReceiver!=null) {
            unregisterReceiver(screenOffReceiver);
            screenOffReceiver=null;
        }

        super.onDestroy();
    }

    /**
     * Removes the pending crash check so it cannot open settings after the user muted the reading.
     */
    @Override
    public void onBackPressed() {
        if (TriggerMonitoringService.logEnabled)
            TriggerMonitoringService.log("Back key to mute");
        if (crashHandler!=null) {
            crashHandler.removeCallbacks(testCrashRunnable);
            crashHandler.removeCallbacks(crashRunnable);
            crashHandler=null;
        }

        shutdown("backkey");
    }

    /**
     * Reads the remaining notifications only when the engine is not speaking; an engine error
     * counts as not speaking.
     */
    protected void onSpeechIdle() {
        boolean speaking;
        try {
            speaking = tts.isSpeaking();
        } catch (Exception e) {
            speaking = false;
        }
        if (!speaking)
            readNotifications();
    }

    /**
     * Replaces any pending timeout with a fresh one.
     */
    protected void scheduleTimeout() {
        cancelTimeout();
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(timeoutRunnable, fullscreenMode?20000:60000);
    }

    protected void cancelTimeout() {
        if (timeoutHandler==null) return;
        try {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
        } catch (Exception e){}
    }

    /**
     * Returning cancels the idle timer unless a reply is awaited, clears the pause state, and
     * marks the wake lock as held again when the screen was woken at start.
     */
    @Override
    public void onResume() {
        if (!waitingReply)
            cancelTimeout();
        paused = false;
        fullscreenMode = false;
        idleTimeout = false;
        if (screenWasOff && wakeChecked)
            wakeLockHeld = true;
        super.onResume();
    }

    /**
     * Only a held lock is released; proximityValue is reset so the next reading starts as nothing
     * near.
     */
    protected void releaseWakeLock() {
        if (wakeLockHeld && wakeLock!=null) {
            try {
                wakeLock.release();
                wakeLock=null;
                wakeLockHeld = false;
                if (TriggerMonitoringService.logEnabled)
                    TriggerMonitoringService.log("Wakelock released:"+proximityValue);
                proximityValue = 100;
            } catch(Exception e) {
            }
        }
    }

    /**
     * tts is null after shutdown; the resulting exception is swallowed.
     */
    protected void stopSpeech() {
        try {
            if (tts.isSpeaking())
                tts.stop();
        } catch (Exception ne) {
        }
    }

    /**
     * Leaving the activity drops the wake lock outside reply and single mode and starts the idle
     * timer; paused is set in every case.
     */
    @Override
    public void onPause() {
        if (currentScreenTimeout<0 && isDisplayAllowed()) { // schedule the idle timeout unless a screen lock is in progress
            if (!replyRequested && !singleMode)
                releaseWakeLock();
            scheduleTimeout();
        }
        paused=true;
        super.onPause();
    }

    /**
     * Stops speech, releases focus, audio routing, sensors and the receiver, settles the reading
     * files, then either locks the screen or finishes.
     */
    void shutdown(String reason) {
        if (currentScreenTimeout>0)
            return; // postpone shutdown because screen lock in progress

        stopSpeech();
        try {
            tts.shutdown(); // shutdown may throw an exception; proceed with closing the activity even so
            tts = null;
        } catch (Exception ne) {
        }

        // The marker value means focus was never requested, so nothing is abandoned then.
        if (focusResult==AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            audioManager.abandonAudioFocus(afChangeListener);

        if ("vdD".contains(prefs.getString("stream", "m"))) {
            try {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            } catch (Exception ne) {
            }
        }

        if ("dD".contains(prefs.getString("stream", "m"))) {
            try { // reset the forced media routing
                Class audioSystem = Class.forName("android.media.AudioSystem");
                Method m = audioSystem.getMethod("setForceUse", int.class, int.class);
                m.invoke(null, 1, 0);
            } catch (Exception e) {
            }
        }

        if (temperatureSensor!=null || proximitySensor!=null || accelSensor!=null || magnetSensor!=null) {
            try {
                sensorManager.unregisterListener(this);
            } catch (Exception e) {}
        }
        if (shakeSensor!=null) {
            try {
                sensorManager.unregisterListener(shakeDetector);
            } catch (Exception e) {}
        }

        try {
            unregisterReceiver(readingReceiver);
        } catch (Exception e) {}

        // In a plain test run the reading from before the test returns from read.tmp; otherwise
        // read.bak replaces read.dat only when the reading never reached "$".
        File filesDir = getFilesDir();
        File f0bak = new File(filesDir, "read.bak");
        File f0dat = new File(filesDir, "read.dat");
        if (testMode && !switchMode) {
            File f0tmp = new File(filesDir, "read.tmp");
            if (f0dat.exists()) f0dat.delete();
            if (f0tmp.exists()) f0tmp.renameTo(f0dat);
        }
        else { // switch to the new reading from the back-up
            if (!readingSaved || (testMode && !switchMode)) {
                if (f0bak.exists()) {
                    f0dat.delete();
                    f0bak.renameTo(f0dat);
                }
            }
        }

        // Lets the next launch pass the duplicate check in onCreate.
        TriggerMonitoringService.isRunning = false;
        geomagnetic=null;
        gravity=null;

        // start a new reading if NLService queued notifications while this activity was busy
        if (NLService.isBusy) {
            // NLService.isBusy means notifications arrived during this reading. After 3 s, if
            // still set, it is cleared and a single-mode reading is launched: FullscreenActivity
            // when "car" has "f" or "show" has "i" with "wake" in "3sec", else NoscreenActivity.
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (NLService.isBusy && prefs!=null) {
                        NLService.isBusy = false;
                        boolean showFullscreen = prefs.getString("car", "h").contains("f") || (prefs.getString("show", "siw").contains("i") && prefs.getStringSet("3sec", wakeDefaults).contains("wake")) ;
                        Uri uri = Uri.parse("single");
                        Intent intent = new Intent(getApplicationContext(), showFullscreen?FullscreenActivity.class:NoscreenActivity.class);
                        intent.setDataAndType(uri, "text/plain");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(intent);
                    }
                }
            }, 3000);
        }

        if (wakeLockHeld || (!singleMode && !(testMode && !switchMode) && prefs.getString("sleep", "p").equals("a"))) { // lock the screen
            // Locking is used when the screen was woken for this reading, or with automatic sleep
            // ("sleep" = "a") outside single mode and plain test runs; lockScreen then finishes
            // the activity itself.
            lockScreen("Lock screen", true);
            releaseWakeLock();
        } else { // turn the screen off normally
            releaseWakeLock();
            if (!finishing) {
                finishing = true;
                finish();
            }
        }
    }

    /**
     * savedScreenTimeout keeps the user's screen-off timeout (31 s until read);
     * currentScreenTimeout is -1 when no lock is in progress and positive while the short timeout
     * is in effect, which postpones shutdown and onPause's timer.
     */
    private int savedScreenTimeout = 31000, currentScreenTimeout = -1;

    /**
     * Mode "d" locks through the device admin and finishes after two seconds, "s" shortens the
     * screen-off timeout and restores it, anything else just finishes. finishAfter false, used by
     * the proximity lock, keeps the activity alive.
     */
    private void lockScreen(final String logEntry, final boolean finishAfter) {
        if (SettingsActivity.getDeviceAdminMode(prefs).equals("d")) {
            adminComponent = new ComponentName(this, Darclass.class);
            devicePolicy = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (devicePolicy.isAdminActive(adminComponent)) {
                devicePolicy.lockNow();
                if (TriggerMonitoringService.logEnabled)
                    TriggerMonitoringService.log(logEntry);
            } else { // device admin not active, display toast messages
                Toast.makeText(this, R.string.device_admin_off, Toast.LENGTH_LONG).show();
                Toast.makeText(this, R.string.device_admin_off, Toast.LENGTH_LONG).show();
            }
            if (!finishAfter)
                return;
            try {
                // Blocks the calling thread for two seconds before finishing.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            if (!finishing) {
                finishing = true;
                finish();
            }
        } else if (SettingsActivity.getDeviceAdminMode(prefs).equals("s")) { // lock by shortening the screen timeout
            // Above API 23 writing system settings needs the user's permission; without it the
            // settings screen opens instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Settings.System.canWrite(this)==false) {
                startActivity(new Intent(this, SettingsActivity.class));
                if (!finishAfter)
                    return;
                if (!finishing) {
                    finishing = true;
                    finish();
                }
            }
            else {
                try {
                    final ContentResolver resolver = getContentResolver();
                    // The current timeout is kept as the restore value only when above 1000 ms, so
                    // the short value from an earlier lock is never saved; the short timeout is
                    // written and then read back to see what the system stored.
                    currentScreenTimeout = Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, savedScreenTimeout);
                    if (currentScreenTimeout>1000)
                        savedScreenTimeout=currentScreenTimeout;
                    Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 57);
                    currentScreenTimeout = Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 58);
                    final long startTime = System.currentTimeMillis();
                    final Runnable runnable = new Runnable() { // restores the original screen timeout
                        public void run() {
                            if (TriggerMonitoringService.logEnabled)
                                TriggerMonitoringService.log(logEntry);
                            lockHandler.removeCallbacksAndMessages(null);
                            // Restores only within a second of the start and only if the setting
                            // still holds what was written; in every case the receiver is removed
                            // and the activity finishes when asked to.
                            if ((System.currentTimeMillis()-startTime<1000) && Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 58)==currentScreenTimeout) {
                                Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, savedScreenTimeout);
                                currentScreenTimeout = -1;
                            }
                            if (screenOffReceiver!=null)
                                unregisterReceiver(screenOffReceiver);
                            screenOffReceiver=null;
                            if (finishAfter && !finishing) {
                                finishing = true;
                                finish();
                            }
                        }
                    };
                    // after 65 ms, restore the screen timeout
                    lockHandler.postDelayed(runnable, 65);

                    // when screen goes off, executes runnable
                    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                    // Device idle-mode changes run the restore runnable just as screen off does.
                    filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
                    screenOffReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context contextStub, Intent intentStub) {
                            runnable.run();
                        }
                    };
                    registerReceiver(screenOffReceiver, filter);

                } catch (Exception ne) {
                    // Any failure opens settings and finishes.
                    startActivity(new Intent(this, SettingsActivity.class));
                    finish();
                }
            }
        } else if (finishAfter && !finishing) { // no lock method: finish as a normal shutdown does
            finishing = true;
            finish();
        }
    }

    /**
     * ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once, and the
     * receiver unregisters itself after that delivery. Example: level 45 of scale 50 gives 90%;
     * missing extras give -1.
     */
    private void registerBatteryReceiver() {
        BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                try {
                    context.unregisterReceiver(this);
                } catch (Exception ne) {
                    ne.printStackTrace();
                }

                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                int level = -1;
                if (rawlevel >= 0 && scale > 0) {
                    level = (rawlevel * 100) / scale;
                }
                batteryLevel = level;
            }
        };

        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, batteryFilter);
    }

    /**
     * Stays 0 until the battery broadcast has been handled.
     */
    private int batteryLevel;

    /**
     * Proximity values below 1 count as near. Accelerometer and magnetometer arrays are cloned
     * because the framework may reuse the event's value array.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType()==Sensor.TYPE_PROXIMITY) {
            proximityValue = event.values[0];
            // Wave to mute in single mode: near, "wave" on, and either on power or lying flat with
            // pitch and roll under 0.1 rad (about 5.7°). Without orientation data only the power
            // case passes.
            if (singleMode && proximityValue<1 && (TriggerHelper.isPowerConnected() || (geomagnetic!=null && gravity!=null)) && prefs.getBoolean("wave", true)) {
                float[] R = new float[9], values = new float[3];
                if (geomagnetic!=null && gravity!=null) {
                    SensorManager.getRotationMatrix(R, null, gravity, geomagnetic);
                    SensorManager.getOrientation(R, values);
                }
                if (TriggerHelper.isPowerConnected() || (Math.abs(values[1])<0.1 && Math.abs(values[2])<0.1)) {
                    if (prefs.getStringSet("3sec", wakeDefaults).contains("unclick"))
                        playIntroSound();
                    if (TriggerMonitoringService.logEnabled)
                        TriggerMonitoringService.log("Wave to mute");
                    shutdown("wave to mute");
                }
            } else if ((!testMode || switchMode) && (!waitingReply || (landscape)))
                if ((prefs.getString("sleep", "p").equals("p") || wakeLockHeld) && !TriggerHelper.isPowerConnected() && proximityValue < 1) {
                    // Reached outside plain test runs, and not while a reply is awaited in
                    // portrait: with proximity sleep on or a wake lock held, and not charging, a
                    // near reading locks the screen without finishing the activity.
                    lockScreen("Proximity while reading - Lock screen", false);
                    releaseWakeLock();
                }
        } else if (event.sensor.getType()==Sensor.TYPE_AMBIENT_TEMPERATURE) {
            // Only the first reading is kept; the -200 set after speaking blocks later ones too.
            if (temperature==-100) {
                temperature = event.values[0];
            }
        } else if (event.sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD)
            geomagnetic = event.values.clone();

        else if (event.sensor.getType()==Sensor.TYPE_ACCELEROMETER)
            gravity = event.values.clone();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Receiving any command broadcast removes the crash check. An incoming call ends the reading;
     * a notification event announces the count and queues the notifications.
     */
    class NotificationReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent==null) return;
            if (crashHandler!=null) {
                crashHandler.removeCallbacks(testCrashRunnable);
                crashHandler.removeCallbacks(crashRunnable);
                crashHandler=null;
            }
            if (intent.getBooleanExtra("incoming_call", false)) {
                shutdown("call");
                return;
            }

            if(intent.hasExtra("notification_event") ) {

                if (!intent.hasExtra("notification_event")) {
                    if (prefs.getBoolean("log", false))
                        speak("Problem with announcement, please contact developer from the app settings.", "Please use:\n\n"+getResources().getString(R.string.pref_title_bugs), true);
                    else {
                        prefs.edit().putBoolean("log", true).apply();
                        shutdown("log");
                        startActivity(getIntent());
                    }
                    return;
                }
                // From here the reading counts as unfinished until "$" ends it.
                readingSaved=false;

                String localeSetting = prefs.getString("locale", "es,US,es-US");
                boolean allNonEnglish = prefs.getBoolean("second_language", true) && prefs.getBoolean("all2nd", false) && localeSetting != null && !localeSetting.contains("en");
                boolean full = prefs.getBoolean("full", true) && !allNonEnglish;

                // Example: three events give "You have 3 new notifications.", one gives "You have
                // 1 new notification."; with none, one of three random phrases is spoken in full
                // mode, otherwise an empty utterance. The "-" ID lets a requested reply start when
                // it ends. Single mode skips the announcement.
                if (!singleMode)
                    if (NLService.pendingEvents == null || NLService.pendingEvents.size() == 0)
                        speak((full ?
                                        (Math.random() < 0.33 ? "No new notifications since you last checked." : (Math.random() < 0.5 ? "Nothing much going on right now." : "Nothing new.")
                                        ) : ""), "-", true);
                    else
                        speak((full ? "You have " : "") +NLService.pendingEvents.size()+
                                (allNonEnglish ? "" :
                                        (" new notification" + (NLService.pendingEvents.size() == 1 ? "" : "s") + ".")
                                ), "-", true);
                readNotifications();
            }
        }
    }

    /**
     * Queues every not-yet-shown event from NLService.pendingEvents and ends with "$"; a null list
     * is handled like a crash.
     */
    void readNotifications() {
        if (NLService.pendingEvents==null) {
            if (crashHandler!=null) {
                crashHandler.removeCallbacks(testCrashRunnable);
                crashHandler=null;
            }
            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("crashed", true);
            getApplicationContext().startActivity(intent);
            shutdown("crash");
            return;
        }
        Locale loc = new Locale(prefs.getString("locale", "es,US,es-US").split(",")[0], prefs.getString("locale", "es,US,es-US").split(",")[1]);
        // The second language's letters become an alternation: "áé" turns into "á|é", because
        // splitting on "(?!^)" yields single characters.
        String letters = prefs.getString("letters", "áéíóöőúüűÁÉÍÓÖŐŐÜŰ").replace(" ", "").replace(",", "");
        String secondPattern = TextUtils.join("|", letters.split("(?!^)"));
        if (!prefs.getBoolean("second_language", false)) secondPattern="";
        else if (prefs.getBoolean("2nd", false) || prefs.getBoolean("all2nd", false)) secondPattern="\u2021";
        Set<String> secondWords = prefs.getStringSet("words", new HashSet<String>());
        if (!secondWords.isEmpty())
            secondPattern += (secondPattern.isEmpty() ? "" : "|")+NLService.wordPattern(secondWords);
        Set<String> englishWords = prefs.getStringSet("english", new HashSet<String>());
        String englishPattern = null;
        if (!englishWords.isEmpty()) englishPattern = NLService.wordPattern(englishWords);

        // Sized to the whole list, so slots match event positions.
        appIcons=new Drawable[NLService.pendingEvents.size()];
        ApplicationInfo app = null;
        int n = 0;

        String lastTime = "x";
        boolean allSecondLanguage = prefs.getBoolean("second_language", true) && prefs.getBoolean("all2nd", false);
        // Each event is "#!#"-separated: [1] app package for the icon, [2] sender, [3] card text,
        // [4] spoken text, then optional [5] repeat count and [6] quiet flag.
        for (String s: NLService.pendingEvents) {
            // Events up to lastIndex were already shown and are skipped, while n still counts
            // them.
            if (n > lastIndex) {
                PackageManager pm = getPackageManager();
                String[] split = s.split("#!#");

                app = null;
                try {
                    app = pm.getApplicationInfo(split[1], 0);
                } catch (PackageManager.NameNotFoundException ne) {
                }
                if (app != null) {
                    appIcons[n] = pm.getApplicationIcon(app);
                }

                String originalMessage = split[4];

                String lowered = originalMessage.replace("\n", "").toLowerCase();
                // False when an English word matches or no second pattern exists; otherwise true
                // when the text contains a second-language match.
                boolean is2nd = (englishPattern!=null && lowered.matches(".*(" + englishPattern + ").*")) || secondPattern.isEmpty() ? false : lowered.matches(".*(" + secondPattern + ")+.*");
                // Builds the card ID that onStart decodes.
                String saveMsg = n + "#!#" + split[2] + "#!#" + split[3] + "#!#" + (split.length > 5 ? split[5] : "-1") + "#!#" + (is2nd ? "1" : "0") + "#!#" + (split.length > 6 ? split[6] : "n");
                // Single-mode gesture intro when the screen was off: the card is shown on a blank
                // utterance, then 3 s (5 s with "double") of silence leave time to wave or shake,
                // and the body is queued without an ID.
                if ((prefs.getBoolean("wave", true) || prefs.getBoolean("shake", true)) && singleMode && screenWasOff && (!musicActive || prefs.getString("stream", "m").equals("X")) && !prefs.getStringSet("3sec", wakeDefaults).isEmpty()) {
                    if (prefs.getStringSet("3sec", wakeDefaults).contains("click"))
                        playIntroSound();
                    speak(" ", saveMsg, true);
                    speakPause(prefs.getStringSet("3sec", wakeDefaults).contains("double")?5000:3000, null, true);
                    saveMsg=null;
                } else if (singleMode && prefs.getString("stream", "m").equals("v") && TriggerHelper.isAudioConnected()) {
                    speak(" ", saveMsg, true);
                    speakPause(1500, null, true);
                    saveMsg = null;
                }

                long notifyTime = 0;
                // A leading "millis," prefix is the notification time: "12345,Hello" gives time
                // 12345 and text "Hello". A non-numeric prefix leaves the text unchanged with time
                // 0.
                if (originalMessage.contains(",")) {
                    try {
                        notifyTime = Long.valueOf(originalMessage.substring(0, originalMessage.indexOf(",")));
                        try {
                            originalMessage = originalMessage.substring(originalMessage.indexOf(",") + 1);
                        } catch (NumberFormatException nfe2) {
                        }
                    } catch (NumberFormatException nfe1) {
                        notifyTime = 0;
                    }
                }

                if (prefs.getString("locale", "es,US,es-US").toLowerCase().contains("hu"))
                	originalMessage = originalMessage.replace("ò", "ó").replace("à", "á").replace("ì", "í").replace("Å", "Á").replace("Å", "Á");
                // Brackets and pipes become spaces before speaking.
                originalMessage = originalMessage.replace("]"," ").replace("["," ").replace("|", " ");
                // "@!@" is removed in single mode; otherwise it becomes the relative and clock
                // time per "stamp": "AW" gives "<relative>, at 3:15 ", "W" gives "at 3:15 ". A
                // placeholder near the start that repeats the previous clock time reads "at about
                // the same time" without the relative part.
                if (singleMode && notifyTime>0)
                    originalMessage = originalMessage.replace("@!@", "");
                else if (notifyTime>0) {
                    String shortTime = NotifyUtils.formatDate(notifyTime, "h:mm"), shortRelative = (allSecondLanguage ? "" : NotifyUtils.formatRelativeTime(System.currentTimeMillis() - notifyTime));
                    if (!allSecondLanguage && (shortTime.equals(lastTime)) && originalMessage.indexOf("@!@") < 10) {
                        shortTime = "about the same time";
                        shortRelative = "";
                    } else
                        lastTime = shortTime;
                    originalMessage = originalMessage.replace("@!@", (prefs.getString("stamp", "AW").contains("A") && shortRelative.length() > 1 ? shortRelative : "") + (prefs.getString("stamp", "AW").equals("AW") ? ", " : "") + (prefs.getString("stamp", "AW").contains("W") ? ((allSecondLanguage ? " " : "at ") + shortTime) : "") + " ");
                }
                try {
                    setSpeechLocale(tts, loc);
                } catch (Exception ne) {
                }
                // Without a second pattern the whole text goes out as one utterance.
                if (secondPattern.length()<1) {
                    speak(originalMessage.replace("<>", ""), saveMsg, true);
                }
                else {
                    // Splits on "<>" and groups consecutive parts by language; a switch flushes
                    // the pending text, the first chunk carrying the card ID and later ones "-".
                    // Second-language parts use loc directly; others go through setSpeechLocale,
                    // which may choose English.
                    String pendingText = "";
                    int language = 1;
                    for (String part : originalMessage.split("<>")){
                        lowered = part.replace("\n","").toLowerCase();
                        boolean unknown = englishPattern != null && lowered.matches(".*(" + englishPattern + ").*");
                        boolean known = !secondPattern.isEmpty() && lowered.matches(".*(" + secondPattern + ")+.*");
                        if (!unknown && known) {
                            if (language != 2) {
                                try {
                                    if (pendingText.length()>0) {
                                        speak(pendingText, saveMsg, true);
                                        saveMsg="-";
                                    }
                                    tts.setLanguage(loc);
                                } catch (Exception ne) {
                                }
                                pendingText = "";
                                language = 2;
                            }
                            pendingText += part;
                        } else {
                            if (language != 1) {
                                try {
                                    if (pendingText.length()>0) {
                                        speak(pendingText, saveMsg, true);
                                        saveMsg="-";
                                    }
                                    setSpeechLocale(tts, loc);
                                } catch (Exception ne) {
                                }
                                pendingText = "";
                                language = 1;
                            }
                            pendingText += part;
                        }
                    }
                    if (pendingText.length()>0) {
                        speak(pendingText, saveMsg, true);
                    }
                }
                // A short gap after each item in normal mode: rate 150 gives 30000 / 151 = 198 ms.
                // While a reply is awaited the pause carries saveMsg as its ID.
                if (!singleMode)
                    speakPause(30000/(prefs.getInt("rate", 150)+1), waitingReply?saveMsg:null, true);
                // "extra_pause" adds whole seconds, default 1.
                if (isDisplayAllowed())
                    if (prefs.getInt("extra_pause", 1) > 0)
                        speakPause(prefs.getInt("extra_pause", 1)*1000, waitingReply?saveMsg:null, true);
                // The "+" pause lets the listener offer a spoken reply when "voice" includes this
                // mode's letter.
                if (prefs.getString("voice", "0").contains(singleMode?"i":"s"))
                    speakPause(50, "+", true);
            }
            n++;
        }
        // Restores the configured speech language after the per-part switching.
        try {
            setSpeechLocale(tts, loc);
        } catch (Exception ne) {
        }

        // Outside test runs a thank-you message may follow: with daysInstalled 2 the chance is
        // 2/10 in normal mode and 2/30 in single mode, where it is spoken without a card.
        if (!testMode && n>0 && Math.random()<(daysInstalled)/(singleMode?30f:10f))
            speak("Thank you for using the Free edition of Touchless Notifications.", singleMode?null:"If you like<br><big>Touchless Notifications,</big><br> please\u00A0get the\u00A0<b>Pro\u00A0edition</b> from the Google Play Store.<br><br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<small>Thank you</small>", true);


        // "!!" triggers one more card refresh without new text, followed by a second of silence.
        if (singleMode && screenWasOff) {
            speak(" ", "!!", true);
            speakPause(1000, null, true);
        }

        // "$" closes the queue; onDone decides what happens next.
        speak(" ", "$", true);
    }

    /**
     * Empty here like the other hooks; onStart and the utterance listener call it when controls
     * should appear.
     */
    protected void showControls() {}
}
