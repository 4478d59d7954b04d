package net.jaltatra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import java.io.File;

import net.jaltatra.cropimage.CropImage;
import net.jaltatra.utils.BitmapToolkit;
import net.jaltatra.utils.ConfigHelper;
import net.jaltatra.widget.ColorPickerDialog;

/*  Lock Screen style setting page. 
 * 
 * */
public class StyleOptionActivity extends Activity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    private static final int REQUEST_CHANGE_BG = 100;
    private static final int REQUEST_PICK_PHOTO = REQUEST_CHANGE_BG + 1;

    public static final int DEFAULT_LIGHT_VALUE = 70;

    private static String TAG = StyleOptionActivity.class.getSimpleName();

    private SeekBar mSeekLight = null;
    private TextView mTxtLightValue = null;

    private Bitmap mImgPreview = null;

    private View mPreViewMain = null;
    private View mPreViewMask = null;

    private TextView mPreViewTime = null;
    private TextView mPreViewDate = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.style_option);

        findViewById(R.id.btn_change_lock_bg).setOnClickListener(this);
        findViewById(R.id.btn_change_time_color).setOnClickListener(this);
        findViewById(R.id.btn_change_date_color).setOnClickListener(this);
        findViewById(R.id.btn_screen_full_enable).setOnClickListener(this);

        findViewById(R.id.chk_change_bg_enable).setOnClickListener(this);
        findViewById(R.id.chk_notify_enable).setOnClickListener(this);
        findViewById(R.id.chk_date_visible).setOnClickListener(this);

        initChangeColor();

        mSeekLight = (SeekBar) findViewById(R.id.seek_light);
        mTxtLightValue = (TextView) findViewById(R.id.txt_light_value);

        mSeekLight.setOnSeekBarChangeListener(this);

        initSeekValue();

        mPreViewMain = findViewById(R.id.preview_main_bg);
        mPreViewMask = findViewById(R.id.preview_main_bg_mask);
        mPreViewTime = (TextView) findViewById(R.id.preview_txt_time);
        mPreViewDate = (TextView) findViewById(R.id.preview_txt_date);

        if (ConfigHelper.GetInstance(StyleOptionActivity.this).loadKey(
                "bg_path").length() > 0) {
            mImgPreview = BitmapToolkit.loadLocalBitmapRoughScaled(
                    BitmapToolkit.DIR_LIVE + "live_bg.jpg",
                    480);
        }

        initCheckNotify();
        initChangeBg();

        setDateCheck(ConfigHelper.GetInstance(StyleOptionActivity.this)
                .loadDefaultTrue(ConfigHelper.KEY_ENABLE_DATE_DISPLAY));

        updatePreview();
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

        ConfigHelper.GetInstance(getApplicationContext()).saveKey(
                ConfigHelper.KEY_LOCK_SCREEN_BG_LIGHT,
                String.valueOf(mSeekLight.getProgress()));

        ConfigHelper.GetInstance(getApplicationContext()).commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_change_lock_bg:
            changeBg();
            MobclickAgent.onEvent(StyleOptionActivity.this, "Style",
                    "Change bg");
            break;
        case R.id.chk_change_bg_enable:
            onCheckBgClick();
            break;
        case R.id.btn_change_time_color:
            ColorPickerDialog cpTime = new ColorPickerDialog(this,
                    mOnTimeColorChangedListener, getResources().getColor(
                            R.color.white), 45);
            cpTime.show();
            MobclickAgent.onEvent(StyleOptionActivity.this, "Style",
                    "Change time color");
            break;
        case R.id.btn_change_date_color:
            ColorPickerDialog cpDate = new ColorPickerDialog(this,
                    mOnDateColorChangedListener, getResources().getColor(
                            R.color.widget_txt), -1);
            cpDate.show();
            MobclickAgent.onEvent(StyleOptionActivity.this, "Style",
                    "Change date color");
            break;
        case R.id.chk_date_visible:
            setDateCheck(!ConfigHelper.GetInstance(StyleOptionActivity.this)
                    .loadDefaultTrue(ConfigHelper.KEY_ENABLE_DATE_DISPLAY));
            break;
        case R.id.btn_screen_full_enable:
            boolean fullScreenEnable = ConfigHelper.GetInstance(
                    StyleOptionActivity.this).loadKey(
                    ConfigHelper.KEY_ENABLE_FULL_SCREEN).equals("1");

            setFullscreenEnable(!fullScreenEnable);
            break;
        case R.id.chk_notify_enable:
            onCheckNotifyClick();
            break;
        }
    }

    private void setDateCheck(boolean checked) {
        CheckBox cb = ((CheckBox) findViewById(R.id.chk_date_visible));
        cb.setChecked(checked);

        ConfigHelper.GetInstance(StyleOptionActivity.this).saveKey(
                ConfigHelper.KEY_ENABLE_DATE_DISPLAY, checked ? "1" : "0");

        ConfigHelper.GetInstance(StyleOptionActivity.this).commit();
    }

    OnTimeColorChangedListener mOnTimeColorChangedListener;
    OnDateColorChangedListener mOnDateColorChangedListener;

    private void initChangeColor() {
        mOnTimeColorChangedListener = new OnTimeColorChangedListener();
        mOnDateColorChangedListener = new OnDateColorChangedListener();
    }

    private void setFullscreenEnable(boolean enable) {
        CheckBox cb = ((CheckBox) findViewById(R.id.chk_screen_full_enable));
        cb.setChecked(enable);

        ConfigHelper.GetInstance(StyleOptionActivity.this).saveKey(
                ConfigHelper.KEY_ENABLE_FULL_SCREEN, enable ? "1" : "0");

        ConfigHelper.GetInstance(StyleOptionActivity.this).commit();
    }

    /* 弹出框让用户选择锁屏背景图片 */
    private void changeBg() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
        try {
            startActivityForResult(intent, REQUEST_PICK_PHOTO);
        } catch (ActivityNotFoundException e) {
        }
    }

    private static String getLocalPathFromUri(Uri data,
            Activity activity) {
        String ret = "";
        String[] projection = { MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.SIZE };

        Cursor c = MediaStore.Images.Media.query(
                activity.getContentResolver(), data, projection);
        if (c != null && c.moveToNext()) {
            ret = c.getString(c
                    .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
        }
        if (c != null) {
            c.close();
        }

        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CHANGE_BG:
                ConfigHelper.GetInstance(StyleOptionActivity.this)
                        .saveKey(
                                "bg_path",
                                BitmapToolkit.DIR_LIVE
                                        + "live_bg.jpg");

                ConfigHelper.GetInstance(StyleOptionActivity.this).removeKey(
                        ConfigHelper.KEY_LOCK_SCREEN_BG_LIGHT);

                ConfigHelper.GetInstance(StyleOptionActivity.this).commit();

                mImgPreview = BitmapToolkit
                        .loadLocalBitmapRoughScaled(
                                BitmapToolkit.DIR_LIVE
                                        + "live_bg.jpg",
                                480);

                initSeekValue();
                updatePreview();

                break;
            case REQUEST_PICK_PHOTO:
                if (data != null) {
                    Uri photoUri = data.getData();
                    if (photoUri != null) {

                        String localpath = getLocalPathFromUri(photoUri,
                                StyleOptionActivity.this);

                        Intent intent = new Intent(StyleOptionActivity.this,
                                CropImage.class);

                        intent.putExtra("image-path", localpath);
                        intent.putExtra("scale", true);
                        intent.putExtra("crop", "true");

                        Rect rectgle = new Rect();
                        Window window = getWindow();
                        window.getDecorView()
                                .getWindowVisibleDisplayFrame(rectgle);
                        int w = getWindow().getWindowManager()
                                .getDefaultDisplay().getWidth();
                        int h = getWindow().getWindowManager()
                                .getDefaultDisplay().getHeight();
                        intent.putExtra("aspectX", w);
                        intent.putExtra("aspectY", h - rectgle.top);

                        intent.putExtra("outputX", w);
                        intent.putExtra("outputY", h - rectgle.top);
                        intent.putExtra("output", Environment
                                .getExternalStorageDirectory().getPath()
                                + "/live locker/"
                                + "live_bg.jpg");

                        startActivityForResult(intent, REQUEST_CHANGE_BG);
                    }
                }

                break;
            }
        }
    }

    private void onCheckBgClick() {
        CheckBox checkBg = (CheckBox) findViewById(R.id.chk_change_bg_enable);
        findViewById(R.id.contain_options).setVisibility(
                checkBg.isChecked() ? View.GONE : View.VISIBLE);

        ConfigHelper.GetInstance(StyleOptionActivity.this).saveKey(
                ConfigHelper.KEY_ENABLE_LOCK_SCREEN_BG_CHANGEABLE,
                checkBg.isChecked() ? "1" : "0");

        ConfigHelper.GetInstance(StyleOptionActivity.this).commit();
    }

    private void onCheckNotifyClick() {
        CheckBox check = (CheckBox) findViewById(R.id.chk_notify_enable);

        ConfigHelper.GetInstance(StyleOptionActivity.this).saveKey(
                ConfigHelper.KEY_ENABLE_NOTIFY_DRAG_DOWN,
                check.isChecked() ? "1" : "0");

        ConfigHelper.GetInstance(StyleOptionActivity.this).commit();
    }

    private void initChangeBg() {
        File dirFile = new File(BitmapToolkit.DIR_LIVE);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        boolean isChecked = ConfigHelper.GetInstance(
                StyleOptionActivity.this).loadBoolean(
                ConfigHelper.KEY_ENABLE_LOCK_SCREEN_BG_CHANGEABLE);

        CheckBox checkBg = (CheckBox) findViewById(R.id.chk_change_bg_enable);
        checkBg.setChecked(isChecked);

        findViewById(R.id.contain_options).setVisibility(
                checkBg.isChecked() ? View.GONE : View.VISIBLE);
    }

    private void initCheckNotify() {
        boolean isChecked = ConfigHelper.GetInstance(
                StyleOptionActivity.this).loadBoolean(
                ConfigHelper.KEY_ENABLE_NOTIFY_DRAG_DOWN);

        CheckBox check = (CheckBox) findViewById(R.id.chk_notify_enable);

        check.setChecked(isChecked);
    }

    private void initSeekValue() {
        int nProgress = DEFAULT_LIGHT_VALUE;

        String strLightValue = ConfigHelper.GetInstance(
                getApplicationContext()).loadKey(
                ConfigHelper.KEY_LOCK_SCREEN_BG_LIGHT);

        if (!"".equals(strLightValue)) {
            try {
                nProgress = Integer.valueOf(strLightValue);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage() + " ");
            }
        }

        mSeekLight.setProgress(nProgress);
        mTxtLightValue.setText(getString(R.string.change_lock_bg_light)
                + String.valueOf(nProgress) + "%");
    }

    private void updatePreview() {
        if (mPreViewMain != null) {
            if (mImgPreview != null) {
                mPreViewMain.setBackgroundDrawable(new BitmapDrawable(
                        mImgPreview));
            }

            int nProgress = mSeekLight.getProgress();

            // brightness percentage -> alpha of the dark mask
            nProgress = (100 - nProgress) * 255 / 100;

            mPreViewMask.setBackgroundColor(Color.argb(nProgress, 0, 0, 0));

            String colorDay = ConfigHelper.GetInstance(StyleOptionActivity.this)
                    .loadKey(ConfigHelper.COLOR_LOCK_SCREEN_DATE);

            String colorTime = ConfigHelper.GetInstance(
                    StyleOptionActivity.this).loadKey(
                    ConfigHelper.COLOR_LOCK_SCREEN_TIME);

            if (colorDay.length() != 0) {
                mPreViewDate.setTextColor(Integer.valueOf(colorDay));
            }

            if (colorTime.length() != 0) {
                mPreViewTime.setTextColor(Integer.valueOf(colorTime));
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        mTxtLightValue
                .setText(getString(R.string.change_lock_bg_light) + progress
                        + "%");

        updatePreview();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private class OnDateColorChangedListener implements
            ColorPickerDialog.OnColorChangedListener {
        @Override
        public void colorChanged(int color, int size) {
            /* callback */

            ConfigHelper.GetInstance(StyleOptionActivity.this).saveKey(
                    ConfigHelper.COLOR_LOCK_SCREEN_DATE,
                    String.valueOf(color));

            ConfigHelper.GetInstance(StyleOptionActivity.this).saveKey(
                    ConfigHelper.SIZE_LOCK_SCREEN_DATE, String.valueOf(size));

            ConfigHelper.GetInstance(StyleOptionActivity.this).commit();

            updatePreview();
        }
    };

    private class OnTimeColorChangedListener implements
            ColorPickerDialog.OnColorChangedListener {
        @Override
        public void colorChanged(int color, int size) {
            /* callback */

            ConfigHelper.GetInstance(StyleOptionActivity.this).saveKey(
                    ConfigHelper.COLOR_LOCK_SCREEN_TIME,
                    String.valueOf(color));

            ConfigHelper.GetInstance(StyleOptionActivity.this).saveKey(
                    ConfigHelper.SIZE_LOCK_SCREEN_TIME, String.valueOf(size));

            ConfigHelper.GetInstance(StyleOptionActivity.this).commit();

            updatePreview();
        }
    };
}
