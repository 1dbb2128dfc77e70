/*
 * Tests cover the trigger list screen and how long a database cursor stays usable. The first
 * selects two connections, opens the list from the settings screen and expects three rows. It then
 * drives drag-and-drop, the summary toggle, the quiet switch, the options menu, export and import,
 * and the new button, whose empty trigger disappears when the list closes. The second checks that
 * a cursor from one TriggerDatabase still counts rows after another instance has been used and
 * closed.
 */
package hu.zenveza.notifications.pro.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;

import hu.zenveza.notifications.free.R;
import hu.zenveza.notifications.pro.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class TriggerListTest {

    /**
     * Rows are indexed by child position, so this works only while every row is laid out on
     * screen.
     */
    static String rowText(DynamicListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Builds the touch point 5 px inside the row's left edge and at its vertical middle, relative
     * to v: a row at window y 300 and 80 px high, in a list at y 100, gives y 240.
     */
    static void touch(View v, int action, View row) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        int[] base = new int[2];
        v.getLocationInWindow(base);
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                at[0] - base[0] + 5, at[1] - base[1] + row.getHeight() / 2, 0);
        v.dispatchTouchEvent(e);
    }

    @Test
    public void listShowsEasyTriggersAndItsControlsWork() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With these two connections the list is expected to show an audio jack row and an
        // any-audio-device row after the night row.
        prefs.edit().putStringSet("connections", new HashSet<>(Arrays.asList("Wired headset", "Bluetooth headset"))).commit();

        // intro is set to R.integer.intro, the state in which the launcher stays open on the
        // settings screen.
        prefs.edit().putInt("intro", app.getResources().getInteger(R.integer.intro)).commit();
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Preference entry = settings.findPreference("triggers");
        // The preference's click listener is called directly and starts the activity read next.
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(TriggerList.class.getName(), open.getComponent().getClassName());
        ActivityController<TriggerList> c = Robolectric.buildActivity(TriggerList.class, open).setup().visible();
        TriggerList list = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        DynamicListView lv = list.listView;
        // Three rows: the night trigger and the two connection rows.
        assertEquals(3, lv.getChildCount());
        // The night row shows its time range with a line break before the end time.
        assertEquals("22:00\n-07:00", rowText(lv, 0, R.id.condition_text_0));
        assertEquals("n", rowText(lv, 0, R.id.setting_text_0));
        assertEquals("+Audio jack,", rowText(lv, 1, R.id.condition_text_0));
        assertEquals("30s", rowText(lv, 1, R.id.summary_text));
        assertEquals("+Any audio device", rowText(lv, 2, R.id.condition_text_0));
        assertEquals("35s", rowText(lv, 2, R.id.summary_text));
        // Opening the list starts the monitoring service.
        assertEquals(TriggerMonitoringService.class.getName(), shadowOf(list).getNextStartedService().getComponent().getClassName());

        // drag the Bluetooth row by its handle onto the headset row
        View handle = lv.getChildAt(2).findViewById(R.id.handle);
        // Down on the Bluetooth row's handle, move to the headset row's handle, and up there,
        // which swaps the two rows.
        touch(lv, MotionEvent.ACTION_DOWN, handle);
        touch(lv, MotionEvent.ACTION_MOVE, lv.getChildAt(1).findViewById(R.id.handle));
        touch(lv, MotionEvent.ACTION_UP, lv.getChildAt(1).findViewById(R.id.handle));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+Any audio device", rowText(lv, 1, R.id.condition_text_0));
        assertEquals("+Audio jack,", rowText(lv, 2, R.id.condition_text_0));

        // the summary button toggles the delay off
        lv.getChildAt(1).findViewById(R.id.summary).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The delay text becomes INVISIBLE rather than GONE, so the row keeps its layout.
        assertEquals(View.INVISIBLE, lv.getChildAt(1).findViewById(R.id.summary_text).getVisibility());

        list.findViewById(R.id.swQuiet).performClick();
        // The quiet switch writes trigger_toast as false.
        assertFalse(prefs.getBoolean("trigger_toast", true));

        // The PopupMenu only provides an empty Menu for the list to fill with its options.
        Menu menu = new PopupMenu(list, lv).getMenu();
        list.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.action_disable, 0);
        assertTrue(prefs.getBoolean("disable_triggers", false));
        // Export starts a chooser wrapping a send intent; the text is checked for the night
        // trigger's time field.
        list.Export(menu.getItem(0));
        Intent chooser = shadowOf(list).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("|22:00-07:00|"));
        list.Import(menu.getItem(1));
        // Import in this edition shows an alert mentioning Pro.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Pro"));

        // "new" adds an empty trigger and opens its condition editor; closing the list drops it
        View newButton = ((android.view.ViewGroup) lv.getParent()).getChildAt(2);
        newButton.performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(ConditionEdit.class.getName(), edit.getComponent().getClassName());
        TriggerDatabase db = new TriggerDatabase(app);
        // The new empty trigger makes the three rows four.
        assertEquals(4, db.queryAll().getCount());
        c.pause().stop().destroy();
        // Closing the list removes the empty trigger again, back to three rows.
        assertEquals(3, db.queryAll().getCount());
        db.close();
    }

    @Test
    public void listCursorOutlivesOtherUsersOfTheDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        TriggerDatabase list = new TriggerDatabase(app);
        // insert() with no trigger adds an empty row and returns its id.
        long id = list.insert();
        // The cursor is opened before the other uses below, which must not invalidate it.
        Cursor rows = list.queryAll();
        // the list's own buttons and, meanwhile, the monitoring service use the database
        list.setSummary(id, 5);
        TriggerDatabase service = new TriggerDatabase(app);
        service.describe();
        // Closing the second instance must leave the first instance's open cursor usable.
        service.close();
        assertEquals(1, rows.getCount());
        list.close();
    }
}
