/*
 * Robolectric tests for the trigger rules: helpers insert trigger rows and set the static fields
 * of TriggerHelper to describe a device situation, then the condition from buildCondition is
 * passed to TriggerDatabase.applyReadout or consumeActive and the returned setting strings are
 * compared. Other tests run the SettingsEdit activity lifecycle, feed Bluetooth connect and
 * disconnect intents to TriggerReceiver, and make a full applyTriggers pass fail. TriggerHelper
 * state is static and carries over between calls, so each test calls state before building a
 * condition.
 */
package hu.zenveza.notifications.pro.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Parcel;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import hu.zenveza.notifications.free.R;
import hu.zenveza.notifications.pro.NotifyUtils;

@RunWith(RobolectricTestRunner.class)
public class TriggerRulesTest {

    /**
     * Fixed array passed as the second argument of applyReadout; the strings consumeActive gives
     * back in the second test depend on what is stored with it.
     */
    static final String[] readout = {"n", "0", "n", "n", "0", "v", "s", "d", "P"};

    /**
     * Fills exactly one condition column; any column name not listed falls through to
     * notification. The settings string doubles as a tag in the first test, and the returned id is
     * what findById and the SettingsEdit intent use.
     */
    static long add(TriggerDatabase db, int status, String column, String value, String settings, int summary) {
        Trigger t = new Trigger();
        t.status = status;
        t.settings = settings;
        t.summary = summary;
        switch (column) {
            case "day": t.day = value; break;
            case "time": t.time = value; break;
            case "wifi": t.wifi = value; break;
            case "bt": t.bt = value; break;
            case "power": t.power = value; break;
            case "plug": t.plug = value; break;
            default: t.notification = value;
        }
        return db.insert(t);
    }

    /**
     * Clearing the active triggers first makes each call independent of the previous one; the
     * result becomes a set so order and duplicates don't matter to the assertions.
     */
    static Set<String> matching(TriggerDatabase db) {
        db.clearActive();
        return new HashSet<>(db.applyReadout(TriggerHelper.buildCondition(), readout));
    }

