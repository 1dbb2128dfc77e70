package hu.zenveza.notifications.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.ListAdapter;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import hu.zenveza.notifications.free.R;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putInt("intro", app.getResources().getInteger(R.integer.intro)).commit();
        // NLService's command task runs where the test can wait for it
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantAccess(boolean granted) {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                granted ? app.getPackageName() + "/" + NLService.class.getName() : "");
    }

    /** Taps a preference row of the settings list, as the user does. */
    private void tap(PreferenceActivity settings, String key) {
        idle();
        PreferenceScreen screen = settings.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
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
        tap(settings, "central");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(central.isChecked());
        assertFalse(prefs.getBoolean("central", false));

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        grantAccess(true);
        shadowOf(app).clearNextStartedActivities();
        while (shadowOf(app).getNextStartedService() != null) { }
        tap(settings, "central");
        assertTrue(central.isChecked());
        NLService service = startService(shadowOf(app).getNextStartedService(), "com.example.chat", note("Anna", "Lunch?"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        idle();

        tap(settings, "what");
        MultiSelectListPreference apps = (MultiSelectListPreference) settings.findPreference("apps");
        assertTrue(Arrays.toString(apps.getEntries()), Arrays.asList(apps.getEntries()).contains("Chat"));
        tap(settings, "lang");
        MultiSelectListPreference msg = (MultiSelectListPreference) settings.findPreference("msg");
        assertTrue(Arrays.asList(msg.getEntries()).contains("Chat"));
    }
}
