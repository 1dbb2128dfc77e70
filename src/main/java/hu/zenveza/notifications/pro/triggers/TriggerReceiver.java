/*
 * Handles the system broadcasts chosen by TriggerMonitoringService and stores what they report,
 * such as power, dock, headset, Bluetooth devices and Wi-Fi changes, in static fields of
 * TriggerHelper. After a relevant event it starts TriggerMonitoringService, which re-evaluates the
 * triggers. Unrelated actions, unchanged Wi-Fi and an audio Bluetooth disconnect return without
 * starting the service at once; the disconnect instead schedules a delayed re-check.
 */
package hu.zenveza.notifications.pro.triggers;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;

public class TriggerReceiver extends BroadcastReceiver {
    private String logTag = this.getClass().getSimpleName();
    private Context context = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context is kept in a field so the delayed runnable below can still use it after
        // onReceive has returned.
        this.context = context;

        String action = intent.getAction();
        try {
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A non-zero state extra on headset plug sets TriggerHelper.wiredHeadset; a missing
                // extra counts as 0, which clears it.
                TriggerHelper.wiredHeadset = intent.getIntExtra("state", 0) != 0;
            }
            else if (Intent.ACTION_DOCK_EVENT.equals(action)) {
                int dock = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);

                // Undocking clears both flags. The desk states set deskDock and the car state sets
                // carDock, while other dock states change nothing.
                switch (dock) {
                    case Intent.EXTRA_DOCK_STATE_UNDOCKED:
                        TriggerHelper.deskDock = false;
                        TriggerHelper.carDock = false;
                        break;
                    case Intent.EXTRA_DOCK_STATE_DESK:
                    case Intent.EXTRA_DOCK_STATE_LE_DESK:
                    case Intent.EXTRA_DOCK_STATE_HE_DESK:
                        TriggerHelper.deskDock = true;
                        break;
                    case Intent.EXTRA_DOCK_STATE_CAR:
                        TriggerHelper.carDock = true;
                        break;
                }
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The device name is removed from the shared set, and Bluetooth state is then
                // refreshed from the system.
                TriggerHelper.btDevices.remove(device.getName());
                TriggerHelper.refreshBluetooth(this.context);

                // For audio or video devices the service is not started now; the runnable waits
                // 1000 ms, refreshes Bluetooth state again and only then starts the service, and
                // the return skips the immediate start.
                if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                    // re-check the Bluetooth state one second later
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (TriggerReceiver.this.context == null) return;

                            TriggerHelper.refreshBluetooth(TriggerReceiver.this.context);
                            Intent service = new Intent(TriggerReceiver.this.context,TriggerMonitoringService.class);
                            TriggerReceiver.this.context.startService(service);
                            if(TriggerMonitoringService.logEnabled)
                                TriggerMonitoringService.log("TR1000:w=" + TriggerHelper.wifiSsid + " bt=" + TriggerHelper.btDevices.size() + " pw=" + TriggerHelper.powerConnected + " pl=" + TriggerHelper.wiredHeadset + " dk=" + TriggerHelper.deskDock + " cr=" + TriggerHelper.carDock + " ba=" + TriggerHelper.bluetoothAudio);
                        }
                    }, 1000);

                    return;
                }
            }
            else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                TriggerHelper.btDevices.add(device.getName());

                // An audio or video device also sets bluetoothAudio; other device classes leave it
                // as it was.
                if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO)
                    TriggerHelper.bluetoothAudio = true;
            }
            else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                // Only continue if the Wi-Fi state changed
                if(!TriggerHelper.isWifiChangedFromIntent(this.context,TriggerHelper.wifiSsid, intent))
                    return;
            }
            else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                TriggerHelper.powerConnected = true;
            }
            else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                TriggerHelper.powerConnected = false;
            }
            else {
                // Any other action is ignored and does not start the service.
                return;
            }

            Intent service = new Intent(this.context,TriggerMonitoringService.class);
            // Every handled event restarts the monitoring service, whose onStartCommand applies
            // triggers and refreshes the notification.
            this.context.startService(service);
            if(TriggerMonitoringService.logEnabled)
                TriggerMonitoringService.log("TR:w=" + TriggerHelper.wifiSsid + " bt=" + TriggerHelper.btDevices.size() + " pw=" + TriggerHelper.powerConnected + " pl=" + TriggerHelper.wiredHeadset + " dk=" + TriggerHelper.deskDock + " cr=" + TriggerHelper.carDock + " ba=" + TriggerHelper.bluetoothAudio);
        }
        catch (Exception ex) {
            // Any failure, such as a missing device extra, is printed and, when logging is on,
            // recorded with the action that caused it, so one bad broadcast never stops the
            // receiver.
            ex.printStackTrace();
            if(TriggerMonitoringService.logEnabled)
                TriggerMonitoringService.log("ERR:" + action);
        }
    }
}
