/*
 * Feeds comma-separated setting strings to the activity that handles text/plain VIEW intents, and
 * checks what lands in the default preferences, the toast and the last broadcast. Entries are
 * key=value pairs, and some short forms map to stored codes. Invalid values, blank entries and
 * keys without values are skipped, and booleans take y or n. A leading "tasker" entry selects the
 * plug-in form, whose car change is ignored once "disable_tasker" is set. In the cases tested, a
 * "quiet" entry gives a toast ending in PRO_TOAST instead of the echo of the entries.
 */
package hu.zenveza.notifications.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingIntentTest {

    /**
     * Suffix of the toast expected for strings that contain "quiet"; the tests match only the end
     * of the text.
     */
    static final String PRO_TOAST = ": for intent control please get PRO version.";

    /** Sends the VIEW intent another app would send and runs the activity that resolves it. */
    static Activity send(String data) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(data), "text/plain");
        // Resolving through the package manager exercises the manifest filter for VIEW with
        // text/plain data instead of naming the activity. If nothing matched, info would be null
        // and the test would stop here.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() runs the whole start-up, so parsing, storing and finishing have all happened
        // before this returns.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest broadcast is the last in the shadow's list; with none sent, get(-1) throws.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void dataStringStoresSettingsQuietly() throws Exception {
        Activity a = send("car=a,show=0,wave=n,duck=kK,stream=a,quiet");
        // The activity is expected to finish as soon as the string has been applied.
        assertTrue(a.isFinishing());
        assertEquals("a", prefs().getString("car", null));
        assertEquals("0", prefs().getString("show", null));
        // "wave=n" is stored as boolean false, unlike the string-valued keys.
        assertFalse(prefs().getBoolean("wave", true));
        assertEquals("kK", prefs().getString("duck", null));
        assertEquals("a", prefs().getString("stream", null));
        // Exactly one toast: with "quiet", the echo of the entries is not shown next to the
        // notice.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(PRO_TOAST));
        assertEquals("hu.zenveza.notifications.NLS", lastBroadcast());
    }

    @Test
    public void shortFormsMapToStoredValuesAndBadValuesAreSkipped() throws Exception {
        // Spaces after commas are accepted. Expected mappings: car 0 to "n", button 2 to reply
        // "si", prompt i to voice "i", display w to show "siw", and stream 0 to "X". wave=x is
        // invalid, so "wave" is never written.
        send("car=0, shake=y, button=2, prompt=i, display=w, stream=0, duck=dP, wave=x");
        assertEquals("n", prefs().getString("car", null));
        assertTrue(prefs().getBoolean("shake", false));
        assertEquals("si", prefs().getString("reply", null));
        assertEquals("i", prefs().getString("voice", null));
        assertEquals("siw", prefs().getString("show", null));
        assertEquals("X", prefs().getString("stream", null));
        assertEquals("dP", prefs().getString("duck", null));
        assertFalse(prefs().contains("wave"));
        // The echo labels each accepted entry with the value as typed, not the stored code, ends
        // each with a space, and leaves out the rejected wave=x.
        assertEquals("Car mode=0 Shake=y Button=2 Prompt=i Show=w Stream=0 Interrupt=dP ", ShadowToast.getTextOfLatestToast());

        // A second string overwrites the first: car f becomes "af", reply s becomes "s" and show 2
        // becomes "si", while the invalid duck=z keeps the earlier "dP".
        send("car=f,reply=s,show=2,duck=z");
        assertEquals("af", prefs().getString("car", null));
        assertEquals("s", prefs().getString("reply", null));
        assertEquals("si", prefs().getString("show", null));
        assertEquals("dP", prefs().getString("duck", null));
    }

    @Test
    public void taskerFormStoresEachKeyAndCarChangeUpdatesNotification() throws Exception {
        // With a "Car dock" connection saved, the car change below is expected to broadcast
        // UPDATE_NOTIFICATION_QUIET instead of the NLS action.
        prefs().edit().putStringSet("connections", new HashSet<>(Arrays.asList("Car dock"))).commit();
        send("tasker,quiet,car=h,show=si,wave=y,shake=n,reply=0,voice=s,stream=m,duck=pP,detail=PT2");
        assertEquals("h", prefs().getString("car", null));
        assertEquals("si", prefs().getString("show", null));
        assertTrue(prefs().getBoolean("wave", false));
        assertFalse(prefs().getBoolean("shake", true));
        assertEquals("0", prefs().getString("reply", null));
        assertEquals("s", prefs().getString("voice", null));
        assertEquals("m", prefs().getString("stream", null));
        assertEquals("pP", prefs().getString("duck", null));
        // "detail=PT2" is expected to become the set of app, title and message under the key
        // "mDetail".
        assertEquals(new HashSet<>(Arrays.asList("app", "title", "message")), prefs().getStringSet("mDetail", null));
        assertEquals("hu.zenveza.notifications.UPDATE_NOTIFICATION_QUIET", lastBroadcast());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(PRO_TOAST));

        // Without "quiet", the toast is the plain echo and the last broadcast is the NLS action.
        send("tasker,stream=v");
        assertEquals("hu.zenveza.notifications.NLS", lastBroadcast());
        assertEquals("Stream=v ", ShadowToast.getTextOfLatestToast());

        // With plug-in strings disabled, "car=n" must leave the earlier "h" in place.
        prefs().edit().putBoolean("disable_tasker", true).commit();
        send("tasker,car=n");
        assertEquals("h", prefs().getString("car", null));
    }

    @Test
    public void blankEntriesKeysWithoutValuesAndNoDataAreSkipped() throws Exception {
        // An intent without any data still finishes the activity.
        assertTrue(Robolectric.buildActivity(setting.class, new Intent()).setup().get().isFinishing());
        // The empty entry between the two commas is skipped, and the entries around it still
        // apply.
        send("car=h,, show=0");
        assertEquals("h", prefs().getString("car", null));
        assertEquals("0", prefs().getString("show", null));
        // "car" with no value and "detail=" with an empty value are skipped, while the entries
        // after them still apply.
        send("tasker,car,detail=,wave=y,quiet");
        assertEquals("h", prefs().getString("car", null));
        assertTrue(prefs().getBoolean("wave", false));
    }
}
