package net.jaltatra;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.List;

import net.jaltatra.data.ApplicationInfo;
import net.jaltatra.data.SMS;
import net.jaltatra.observer.CallAndSmsObserver;
import net.jaltatra.utils.ConfigHelper;
import net.jaltatra.utils.DeviceController;
import net.jaltatra.utils.TimeHelper;

/* 负责锁屏的启动以及桌面上按钮的相关操作 */
public class UpdateService extends Service {
    private static String TAG = "UpdateService";

    public static boolean lockScreenShowing = false;
    public static boolean exitingLockScreen = false;
    public static int SHOW_DIAL_DEFAULT = 0;
    public static int SHOW_DIAL_NORMAL = 1;
    public static int SHOW_DIAL_FAVOR = 2;
    public static String EXT_FAVOR_NUMBER = "favor_number";
    public static int nLockName = 0;
    
    private int mDailTabType = SHOW_DIAL_DEFAULT;

    private BroadcastReceiver screenOnReceiver = null;
    private BroadcastReceiver screenOffReceiver = null;
    private BroadcastReceiver mlockReceiver = null;
    private static final int TRAY_ICON_ID = 2;
    private CallAndSmsObserver mCallAndSmsObserver = null;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        Log.d(TAG, "onStart called");

        if (intent != null && intent.getAction() != null) {
            Log.i(TAG, "intent action: " + intent.getAction().toString());
        }

        if (screenOnReceiver == null) {
            screenOnReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "screen On");

                    String strLockType = ConfigHelper.GetInstance(
                            getApplicationContext()).loadKey(
                            ConfigHelper.LOCK_DEVICE_TYPE);

                    Log.d(TAG, strLockType);

