/*
 * Robolectric tests that follow the path from the settings screen through `NLService` to a spoken
 * reading, and check how `NLService` and `NotifyUtils` build text. `setUp` stores the intro
 * preference, makes async tasks run inline and clears the running flag, and `tearDown` restores
 * the time zone one test changes. `tap` clicks preference rows the way the list does, and
 * `startService` builds `NLService` from the intent the app started and gives it one active
 * notification. `list` broadcasts a command and returns `NLService.pendingEvents`, whose entries
 * are fields joined by "#!#".
 */
package hu.zenveza.notifications.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;
import android.widget.ListAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

import hu.zenveza.notifications.free.R;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    private Application app;
    private SharedPreferences prefs;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putInt("intro", app.getResources().getInteger(R.integer.intro)).commit();
        // NLService's command task runs where the test can wait for it
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // a reading left open by an earlier test class would make this one close at once
        hu.zenveza.notifications.pro.triggers.TriggerMonitoringService.isRunning = false;
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Granting writes this app's `NLService` component into the enabled-listener setting, and
     * revoking writes an empty string.
     */
    private void grantAccess(boolean granted) {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                granted ? app.getPackageName() + "/" + NLService.class.getName() : "");
    }

    /** Taps a preference row of the settings list, as the user does. */
    private void tap(PreferenceActivity settings, String key) {
        idle();
        PreferenceScreen screen = settings.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        // Looks the row up by key in the root adapter and clicks it by position, which also serves
        // as the id. A missing key fails the test with an `AssertionError`.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                settings.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Starts NLService as the started-service intent asks, with an active notification. */
    private NLService startService(Intent started, String pkg, Notification n) {
        assertNotNull(started);
        // The intent must target `NLService`, so the test fails if the app started some other
        // service.
        assertEquals(NLService.class.getName(), started.getComponent().getClassName());
        NLService service = Robolectric.buildService(NLService.class, started).create().startCommand(0, 1).get();
        shadowOf(service).addActiveNotification(pkg, 7, n);
        return service;
    }

    private Notification note(String title, String text) {
        return new Notification.Builder(app).setSmallIcon(R.drawable.ic_test)
                .setContentTitle(title).setContentText(text).setWhen(System.currentTimeMillis()).build();
    }

    @Test
    public void serviceSwitchAsksAccessThenFillsAppLists() throws Exception {
        prefs.edit().putString("mode", "a").commit();
        grantAccess(false);
        PreferenceActivity settings = (PreferenceActivity) LauncherTest.startLauncher();
        SwitchPreference central = (SwitchPreference) settings.findPreference("central");
        // Without notification access, tapping the switch must show the access dialog and leave
        // both the switch and the stored value off.
        tap(settings, "central");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.alert_title_notification_access), shadowOf(dialog).getTitle().toString());
        assertFalse(central.isChecked());
        assertFalse(prefs.getBoolean("central", false));

        dialog.dismiss();
        grantAccess(true);
        // Drains the queue of started services, so that the next one read is the one started by
        // the second tap.
        while (shadowOf(app).getNextStartedService() != null) { } // forget earlier service starts
        tap(settings, "central");
        assertTrue(central.isChecked());
        startService(shadowOf(app).getNextStartedService(), "com.example.chat", note("Anna", "Lunch?"));
        // Lets main-looper tasks due within the next 300 ms run, then drains whatever they posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        idle();

        // After the service has seen the chat notification, the app lists in both sections offer
        // its label "Chat".
        tap(settings, "what");
        MultiSelectListPreference apps = (MultiSelectListPreference) settings.findPreference("apps");
        assertTrue(Arrays.toString(apps.getEntries()), Arrays.asList(apps.getEntries()).contains("Chat"));
        tap(settings, "lang");
        MultiSelectListPreference msg = (MultiSelectListPreference) settings.findPreference("msg");
        assertTrue(Arrays.asList(msg.getEntries()).contains("Chat"));
    }

    @Test
    public void testReadingGreetsCountsReadsEachAndCloses() throws Exception {
        grantAccess(true);
        prefs.edit().putString("user_name", "Bob").putStringSet("apps", new HashSet<>(Arrays.asList("Shop"))).commit();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // A sticky battery broadcast with level 80 out of 100 must show up as 80% in the greeting
        // and on the first card.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        PreferenceActivity settings = (PreferenceActivity) LauncherTest.startLauncher();
        while (shadowOf(app).getNextStartedService() != null) { }
        tap(settings, "now");
        Intent reading = shadowOf(settings).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), reading.getComponent().getClassName());
        // The menu item must start the same reading as the "now" row, with equal data.
        shadowOf(settings).clickMenuItem(R.id.action_now);
        assertEquals(reading.getData(), shadowOf(settings).getNextStartedActivity().getData());

        FullscreenActivity screen = Robolectric.buildActivity(FullscreenActivity.class, reading).setup().get();
        NLService service = startService(shadowOf(app).getNextStartedService(), "com.example.chat", note("Anna", "Lunch at noon?"));
        shadowOf(service).addActiveNotification("com.example.shop", 8, note("Sale", "Shoes half price"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        List<String> cards = new ArrayList<>();
        // Steps the looper one task at a time and records the card text whenever it differs from
        // the last recorded text, so `cards` ends up holding each distinct card in order.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            View card = screen.flipper.getCurrentView();
            // A card whose id is `R.id.card` keeps its text in `textView2`, and any other card
            // keeps it in `textView`.
            TextView text = card.findViewById(card.getId() == R.id.card ? R.id.textView2 : R.id.textView);
            if (cards.isEmpty() || !cards.get(cards.size() - 1).equals(text.getText().toString())) {
                cards.add(text.getText().toString());
            }
        }

        List<String> said = shadowOf(tts).getSpokenTextList();
        assertTrue(said.toString(), said.get(1).matches("(Hello|Good morning|Good evening) Bob! +It's .*, the battery level is 80%\\."));
        // Only one notification counts as new, because "Shop" is in the skipped apps and its
        // "Shoes" text is never spoken.
        assertTrue(said.toString(), said.contains("You have 1 new notification."));
        String chat = null;
        for (String s : said) if (s.contains("Lunch at noon?")) chat = s;
        assertTrue(said.toString(), chat != null && chat.contains("Chat") && chat.contains("Anna"));
        assertFalse(said.toString(), said.toString().contains("Shoes"));
        assertTrue(cards.toString(), cards.get(0).contains("Bob") && cards.get(0).contains("80%"));
        assertTrue(cards.toString(), cards.get(1).startsWith("Chat:") && cards.get(1).contains("Anna:") && cards.get(1).contains("Lunch at noon?"));
        assertTrue(screen.isFinishing());
    }

    private List<String> list(String command) {
        app.sendBroadcast(new Intent("hu.zenveza.notifications.NLS").putExtra("command", command));
        idle();
        // Returns whatever `NLService.pendingEvents` holds once the broadcast has been handled.
        // Callers must read the result before sending the next command.
        return NLService.pendingEvents;
    }

    @Test
    public void listSkipsBlacklistedGroupedBlankFilteredAndAlreadyRead() throws Exception {
        prefs.edit().putStringSet("apps", new HashSet<>(Arrays.asList("Shop"))).commit();
        NLService service = startService(new Intent(app, NLService.class), "com.example.chat", note("Anna", "Meet w/ Tom"));
        shadowOf(service).addActiveNotification("com.example.shop", 8, note("Sale", "Shoes"));
        shadowOf(service).addActiveNotification("com.example.mail", 9, new Notification.Builder(app)
                .setSmallIcon(R.drawable.ic_test).setContentTitle("2 new").setGroup("g").setGroupSummary(true).build());
        shadowOf(service).addActiveNotification("com.example.blank", 10, new Notification.Builder(app)
                .setSmallIcon(R.drawable.ic_test).build());
        shadowOf(service).addActiveNotification("com.example.usb", 11, note("USB debugging connected", "Tap to turn off"));

        // Only the chat notification survives. Shop is skipped, the group summary, the empty
        // notification and the USB debugging one are filtered, and the remaining fields carry
        // package, label, display text and spoken text.
        List<String> events = list("list");
        assertEquals(events.toString(), 1, events.size());
        String[] f = events.get(0).split("#!#");
        assertEquals("com.example.chat", f[1]);
        assertEquals("Chat", f[2]);
        assertTrue(f[3], f[3].startsWith("<big>Chat:</big>") && f[3].contains("Anna") && f[3].contains("Meet w/ Tom"));
        // The spoken text expands "w/" to "with", while the display text in field 3 keeps it as
        // written.
        assertTrue(f[4], f[4].contains("Anna") && f[4].contains("Meet with Tom") && !f[4].contains("w/"));
        assertEquals("n", f[6]);

        // A second list returns nothing because chat was already read, until "no_repeat" is turned
        // off.
        assertEquals(0, list("list").size());
        prefs.edit().putBoolean("no_repeat", false).commit();
        assertEquals(1, list("list").size());

        prefs.edit().putBoolean("blacklist_new", true).commit();
        shadowOf(service).addActiveNotification("com.example.news", 12, note("Rain", "Take an umbrella"));
        // With "blacklist_new" on, the count stays at one and the new app's label "News" joins the
        // skipped apps.
        assertEquals(1, list("list").size());
        assertTrue(prefs.getStringSet("apps", null).contains("News"));
    }

    private Notification full(String ticker, String title, String text) {
        return new Notification.Builder(app).setSmallIcon(R.drawable.ic_test).setTicker(ticker)
                .setContentTitle(title).setContentText(text).setWhen(System.currentTimeMillis() - 600000).build();
    }

    private static String spoken(List<String> events, String pkg) {
        // Returns field 4 of the first event for the package, with any leading digits and comma
        // removed, or null when no event matches.
        for (String e : events) if (e.split("#!#")[1].equals(pkg)) return e.split("#!#")[4].replaceFirst("^[0-9]+,", "");
        return null;
    }

    @Test
    public void textBuildingPerAppAndCalendarTime() throws Exception {
        // a time zone where it is now about 10 o'clock, so that 90 minutes ahead is still today
        int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
        // The offset is chosen so that local time is about 10 o'clock. For utcHour 3 it is
        // (10-3+36)%24-12 = 7, giving GMT+7, and for utcHour 20 it is (26)%24-12 = -10, giving
        // GMT-10. The +36 keeps the value positive before the modulo, and the result stays between
        // -12 and +11.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (10 - utcHour + 36) % 24 - 12)));
        String inNinety = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 90 * 60000));
        NLService service = startService(new Intent(app, NLService.class), "com.google.android.gm", full("Anna: Trip", "Anna", "Trip"));
        shadowOf(service).addActiveNotification("com.android.phone", 2, full(null, "Missed call", "Bob"));
        shadowOf(service).addActiveNotification("com.android.mms", 3, full("Carol: See you at 5", "Carol", "See you at 5"));
        shadowOf(service).addActiveNotification("com.google.android.talk", 4, full("Dan: hi there", "Dan", "hi there"));
        shadowOf(service).addActiveNotification("netgenius.bizcal", 5, full(null, "Dentist", inNinety));
        List<String> events = list("list");
        assertEquals("Anna<> sent you a  g mail message @!@,  subject line <> Trip.", spoken(events, "com.google.android.gm"));
        assertEquals("You missed a call from <>Bob<> @!@.", spoken(events, "com.android.phone"));
        assertEquals("Carol<> sent you a text message @!@ saying <>See you at 5", spoken(events, "com.android.mms"));
        assertEquals("Dan<> sent you a hangouts message @!@ saying <>hi there .", spoken(events, "com.google.android.talk"));
        String dentist = spoken(events, "netgenius.bizcal");
        // An event 90 minutes ahead is spoken as one and a half hours, prefixed by one of three
        // hedging words, followed by its clock time.
        assertTrue(dentist, dentist.matches("Calendar reminder for <> Dentist <>  in (about|around|roughly) 1 and a half hours, at .*"));
    }

    @Test
    public void notifyUtilsRelativeTimesAndDetailMigration() {
        // Under a minute is given loosely. Whole minutes up to at least 29 are exact, longer spans
        // are rounded and hedged, for example 42 minutes as about 40, and 3 days 5 hours becomes
        // "over 3 days ago".
        assertTrue(NotifyUtils.formatRelativeTime(20000).matches("just now|a moment ago|recently"));
        assertEquals("1 minute ago", NotifyUtils.formatRelativeTime(60000));
        assertEquals("29 minutes ago", NotifyUtils.formatRelativeTime(29 * 60000));
        String[][] cases = {{"42", "40 minutes ago"}, {"60", "1 hour ago"}, {"95", "1 and a half hours ago"},
                {"150", "2 and a half hours ago"}, {"300", "5 hours ago"}};
        for (String[] c : cases) {
            String said = NotifyUtils.formatRelativeTime(Long.parseLong(c[0]) * 60000);
            assertTrue(said, said.matches("(about|around|roughly) " + c[1]));
        }
        assertEquals("over 3 days ago", NotifyUtils.formatRelativeTime(3L * 24 * 3600000 + 5 * 3600000));

        prefs.edit().putString("detail", "PT2E").commit();
        // The old "detail" string is converted into the "mDetail" set, and the old key is removed.
        NotifyUtils.migrateDetails(prefs);
        assertEquals(new HashSet<>(Arrays.asList("app", "title", "message", "short")), prefs.getStringSet("mDetail", null));
        assertFalse(prefs.contains("detail"));
    }
}
