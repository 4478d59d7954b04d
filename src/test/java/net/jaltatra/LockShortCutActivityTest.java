/*
 * Robolectric test of the lock shortcut. With the device admin active and UpdateService already
 * running, creating LockShortCutActivity must finish it at once, broadcast the lock action, start
 * the service, and leave the keyguard locked once the main looper has run.
 */
package net.jaltatra;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jaltatra.utils.DeviceAdmin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockShortCutActivityTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    /** Job 7: the shortcut broadcasts the lock action, starts the service and closes; the service locks. */
    @Test
    public void shortcutLocksThroughTheService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdmin.class));
        // The service is created and started before the shortcut runs, so its receiver is
        // registered before the broadcast is sent.
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);

        LockShortCutActivity act = Robolectric.buildActivity(LockShortCutActivity.class).create().get();
        assertTrue(act.isFinishing());
        assertEquals(app.getString(R.string.act_lock_device),
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        // getNextStartedService consumes the start request; the receiver check that follows
        // matches by class name prefix, so an inner or anonymous receiver class of UpdateService
        // also counts.
        assertEquals(UpdateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The widget provider takes the action too: the service must have its own receiver for it.
        assertTrue(shadowOf(app).getReceiversForIntent(shadowOf(app).getBroadcastIntents().get(0))
                .stream().anyMatch(r -> r.getClass().getName().startsWith(UpdateService.class.getName())));
        // Broadcast delivery and the lock happen on the main looper, so the keyguard is checked
        // only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }
}