                    if (ConfigHelper.LOCK_DEVICE_FLIP.equals(strLockType)) {
                        DeviceController.GetInstance(getApplicationContext())
                                .registSensorListener();
                    }
                }
            };

            registerReceiver(screenOnReceiver, new IntentFilter(
                    Intent.ACTION_SCREEN_ON));
        }

        if (screenOffReceiver == null) {
            screenOffReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "screen Off");

                    boolean bLockEnabled = ConfigHelper
                            .GetInstance(context.getApplicationContext())
                            .loadBoolean(ConfigHelper.KEY_ENABLE_LOCK_SCREEN);

                    if (bLockEnabled) {
                        TelephonyManager tm = (TelephonyManager) context
                                .getSystemService(TELEPHONY_SERVICE);
                        if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                            if (!lockScreenShowing) {
                                Log.d(TAG, "start lock screen");

                                Intent lock_screen = new Intent();
                                lock_screen.setClass(UpdateService.this,
                                        ScreenLockActivity.class);
                                lock_screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(lock_screen);
                            }

                            DeviceController
                                    .GetInstance(getApplicationContext())
                                    .unRegistSensorListener();
                        }
                    }
                }
            };

            registerReceiver(screenOffReceiver, new IntentFilter(
                    Intent.ACTION_SCREEN_OFF));

            Log.d(TAG, "regist screen off receiver");
        }
        
        if(mlockReceiver == null){
            mlockReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
                    DeviceController.GetInstance(context).lockNow();
                }  
            };
            
            registerReceiver(mlockReceiver, new IntentFilter(getString(R.string.act_lock_device)));
        }

        makeViewUpdate();
    }

    private void selectDefaultAlbumAndCamera() {
        String strCurrAlbumPkg = ConfigHelper.GetInstance(
                getApplicationContext()).loadKey(
                ConfigHelper.KEY_ALBUM_LAUNCHER_PKG);
        String strCurrCameraPkg = ConfigHelper.GetInstance(
                getApplicationContext()).loadKey(
                ConfigHelper.KEY_CAMERA_LAUNCHER_PKG);

        if (strCurrAlbumPkg.length() == 0) 
        {
            PackageManager pm = getPackageManager();
            
            
            Intent iPost = new Intent(Intent.ACTION_GET_CONTENT);
            iPost.addCategory(Intent.CATEGORY_OPENABLE);
            iPost.setType("image/*");
            
            List<ResolveInfo> apps = pm.queryIntentActivities(iPost,
                    PackageManager.GET_INTENT_FILTERS);

            if (apps.size() > 0) {
                String strPkgName = apps.get(0).activityInfo.applicationInfo.packageName;
                String strName = apps.get(0).activityInfo.name;

                ConfigHelper.GetInstance(UpdateService.this).saveKey(
                        ConfigHelper.KEY_ALBUM_LAUNCHER_PKG, strPkgName);
                ConfigHelper.GetInstance(UpdateService.this).saveKey(
                        ConfigHelper.KEY_ALBUM_LAUNCHER_NAME, strName);
            }
        }

        if (strCurrCameraPkg.length() == 0) 
        {
            Intent iPost = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            PackageManager pm = getPackageManager();
            List<ResolveInfo> apps = pm.queryIntentActivities(iPost,
                    PackageManager.GET_INTENT_FILTERS);

            if (apps.size() > 0) {
                String strPkgName = apps.get(0).activityInfo.applicationInfo.packageName;
                String strName = apps.get(0).activityInfo.name;

                ConfigHelper.GetInstance(UpdateService.this).saveKey(
                        ConfigHelper.KEY_CAMERA_LAUNCHER_PKG, strPkgName);
                ConfigHelper.GetInstance(UpdateService.this).saveKey(
                        ConfigHelper.KEY_CAMERA_LAUNCHER_NAME, strName);
            }
        }

        if (strCurrAlbumPkg.length() == 0 || strCurrCameraPkg.length() == 0) {
            ApplicationInfo.resetScreenKey(UpdateService.this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        boolean bLockEnabled = ConfigHelper
                .GetInstance(getApplicationContext()).loadBoolean(
                        ConfigHelper.KEY_ENABLE_LOCK_SCREEN);
        
        Notification notification = new Notification();
        startForeground(1, notification);

        if (bLockEnabled) {
            KeyGuardLocker.getInstance(this).getNewKeyGuard();
            KeyGuardLocker.getInstance(this).disableKeyGuard();
        }

        Log.d(TAG, "onCreate");
        selectDefaultAlbumAndCamera();

        mCallAndSmsObserver = new CallAndSmsObserver(this, new Handler());
        getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, mCallAndSmsObserver);
        getContentResolver().registerContentObserver(SMS.CONTENT_URI, true, mCallAndSmsObserver);
        
        showTrayIcon();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void makeViewUpdate() {
        RemoteViews updateViews = new RemoteViews(getPackageName(),
                R.layout.contact_person);
        setViewForDialTab(updateViews);

        ComponentName thisWidget = new ComponentName(this,
                ContactPersonProvider.class);

        AppWidgetManager mng = AppWidgetManager.getInstance(this);

        mng.updateAppWidget(thisWidget, updateViews);
    }

    @Override
    public void onDestroy() {
        KeyGuardLocker.getInstance(this).releaseKeyGuard();
        getContentResolver().unregisterContentObserver(mCallAndSmsObserver);

        unregisterReceiver(screenOnReceiver);
        unregisterReceiver(screenOffReceiver);
        unregisterReceiver(mlockReceiver);
        
        DeviceController.GetInstance(getApplicationContext())
                .unRegistSensorListener();

        if (!ConfigHelper.GetInstance(UpdateService.this).loadBoolean(
                ConfigHelper.KEY_ENABLE_LOCK_SCREEN)) {
            hideTrayIcon();
        }

        super.onDestroy();
    }

    /* Shows the app's status-bar notification, which opens the settings, while the lock is enabled. */
    private void showTrayIcon() {
        if (!ConfigHelper.GetInstance(this).loadBoolean(ConfigHelper.KEY_ENABLE_LOCK_SCREEN)) {
            return;
        }
        Intent option = new Intent(this, MyWidgetOption.class);
        PendingIntent piOption = PendingIntent.getActivity(this, 0, option,
                PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.lock_locke_setting))
                .setContentIntent(piOption)
                .setOngoing(true)
                .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(TRAY_ICON_ID, notification);
    }

    private void hideTrayIcon() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(TRAY_ICON_ID);
    }

    private void setViewForDialTab(RemoteViews updateViews) {
        Log.d(TAG, "setViewForDialTab called");

        Intent iDial = new Intent(getString(R.string.act_to_system_dial));
        PendingIntent piDial = PendingIntent.getBroadcast(
                getApplicationContext(), 0, iDial, 0);
        updateViews.setOnClickPendingIntent(R.id.btn_dial, piDial);

        Intent iFavor = new Intent(getString(R.string.act_show_dial_favor));
        PendingIntent piFavor = PendingIntent.getBroadcast(
                getApplicationContext(), 0, iFavor, 0);
        updateViews.setOnClickPendingIntent(R.id.btn_favor, piFavor);

        Intent iLock = new Intent(getString(R.string.act_lock_device));
        PendingIntent piLock = PendingIntent.getBroadcast(
                getApplicationContext(), 0, iLock, 0);
        updateViews.setOnClickPendingIntent(R.id.btn_lock, piLock);

        Intent iOption = new Intent(getString(R.string.act_show_option));
        PendingIntent piOption = PendingIntent.getBroadcast(
                getApplicationContext(), 0, iOption, 0);
        updateViews.setOnClickPendingIntent(R.id.btn_option, piOption);

        updateViews.setTextViewText(net.jaltatra.R.id.txt_time_time,
                TimeHelper.getCurrTime(getApplicationContext()));
        updateViews.setTextViewText(
                net.jaltatra.R.id.txt_time_date,
                TimeHelper.getCurrDayOfWeek(getResources()) + "  "
                        + TimeHelper.getCurrDate(getApplicationContext()));
    }
}
