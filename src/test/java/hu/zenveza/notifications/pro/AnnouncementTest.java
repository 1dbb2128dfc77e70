package hu.zenveza.notifications.pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

import hu.zenveza.notifications.pro.triggers.TriggerMonitoringService;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TriggerMonitoringService.isMonitoring = false;
        TriggerMonitoringService.isRunning = false;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("central", true).putString("car", "a").commit();
    }

    static StatusBarNotification post(NLService service, String pkg, int id, String title, String text) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText(text).setWhen(System.currentTimeMillis()).build();
        shadowOf(service).addActiveNotification(pkg, id, n);
        for (StatusBarNotification sbn : service.getActiveNotifications())
            if (sbn.getPackageName().equals(pkg) && sbn.getId() == id) {
                service.onNotificationPosted(sbn);
                return sbn;
            }
        return null;
    }

    static List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts == null) return null;
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(tts).getSpokenTextList();
    }

    @Test
    public void newNotificationIsSpokenWithAppNameAndText() {
        NLService service = Robolectric.setupService(NLService.class);
        post(service, "org.demo.chat", 1, "Anna", "Lunch at noon?");
        List<String> said = spoken();
        System.out.println(said);
    }
}
