/*
 * Robolectric tests that drive the reading activities against a running `NLService` whose active
 * notifications are injected through its shadow. They check the card shown, the text spoken, the
 * buttons, swipes, shakes, voice replies and broadcast commands. `setUp` clears the static flags
 * of `TriggerMonitoringService`, makes async tasks run inline, registers `NLService` as an enabled
 * listener, turns on "central" and then starts the service. Each test adds notifications and calls
 * `startReading`, which finishes text-to-speech init by hand and steps the looper until the wanted
 * sender is on screen. Results are read from `card`, `said`, the active notifications, and the
 * broadcasts and activities the app started.
 */
package hu.zenveza.notifications.pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.app.AlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import android.app.Activity;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.MotionEvent;
import android.widget.TextView;
import java.util.*;
import hu.zenveza.notifications.free.R;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

import hu.zenveza.notifications.pro.triggers.TriggerMonitoringService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoppableTextToSpeech.class)
public class ReadingControlsTest {
    Application app;
    NLService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These static flags outlive a test. A reading still marked as running would make a newly
        // started reading close on its own, as
        // `aReadingStartedDuringAnotherClosesAloneAndTheFirstGoesOn` shows.
        TriggerMonitoringService.isSpeaking = false;
        TriggerMonitoringService.isRunning = false;
        // With this executor, each async task body runs synchronously on the thread that executes
        // it, so the service's work is done by the time the looper is idle again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The value names the listener component as package, slash, class name, which is the form
        // this secure setting holds.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NLService.class.getName());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("central", true).commit();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // The service is created and given one start command with flags 0 and start id 1 before
        // any notification is added through its shadow.
        service = Robolectric.buildService(NLService.class).create().startCommand(0, 1).get();
    }

    // one post time for the test's notifications: the list is ordered by time, then by package
    final long now = System.currentTimeMillis();

    /**
     * Builds a notification on channel "c" with the shared post time. With `reply` it also gets a
     * "Reply" action whose remote input key is "text" and whose pending intent broadcasts
     * "test.REPLY". The pending intent must be mutable so the system can fill the typed reply into
     * it, which `rightDictatesAReplyThatIsSentThroughTheReplyAction` reads back.
     */
    Notification message(String title, String text, boolean reply) {
        Notification.Builder b = new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText(text).setWhen(now);
        if (reply) {
            PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent("test.REPLY"), PendingIntent.FLAG_MUTABLE);
            b.addAction(new Notification.Action.Builder(null, "Reply", pi)
                    .addRemoteInput(new RemoteInput.Builder("text").setLabel("Reply").build()).build());
        }
        return b.build();
    }

    <T extends ReadoutActivity> T startReading(Class<T> cls, String sender) {
        return startReading(cls, new Intent(app, cls), sender);
    }

    <T extends ReadoutActivity> T startReading(Class<T> cls, Intent intent, String sender) {
        // `setup` takes the activity through create, start and resume. The shadow never calls the
        // init listener itself, so success is reported here before stepping.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        stepUntil(a, sender);
        return a;
    }

    /**
     * A card uses one of two layouts, so the text view is looked up as `textView` first and as
     * `textView2` when the first is absent.
     */
    static String card(FullscreenActivity a) {
        View v = a.flipper.getCurrentView();
        TextView t = v.findViewById(R.id.textView);
        return (t != null ? t : (TextView) v.findViewById(R.id.textView2)).getText().toString();
    }

    static List<String> said() {
        // Holds everything the latest text-to-speech instance has spoken so far in the test, in
        // order. Tests that want only new speech slice it from a size taken beforehand.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /**
     * Takes, and so consumes, the next activity started for result, and asserts that it is a
     * speech recognition request. It then answers with the given words as the recognition results
     * and drains the looper. Each call therefore has to match exactly one pending recognition
     * request.
     */
    Intent recognise(FullscreenActivity a, String... words) {
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words))));
        shadowOf(Looper.getMainLooper()).idle();
        return asked;
    }

    @Test
    public void cardShowsTheNotificationAndLeftDismissesIt() {
        // The package "com.android.messaging" is shown and spoken under the label "Messaging",
        // which is the sender `startReading` waits for.
        shadowOf(service).addActiveNotification("com.android.messaging", 7, message("Anna", "Lunch at noon?", true));
        FullscreenActivity a = startReading(FullscreenActivity.class, "Messaging");
        assertTrue(card(a), card(a).contains("Anna") && card(a).contains("Lunch at noon?"));
        assertTrue(said().toString(), said().toString().contains("Messaging") );
        // Passing a null view is enough here. Draining the looper lets the cancellation reach the
        // service before the count is checked.
        a.buttonLeft(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.getActiveNotifications().length);
    }

    @Test
    public void commandsFromAnotherAppAreIgnored() throws Exception {
        shadowOf(service).addActiveNotification("com.android.messaging", 7, message("Anna", "Lunch at noon?", true));
        FullscreenActivity a = startReading(FullscreenActivity.class, "Messaging");
        a.buttonRight(null); // waits for the reply
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // The package is installed so that a context for it can be created and broadcasts can be
        // sent from it.
        shadowOf(app.getPackageManager()).installPackage(other);
        Intent clear = new Intent("hu.zenveza.notifications.NLS").putExtra("command", "clearall");
        Context otherApp = app.createPackageContext(other.packageName, 0);
        otherApp.sendBroadcast(clear);
        otherApp.sendBroadcast(new Intent("hu.zenveza.notifications.READING_ACTIVITY").putExtra("incoming_call", true));
        // Neither broadcast from the other package may clear the notification or close the waiting
        // reading. The same "clearall" command sent from the app's own context then removes it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.getActiveNotifications().length);
        assertFalse(a.isFinishing());
        app.sendBroadcast(clear);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.getActiveNotifications().length);
    }

    @Test
    public void aSecondLanguageWordWithASignInItIsTakenLiterally() {
        // The second-language word list holds a word made of punctuation signs. The test only
        // checks that the message text still reaches the card unchanged.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("second_language", true)
                .putStringSet("words", new HashSet<>(Arrays.asList(":-("))).commit();
        shadowOf(service).addActiveNotification("com.android.messaging", 7, message("Anna", "Lunch at noon?", false));
        FullscreenActivity a = startReading(FullscreenActivity.class, "Messaging");
        assertTrue(card(a), card(a).contains("Lunch at noon?"));
    }

    @Test
    public void newAppsAreStoredAmongSkippedAppsWhenAsked() throws Exception {
        // With "blacklist_new" on, listing a notification from an app not yet known must add its
        // label to the skipped apps. Here that label is "Chat" for org.demo.chat, looked for in
        // the stored preferences XML.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("blacklist_new", true)
                .putStringSet("apps", new HashSet<>(Arrays.asList("Shop"))).commit();
        shadowOf(service).addActiveNotification("org.demo.chat", 1, message("Anna", "Lunch at noon?", false));
        app.sendBroadcast(new Intent("hu.zenveza.notifications.NLS").putExtra("command", "list"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SettingsScreenTest.storedPreferences().contains("<string>Chat</string>"));
    }

    @Test
    public void rightDictatesAReplyThatIsSentThroughTheReplyAction() {
        shadowOf(service).addActiveNotification("com.android.messaging", 7, message("Anna", "Lunch at noon?", true));
        FullscreenActivity a = startReading(FullscreenActivity.class, "Messaging");
        a.buttonRight(null);
        // The dictated words come back capitalised and ended with a full stop and a space. "send"
        // then sends the reply through the action and speaks a confirmation.
        recognise(a, "see you there");
        assertTrue(said().toString(), said().contains("See you there. "));
        recognise(a, "send");
        assertTrue(said().toString(), said().contains("Message sent."));
        // The reply is the last broadcast sent, and its remote input results hold the dictated
        // text under the key "text".
        Intent reply = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("test.REPLY", reply.getAction());
        assertEquals("See you there. ", RemoteInput.getResultsFromIntent(reply).getCharSequence("text").toString());
    }

    @Test
    public void rightOffersToExcludeOtherApps() {
        Notification n = message("Sale", "Half price today", false);
        // This notification has a content intent but no reply action, so the right button offers
        // to exclude its app instead of dictating a reply.
        n.contentIntent = PendingIntent.getActivity(app, 0, new Intent("test.OPEN"), PendingIntent.FLAG_IMMUTABLE);
        shadowOf(service).addActiveNotification("org.demo.shop", 3, n);
        FullscreenActivity a = startReading(FullscreenActivity.class, "Shop");
        a.buttonRight(null);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Exclude Shop?", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog adds the app's label, not its package name, to the "apps" set.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getStringSet("apps", null).contains("Shop"));
    }

    @Test
    public void shakePastTheSensitivityThresholdStopsTheReading() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accel);
        shadowOf(service).addActiveNotification("com.android.messaging", 7, message("Anna", "Lunch at noon?", true));
        FullscreenActivity a = startReading(FullscreenActivity.class, "Messaging");
        // sensitivity 50 sets the threshold at 2.25 g
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                .setValues(new float[]{0, 2.0f * SensorManager.GRAVITY_EARTH, 0}).build());
        assertFalse(a.isFinishing());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                .setValues(new float[]{0, 2.5f * SensorManager.GRAVITY_EARTH, 0}).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void theSingleReadingReleasesTheWaveSensorsWhenItEnds() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must be registered before the reading starts so the activity can
        // listen to it.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(service).addActiveNotification("org.demo.news", 3, message("Rain", "Take an umbrella", false));
        // Data "single" with type text/plain starts the single-notification mode. After back is
        // pressed, the activity itself may no longer be registered as a sensor listener.
        FullscreenActivity a = startReading(FullscreenActivity.class,
                new Intent(app, FullscreenActivity.class).setDataAndType(android.net.Uri.parse("single"), "text/plain"), "News");
        a.onBackPressed();
        assertFalse(shadowOf(sm).hasListener(a));
    }

    @Test
    public void aReadingStartedDuringAnotherClosesAloneAndTheFirstGoesOn() {
        shadowOf(service).addActiveNotification("com.android.messaging", 7, message("Anna", "Lunch at noon?", true));
        FullscreenActivity a = startReading(FullscreenActivity.class, "Messaging");
        a.buttonRight(null); // waits for the reply
        // A second reading is created and destroyed while the first waits for a reply. The running
        // flag must stay set and the first reading must stay open.
        Robolectric.buildActivity(FullscreenActivity.class, new Intent(app, FullscreenActivity.class)).setup().destroy();
        assertTrue(TriggerMonitoringService.isRunning);
        assertFalse(a.isFinishing());
    }

    @Test
    public void centreOpensTheApp() {
        Notification n = message("Sale", "Half price today", false);
        n.contentIntent = PendingIntent.getActivity(app, 0, new Intent("test.OPEN"), PendingIntent.FLAG_IMMUTABLE);
        shadowOf(service).addActiveNotification("org.demo.shop", 3, n);
        FullscreenActivity a = startReading(FullscreenActivity.class, "Shop");
        a.buttonCenter(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The centre button fires the notification's content intent, so the next activity started
        // is the one with action "test.OPEN".
        assertEquals("test.OPEN", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void noscreenReadsAloudWithoutCardAndSpeakerActionStartsFullReading() {
        shadowOf(service).addActiveNotification("org.demo.chat", 5, message("Anna", "Lunch at noon?", false));
        // The no-screen reading speaks sender and text, creates no flipper and finishes.
        // `AliasActivity1`, started the same way, then shows a full card for a second
        // notification.
        NoscreenActivity n = startReading(NoscreenActivity.class, "Chat");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(said().toString(), said().toString().contains("Chat") && said().toString().contains("Lunch at noon?"));
        assertNull(n.flipper);
        assertTrue(n.isFinishing());
        shadowOf(service).addActiveNotification("org.demo.mail", 6, message("Bob", "Report attached", false));
        AliasActivity1 a = startReading(AliasActivity1.class, "Mail");
        assertTrue(said().toString(), said().toString().contains("Report attached"));
        assertTrue(card(a), card(a).contains("Mail") && card(a).contains("Report attached"));
    }

    /**
     * Sends only a down event at time 0 and an up event 10 ms later, with no move events in
     * between, at the given start and end coordinates.
     */
    static void swipe(FullscreenActivity a, float x0, float y0, float x1, float y1) {
        a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        a.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * Runs main-looper tasks one at a time, at most 200, stopping as soon as the activity's
     * `sender` equals the wanted one. It never fails by itself when the sender is not reached, so
     * callers assert on the card afterwards.
     */
    static void stepUntil(ReadoutActivity a, String sender) {
        for (int i = 0; i < 200 && !sender.equals(a.sender); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
    }

    boolean active(String pkg) {
        for (android.service.notification.StatusBarNotification sbn : service.getActiveNotifications())
            if (sbn.getPackageName().equals(pkg)) return true;
        return false;
    }

    @Test
    public void swipesSkipShowTheControlsAndDismiss() {
        shadowOf(service).addActiveNotification("org.demo.chat", 1, message("Anna", "Lunch at noon?", false));
        shadowOf(service).addActiveNotification("org.demo.mail", 2, message("Bob", "Report attached", false));
        FullscreenActivity a = startReading(FullscreenActivity.class, "Chat");
        float w = a.displayMetrics.widthPixels, h = a.displayMetrics.heightPixels;
        // A leftward swipe from 90% to 10% of the width moves to the next notification, here from
        // Chat to Mail, without dismissing the first.
        swipe(a, w * 0.9f, h / 2, w * 0.1f, h / 2); // left: next one
        stepUntil(a, "Mail");
        assertTrue(card(a), card(a).contains("Report attached"));
        assertTrue(active("org.demo.chat"));
        swipe(a, w / 2, h / 3, w / 2, h * 0.9f); // down: controls
        assertEquals(View.VISIBLE, panelOnShow(a).getVisibility());
        swipe(a, w / 2, h * 0.9f, w / 2, h / 3); // up: with the controls shown it hides them
        assertEquals(View.GONE, panelOnShow(a).getVisibility());
        swipe(a, w / 2, h * 0.9f, w / 2, h / 3); // up: dismiss
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(active("org.demo.mail"));
        assertTrue(active("org.demo.chat"));
    }

    /**
     * The controls panel is `topPanel` or `topPanel2`, depending on which of the two card layouts
     * is current.
     */
    static View panelOnShow(FullscreenActivity a) {
        View card = a.flipper.getCurrentView();
        View panel = card.findViewById(R.id.topPanel);
        return panel != null ? panel : card.findViewById(R.id.topPanel2);
    }

    @Test
    public void controlsShowOnTheCardOnShowInSummaryAndSingleMode() {
        shadowOf(service).addActiveNotification("org.demo.chat", 1, message("Anna", "Lunch at noon?", false));
        FullscreenActivity a = startReading(FullscreenActivity.class, "Chat");
        float w = a.displayMetrics.widthPixels, h = a.displayMetrics.heightPixels;
        swipe(a, w / 2, h / 3, w / 2, h * 0.9f); // down: controls on the first card; swipesSkipShowTheControlsAndDismiss checks the second
        assertEquals(View.VISIBLE, panelOnShow(a).getVisibility());

        // The first reading is still marked as running, and the flag is cleared so the single
        // reading does not close at once.
        TriggerMonitoringService.isRunning = false;
        shadowOf(service).addActiveNotification("org.demo.news", 3, message("Rain", "Take an umbrella", false));
        FullscreenActivity single = startReading(FullscreenActivity.class,
                new Intent(app, FullscreenActivity.class).setDataAndType(android.net.Uri.parse("single"), "text/plain"), "News");
        swipe(single, w / 2, h / 3, w / 2, h * 0.9f);
        assertEquals(View.VISIBLE, panelOnShow(single).getVisibility());
    }

    @Test
    public void afterADismissTheNextSkipReadsTheRest() {
        shadowOf(service).addActiveNotification("org.demo.chat", 1, message("Anna", "Lunch at noon?", false));
        shadowOf(service).addActiveNotification("org.demo.mail", 2, message("Bob", "Report attached", false));
        shadowOf(service).addActiveNotification("org.demo.news", 3, message("Rain", "Take an umbrella", false));
        FullscreenActivity a = startReading(FullscreenActivity.class, "Chat");
        // After Chat is dismissed, the skip from Mail must land on News rather than stop.
        a.buttonLeft(null);
        stepUntil(a, "Mail");
        float w = a.displayMetrics.widthPixels, h = a.displayMetrics.heightPixels;
        swipe(a, w * 0.9f, h / 2, w * 0.1f, h / 2);
        stepUntil(a, "News");
        assertTrue(card(a), card(a).contains("Take an umbrella"));
    }

    @Test
    public void withLockingOffTheReadingStillClosesAtTheEnd() {
        // With these two preferences set, a full looper drain must still leave the reading
        // finishing after its only notification.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("devmanoff2", "x").putString("sleep", "a").commit();
        shadowOf(service).addActiveNotification("org.demo.chat", 1, message("Anna", "Lunch at noon?", false));
        FullscreenActivity a = startReading(FullscreenActivity.class, "Chat");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void voiceCommandsRepeatAndDismiss() {
        shadowOf(service).addActiveNotification("org.demo.chat", 1, message("Anna", "Lunch at noon?", false));
        FullscreenActivity a = startReading(FullscreenActivity.class, "Chat");
        int before = said().size();
        // `onReplyRequested` starts a recognition request. Only speech after `before` is checked,
        // so the repeat must speak the message again.
        a.onReplyRequested();
        recognise(a, "please repeat");
        assertTrue(said().subList(before, said().size()).toString().contains("Lunch at noon?"));
        // Waits for the reading to show Chat again before asking for the second command.
        stepUntil(a, "Chat");
        a.onReplyRequested();
        recognise(a, "dismiss it");
        assertFalse(active("org.demo.chat"));
    }

    @Test
    public void confirmationStepAddsMoreRepeatsAndCancels() {
        shadowOf(service).addActiveNotification("com.android.messaging", 7, message("Anna", "Lunch at noon?", true));
        FullscreenActivity a = startReading(FullscreenActivity.class, "Messaging");
        a.buttonRight(null);
        recognise(a, "see you");
        // After the dictation, the confirmation step asks through a request with code 1972.
        // Reading it here consumes it, so the "add more" answer is delivered by hand with a fresh
        // recogniser intent.
        assertEquals(1972, shadowOf(a).getNextStartedActivityForResult().requestCode);
        shadowOf(a).receiveResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("add more"))));
        recognise(a, "at six");
        int before = said().size();
        recognise(a, "hear it again");
        // Each dictated part is capitalised and ended with a full stop and a space, and parts are
        // joined in order, so "see you" plus "at six" plays back as "See you. At six. ".
        assertTrue(said().toString(), said().subList(before, said().size()).contains("See you. At six. "));
        // After "cancel" no broadcast with the reply action may exist, so nothing was sent.
        recognise(a, "cancel");
        for (Intent i : shadowOf(app).getBroadcastIntents())
            assertNotEquals("test.REPLY", i.getAction());
    }

    @Test
    public void twoFingerSwipeOffersToExcludeTheApp() {
        shadowOf(service).addActiveNotification("org.demo.shop", 3, message("Sale", "Half price today", false));
        FullscreenActivity a = startReading(FullscreenActivity.class, "Shop");
        float w = a.displayMetrics.widthPixels, h = a.displayMetrics.heightPixels;
        // The second pointer gets id 1 so the two pointers are distinct. Both start at 90% of the
        // width, 50 pixels apart vertically.
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[1].id = 1;
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        c[0].x = w * 0.9f; c[0].y = h / 2; c[1].x = w * 0.9f; c[1].y = h / 2 + 50;
        // The down event reports only the first pointer, and the pointer-up event reports both
        // pointers moved to 10% of the width. This two-finger left swipe must show the exclude
        // dialog.
        a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
        c[0].x = w * 0.1f; c[1].x = w * 0.1f;
        a.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_POINTER_UP, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Exclude Shop?", shadowOf(d).getTitle().toString());
    }
}