    /**
     * time must be "HH:MM": substring(0, 2) gives the hour and substring(3) the minute, so "06:59"
     * becomes 6 and 59. A null bt gives an empty device list, gmail is always a current
     * notification app, and positive decides whether it is also in the positive list.
     */
    static void state(int day, String time, String wifi, String bt, boolean audio, boolean power, boolean headset, boolean positive) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_WEEK, day);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
        c.set(Calendar.MINUTE, Integer.parseInt(time.substring(3)));
        // Only day, hour and minute are set, so the other calendar fields keep the current time.
        TriggerHelper.calendar = c;
        TriggerHelper.wifiSsid = wifi;
        TriggerHelper.btDevices = new LinkedList<>(bt == null ? Arrays.<String>asList() : Arrays.asList(bt));
        TriggerHelper.bluetoothAudio = audio;
        TriggerHelper.powerConnected = power;
        TriggerHelper.wiredHeadset = headset;
        TriggerHelper.deskDock = false;
        TriggerHelper.carDock = false;
        TriggerHelper.notificationApps = new LinkedList<>(Arrays.asList("gmail"));
        TriggerHelper.positiveNotificationApps = new LinkedList<>(positive ? Arrays.asList("gmail") : Arrays.<String>asList());
    }

    @Test
    public void conditionsSelectMatchingTriggersOfEachKind() {
        TriggerDatabase db = new TriggerDatabase(RuntimeEnvironment.getApplication());
        // Each row is column, condition value, tag; the tag is stored as settings so matching
        // returns the tags of the triggers that fire.
        String[][] rows = {
                {"day", "Mo,Tu", "d+"}, {"day", "Sa", "d-"},
                {"time", "08:00-09:00", "t+"}, {"time", "22:00-07:00", "tn"}, {"time", "08:30", "t="},
                {"wifi", "+Home", "w+"}, {"wifi", "-Home", "w-"}, {"wifi", "+Any network", "wa"},
                {"bt", "+CarKit,Phone", "b+"}, {"bt", "-CarKit", "b-"}, {"bt", "+Any audio device", "ba"}, {"bt", "-Any device", "bn"},
                {"bt", "+Any audio device,Watch", "ba2"}, {"bt", "+Any device,Watch", "bd"},
                {"power", "+Plugged in", "p+"}, {"power", "-Unplugged", "p-"},
                {"plug", "+Audio jack", "j+"}, {"plug", "-Audio jack", "j-"},
                {"notification", "+gmail", "n+"}, {"notification", "-gmail", "n-"}};
        for (String[] r : rows)
            add(db, 1, r[0], r[1], r[2], -1);

        // Monday 08:30 falls in 08:00-09:00 and equals 08:30; CarKit connected without audio
        // matches the named list and any device but not the audio rule.
        state(Calendar.MONDAY, "08:30", "Home", "CarKit", false, true, true, true);
        assertEquals(new HashSet<>(Arrays.asList("d+", "t+", "t=", "w+", "wa", "b+", "bd", "p+", "j+", "n+")), matching(db));

        // Saturday 23:00 lies in the range 22:00-07:00 that wraps past midnight; with no Bluetooth
        // device only the negative rules b- and bn hold.
        state(Calendar.SATURDAY, "23:00", "@@NO@WIFI@@", null, false, false, false, false);
        assertEquals(new HashSet<>(Arrays.asList("d-", "tn", "t=", "w-", "b-", "bn", "p-", "j-", "n-")), matching(db));

        // 06:59 is still inside 22:00-07:00; Phone with audio on satisfies b+, b- (CarKit absent),
        // both audio rules and bd, while the unknown network Work matches wa and w-.
        state(Calendar.SATURDAY, "06:59", "Work", "Phone", true, false, false, false);
        assertEquals(new HashSet<>(Arrays.asList("d-", "tn", "w-", "wa", "b+", "b-", "ba", "ba2", "bd", "p-", "j-", "n-")), matching(db));
        db.close();
    }

    @Test
    public void applyReadoutStoresEarlierSettingsAndConsumeActiveGivesThemBack() {
        TriggerDatabase db = new TriggerDatabase(RuntimeEnvironment.getApplication());
        // Rows are inserted in this order with statuses 2, 1, -2, 2, so the last one comes after
        // the negative status.
        add(db, 2, "power", "+Plugged in", "car=a", -1);
        add(db, 1, "power", "+Plugged in", "show=si,wave=y", 4);
        add(db, -2, "power", "+Plugged in", "detail=PTA", -1);
        add(db, 2, "power", "+Plugged in", "voice=x", -1);
        state(Calendar.MONDAY, "08:30", "Home", null, false, true, false, false);
        String on = TriggerHelper.buildCondition();
        // a negative status stops the list; a summary delay is added to the settings
        assertEquals(Arrays.asList("car=a", "show=si,wave=y,summary=4", "detail=PTA"), db.applyReadout(on, readout));
        // the summary re-check reports a pending summary with null
        assertNull(db.applyReadout(on, null));
        // The triggers that just applied are still true under the same condition, so nothing is
        // given back.
        assertEquals(Arrays.asList(), db.consumeActive(on));

        state(Calendar.MONDAY, "08:30", "Home", null, false, false, false, false);
        String off = TriggerHelper.buildCondition();
        // only status 2 triggers give back what they replaced, again stopping at a negative status
        assertEquals(Arrays.asList("car=n,readout=1", "detail=P,readout=1"), db.consumeActive(off));
        // A second call with the same condition returns nothing, so replaced values are given back
        // only once.
        assertEquals(Arrays.asList(), db.consumeActive(off));
        // The parse and encode round trip is not the identity: the letters come back in a
        // different order, as asserted.
        assertEquals("PT2SFEA", TriggerHelper.encodeDetails(NotifyUtils.parseDetails("PT2SEFA")));
        db.close();
    }

    @Test
    public void settingsEditorWritesSettingStrings() {
        Application app = RuntimeEnvironment.getApplication();
        // These preference values are what a trigger with no settings picks up: car "s" and wave
        // false, written as wave=n.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("car", "s").putBoolean("wave", false).commit();
        TriggerDatabase db = new TriggerDatabase(app);
        long full = add(db, 1, "plug", "+Audio jack", "show=si,wave=n,shake=y,stream=m,detail=PT", -1);
        long fresh = add(db, 1, "plug", "+Audio jack", null, -1);

        // Opening, closing and reopening the editor must leave an existing settings string exactly
        // as stored.
        ActivityController<SettingsEdit> c = Robolectric.buildActivity(SettingsEdit.class, new Intent(app, SettingsEdit.class).putExtra("id", full)).setup();
        c.pause().stop().destroy();
        c = Robolectric.buildActivity(SettingsEdit.class, new Intent(app, SettingsEdit.class).putExtra("id", full)).setup();
        c.pause();
        assertEquals("show=si,wave=n,shake=y,stream=m,detail=PT", db.findById(full).settings);

        // a new trigger starts from the current preferences for the setting picked
        c = Robolectric.buildActivity(SettingsEdit.class, new Intent(app, SettingsEdit.class).putExtra("id", fresh)).setup();
        // The checkbox id is passed as the result code; each call adds that setting from the
        // preferences in the order picked.
        c.get().onActivityResult(1, R.id.cbCar, null);
        c.get().onActivityResult(1, R.id.cbWave, null);
        c.pause();
        assertEquals("car=s,wave=n", db.findById(fresh).settings);
        db.close();
    }

    /**
     * The name is set only when given, so a null name leaves the shadow device without one.
     */
    static BluetoothDevice device(String address, String name, int deviceClass) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        if (name != null) shadowOf(d).setName(name);
        Parcel p = Parcel.obtain();
        p.writeInt(deviceClass);
        // Rewinding is needed because createFromParcel reads from the current position, which
        // after writeInt sits past the class value.
        p.setDataPosition(0);
        shadowOf(d).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(p));
        return d;
    }

    @Test
    public void bluetoothEventsKeepTheConnectedDevices() {
        Application app = RuntimeEnvironment.getApplication();
        TriggerDatabase db = new TriggerDatabase(app);
        add(db, 1, "bt", "+Anna's Buds", "named", -1);
        state(Calendar.MONDAY, "08:30", "Home", null, false, false, false, false);
        // A trigger keyed on this exact device name matches only while the device is connected.
        BluetoothDevice buds = device("00:11:22:33:44:55", "Anna's Buds", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES);

        // the receiver the monitoring service registers for Bluetooth connections
        new TriggerReceiver().onReceive(app, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, buds));
        assertEquals(new HashSet<>(Arrays.asList("named")), matching(db));
        new TriggerReceiver().onReceive(app, new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, buds));
        assertEquals(new HashSet<>(), matching(db));
        db.close();
    }

    @Test
    public void devicesWithDoubledQuotesOrNoNameConnect() {
        Application app = RuntimeEnvironment.getApplication();
        TriggerDatabase db = new TriggerDatabase(app);
        add(db, 1, "bt", "+Any device", "any", -1);
        state(Calendar.MONDAY, "08:30", "Home", null, false, false, false, false);
        // The name holds two apostrophes in a row; connecting and disconnecting must still work
        // for an any-device trigger.
        BluetoothDevice named = device("00:11:22:33:44:66", "Bo''s Phone", BluetoothClass.Device.PHONE_SMART);
        new TriggerReceiver().onReceive(app, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, named));
        assertEquals(new HashSet<>(Arrays.asList("any")), matching(db));
        new TriggerReceiver().onReceive(app, new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, named));
        assertEquals(new HashSet<>(), matching(db));

        // a device whose name is not known yet still counts as a connected device
        BluetoothDevice unnamed = device("00:11:22:33:44:77", null, BluetoothClass.Device.PHONE_SMART);
        new TriggerReceiver().onReceive(app, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, unnamed));
        assertEquals(new HashSet<>(Arrays.asList("any")), matching(db));
        db.close();
    }

    @Test
    public void aFailedPassReleasesTheTriggerLock() {
        Application app = RuntimeEnvironment.getApplication();
        TriggerDatabase db = new TriggerDatabase(app);
        // summary=x is not a number, which makes the pass throw NumberFormatException; the
        // database is closed first so the pass uses its own connection.
        add(db, 1, "power", "+Plugged in", "car=a,summary=x", -1);
        db.close();
        state(Calendar.MONDAY, "08:30", "Home", null, false, true, false, false);
        try {
            TriggerHelper.applyTriggers(app);
            // Reached only if no exception was thrown, which fails the test.
            fail();
        } catch (NumberFormatException e) {
        }
        // a held lock would make every later pass wait for ever
        assertFalse(TriggerHelper.busy);
    }
}
