package hu.zenveza.notifications.pro;

import android.app.admin.DeviceAdminReceiver;

// the device admin receiver that lets the reader lock the screen (force-lock policy)
public class Darclass extends DeviceAdminReceiver {
}
