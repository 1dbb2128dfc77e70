/*
 * Robolectric tests cover the home-screen widget and its pop-up pickers. The first test stores
 * car, show and widget_bg, binds widget id 7 to TNWidgetProvider and delivers an update broadcast.
 * It then checks the rendered icons and background and which pop-up each button starts. The second
 * test opens PopUpCar directly and checks that the stored choice is highlighted, a tap saves the
 * new value and broadcasts a notification update, and the pop-up closes.
 */
package hu.zenveza.notifications.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import hu.zenveza.notifications.free.R;
import hu.zenveza.notifications.pro.util.PopUpCar;
import hu.zenveza.notifications.pro.util.PopUpShow;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void widgetShowsModesAndOpensPopUp() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("car", "s").putString("show", "0").putInt("widget_bg", 0).commit();
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager shadow = shadowOf(awm);
        // Binding ties id 7 to the provider so the shadow can later return the views built for
        // that id.
        shadow.bindAppWidgetId(7, new ComponentName(app, TNWidgetProvider.class));
        // the launcher's host asks for an update: the system broadcasts it to the provider
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{7}));
        // Idling the main looper delivers the update broadcast, so the provider has built the
        // widget before its views are read.
        shadowOf(Looper.getMainLooper()).idle();

        View widget = shadow.getViewFor(7);
        // Icons are compared by the resource they were created from: car "s" shows ic_screenoff
        // and show "0" shows ic_test.
        assertEquals(R.drawable.ic_screenoff, shadowOf(((ImageView) widget.findViewById(R.id.car)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_test, shadowOf(((ImageView) widget.findViewById(R.id.show)).getDrawable()).getCreatedFromResId());
        assertEquals(0xFF000000, ((ColorDrawable) widget.findViewById(R.id.background).getBackground()).getColor());

        // Each click starts an activity, which the shadow application queues; they are read back
        // in click order.
        widget.findViewById(R.id.sShow).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PopUpShow.class.getName(), started.getComponent().getClassName());
        widget.findViewById(R.id.sCar).performClick();
        assertEquals(PopUpCar.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void popUpMarksChoiceStoresTapAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("car", "a").commit();
        // setup() runs the activity through create, start and resume, so its option views exist
        // and are marked.
        Activity popup = Robolectric.buildActivity(PopUpCar.class, new Intent(app, PopUpCar.class)).setup().get();
        ViewGroup view = popup.findViewById(R.id.view);
        // Options are found by a view tag equal to the preference value they stand for.
        View chosen = view.findViewWithTag("a");
        assertEquals(1.0f, chosen.getAlpha(), 0f);
        // The stored choice gets full alpha 1.0 and the others 0.5, as "h" shows.
        assertEquals(0.5f, view.findViewWithTag("h").getAlpha(), 0f);

        view.findViewWithTag("n").performClick();
        assertEquals("n", prefs.getString("car", null));
        // The first broadcast after the tap is the notification update, so the stored change
        // reaches the notification.
        assertEquals("hu.zenveza.notifications.UPDATE_NOTIFICATION", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(popup.isFinishing());
    }
}
