/*
 * Drives the full-screen reading activity into a covered proximity sensor and checks which
 * screen-off route it takes, chosen by the stored "devmanoff2" value. The setup method grants
 * notification-listener access through the secure setting and registers a shadow proximity sensor.
 * readIntoPocket then stores the mode, starts the activity and delivers the sensor reading. Mode
 * "d" is expected to lock the keyguard when the device admin is active and to show a toast when it
 * is not. Mode "s" is expected to shorten the system screen timeout and put it back, or to open
 * SettingsActivity when writing settings is denied.
 */
package hu.zenveza.notifications.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockTest {
    Application app;
    Sensor proximity;

    @Before
    public void notificationAccessAndProximitySensor() {
        app = RuntimeEnvironment.getApplication();
        // Lists NLService as an enabled notification listener, the same secure-setting entry that
        // is written when the user grants notification access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NLService.class).flattenToString());
        // The sensor is registered before any activity starts, so a proximity-sensor lookup made
        // while the activity starts up can find it.
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(proximity);
    }

    /** A reading as the trigger code starts it; the phone then goes into a pocket. */
    ActivityController<FullscreenActivity> readIntoPocket(String deviceMode) {
        // commit() writes synchronously, so the mode is stored before the activity is created.
        SettingsScreenTest.prefs().edit().putString("devmanoff2", deviceMode).commit();
        Intent reading = new Intent(app, FullscreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() runs create, start and resume, so a sensor listener registered during start-up
        // is in place before the event below is sent.
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class, reading).setup();
        // A distance of 0 means something covers the sensor; the shadow hands the event to every
        // registered listener on this thread.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());
        return controller;
    }

    @Test
    public void deviceAdminLocksTheScreen() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, Darclass.class));
        ActivityController<FullscreenActivity> reading = readIntoPocket("d");
        // With Darclass active as device admin, mode "d" is expected to have locked the keyguard
        // by the time readIntoPocket returns.
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        // Runs the rest of the lifecycle so the activity's pause, stop and destroy code also
        // executes inside the test.
        reading.pause().stop().destroy();
    }

    @Test
    public void withoutTheAdminOnlyAToastTellsTheScreenCannotBeLocked() {
        ActivityController<FullscreenActivity> reading = readIntoPocket("d");
        assertFalse(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertEquals(app.getString(hu.zenveza.notifications.free.R.string.device_admin_off), ShadowToast.getTextOfLatestToast());
        reading.pause().stop().destroy();
    }

    @Test
    public void screenTimeoutIsShortenedAndRestoredOrSettingsOpenWithoutPermission() {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        ActivityController<FullscreenActivity> reading = readIntoPocket("s");
        // After the covered reading, the stored timeout is expected to be 57 instead of the 60000
        // written above.
        assertEquals(57, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        // Advancing the main looper by 65 ms runs the delayed restore. The value must then be back
        // at 60000, and the keyguard stays unlocked because mode "s" does not lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(65));
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        assertFalse(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        reading.pause().stop().destroy();

        // Denies WRITE_SETTINGS through AppOps. The second reading is then expected to start
        // SettingsActivity and leave the timeout at 60000.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        reading = readIntoPocket("s");
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(reading.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
    }
}
