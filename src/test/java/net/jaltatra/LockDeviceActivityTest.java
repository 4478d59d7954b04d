/*
 * Robolectric test of the device-lock settings screen. It clicks the device admin check box
 * through a refused and then a granted request, then toggles the flip lock and checks both the
 * saved lock type and the number of accelerometer listeners. setUp resets singletons, takes the
 * shadowed device policy and sensor managers, and adds an accelerometer so the flip lock has a
 * sensor to listen on. Admin state lives in the shadow DevicePolicyManager and the lock type in
 * ConfigHelper, so a second activity built later reads both back.
 */
package net.jaltatra;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import net.jaltatra.utils.ConfigHelper;
import net.jaltatra.utils.DeviceAdmin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockDeviceActivityTest {
    private DevicePolicyManager dpm;
    private ComponentName admin;
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The component the activity must name in its admin request; it is compared by equals
        // against the request's extra.
        admin = new ComponentName(app, DeviceAdmin.class);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** Job 5: device admin asked for and shown; the flip lock saved with its listener. */
    @Test
    public void activeAdminAndFlipLock() {
        LockDeviceActivity act = Robolectric.buildActivity(LockDeviceActivity.class).setup().get();
        CheckBox active = act.findViewById(R.id.chk_active_lock_device);
        CheckBox flip = act.findViewById(R.id.chk_flip_lock);
        assertEquals(View.VISIBLE, act.findViewById(R.id.contain_lock_device_opt).getVisibility());

        active.performClick();
        // Takes the request started by the click; its intent is reused for both replies below.
        ShadowActivity.IntentForResult ask = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.intent.getAction());
        assertEquals(admin, ask.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Refused: the box goes back off.
        shadowOf(act).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertFalse(active.isChecked());
        // Granted.
        active.performClick();
        // The admin is made active before RESULT_OK is delivered, so the policy manager and the
        // result code agree when the activity handles the reply.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(act).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(active.isChecked());
        // With the admin active the option container is hidden, the reverse of the first
        // visibility check.
        assertEquals(View.GONE, act.findViewById(R.id.contain_lock_device_opt).getVisibility());

        ConfigHelper cfg = ConfigHelper.GetInstance(act);
        flip.performClick();
        assertEquals(ConfigHelper.LOCK_DEVICE_FLIP, cfg.loadKey(ConfigHelper.LOCK_DEVICE_TYPE));
        // Ticking registers exactly one sensor listener, and unticking must remove it so the list
        // is empty again.
        assertEquals(1, sensors.getListeners().size());
        flip.performClick();
        assertEquals(ConfigHelper.LOCK_DEVICE_NORMAL, cfg.loadKey(ConfigHelper.LOCK_DEVICE_TYPE));
        assertTrue(sensors.getListeners().isEmpty());

        flip.performClick();
        // A new activity reads the lock type saved by the third click, so its flip box comes back
        // ticked.
        act = Robolectric.buildActivity(LockDeviceActivity.class).setup().get();
        assertTrue(((CheckBox) act.findViewById(R.id.chk_flip_lock)).isChecked());

        // Unticking gives the admin up and drops the lock type.
        act.findViewById(R.id.chk_active_lock_device).performClick();
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(((CheckBox) act.findViewById(R.id.chk_flip_lock)).isChecked());
        // An empty string is expected, not LOCK_DEVICE_NORMAL: giving up the admin clears the
        // type, while unticking the flip lock only sets it back to normal.
        assertEquals("", cfg.loadKey(ConfigHelper.LOCK_DEVICE_TYPE));
    }
}
