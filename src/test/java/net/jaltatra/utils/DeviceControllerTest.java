package net.jaltatra.utils;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import net.jaltatra.LockDeviceActivity;
import net.jaltatra.TestSupport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceControllerTest {
    private Application app;
    private KeyguardManager keyguard;
    private ShadowSensorManager sensors;
    private Sensor accel;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accel);
    }

    private void activateAdmin() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdmin.class));
    }

    /** One accelerometer reading at t seconds. */
    private void reading(double t, float y, float z) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accel).setValues(new float[] { 0, y, z })
                .setTimestamp((long) (t * 1e9)).build());
    }

    /** Job 6: lockNow locks with the admin active, and otherwise opens the admin screen. */
    @Test
    public void lockNowLocksOrAsksForAdmin() {
        DeviceController.GetInstance(app).lockNow();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(LockDeviceActivity.class.getName(), ask.getComponent().getClassName());
        assertTrue((ask.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(keyguard.isKeyguardLocked());

        activateAdmin();
        DeviceController.GetInstance(app).lockNow();
        assertTrue(keyguard.isKeyguardLocked());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Job 6: flips more than a second apart, or made upright (y 5 or more), do not lock; a quick one does. */
    @Test
    public void quickFlipLocksSlowAndUprightOnesDoNot() {
        activateAdmin();
        DeviceController.GetInstance(app).registSensorListener();
        reading(1.0, 0, 9);
        reading(2.5, 0, -9);
        reading(3.7, 0, 9);
        reading(4.0, 8, -9);
        assertFalse(keyguard.isKeyguardLocked());
        reading(4.5, 0, -9);
        assertTrue(keyguard.isKeyguardLocked());
    }
}
