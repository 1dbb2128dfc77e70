/*
 * Robolectric tests check two things: how the launcher hands this app's default preferences to an
 * installed Pro package, and which preference file the backup agent covers. startWithProSignedBy
 * gives this app a fixed signature and installs a fake Pro package signed with a chosen key. It
 * then starts the launcher, delivers the broadcasts the app addressed to itself by hand, and
 * returns whatever was then broadcast to Pro. The two transfer tests differ only in whether the
 * two signatures match. The backup test builds the agent named in the application info and reads,
 * by reflection, the preference groups its helper was given.
 */
package hu.zenveza.notifications.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.backup.BackupAgentHelper;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import hu.zenveza.notifications.free.R;

@RunWith(RobolectricTestRunner.class)
public class TransferAndBackupTest {

    /**
     * Broadcasts count as sent to Pro when Intent.getPackage equals this name.
     */
    static final String PRO = "hu.zenveza.notifications.pro";

    /** Intents sent to the Pro package after the launcher starts this app with Pro installed under the given key. */
    static List<Intent> startWithProSignedBy(String key) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        // The app is signed "0a0b", so a Pro package signed "0a0b" matches and one signed "0c0d"
        // does not.
        spm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0a0b")};
        PackageInfo pro = new PackageInfo();
        pro.packageName = PRO;
        pro.signatures = new Signature[]{new Signature(key)};
        // Once installed, package manager lookups for the Pro package name find this PackageInfo
        // with its signature.
        spm.installPackage(pro);

        // Robolectric hands a broadcast to every matching receiver whatever package it names, so the
        // test plays the system's routing: the app's own receiver leaves the loop and gets only what
        // is addressed to this package.
        Intent action = new Intent("hu.zenveza.notifications.TransferPreferences");
        for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(action)) app.unregisterReceiver(r);
        Activity settings = LauncherTest.startLauncher();
        // Finishing at once is what the launcher does when it hands over; the first test later
        // shows it stays open once intro is stored.
        assertTrue(settings.isFinishing());
        // A copy is walked so that broadcasts the receivers send while running do not change the
        // list under iteration.
        for (Intent sent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (!app.getPackageName().equals(sent.getPackage())) continue;
            // Each receiver the package manager lists for the intent is made fresh by reflection
            // and run at once on this thread, in place of the system's delivery.
            for (ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(sent, 0)) {
                ((BroadcastReceiver) Class.forName(ri.activityInfo.name).newInstance()).onReceive(app, sent);
            }
        }
        // Read after the replay, so broadcasts the receivers sent to Pro are included; with a
        // mismatched signature the list stays empty.
        List<Intent> toPro = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (PRO.equals(i.getPackage())) toPro.add(i);
        }
        return toPro;
    }

    @Test
    public void proSignedAlikeReceivesAllPreferences() throws Exception {
        // A known preference is stored so its value can be found in the transferred payload.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("car", "s").commit();
        List<Intent> toPro = startWithProSignedBy("0a0b");
        // Exactly one broadcast reaches Pro, carrying every preference at once.
        assertEquals(1, toPro.size());
        assertEquals("hu.zenveza.notifications.TransferPreferences", toPro.get(0).getAction());
        // The preferences travel as a Serializable map under "prefs", keyed by preference name, so
        // "car" maps back to "s".
        Map<?, ?> sent = (Map<?, ?>) toPro.get(0).getSerializableExtra("prefs");
        assertEquals("s", sent.get("car"));
        Application app = RuntimeEnvironment.getApplication();
        // With intro set to R.integer.intro, starting the launcher again must leave it open
        // instead of handing over a second time.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("intro", app.getResources().getInteger(R.integer.intro)).commit();
        assertFalse("handed over again", LauncherTest.startLauncher().isFinishing());
    }

    @Test
    public void proSignedOtherwiseReceivesNothing() throws Exception {
        // The app is signed "0a0b" and Pro "0c0d", so nothing is sent to Pro.
        assertEquals(0, startWithProSignedBy("0c0d").size());
    }

    @Test
    public void backupAgentBacksUpDefaultPreferences() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("car", "s").commit();
        // The agent class is taken from backupAgentName, so the test follows whatever agent the
        // application declares.
        BackupAgentHelper agent = (BackupAgentHelper) Class.forName(app.getApplicationInfo().backupAgentName).newInstance();
        // create() runs the agent's onCreate, where its helpers get registered.
        BackupAgentController.of(agent).create();
        // Robolectric's native backup writes nothing, so the test reads which preference files the helper was given
        Map<String, ?> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        // The helper sits in the dispatcher's map under "defaultPrefs"; mPrefGroups lists the
        // preference file names it backs up.
        String[] groups = ReflectionHelpers.getField(helpers.get("defaultPrefs"), "mPrefGroups");
        assertEquals(1, groups.length);
        // The only group names an XML file that exists, and the commit above wrote the default
        // preferences file, tying the group to real data.
        assertTrue(new File(app.getDataDir(), "shared_prefs/" + groups[0] + ".xml").exists());
    }
}
