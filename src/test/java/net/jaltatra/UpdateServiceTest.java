/*
 * Checks UpdateService as the boot broadcast starts it: the defaults it stores, its notification
 * with id 2, and the activities it starts on screen-off and on the lock-device broadcast. It also
 * checks how the service reacts to call log changes. boot saves the enable flag, fires
 * BOOT_COMPLETED and builds the service from the intent that broadcast queued. nextActivity and
 * lockDeviceStarts idle the main looper first, then pop Robolectric's started-activity queue, so
 * pending broadcasts are delivered before anything is checked.
 */
package net.jaltatra;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import net.jaltatra.data.ApplicationInfo;
import net.jaltatra.stubs.CallLogProvider;
import net.jaltatra.utils.ConfigHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private Application app;
    private ConfigHelper cfg;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        cfg = ConfigHelper.GetInstance(app);
    }

    /**
     * Registers a fake resolution for the intent with the shadow package manager, so queries for
     * that intent name pkg and name.
     */
    private void resolve(Intent intent, String pkg, String name) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = name;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, ri);
    }

    /** Boots the phone: ServiceBoot starts UpdateService, which is then run. */
    private ServiceController<UpdateService> boot(boolean lockEnabled) {
        // The flag is committed before the boot broadcast, so the service sees it from its first
        // start.
        cfg.saveKey(ConfigHelper.KEY_ENABLE_LOCK_SCREEN, lockEnabled ? "1" : "0");
        cfg.commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
        // create, then startCommand with flags 0 and startId 1, runs the service as a startService
        // call would.
        return Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
    }

    private String nextActivity() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** Sends the lock-device broadcast and counts the LockDeviceActivity starts it causes. */
    private int lockDeviceStarts() {
        app.sendBroadcast(new Intent(app.getString(R.string.act_lock_device)));
        int n = 0;
        // Pops and counts until the queue is empty, so activities started by other receivers of
        // the broadcast are consumed too.
        for (String c; (c = nextActivity()) != null; ) {
            n += c.equals(LockDeviceActivity.class.getName()) ? 1 : 0;
        }
        return n;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void bootedServiceLocksOnScreenOffStoresDefaultsAndLocksDevice() {
        Intent album = new Intent(Intent.ACTION_GET_CONTENT);
        album.addCategory(Intent.CATEGORY_OPENABLE);
        album.setType("image/*");
        resolve(album, "com.example.gallery", "com.example.gallery.Pick");
        resolve(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.cam", "com.example.cam.Shot");

        // Counted before boot as a baseline; after boot the service must add exactly one more
        // LockDeviceActivity start.
        int widgetOnly = lockDeviceStarts();
        boot(true);
        // The album and camera activities resolved above become the stored launchers.
        assertEquals("com.example.gallery", cfg.loadKey(ConfigHelper.KEY_ALBUM_LAUNCHER_PKG));
        assertEquals("com.example.gallery.Pick", cfg.loadKey(ConfigHelper.KEY_ALBUM_LAUNCHER_NAME));
        assertEquals("com.example.cam", cfg.loadKey(ConfigHelper.KEY_CAMERA_LAUNCHER_PKG));
        assertEquals("com.example.cam.Shot", cfg.loadKey(ConfigHelper.KEY_CAMERA_LAUNCHER_NAME));
        // The three screen-app slots default to the dial, SMS and favourite labels, held in
        // packageName.
        int[] labels = { R.string.lock_info_dial, R.string.lock_info_sms, R.string.lock_info_favor };
        for (int i = 0; i < 3; i++) {
            ApplicationInfo slot = new ApplicationInfo();
            assertTrue(slot.loadKey(app, ConfigHelper.KEY_SCREEN_APP, i));
            assertEquals(app.getString(labels[i]), slot.packageName);
        }
        assertNotNull(shadowOf(notifications()).getNotification(2));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // With the lock enabled, screen-off starts the lock screen.
        assertEquals(ScreenLockActivity.class.getName(), nextActivity());

        assertEquals(widgetOnly + 1, lockDeviceStarts());
    }

    @Test
    public void screenOffStartsNothingWhenDisabledOrInCall() {
        ServiceController<UpdateService> svc = boot(false);
        // With the lock disabled, no notification 2 is posted and screen-off starts nothing.
        assertNull(shadowOf(notifications()).getNotification(2));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(nextActivity());

        cfg.saveKey(ConfigHelper.KEY_ENABLE_LOCK_SCREEN, "1");
        cfg.commit();
        // Enabling the flag is not enough during an off-hook call: screen-off must still start
        // nothing.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(nextActivity());
        svc.destroy();
    }

    @Test
    public void callLogChangeRestartsServiceUntilDestroyed() {
        // The stub call log provider lets the insert below notify observers of the call log.
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        ServiceController<UpdateService> svc = boot(true);
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        shadowOf(Looper.getMainLooper()).idle();
        // A new missed call makes the running service start UpdateService again.
        assertEquals(UpdateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        cfg.saveKey(ConfigHelper.KEY_ENABLE_LOCK_SCREEN, "0");
        cfg.commit();
        // Once the service is destroyed with the lock disabled, the notification is gone and a
        // further call log insert starts no service.
        svc.destroy();
        assertNull(shadowOf(notifications()).getNotification(2));
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
