/*
 * Tests the app's reaction to boot and phone-state broadcasts and to IncomingCallActivity, reading
 * the results from the shadow application's queues of started services, started activities and
 * sent broadcasts. The @After method clears the static call and speaking flags that these tests
 * set.
 */
package hu.zenveza.notifications.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import hu.zenveza.notifications.pro.triggers.TriggerMonitoringService;

@RunWith(RobolectricTestRunner.class)
public class BootAndCallTest {

    @After
    public void resetStatics() {
        // Both flags are static and are set by these tests, so they are cleared for later test
        // classes.
        TriggerMonitoringService.isSpeaking = false;
        TriggerMonitoringService.inCall = false;
    }

    @Test
    public void bootStartsMonitoringAndRingingStopsReading() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // With "central" still unset, booting starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("central", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TriggerMonitoringService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // getNextStartedService takes entries off the queue, so this second assertion means the
        // monitoring service was started again within 20 seconds of boot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(TriggerMonitoringService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A ringing state is expected to produce a broadcast with action
        // "hu.zenveza.notifications.NLS" and command "incoming_call", and to set inCall.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("hu.zenveza.notifications.NLS", last.getAction());
        assertEquals("incoming_call", last.getStringExtra("command"));
        assertTrue(TriggerMonitoringService.inCall);
    }

    @Test
    public void incomingCallActivityStartsReadingOrTellsService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TriggerMonitoringService.isRunning = false; // no reading left open by an earlier test class
        TriggerMonitoringService.isSpeaking = false;
        // The activity must be exported in the manifest.
        assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, IncomingCallActivity.class), 0).exported);
        Activity a = Robolectric.buildActivity(IncomingCallActivity.class, new Intent(app, IncomingCallActivity.class)).setup().get();
        // When nothing is being spoken, the activity finishes itself and opens FullscreenActivity.
        assertTrue(a.isFinishing());
        assertEquals(FullscreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // While speaking, no activity is opened; the service gets an "incoming_call" command
        // broadcast instead.
        TriggerMonitoringService.isSpeaking = true;
        Robolectric.buildActivity(IncomingCallActivity.class, new Intent(app, IncomingCallActivity.class)).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("incoming_call", sent.get(sent.size() - 1).getStringExtra("command"));
    }
}
