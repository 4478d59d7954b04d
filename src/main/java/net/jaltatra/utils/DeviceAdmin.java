package net.jaltatra.utils;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin component (force-lock, see xml/device_admin) that LockDeviceActivity asks the
 * user to activate and DeviceController locks the screen through.
 */
public class DeviceAdmin extends DeviceAdminReceiver {
}
