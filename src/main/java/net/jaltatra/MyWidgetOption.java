package net.jaltatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import net.jaltatra.alipay.SkinGridActivity;
import net.jaltatra.utils.ConfigHelper;

/**
 * The settings hub and launcher entry. Opening it starts UpdateService; its check boxes save the
 * switches the service, the call receiver and the lock screen read, and its buttons open the other
 * settings screens.
 */
public class MyWidgetOption extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.option);
        startService(new Intent(this, UpdateService.class));

        bindCheckBox(R.id.chk_screen_lock_enable,
                ConfigHelper.KEY_ENABLE_LOCK_SCREEN);
        bindCheckBox(R.id.chk_incall_enable, ConfigHelper.KEY_ENABLE_INCALL);
        bindCheckBox(R.id.chk_fix_power_button_issue,
                ConfigHelper.KEY_FIX_POWER_BUTTON_ISSUE);

        findViewById(R.id.btn_screen_setting).setOnClickListener(this);
        findViewById(R.id.btn_custom_setting).setOnClickListener(this);
        findViewById(R.id.btn_change_lock_bg).setOnClickListener(this);
        findViewById(R.id.btn_change_theme).setOnClickListener(this);
        findViewById(R.id.btn_set_password).setOnClickListener(this);
        findViewById(R.id.btn_lock_device).setOnClickListener(this);
    }

    /**
     * Shows the saved flag on the box and saves "1" or "0" under the key on every click; the lock
     * switch also restarts UpdateService so that it takes the new setting.
     */
    private void bindCheckBox(int id, final String key) {
        final CheckBox check = (CheckBox) findViewById(id);
        check.setChecked(ConfigHelper.GetInstance(this).loadBoolean(key));
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfigHelper.GetInstance(MyWidgetOption.this).saveKey(key,
                        check.isChecked() ? "1" : "0");
                ConfigHelper.GetInstance(MyWidgetOption.this).commit();
                if (ConfigHelper.KEY_ENABLE_LOCK_SCREEN.equals(key)) {
                    // UpdateService reads the lock switch in onCreate and onDestroy: restart it.
                    stopService(new Intent(MyWidgetOption.this, UpdateService.class));
                    startService(new Intent(MyWidgetOption.this, UpdateService.class));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.btn_screen_setting:
                intent = new Intent(this, ApplicationSelect.class);
                intent.setAction(ApplicationSelect.ACTION_SCREEN);
                break;
            case R.id.btn_custom_setting:
                intent = new Intent(this, ApplicationSelect.class);
                intent.setAction(ApplicationSelect.ACTION_CUSTOM);
                break;
            case R.id.btn_change_lock_bg:
                intent = new Intent(this, StyleOptionActivity.class);
                break;
            case R.id.btn_change_theme:
                intent = new Intent(this, SkinGridActivity.class);
                break;
            case R.id.btn_set_password:
                intent = new Intent(this, SetPasswordActivity.class);
                break;
            case R.id.btn_lock_device:
                intent = new Intent(this, LockDeviceActivity.class);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }
}
