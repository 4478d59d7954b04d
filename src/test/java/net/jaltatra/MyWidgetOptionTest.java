/*
 * Robolectric tests for the settings hub MyWidgetOption. The first test checks that opening the
 * hub starts UpdateService, that each check box saves its ConfigHelper key, that a new hub shows
 * the saved state, and that each button opens its screen with the expected action. The second test
 * plays the system's part for the service. Clicking the lock box asks the running service to stop
 * and start again; restarted destroys the old controller and builds a new one from the queued
 * start intent. The test then checks the notification, the held keyguard lock, and whether screen
 * off opens ScreenLockActivity.
 */
package net.jaltatra;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import net.jaltatra.alipay.SkinGridActivity;
import net.jaltatra.utils.ConfigHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyWidgetOptionTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    /** Job 1: opening starts the service, the boxes save their keys, the buttons open their screens. */
    @Test
    public void opensServiceSavesSwitchesAndOpensScreens() {
        MyWidgetOption opt = Robolectric.buildActivity(MyWidgetOption.class).setup().get();
        assertEquals(UpdateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // boxes and keys are parallel arrays: index i pairs a check box with the key it must save.
        int[] boxes = { R.id.chk_screen_lock_enable, R.id.chk_incall_enable,
                R.id.chk_fix_power_button_issue };
        String[] keys = { ConfigHelper.KEY_ENABLE_LOCK_SCREEN, ConfigHelper.KEY_ENABLE_INCALL,
                ConfigHelper.KEY_FIX_POWER_BUTTON_ISSUE };
        ConfigHelper cfg = ConfigHelper.GetInstance(app);
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = opt.findViewById(boxes[i]);
            assertFalse(box.isChecked());
            box.performClick();
            // On a fresh config each box starts unticked and saves true when clicked.
            assertTrue(cfg.loadBoolean(keys[i]));
        }
        ((CheckBox) opt.findViewById(R.id.chk_incall_enable)).performClick();
        // A switch turned off is stored as the string "0", read raw through loadKey.
        assertEquals("0", cfg.loadKey(ConfigHelper.KEY_ENABLE_INCALL));

        // A new hub shows what was saved.
        MyWidgetOption again = Robolectric.buildActivity(MyWidgetOption.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.chk_screen_lock_enable)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.chk_incall_enable)).isChecked());

        int[] buttons = { R.id.btn_screen_setting, R.id.btn_custom_setting,
                R.id.btn_change_lock_bg, R.id.btn_change_theme, R.id.btn_set_password,
                R.id.btn_lock_device };
        // buttons, screens and actions line up by index. Both ApplicationSelect buttons open the
        // same class and differ only in their action; the null entries mean the other four screens
        // open with no action.
        Class<?>[] screens = { ApplicationSelect.class, ApplicationSelect.class,
                StyleOptionActivity.class, SkinGridActivity.class, SetPasswordActivity.class,
                LockDeviceActivity.class };
        String[] actions = { ApplicationSelect.ACTION_SCREEN, ApplicationSelect.ACTION_CUSTOM,
                null, null, null, null };
        for (int i = 0; i < buttons.length; i++) {
            opt.findViewById(buttons[i]).performClick();
            // getNextStartedActivity consumes the intent it returns, so each loop pass sees only
            // the activity its own click started.
            Intent next = shadowOf(opt).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(actions[i], next.getAction());
        }
    }

    /** Plays the host: the stop request destroys the running service, the start request makes a new one. */
    private ServiceController<UpdateService> restarted(ServiceController<UpdateService> svc) {
        // A stop request must come first; if none is queued, getNextStoppedService returns null
        // and the getComponent call throws.
        assertEquals(UpdateService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The old instance is destroyed before the new one is created, so its teardown is done
        // before the new service sets up.
        svc.destroy();
        ServiceController<UpdateService> next = Robolectric.buildService(UpdateService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Exactly one start request is expected; a second queued one fails here.
        assertNull(shadowOf(app).getNextStartedService());
        return next;
    }

    private boolean locksOnScreenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        // Returns false both when no activity starts and when a different activity does.
        return next != null && next.getComponent().getClassName().equals(ScreenLockActivity.class.getName());
    }

    /** Job 2: the lock box restarts the running service, which takes the keyguard and tray icon with it. */
    @Test
    public void lockBoxHandsTheSettingToTheRunningService() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MyWidgetOption opt = Robolectric.buildActivity(MyWidgetOption.class, launcher).setup().get();
        // Building the service from the hub's start intent consumes that intent, so restarted
        // later sees only the restart's own request.
        ServiceController<UpdateService> svc = Robolectric.buildService(UpdateService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        CheckBox lock = opt.findViewById(R.id.chk_screen_lock_enable);

        lock.performClick();
        svc = restarted(svc);
        // The notification posted under id 2 exists only while the lock setting is on, as the
        // second restart checks.
        assertNotNull(shadowOf(nm).getNotification(2));
        // The keyguard lock is read by reflection from the KeyGuardLocker singleton. The same
        // object is checked again after the second restart, so the locker must re-enable the lock
        // it already holds.
        KeyguardManager.KeyguardLock held = ReflectionHelpers.getField(
                KeyGuardLocker.getInstance(app), "mKeyguardLock");
        assertFalse(shadowOf(held).isEnabled());
        assertTrue(locksOnScreenOff());

        lock.performClick();
        svc = restarted(svc);
        assertNull(shadowOf(nm).getNotification(2));
        assertTrue(shadowOf(held).isEnabled());
        assertFalse(locksOnScreenOff());
    }
}
