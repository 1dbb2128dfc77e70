/*
 * Exercises the automation plug-in through its edit activity, opened the way the host opens it,
 * and through the broadcast that applies a stored setting string. The edit screen is expected to
 * show controls for the entries in the stored bundle and to return the bundle and a blurb when
 * finished. It is expected to return nothing when cancelled or when a new setting is left empty. A
 * fire broadcast is expected to start the setting activity with the string, prefixed by "tasker,",
 * as its data. The tests expect TaskerBundle.isValidBundle to reject null, a missing or empty
 * message, a missing or non-int version code, and any extra key.
 */
package hu.zenveza.notifications.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import hu.zenveza.notifications.free.R;
import hu.zenveza.notifications.pro.tasker.plugin.TaskerBundle;
import hu.zenveza.notifications.pro.triggers.AddTriggerPiece;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class TaskerPluginTest {

    /**
     * Extra keys the plug-in host uses for the stored bundle and for the short text it displays.
     */
    static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

    /** Opens the plug-in's edit screen as the host does, with the bundle it stored before (or none). */
    static ActivityController<? extends Activity> edit(Bundle stored) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app's own edit activity. The breadcrumb is the
        // host's path, which the screen shows in its subtitle.
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").setPackage(app.getPackageName())
                .putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Task");
        if (stored != null) intent.putExtra(EXTRA_BUNDLE, stored);
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() runs through resume, so the controls are filled from the bundle before the test
        // looks at them.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void editWithStoredBundleReturnsBundleAndBlurb() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity a = edit(TaskerBundle.buildBundle(app, "quiet,car=a,stream=v")).get();
        // The stored message names car and stream, so the car row is shown, while show, which the
        // message lacks, stays hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.cbCar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.cbShow).getVisibility());
        assertEquals(3, ((Spinner) a.findViewById(R.id.sCar)).getSelectedItemPosition()); // n h s a af
        // Although the message contains "quiet", the switch is expected to be off here; a new
        // setting starts with it on.
        assertFalse(((Switch) a.findViewById(R.id.swQuiet)).isChecked());

        // The result is read after finish(), by which point the screen is expected to have set it.
        a.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        Bundle bundle = result.getBundleExtra(EXTRA_BUNDLE);
        assertTrue(TaskerBundle.isValidBundle(bundle));
        assertEquals("quiet,car=a,stream=v", bundle.getString(TaskerBundle.EXTRA_STRING_MESSAGE));
        // A message this short is used as the blurb unchanged.
        assertEquals("quiet,car=a,stream=v", result.getStringExtra(EXTRA_BLURB));
    }

    @Test
    public void newSettingOffersPickerAndDontSaveReturnsNothing() throws Exception {
        Activity a = edit(null).get();
        assertEquals(View.GONE, a.findViewById(R.id.cbShow).getVisibility());
        assertTrue(((Switch) a.findViewById(R.id.swQuiet)).isChecked());
        // "add" is expected to open AddTriggerPiece for a result, passing the setting layout as
        // the "layout" extra.
        a.findViewById(R.id.add).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(AddTriggerPiece.class.getName(), picker.getComponent().getClassName());
        assertEquals(R.layout.trigger_add_setting, picker.getIntExtra("layout", 0));
        a.finish();
        // A new setting with nothing added yields no result intent.
        assertNull(shadowOf(a).getResultIntent());

        // buildBundle takes any Context, so the previous activity serves here.
        a = edit(TaskerBundle.buildBundle(a, "car=n")).get();
        // The subtitle joins the breadcrumb "Task" and the plug-in name with " > ".
        assertEquals("Task > " + a.getString(R.string.plugin_name), a.getActionBar().getSubtitle().toString());
        // The don't-save item must finish with RESULT_CANCELED and no data, even though a valid
        // bundle was loaded.
        assertTrue(shadowOf(a).clickMenuItem(R.id.twofortyfouram_locale_menu_dontsave));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getResultIntent());
    }

    @Test
    public void longSettingKeepsWholeMessageInBundleAndCutsBlurb() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This message is longer than the maximum blurb length read from resources.
        String message = "quiet,car=af,show=siw,wave=y,shake=n,reply=si,voice=0,duck=kK,stream=m,detail=PT2";
        Activity a = edit(TaskerBundle.buildBundle(app, message)).get();
        a.finish();
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(message, result.getBundleExtra(EXTRA_BUNDLE).getString(TaskerBundle.EXTRA_STRING_MESSAGE));
        int max = app.getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);
        // Only the blurb is cut, to exactly its first max characters; the bundle keeps the full
        // message.
        assertEquals(message.substring(0, max), result.getStringExtra(EXTRA_BLURB));
    }

    @Test
    public void fireAppliesBundleThroughSettingUnlessTaskerDisabled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").setPackage(app.getPackageName())
                .putExtra(EXTRA_BUNDLE, TaskerBundle.buildBundle(app, "quiet,car=s,detail=TS"));
        // The receiver is found through the manifest by action and package, and idling delivers
        // the broadcast on the main looper.
        app.sendBroadcast(fire);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(setting.class.getName(), started.getComponent().getClassName());
        // The stored message arrives prefixed with "tasker,", so the setting activity treats it as
        // the plug-in form.
        assertEquals("tasker,quiet,car=s,detail=TS", started.getDataString());
        // Robolectric records started activities without running them, so the test runs the
        // setting activity itself.
        Robolectric.buildActivity(setting.class, started).setup();
        assertEquals("s", prefs().getString("car", null));
        // "detail=TS" is expected to store title and ticker under "mDetail".
        assertEquals(new HashSet<>(Arrays.asList("title", "ticker")), prefs().getStringSet("mDetail", null));

        // With disable_tasker set, the fire still starts the setting activity, which must then
        // leave car at "s".
        prefs().edit().putBoolean("disable_tasker", true).commit();
        app.sendBroadcast(new Intent(fire).putExtra(EXTRA_BUNDLE, TaskerBundle.buildBundle(app, "car=n")));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(setting.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals("s", prefs().getString("car", null));
    }

    @Test
    public void onlyExactlyMessageAndIntVersionMakeAValidBundle() {
        Bundle good = TaskerBundle.buildBundle(RuntimeEnvironment.getApplication(), "car=n");
        assertTrue(TaskerBundle.isValidBundle(good));
        assertFalse(TaskerBundle.isValidBundle(null));
        // Each case starts from a copy of the valid bundle and breaks it in exactly one way.
        Bundle b = new Bundle(good);
        b.remove(TaskerBundle.EXTRA_STRING_MESSAGE);
        assertFalse(TaskerBundle.isValidBundle(b));
        b = new Bundle(good);
        b.remove(TaskerBundle.EXTRA_INT_VERSION_CODE);
        assertFalse(TaskerBundle.isValidBundle(b));
        b = new Bundle(good);
        b.putString("other", "x");
        assertFalse(TaskerBundle.isValidBundle(b));
        b = new Bundle(good);
        b.putString(TaskerBundle.EXTRA_STRING_MESSAGE, "");
        assertFalse(TaskerBundle.isValidBundle(b));
        b = new Bundle(good);
        b.putString(TaskerBundle.EXTRA_INT_VERSION_CODE, "1");
        assertFalse(TaskerBundle.isValidBundle(b));
    }
}
