/*
 * Tests the "email" preference on the settings screen opened by
 * SettingsScreenTest.openSection(null). A single tap composes a feedback email once more than a
 * second has passed, and a second tap within that second toggles the "log" preference instead.
 */
package hu.zenveza.notifications.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * Calls the click listener directly rather than performing a view click.
     */
    static void tap(Preference email) {
        email.getOnPreferenceClickListener().onPreferenceClick(email);
    }

    @Test
    public void oneTapComposesEmailWithSettingsDeviceTriggersAndLog() throws Exception {
        SettingsScreenTest.prefs().edit().putBoolean("log", true).putString("car", "n").commit();
        PreferenceActivity settings = SettingsScreenTest.openSection(null);
        // Seeds log.txt in the app's files directory so that its line must appear in the email
        // body.
        try (FileOutputStream log = settings.openFileOutput("log.txt", 0)) {
            log.write("12:00 Lock screen\n".getBytes());
        }
        tap(settings.findPreference("email"));
        // 1001 ms is just past one second, so the single tap is treated as a single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));

        Intent email = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body must start with "Settings" and list each preference as key=value, for example
        // "car=n"; it must also include the device info, the triggers section and the log. Sending
        // turns logging off and deletes log.txt.
        assertTrue(body, body.startsWith("Settings\n") && body.contains("car=n\n"));
        assertTrue(body, body.contains("Device info: M[") && body.contains("\nTriggers:\n"));
        assertTrue(body, body.contains("12:00 Lock screen\n"));
        assertFalse(SettingsScreenTest.prefs().getBoolean("log", true));
        assertFalse(new File(settings.getFilesDir(), "log.txt").exists());
    }

    @Test
    public void secondTapWithinASecondTogglesLoggingInstead() throws Exception {
        PreferenceActivity settings = SettingsScreenTest.openSection(null);
        Preference email = settings.findPreference("email");
        tap(email);
        // The taps are 500 ms apart, inside the one-second window, so no email is sent and logging
        // turns on, with the summary ending in the double-tap hint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        tap(email);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertTrue(SettingsScreenTest.prefs().getBoolean("log", false));
        assertTrue(email.getSummary().toString().endsWith("Notification log is on (double tap to turn it off)."));

        // Two taps with no idle in between turn logging back off.
        tap(email);
        tap(email);
        assertFalse(SettingsScreenTest.prefs().getBoolean("log", true));
    }
}
