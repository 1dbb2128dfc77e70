/*
 * Tests drive TriggerMonitoringService through system events and its status notification. event
 * plays the system's part: it broadcasts an action, runs the looper, takes the service start that
 * caused, and feeds it to the running service controller. The first test boots the service and
 * checks the alarm for the stored night trigger. It then adds a power trigger and checks that
 * connecting power applies its settings and updates the notification, and that disconnecting
 * restores the previous values. The second shows that a start with the "notification" extra alone
 * posts the status.
 */
package hu.zenveza.notifications.pro.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    /** Sends a system broadcast and, as the system would, runs the service start it causes. */
    static void event(Application app, ServiceController<TriggerMonitoringService> s, String action) throws Exception {
        // A real-time gap of just over two seconds is kept before each event.
        Thread.sleep(2100);
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        // The assertion message is the action, so a missing service start names the event that
        // failed.
        assertNotNull(action, start);
        // Replays the start with flags 0 and start id 1 into the already created service.
        s.withIntent(start).startCommand(0, 1);
    }

    static Notification status(Application app) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The status notification is looked up under id 1; null means it is not showing.
        return shadowOf(nm).getNotification(1);
    }

    @Test
    public void powerTriggerChangesSettingsNotificationAndRestores() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Only the "Power" connection is selected, and car "n" and show "0" are the values
        // expected back after the trigger ends.
        prefs.edit().putStringSet("connections", new HashSet<>(Arrays.asList("Power"))).putString("car", "n").putString("show", "0").putBoolean("central", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent boot = shadowOf(app).getNextStartedService();
        assertEquals(TriggerMonitoringService.class.getName(), boot.getComponent().getClassName());
        // The boot broadcast's own start intent is used to create and start the service.
        ServiceController<TriggerMonitoringService> s = Robolectric.buildService(TriggerMonitoringService.class, boot).create().startCommand(0, 0);
        // the stored night trigger (22:00-07:00) sets the next alarm
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(am).getNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());
        TriggerDatabase db = new TriggerDatabase(app);
        Trigger t = new Trigger();
        // The power trigger is added after the service is running, and the later events still pick
        // it up.
        t.status = 2;
        t.power = "+Plugged in";
        t.settings = "car=a,show=si";
        db.insert(t);
        db.close();
        Notification n = status(app);
        // The notification shows three actions; the first title reflects car "n" as OFF.
        assertEquals(3, n.actions.length);
        assertEquals("\uD83D\uDE98OFF", n.actions[0].title.toString());

        event(app, s, Intent.ACTION_POWER_CONNECTED);
        // Connecting power applies "car=a,show=si", and the toast shows that settings string.
        assertEquals("a", prefs.getString("car", null));
        assertEquals("si", prefs.getString("show", null));
        assertEquals("car=a,show=si", ShadowToast.getTextOfLatestToast());
        // The test sends the update broadcast itself before reading the notification again.
        app.sendBroadcast(new Intent("hu.zenveza.notifications.UPDATE_NOTIFICATION"));
        shadowOf(Looper.getMainLooper()).idle();
        n = status(app);
        // The sub text now describes car a and show si.
        assertEquals("Car mode: ON Fullscreen: Always", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("\uD83D\uDC41\uFE0FIS", n.actions[1].title.toString());

        // Disconnecting puts back the values held before the trigger fired, "n" and "0".
        event(app, s, Intent.ACTION_POWER_DISCONNECTED);
        assertEquals("n", prefs.getString("car", null));
        assertEquals("0", prefs.getString("show", null));
        s.destroy();
        // Destroying the service removes the status notification.
        assertEquals(null, status(app));
    }

    @Test
    public void firstStartAfterANotificationConditionShowsTheStatus() {
        Application app = RuntimeEnvironment.getApplication();
        // the condition editor starts the service with this extra after saving a notification condition
        Intent start = new Intent(app, TriggerMonitoringService.class).putExtra("notification", true);
        // The test stores no preferences or triggers before this start, yet the extra is enough
        // for the status to be posted.
        Robolectric.buildService(TriggerMonitoringService.class, start).create().startCommand(0, 0);
        assertNotNull(status(app));
    }
}
