/*
 * Runs the settings PreferenceActivity reached through the launcher and checks its screens,
 * summaries, stored value types, and the dialogs and intents behind some entries. The helpers
 * build on each other: startSettings marks the intro as seen and starts the launcher, and click
 * fires an entry's listener and drains the main looper. openSection toggles the advanced mode and
 * opens one header, and pick chooses a row in a list preference's dialog. The advanced screen
 * shows one section at a time below a fixed row of headers. The text-to-speech engines are
 * Robolectric shadows whose init callback each test fires itself.
 */
package hu.zenveza.notifications.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.QueuedWork;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.Process;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import hu.zenveza.notifications.free.R;
import hu.zenveza.notifications.pro.triggers.TriggerList;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * The default preference file, the same one the other tests in this package read and write.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A returning user (intro seen) starts the launcher activity. */
    static PreferenceActivity startSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the intro counter to R.integer.intro, so the launcher is expected to open the
        // settings instead of the intro.
        prefs().edit().putInt("intro", app.getResources().getInteger(R.integer.intro)).commit();
        // LauncherTest.startLauncher decides which activity comes up; the cast fails if that
        // activity is not a PreferenceActivity.
        return (PreferenceActivity) LauncherTest.startLauncher();
    }

    static void click(PreferenceActivity settings, String key) {
        Preference p = settings.findPreference(key);
        // Calls the listener directly instead of performClick, so the key must have a click
        // listener set, or this throws a NullPointerException. The idle call then runs whatever
        // the listener posted to the main thread.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the advanced screen by its mode toggle, then one section by its header. */
    static PreferenceActivity openSection(String header) throws Exception {
        PreferenceActivity settings = startSettings();
        // "mode" switches to the advanced layout; a null header stops after that step.
        click(settings, "mode");
        if (header != null) click(settings, header);
        return settings;
    }

    /** Picks an entry in a list preference's dialog as the user does. */
    static void pick(PreferenceActivity settings, String key, int index) {
        // performClick on a ListPreference opens its choice dialog, which becomes the latest
        // dialog the shadow records.
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking a row selects that entry and stores its value. Dismissing the dialog and idling
        // let change listeners and posted work finish before the caller checks anything.
        list.getListView().performItemClick(null, index, index);
        list.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String[] keys(PreferenceScreen screen) {
        String[] keys = new String[screen.getPreferenceCount()];
        // Lists only the top-level entries, in screen order; entries nested inside them are not
        // included.
        for (int i = 0; i < keys.length; i++) keys[i] = screen.getPreference(i).getKey();
        return keys;
    }

    @Test
    public void modeToggleOpensAdvancedScreenWithSectionsOneAtATime() throws Exception {
        PreferenceActivity settings = startSettings();
        assertEquals("Car mode", settings.findPreference("car").getTitle());
        assertEquals("If headset connected", settings.findPreference("car").getSummary());
        click(settings, "triggers");
        // "triggers" is expected to start TriggerList instead of opening a section.
        assertEquals(TriggerList.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        click(settings, "mode");
        // The first toggle stores "a" and replaces the basic entries with the fixed row of keys
        // checked below.
        assertEquals("a", prefs().getString("mode", null));
        assertEquals("[central, mode, when, what, how, lang, feed, email, devadmin]",
                Arrays.toString(keys(settings.getPreferenceScreen())));

        click(settings, "how");
        // Opening "how" removes the "email" entry and shows that section's entries with their
        // summaries already filled in.
        assertNull(settings.findPreference("email"));
        assertEquals("Newest first", settings.findPreference("order").getSummary());
        assertEquals("[wake]", settings.findPreference("3sec").getSummary());
        assertEquals("50%", settings.findPreference("shake_sensitivity").getSummary());
        // Row 1 of the stream list is expected to store "v" and change the summary to that row's
        // label.
        pick(settings, "stream", 1);
        assertEquals("v", prefs().getString("stream", null));
        assertEquals("Call audio (Bluetooth headset)", settings.findPreference("stream").getSummary());

        click(settings, "lang");
        // Opening another header replaces the previous section, so "order" from "how" is gone.
        assertNull(settings.findPreference("order"));
        assertNotNull(settings.findPreference("engine"));

        click(settings, "mode");
        // A second toggle stores "b" and brings back the basic entries such as "connections".
        assertEquals("b", prefs().getString("mode", null));
        assertNotNull(settings.findPreference("connections"));
    }

    @Test
    public void deviceModeAsksForItsPermissionAndUpdatesSleepEntry() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Denies WRITE_SETTINGS, so choosing the timeout method must first ask for that
        // permission.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        PreferenceActivity settings = openSection("how");

        // Row 1 is the screen-timeout method. Its dialog's positive button starts the system
        // write-settings screen for a result, and the choice "s" stays stored meanwhile.
        pick(settings, "devmanoff2", 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.alert_title_write_settings), shadowOf(ask).getTitle());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent write = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, write.getAction());
        assertEquals("s", prefs().getString("devmanoff2", null));
        assertEquals("Screen timeout", settings.findPreference("devmanoff2").getSummary());

        // Row 0, the device-admin method, asks through a dialog whose positive button requests
        // Darclass as device admin, and "d" is stored.
        pick(settings, "devmanoff2", 0);
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.alert_title_device_admin), shadowOf(ask).getTitle());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent admin = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        assertEquals(new ComponentName(app, Darclass.class),
                admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals("d", prefs().getString("devmanoff2", null));

        // Row 2 stores "x", which disables the "sleep" entry and explains why in its summary.
        pick(settings, "devmanoff2", 2);
        assertEquals("x", prefs().getString("devmanoff2", null));
        assertFalse(settings.findPreference("sleep").isEnabled());
        assertEquals("Please enable Screen off method", settings.findPreference("sleep").getSummary());
    }

    @Test
    public void engineAndLanguageListsComeFromTheSpeechEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers a fake engine as a resolver of the TTS service intent, so the engine list
        // built from the package manager has exactly one entry, titled with its non-localized
        // label.
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = "com.example.tts";
        engine.serviceInfo.name = "com.example.tts.Engine";
        engine.serviceInfo.nonLocalizedLabel = "Example TTS";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        // Locale.US is the only language the shadow engine reports as available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        prefs().edit().putString("engine", "com.example.tts").putString("locale", "en,US,en").commit();

        PreferenceActivity settings = openSection("lang");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test fires onInit with SUCCESS itself, so the screen can build its language list
        // from the engine.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        ListPreference engines = (ListPreference) settings.findPreference("engine");
        assertEquals("[Example TTS]", Arrays.toString(engines.getEntries()));
        assertEquals("Example TTS", engines.getSummary());
        ListPreference locales = (ListPreference) settings.findPreference("locale");
        // The entry value keeps the same comma form as the stored "locale", and the summary shows
        // the display name as the screen shortens it.
        assertEquals("[en,US,en]", Arrays.toString(locales.getEntryValues()));
        assertEquals("English (United Stat)", locales.getSummary());
    }

    @Test
    public void overlappingLanguageScansKeepTheRecognizerMarksAndAFailedEngineIsReleased() throws Exception {
        // Answers the recognizer language query, an ordered broadcast, through its result extras
        // the way a speech recognizer does, reporting en-US as supported.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getResultExtras(true).putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, new ArrayList<>(Arrays.asList("en-US")));
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        PreferenceActivity settings = startSettings();
        // Starting the settings already created one engine; opening "lang" creates a second before
        // the first has been initialised.
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        click(settings, "mode");
        click(settings, "lang");
        // Initialising the older engine after the newer one exists is the overlap. The list must
        // still carry the "+ recognize" mark from the recognizer answer.
        shadowOf(first).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("[English (United Stat) + recognize]", Arrays.toString(((ListPreference) settings.findPreference("locale")).getEntries()));

        ((SettingsActivity) settings).requestLanguageDetails();
        shadowOf(Looper.getMainLooper()).idle();
        // This is the engine created by the new scan started just above. When its init reports
        // ERROR, the engine must be shut down.
        TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(failed).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertTrue(shadowOf(failed).isShutdown());
    }

    /** The default preferences as written to disk. */
    static String storedPreferences() throws Exception {
        // apply() finishes its writes in the background; waitToFinish blocks until the queued
        // writes are on disk, so the file read below is current.
        QueuedWork.waitToFinish();
        Application app = RuntimeEnvironment.getApplication();
        // The default preference file is named after the package with "_preferences.xml" and lives
        // under shared_prefs in the data directory.
        return new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/" + app.getPackageName() + "_preferences.xml").toPath()), "UTF-8");
    }

    @Test
    public void leavingTheScreenStoresTheAppAmongSkippedAppsAndCancelsEveryAccessCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Marks NLService as an enabled listener, so the screen's notification-access checks see
        // access as granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", app.getPackageName() + "/" + NLService.class.getName());
        // "central" is on and the skipped-app set starts with "Shop". Leaving the screen is
        // expected to add this app's own name to that set.
        prefs().edit().putBoolean("central", true).putStringSet("apps", new HashSet<>(Arrays.asList("Shop"))).commit();
        PreferenceActivity settings = startSettings();
        // Pauses through the instrumentation to mimic leaving the screen without finishing the
        // activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
        // Six seconds of main-looper time give any delayed access check that was not cancelled the
        // chance to run and set SettingsActivity.accessCrashed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse("access check after leaving", SettingsActivity.accessCrashed);
        // Each member of a string set is written as a string element in the XML, so the app name
        // must appear as one of them.
        assertTrue(storedPreferences().contains("<string>" + app.getString(R.string.app_name) + "</string>"));
    }

    @Test
    public void numberSummariesShowTheValueTheReadingUsesWhenNothingIsStored() throws Exception {
        // Nothing is stored for these keys, so each summary comes from a default rather than from
        // a saved value.
        PreferenceActivity settings = openSection("when");
        assertEquals("0sec", settings.findPreference("single_delay").getSummary()); // NLService: getInt("single_delay", 0)
        click(settings, "how");
        assertEquals("1sec", settings.findPreference("extra_pause").getSummary()); // ReadoutActivity: getInt("extra_pause", 1)
    }

    @Test
    public void eachSectionStoresTheTypesTheCodeReads() throws Exception {
        PreferenceActivity settings = startSettings();
        click(settings, "mode");
        // Opening every section is expected to store each entry's default, so all the keys below
        // exist when checked.
        for (String header : new String[]{"when", "what", "how", "lang"}) click(settings, header);
        SharedPreferences prefs = prefs();
        // getString and getStringSet throw ClassCastException when a value of another type is
        // stored, and the non-null checks also require each key to exist.
        for (String key : new String[]{"car", "show", "stamp", "temperature", "duck", "order", "stream", "sleep",
                "devmanoff2", "locale", "reply", "voice", "letters", "mode"})
            assertTrue(key, prefs.getString(key, null) != null);
        for (String key : new String[]{"connections", "mDetail", "3sec", "msg"})
            assertTrue(key, prefs.getStringSet(key, null) != null);
        // These keys may be absent; getBoolean fails, with ClassCastException, only when a value
        // of another type was stored.
        for (String key : new String[]{"dnd", "greeting", "time", "battery", "full", "blacklist_new", "no_repeat",
                "skip_blanks", "wave", "shake", "skip", "animation", "immersive", "unmute", "second_language", "2nd", "all2nd"})
            prefs.getBoolean(key, false);
    }
}
