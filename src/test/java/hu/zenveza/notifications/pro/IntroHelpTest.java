/*
 * Tests the intro slider reached from the launcher's first start, its page-indicator dots, its
 * help link and the page it opens at. litDot reads which indicator dot shows the bulb_lit
 * drawable, so page changes can be checked through the dots.
 */
package hu.zenveza.notifications.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

import hu.zenveza.notifications.free.R;

@RunWith(RobolectricTestRunner.class)
public class IntroHelpTest {

    /**
     * Returns the index of the last dot created from bulb_lit, or -1 if none is lit.
     */
    static int litDot(Activity intro) {
        LinearLayout dots = intro.findViewById(R.id.pager_indicator_container);
        int lit = -1;
        for (int i = 0; i < dots.getChildCount(); i++)
            if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.bulb_lit) lit = i;
        return lit;
    }

    @Test
    public void firstStartShowsIntroWhoseLastPageOpensSettings() throws Exception {
        Activity first = LauncherTest.startLauncher();
        Activity intro = Robolectric.buildActivity(IntroSlider.class, shadowOf(first).getNextStartedActivity()).setup().get();
        // Opening the intro stores the current R.integer.intro value under "intro", which later
        // launches use to skip it.
        assertEquals(intro.getResources().getInteger(R.integer.intro), SettingsScreenTest.prefs().getInt("intro", 0));
        ViewPager pager = intro.findViewById(R.id.pager);
        assertEquals(0, litDot(intro));
        LinearLayout dots = intro.findViewById(R.id.pager_indicator_container);
        // Every dot must have been laid out with a nonzero width.
        for (int i = 0; i < dots.getChildCount(); i++) assertTrue("dot " + i, dots.getChildAt(i).getWidth() > 0);

        // Moving to page 3 lights dot 3 and leaves the intro open.
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, litDot(intro));
        assertFalse(intro.isFinishing());

        // Reaching the last page opens SettingsActivity and finishes the intro.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void helpIconOpensTheBundledHelpPage() throws Exception {
        Activity first = LauncherTest.startLauncher();
        Activity intro = Robolectric.buildActivity(IntroSlider.class, shadowOf(first).getNextStartedActivity()).setup().get();
        intro.findViewById(R.id.more_help).performClick();
        Intent help = shadowOf(intro).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.help_www)).getLastLoadedUrl();
        assertEquals("file:///android_asset/www/index.html", url);
        try (InputStream in = page.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(in.read() > 0);
        }
    }

    @Test
    public void introOpensAtTheFirstPageOnceSeenAndAfterAnOlderVersionAtTheThird() throws Exception {
        Activity first = LauncherTest.startLauncher();
        Robolectric.buildActivity(IntroSlider.class, shadowOf(first).getNextStartedActivity()).setup();
        // The intro above stored the "intro" value, so this launch opens the settings screen,
        // whose menu holds action_intro.
        Activity settings = LauncherTest.startLauncher();
        shadowOf(settings).clickMenuItem(R.id.action_intro);
        Activity again = Robolectric.buildActivity(IntroSlider.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(0, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());

        // An "intro" value of 1 stands for an earlier intro, and the launcher then opens the intro
        // at index 2, the third page.
        SettingsScreenTest.prefs().edit().putInt("intro", 1).commit();
        Activity older = LauncherTest.startLauncher();
        Activity resumed = Robolectric.buildActivity(IntroSlider.class, shadowOf(older).getNextStartedActivity()).setup().get();
        assertEquals(2, ((ViewPager) resumed.findViewById(R.id.pager)).getCurrentItem());
    }
}
