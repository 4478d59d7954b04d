/*
 * Locks the screen through DevicePolicyManager, either when lockNow is called or when the
 * accelerometer listener sees the phone turned over quickly. The single instance, built from the
 * application context, owns the sensor registration; registSensorListener and
 * unRegistSensorListener are meant to be paired, and the bListenerReged flag turns repeated calls
 * to either into no-ops. Without active admin rights lockNow opens LockDeviceActivity instead of
 * locking.
 */
package net.jaltatra.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.Toast;

import net.jaltatra.LockDeviceActivity;
import net.jaltatra.R;

public class DeviceController {
	private static DeviceController mInstance = null;
	private Context mContext;
	private SensorManager mSensorMgr;
	private Sensor mGravitySensor;
	private boolean bListenerReged = false;
	private ComponentName mDeviceAdmin = null;
	private DevicePolicyManager mDPM = null;

	public static DeviceController GetInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DeviceController(context.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * register phone gravity sensor listener to lock the screen when the
	 * phone is flipped quickly
	 */
	public void registSensorListener() {
		if (bListenerReged == false) {
			mSensorMgr.registerListener(mSensorEventListener, mGravitySensor,
					SensorManager.SENSOR_DELAY_NORMAL);
			bListenerReged = true;
		}
	}

	/**
	 * unregister sensor listener,release resources
	 */
	public void unRegistSensorListener() {
		if (bListenerReged == true) {
			mSensorMgr.unregisterListener(mSensorEventListener, mGravitySensor);
			bListenerReged = false;
		}
	}

	/**
	 * Tracks the sign of the last z reading and the time of the last flip; readings count only
	 * while y is below 5.
	 */
	private final SensorEventListener mSensorEventListener = new SensorEventListener() {
		private static final float NS2S_X = 1000000000.0f;
		private long firstChangeStamp = 0;
		private float currentSensorZ = 0;

		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				float y = event.values[1];
				float z = event.values[2];
				if (y < 5) {
					if (firstChangeStamp == 0)
						firstChangeStamp = event.timestamp;
					// z changed sign: the phone was turned over
					if ((z > 3.5 && currentSensorZ < 0)
							|| (z < -3.5 && currentSensorZ > 0)) {
						// Event timestamps are nanoseconds, so NS2S_X is one second: a flip locks
						// only within one second of the previous flip or of the first counted
						// reading, and the timer restarts either way. currentSensorZ starts at 0,
						// so the first reading can never count as a flip.
						if (event.timestamp - firstChangeStamp < NS2S_X) {
							lockNow();
						}
						firstChangeStamp = event.timestamp;
					}
					currentSensorZ = z;
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	private DeviceController(Context c) {
		mContext = c;
		mSensorMgr = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
		mGravitySensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	/**
	 * use DevicePolicyManager to lock screen
	 */
	public void lockNow() {
		if (!Utils.isDevicePolicyManagerEnable()) {
			Toast.makeText(mContext,
					mContext.getString(R.string.lock_device_main),
					Toast.LENGTH_SHORT).show();
		} else {
			// The component and manager are created lazily and cleared after a successful lock, so
			// the next lock creates them again.
			if (mDeviceAdmin == null) {
				mDeviceAdmin = new ComponentName(mContext, DeviceAdmin.class);
				mDPM = (DevicePolicyManager) mContext
						.getSystemService(Context.DEVICE_POLICY_SERVICE);
			}

			boolean active = mDPM.isAdminActive(mDeviceAdmin);
			if (active) {
				if (!alertIfMonkey(mContext, 0)) {
					mDPM.lockNow();
					mDeviceAdmin = null;
					mDPM = null;
				}
			} else {
				Intent i = new Intent(mContext, LockDeviceActivity.class);
				// NEW_TASK is required because mContext is the application context, not an
				// activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(i);
			}
		}
	}


	/**
	 * Returns true during an automated monkey test run, after showing a dialog, so lockNow skips
	 * the real lock.
	 */
	private boolean alertIfMonkey(Context context, int stringId) {
		final boolean isMonkey = ActivityManager.isUserAMonkey();
		if (isMonkey) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("is monkey");
			builder.setPositiveButton("OK", null);
			builder.show();
		}
		return isMonkey;
	}

}
