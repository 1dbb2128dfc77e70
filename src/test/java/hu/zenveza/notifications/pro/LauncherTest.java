/*
 * Tests the launcher entry point. startLauncher resolves the package's launch intent and builds
 * that activity, and the test checks both first-start and returning-user behaviour. Preference
 * state decides the path: without an "intro" value the launcher opens IntroSlider and finishes,
 * and with the current value it is the settings screen.
 */
package hu.zenveza.notifications.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hu.zenveza.notifications.free.R;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Starts the activity the manifest names as launcher, as a launcher would. */
    static Activity startLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        // asSubclass throws ClassCastException if the launch component is not an Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, launch).setup().get();
    }

    @Test
    public void firstStartOpensIntroThenSettingsShowsEasyScreen() throws Exception {
        Activity first = startLauncher();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(IntroSlider.class.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());

        // Storing the current R.integer.intro value makes the launcher treat the intro as seen.
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("intro", app.getResources().getInteger(R.integer.intro)).commit();
        PreferenceActivity settings = (PreferenceActivity) startLauncher();
        assertTrue(settings.findPreference("central") instanceof SwitchPreference);
        // Each of these keys must be on the settings screen shown to a returning user.
        for (String key : new String[]{"connections", "car", "user_name", "show", "now", "triggers", "mode"}) {
            assertNotNull(key, settings.findPreference(key));
        }
    }
}
