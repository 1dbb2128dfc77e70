/*
 * Robolectric tests that drive NLService by adding a notification to the service's shadow active
 * list and then calling onNotificationPosted with the matching StatusBarNotification. Afterwards
 * they read what the last TextToSpeech instance spoke, or check that none was created. setUp
 * resets shared static flags and default preferences before every test. The helpers post, postBig,
 * spoken and said carry each test through that same post-then-listen path, and preferences are
 * written with commit() before the service is set up.
 */
package hu.zenveza.notifications.pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.*;
import android.provider.Settings;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import java.time.Duration;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import hu.zenveza.notifications.free.R;

import hu.zenveza.notifications.pro.triggers.TriggerMonitoringService;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These flags are static, so they survive from one test to the next in the same JVM;
        // clearing them keeps a reading left open earlier from changing this test.
        TriggerMonitoringService.isSpeaking = false;
        TriggerMonitoringService.isRunning = false;
        // Every test starts with "central" on and "car" set to "a"; tests that need another value
        // overwrite it before creating the service.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("central", true).putString("car", "a").commit();
    }

    /**
     * Returns the StatusBarNotification it delivered, or null when no active entry matches both
     * pkg and id.
     */
    static StatusBarNotification post(NLService service, String pkg, int id, String title, String text) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText(text).setWhen(System.currentTimeMillis()).build();
        shadowOf(service).addActiveNotification(pkg, id, n);
        // The active list can still hold earlier posts, so the entry is picked by package and id
        // rather than by position.
        for (StatusBarNotification sbn : service.getActiveNotifications())
            if (sbn.getPackageName().equals(pkg) && sbn.getId() == id) {
                service.onNotificationPosted(sbn);
                return sbn;
            }
        return null;
    }

    /**
     * Returns null when no TextToSpeech was ever created, which is how the tests tell that nothing
     * was spoken.
     */
    static List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts == null) return null;
        // Calls the stored init listener with SUCCESS, as the engine would, and then idles the
        // main looper so that work queued on it runs before the spoken list is read.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(tts).getSpokenTextList();
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Joins all spoken parts with List.toString, for example "[Talk, Anna: Lunch at noon?]", so
     * one contains check can span parts and the same string serves as the failure message.
     */
    static String said(StatusBarNotification posted) {
        List<String> said = spoken();
        return said == null ? null : said.toString();
    }

    @Test
    public void newNotificationIsSpokenWithAppNameAndText() {
        NLService service = Robolectric.setupService(NLService.class);
        String said = said(post(service, "org.demo.talk", 1, "Anna", "Lunch at noon?"));
        // For package org.demo.talk the test expects "Talk" in the speech, and title and text
        // joined as "Anna: Lunch at noon?".
        assertTrue(said, said.contains("Talk") && said.contains("Anna: Lunch at noon?"));
    }

    @Test
    public void blacklistPhrasesReplaceRulesAndRepeats() {
        // "apps" holds "Shop", "phrases" holds "secret code", and "replace" holds the rule
        // "noon→twelve"; the three posts below test each setting in turn.
        prefs().edit().putStringSet("apps", set("Shop")).putStringSet("phrases", set("secret code"))
                .putStringSet("replace", set("noon→twelve")).commit();
        NLService service = Robolectric.setupService(NLService.class);
        post(service, "org.demo.shop", 1, "Sale", "Half price");
        // A null instance means no speech was started at all for the org.demo.shop post.
        assertNull("blacklisted app spoken", ShadowTextToSpeech.getLastTextToSpeechInstance());
        post(service, "org.demo.bank", 2, "Bank", "Your secret code is 1234");
        assertNull("filtered phrase spoken", ShadowTextToSpeech.getLastTextToSpeechInstance());
        StatusBarNotification sbn = post(service, "org.demo.chat", 3, "Anna", "Lunch at noon?");
        String said = said(sbn);
        // The replace rule turns "noon" into "twelve", so the text becomes "Lunch at twelve?".
        assertTrue(said, said.contains("Lunch at twelve?"));
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Moves the main looper clock 10 seconds past the first reading before the same
        // notification arrives again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        service.onNotificationPosted(sbn);
        // The same instance as before means no new TextToSpeech was created, so the repeat was not
        // spoken.
        assertSame("repeat spoken again", first, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void ledOptionPostsTheLedNotificationAndCarModeAfOpensTheSingleReading() {
        // "3sec" holds "LED"; the test then expects notification id 2 to be titled
        // notification_announcement while speaking and to be gone once spoken() has finished.
        prefs().edit().putStringSet("3sec", set("LED")).commit();
        NLService service = Robolectric.setupService(NLService.class);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        post(service, "org.demo.news", 1, "Anna", "Lunch at noon?");
        assertEquals(app.getString(R.string.notification_announcement),
                shadowOf(nm).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        spoken();
        assertNull("LED stays after speech", shadowOf(nm).getNotification(2));

        // With "car" set to "af", the new service is expected to start FullscreenActivity with
        // data "single" within one second of the post.
        prefs().edit().putString("car", "af").commit();
        service = Robolectric.buildService(NLService.class).create().startCommand(0, 1).get();
        post(service, "org.demo.mail", 2, "Bob", "Report attached");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent single = shadowOf(app).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), single.getComponent().getClassName());
        assertEquals("single", single.getDataString());
        // Lists this package as an enabled notification listener and makes paused AsyncTasks run
        // inline before FullscreenActivity is built from that intent; the test then expects the
        // app name, the sentence "Bob: Report attached." and a reading card that shows the text.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", app.getPackageName());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FullscreenActivity a = Robolectric.buildActivity(FullscreenActivity.class, single).setup().get();
        List<String> said = spoken();
        assertTrue(said.toString(), said.toString().contains("Mail") && said.toString().contains("Bob: Report attached."));
        assertTrue(ReadingControlsTest.card(a).contains("Report attached"));
    }

    @Test
    public void messagingAppUpdateSpeaksOnlyTheNewLines() {
        NLService service = Robolectric.setupService(NLService.class);
        // Both lines of the first big-text post are expected in the speech.
        String first = said(postBig(service, "Anna: are you free\nAnna: lunch at noon"));
        assertTrue(first, first.contains("are you free") && first.contains("lunch at noon"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The update repeats the two earlier lines and adds a third; only the added line, "at the
        // corner cafe", may be spoken.
        String second = said(postBig(service, "Anna: are you free\nAnna: lunch at noon\nAnna: at the corner cafe"));
        assertTrue(second, second.contains("corner cafe") && !second.contains("are you free"));
    }

    @Test
    public void aRealQuestionMarkWithoutATickerKeepsTheWholeText() {
        NLService service = Robolectric.setupService(NLService.class);
        // The first big-text line ends in a real question mark and no ticker is set; the test
        // expects both lines to be spoken.
        Notification n = new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle("Anna").setContentText("I'm at the platform").setWhen(System.currentTimeMillis())
                .setStyle(new Notification.BigTextStyle().bigText("Anna: Are you coming?\nAnna: I'm at the platform")).build();
        shadowOf(service).addActiveNotification("org.demo.rail", 4, n);
        // This test adds only one notification, so index 0 is the one just added.
        service.onNotificationPosted(service.getActiveNotifications()[0]);
        String said = said(null);
        assertTrue(said, said.contains("Are you coming?") && said.contains("I'm at the platform"));
    }

    @Test
    public void shortFormKeepsTheAppTitleAndTextApart() {
        // With "full" false, the test expects app name, title and text in one sentence: "Trail
        // Storm warning: Thunderstorms expected."
        prefs().edit().putBoolean("full", false).commit();
        NLService service = Robolectric.setupService(NLService.class);
        String said = said(post(service, "org.demo.trail", 5, "Storm warning", "Thunderstorms expected"));
        assertTrue(said, said.contains("Trail Storm warning: Thunderstorms expected."));
    }

    @Test
    public void exceptionWordsAreTakenLiterallyAndEnglishWordsInAnyCase() {
        // The exception words include ":-(" and "meetup", and "english" holds "Zoom"; the test
        // passes only if a single spoken part holds the app name and the whole sentence, that is,
        // the sentence was not split across parts.
        prefs().edit().putBoolean("second_language", true).putString("letters", "")
                .putStringSet("words", set(":-(", "meetup")).putStringSet("english", set("Zoom")).commit();
        NLService service = Robolectric.setupService(NLService.class);
        post(service, "org.demo.talk", 1, "Anna", "Zoom meetup at six");
        boolean oneLanguage = false;
        for (String part : spoken()) oneLanguage |= part.contains("Talk") && part.contains("Anna: Zoom meetup at six");
        assertTrue(spoken().toString(), oneLanguage);
    }

    /**
     * Content text is the last line: lastIndexOf("\n") + 1 points just past the last newline, and
     * with no newline it is 0, so the whole string is used.
     */
    StatusBarNotification postBig(NLService service, String lines) {
        Notification n = new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle("Anna").setContentText(lines.substring(lines.lastIndexOf("\n") + 1))
                .setStyle(new Notification.BigTextStyle().bigText(lines)).setWhen(System.currentTimeMillis()).build();
        shadowOf(service).addActiveNotification("org.demo.messages", 9, n);
        StatusBarNotification[] all = service.getActiveNotifications();
        // The test takes the last entry of the active list as the notification just posted under
        // id 9.
        StatusBarNotification sbn = all[all.length - 1];
        service.onNotificationPosted(sbn);
        return sbn;
    }

    /**
     * Duplicates collapse because the values go into a HashSet.
     */
    static Set<String> set(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }
}
