/*
 * Tests cover the per-trigger settings editor and the summary delay editor. The first opens
 * SettingsEdit on a trigger with an audio jack condition and "car=n,show=s". It checks which
 * checkboxes show and which spinner positions load, changes car, removes show and reads the saved
 * string. The second reaches SummaryEdit from the trigger list's summary button, checks how a
 * stored -8 is shown, and saves a new value on pause.
 */
package hu.zenveza.notifications.pro.triggers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import hu.zenveza.notifications.free.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsEditTest {

    @Test
    public void settingsLoadIntoSpinnersAndSaveBack() {
        Application app = RuntimeEnvironment.getApplication();
        TriggerDatabase db = new TriggerDatabase(app);
        Trigger t = new Trigger();
        t.plug = "+Audio jack";
        t.settings = "car=n,show=s";
        long id = db.insert(t);

        Intent open = new Intent(app, SettingsEdit.class).putExtra("id", id);
        ActivityController<SettingsEdit> c = Robolectric.buildActivity(SettingsEdit.class, open).setup();
        SettingsEdit edit = c.get();
        Spinner car = edit.findViewById(R.id.sCar);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.cbCar).getVisibility());
        // For this trigger, cbCar is visible and cbWave is gone.
        assertEquals(View.GONE, edit.findViewById(R.id.cbWave).getVisibility());
        assertEquals(0, car.getSelectedItemPosition());
        // car "n" loads as position 0 and show "s" as position 2.
        assertEquals(2, ((Spinner) edit.findViewById(R.id.sShow)).getSelectedItemPosition());
        // Position 3 is saved as car "a", as the result below shows.
        car.setSelection(3);
        // Removing the show setting drops it from the string entirely.
        edit.RemoveCondition(edit.findViewById(R.id.sShow));
        c.pause();
        // Only the car setting is left, and it is written on pause.
        assertEquals("car=a", db.findById(id).settings);
        db.close();
    }

    @Test
    public void summaryDelayOpensFromListAndSavesSeekBar() {
        Application app = RuntimeEnvironment.getApplication();
        TriggerDatabase db = new TriggerDatabase(app);
        Trigger t = new Trigger();
        t.bt = "+Any audio device";
        // A stored summary of -8 is expected to show as seek bar progress 7.
        t.summary = -8;
        long id = db.insert(t);

        // visible() and idling let the list lay out its row, so getChildAt(0) exists.
        TriggerList list = Robolectric.buildActivity(TriggerList.class, new Intent(app, TriggerList.class)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Here the summary click starts an activity, whose intent is then used to build
        // SummaryEdit.
        list.listView.getChildAt(0).findViewById(R.id.summary).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        ActivityController<SummaryEdit> c = Robolectric.buildActivity(SummaryEdit.class, open).setup();
        SeekBar bar = c.get().findViewById(R.id.seekBar);
        assertEquals(7, bar.getProgress());
        bar.setProgress(12);
        c.pause();
        // The progress of 12 is stored as summary 12 once the editor pauses.
        assertEquals(12, db.findById(id).summary);
        db.close();
    }
}
