/*
 * Settings screen for locking the device: one checkbox activates or removes this app's device
 * admin, and the other switches flip-to-lock mode, which is stored in ConfigHelper under
 * LOCK_DEVICE_TYPE. checkActive reads the real admin state from DevicePolicyManager and brings the
 * screen into line with it. It syncs the admin checkbox and shows a mask while admin is inactive,
 * and in that case it also clears the stored lock type. Activation goes through the system
 * add-device-admin screen, whose result returns with RESULT_ENABLE and re-runs checkActive.
 * Deactivation removes the admin directly and re-checks at once.
 */
package net.jaltatra;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.List;

import net.jaltatra.utils.ConfigHelper;
import net.jaltatra.utils.DeviceAdmin;
import net.jaltatra.utils.DeviceController;

public class LockDeviceActivity extends Activity implements View.OnClickListener
{
    /**
     * Request code for the add-device-admin screen. onActivityResult matches on this code and not
     * on the result code, so a declined or cancelled request also re-reads the real admin state.
     */
    private static final int RESULT_ENABLE = 1;
    private DevicePolicyManager mDPM;
    private ComponentName mDeviceAdmin;
    private CheckBox mChkLockDevice;
    private CheckBox mChkFlipLock;
    /**
     * Container shown while admin is inactive and hidden while it is active.
     */
    private ViewGroup mDisableMask;
    private SensorManager mSensorMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.lock_device_option);
        // Initialize Device Policy Manager service and our receiver class
        mDeviceAdmin = new ComponentName(this, DeviceAdmin.class);
        mDPM = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        // init view
        mDisableMask = (ViewGroup)findViewById(R.id.contain_lock_device_opt);
        // active view
        mChkLockDevice = (CheckBox)findViewById(R.id.chk_active_lock_device);
        mChkLockDevice.setOnClickListener(this);

        mChkFlipLock = (CheckBox)findViewById(R.id.chk_flip_lock);
        mChkFlipLock.setOnClickListener(this);
        // Restores the flip checkbox from the stored lock type; a missing or different value
        // leaves it unchecked.
        String strType =
            ConfigHelper.GetInstance(this).loadKey(ConfigHelper.LOCK_DEVICE_TYPE);
        if (ConfigHelper.LOCK_DEVICE_FLIP.equals(strType))
        {
            mChkFlipLock.setChecked(true);
        }
        else
        {
            mChkFlipLock.setChecked(false);
        }

        // Runs after the flip checkbox is restored, so that when admin is inactive its reset of
        // that checkbox and of the stored type takes effect.
        checkActive();
        mSensorMgr = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> lstSensor = mSensorMgr.getSensorList(Sensor.TYPE_ALL);
        for (Sensor s : lstSensor)
        {
            s.getType();
        }
    }

    @Override
    public void onClick(View v)
    {
        // A checkbox has already toggled when its click arrives, so isChecked gives the state the
        // user just chose.
        switch (v.getId())
        {
            case R.id.chk_active_lock_device:
                activeLockDevice(mChkLockDevice.isChecked());
                break;
            case R.id.chk_flip_lock:
                if (mChkFlipLock.isChecked())
                {
                    // The sensor listener is changed on the DeviceController for the application
                    // context, and the stored type is updated alongside it, so the saved setting
                    // matches whether the listener was registered or removed.
                    DeviceController.GetInstance(getApplicationContext()).registSensorListener();
                    ConfigHelper.GetInstance(this).saveKey(ConfigHelper.LOCK_DEVICE_TYPE,
                            ConfigHelper.LOCK_DEVICE_FLIP);
                }
                else
                {
                    DeviceController.GetInstance(getApplicationContext()).unRegistSensorListener();
                    ConfigHelper.GetInstance(this).saveKey(ConfigHelper.LOCK_DEVICE_TYPE,
                            ConfigHelper.LOCK_DEVICE_NORMAL);
                }
                // A single commit follows either branch.
                ConfigHelper.GetInstance(this).commit();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case RESULT_ENABLE:
                checkActive();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void checkActive()
    {
        // When admin is inactive, the stored lock type is removed and the flip checkbox is
        // cleared, so the screen never shows flip locking enabled without an active admin.
        boolean bIsActive = mDPM.isAdminActive(mDeviceAdmin);
        mChkLockDevice.setChecked(bIsActive);
        if (bIsActive)
        {
            mDisableMask.setVisibility(View.GONE);
        }
        else
        {
            mDisableMask.setVisibility(View.VISIBLE);
            ConfigHelper.GetInstance(getApplicationContext()).removeKey(ConfigHelper.LOCK_DEVICE_TYPE);
            ConfigHelper.GetInstance(getApplicationContext()).commit();
            mChkFlipLock.setChecked(false);
        }
    }

    /**
     * m_bActive is the new state of the admin checkbox. Activation is asynchronous: the checkbox
     * stays checked until onActivityResult re-reads the real state, and it unchecks if the user
     * declined.
     */
    private void activeLockDevice(boolean m_bActive)
    {
        if (m_bActive)
        {
            // Launch the activity to have the user enable our admin.
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
            startActivityForResult(intent, RESULT_ENABLE);
        }
        else
        {
            // Take away the admin ability.
            mDPM.removeActiveAdmin(mDeviceAdmin);
            checkActive();
        }
    }

}
