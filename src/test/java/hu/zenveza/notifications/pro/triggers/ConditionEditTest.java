/*
 * A Robolectric test covers the trigger condition editor. It fakes Wi‑Fi with a saved network
 * "Home" and Bluetooth with a bonded device "CarKit", stores a trigger using both, and opens
 * ConditionEdit on its id. It checks that the fields load and that the add picker answers a power
 * condition with a Pro-only dialog. It then edits three conditions, pauses the editor and reads
 * the row back, expecting unchanged fields kept and a start of the monitoring service.
 */
package hu.zenveza.notifications.pro.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import hu.zenveza.notifications.free.R;

@RunWith(RobolectricTestRunner.class)
public class ConditionEditTest {

    @Test
    public void editorShowsConditionsListsNetworksAndSavesChanges() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiConfiguration home = new WifiConfiguration();
        // The SSID carries quotes as Wi‑Fi configurations store it, while the spinner is expected
        // to show plain Home.
        home.SSID = "\"Home\"";
        wifi.addNetwork(home);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        BluetoothDevice car = bt.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("CarKit");
        // The bonded set is where the Bluetooth spinner can find CarKit.
        shadowOf(bt).setBondedDevices(Collections.singleton(car));

        TriggerDatabase db = new TriggerDatabase(app);
        Trigger t = new Trigger();
        t.day = "Mo,Tu";
        t.time = "08:00-09:30";
        // A condition is a sign followed by a name; the wifi condition starts as "-Home" so the
        // toggle later has something to flip.
        t.wifi = "-Home";
        t.bt = "+CarKit";
        t.settings = "car=a";
        // insert returns the row id, which the editor is opened with through the "id" extra.
        long id = db.insert(t);

        Intent open = new Intent(app, ConditionEdit.class).putExtra("id", id);
        ActivityController<ConditionEdit> c = Robolectric.buildActivity(ConditionEdit.class, open).setup();
        ConditionEdit edit = c.get();
        // The stored range "08:00-09:30" is split at the dash into the from and to fields.
        assertEquals("08:00", ((TextView) edit.findViewById(R.id.from)).getText().toString());
        assertEquals("09:30", ((TextView) edit.findViewById(R.id.to)).getText().toString());
        assertEquals("Mo,Tu", ((Spinner) edit.findViewById(R.id.spinner_day)).getSelectedItem());
        assertEquals("Home", ((Spinner) edit.findViewById(R.id.spinner_wifi)).getSelectedItem());
        assertEquals("CarKit", ((Spinner) edit.findViewById(R.id.spinner_bt)).getSelectedItem());

        // the add picker offers the Pro edition
        edit.findViewById(R.id.add).performClick();
        // The add button started an activity for a result; its intent is reused to build the
        // picker itself.
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        AddTriggerPiece piece = Robolectric.buildActivity(AddTriggerPiece.class, pick).setup().get();
        // In this edition, picking the power condition shows an alert carrying the pro_only text.
        piece.findViewById(R.id.condition_power).performClick();
        assertEquals(app.getString(R.string.pro_only), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // EqualTime sets the end to the start, so "08:00-09:30" is saved as the single time
        // "08:00".
        edit.EqualTime(null);
        // The toggle flips the sign, turning "-Home" into "+Home".
        edit.findViewById(R.id.toggle_wifi).performClick();
        // Removing the Bluetooth condition clears bt to null, while day and settings stay as
        // stored.
        edit.RemoveCondition(edit.findViewById(R.id.toggle_bt));
        // The editor saves on pause, so the row is read back only afterwards.
        c.pause();
        Trigger saved = db.findById(id);
        assertEquals("Mo,Tu", saved.day);
        assertEquals("08:00", saved.time);
        assertEquals("+Home", saved.wifi);
        assertEquals(null, saved.bt);
        assertEquals("car=a", saved.settings);
        // Saving also starts TriggerMonitoringService, found by its class name ending.
        assertTrue(shadowOf(edit).getNextStartedService().getComponent().getClassName().endsWith("TriggerMonitoringService"));
        db.close();
    }
}
