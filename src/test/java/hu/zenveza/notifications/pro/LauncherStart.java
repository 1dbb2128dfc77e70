package hu.zenveza.notifications.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: plays the launcher's part. Starts the launcher activity twice, as a new and
 * as a returning user, and prints what the user sees. Run: mvn -q test -Dtest=LauncherStart
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        Activity first = LauncherTest.startLauncher();
        Intent next = shadowOf(first).getNextStartedActivity();
        System.out.println("First start opens: " + next.getComponent().getShortClassName());
        Activity intro = org.robolectric.Robolectric.buildActivity(IntroSlider.class, next).setup().get();
        System.out.println("Intro slider pages: " + ((android.support.v4.view.ViewPager) intro.findViewById(
                hu.zenveza.notifications.free.R.id.pager)).getAdapter().getCount());

        PreferenceActivity settings = (PreferenceActivity) LauncherTest.startLauncher();
        System.out.println("Returning user sees " + settings.getTitle() + ":");
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            System.out.println("  " + p.getTitle() + (p.getSummary() != null ? " - " + p.getSummary() : ""));
        }
    }
}
