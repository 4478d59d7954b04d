/*
 * Runs the full-screen lock screen. onCreate builds the UI from the current theme, sets up the
 * four edge lamps and the slider (LockerLayout) with up to three configured target apps plus an
 * unlock target, and registers call-log and SMS observers. As the slider is dragged, LockerLayout
 * calls startMoving, then reachPoint for each point reached, then releaseSlide when it is let go.
 * Releasing on an app target launches that app and finishes; releasing on the bottom target
 * unlocks. With password protection on, each of these waits for the password pad. onResume and
 * onPause start and stop the broadcast receiver, the lamp timer and the battery display, while
 * shared flags such as nCurrPoint, mShowBattery and isElectrialVisiable link the callbacks.
 */
package net.jaltatra;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.waps.AppConnect;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.jaltatra.data.ApplicationInfo;
import net.jaltatra.data.CallAndSmsHelper;
import net.jaltatra.data.SMS;
import net.jaltatra.global.ResourceSelector;
import net.jaltatra.utils.BitmapToolkit;
import net.jaltatra.utils.ConfigHelper;
import net.jaltatra.utils.TimeHelper;
import net.jaltatra.utils.Utils;
import net.jaltatra.widget.LockerLayout;
import net.jaltatra.widget.OnLockerSelection;
import net.jaltatra.widget.PwdInput;
import net.jaltatra.widget.RotateView;
import net.jaltatra.widget.RunningLamp;

/**
 * Implements OnLockerSelection so the slider layout can report startMoving, reachPoint and
 * releaseSlide here. It also acts as the click listener for every button, the pad overlay and the
 * drawer buttons registered in onCreate.
 */
public class ScreenLockActivity extends Activity 
implements OnLockerSelection,View.OnClickListener{

	private static String TAG = "ScreenLockActivity";
	private ViewGroup mLayoutMain = null;
	private PwdInput mPwdPad = null;
	private ResourceSelector mResSelector;
	/**
	 * Edge lamps for the left, top, right and bottom slider targets. ScreenCustomApplications.init
	 * hides the left, top and right lamps when their slot is empty; the bottom lamp is always
	 * shown.
	 */
	private RunningLamp vLeftLamp,vTopLamp,vRightLamp,vBottomLamp;
	/**
	 * Duration handed to initMaskAnimForSlider, used only when the theme selects the mask
	 * animation.
	 */
	private final int LOCKER_ANIM_MASK_DURATION = 1500;
	/**
	 * Used both as each lamp's animation duration and as the slider's blink duration, so the two
	 * stay in step.
	 */
	private final int LAMP_ANIM_DURATION = 1800;
	/**
	 * Period of the Timer in startLampAnim. Each round starts 1200 ms later than the lamp duration
	 * would end it (3000 - 1800).
	 */
	private final int LAMP_ROUND_DURATION = 3000;
	/**
	 * Created by startLampAnim and cancelled by stopLampAnim; stays null until the first onResume.
	 */
	private Timer mTimeLamp = null;
	/**
	 * Starts as the blink animation; onCreate replaces it with the theme's "theme_locker_anim"
	 * value when that value parses as an integer.
	 */
	private int mSliderAnimType = LockerLayout.ANIM_TYPE_BLINK;
	/**
	 * Read once in onCreate. When true, every onResume reapplies the stored text colours,
	 * background image and brightness mask.
	 */
	private boolean mEnableCustomStyle;
	private LockerLayout mLayoutLocker = null;
	private TextView mTxtMissCall = null;
	private TextView mTxtInboxSMS = null;
	/**
	 * Created in onCreate, registered with fIntent in each onResume and unregistered in each
	 * onPause.
	 */
	private TotalReceiver bReceiver = null;
	/**
	 * Holds the three time actions, battery changes and ringer mode changes that TotalReceiver
	 * dispatches on.
	 */
	IntentFilter fIntent;
	private ViewGroup mLayoutTime = null;
	private TextView mTxtTime = null;
	private TextView mTxtDate = null;
	private TextView mTxtElectrial = null;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives as long as the activity.
	 */
	private HTCAlarmManager mHTCAlarmManager = null;
	/**
	 * Info row that replaces the clock while the slider rests on a target; it shows that target's
	 * icon and label.
	 */
	private ViewGroup mLayoutInfo = null;
	private ImageView mImgIcon = null;
	private TextView mTxtInfo = null;
	/**
	 * The camera and ringtone buttons on the main screen open the side pads. The "Click" copies
	 * sit inside the open pad, carry the selection highlight, and close the pad when tapped.
	 */
	private ImageView mBtnExtraCamera = null;
	private ImageView mBtnExtraRingTone = null;
	private ImageView mBtnExtraCameraClick = null;
	private ImageView mBtnExtraRingToneClick = null;

	//-------------------- 左右附加面板 -----------------------------//
	private final int EXTRAPAD_TYPE_HIDE = 0;
	/**
	 * mExtraPadType decides what the three function buttons do in onClick. Left means camera and
	 * album, right means ringer modes, and hidden means a tap only closes the pad.
	 */
	private final int EXTRAPAD_TYPE_LEFT = 1;
	private final int EXTRAPAD_TYPE_RIGHT = 2;
	private int mExtraPadType = EXTRAPAD_TYPE_HIDE;

	/**
	 * Full overlay behind the side pad; tapping it closes the pad.
	 */
	private ViewGroup mLayoutExtraMain = null;
	private ViewGroup mLayoutExtraPad = null;

	//功能按钮
	private ViewGroup mBtnExtraFun1 = null;
	private ImageView mImgIconFun1 = null;
	private TextView mTxtFun1 = null;

	private ViewGroup mBtnExtraFun2 = null;
	private ImageView mImgIconFun2 = null;
	private TextView mTxtFun2 = null;

	private ViewGroup mBtnExtraFun3 = null;
	private ImageView mImgIconFun3 = null;
	private TextView mTxtFun3 = null;

	/**
	 * Launcher package and class for the album and camera buttons, read once in onCreate. An empty
	 * package means that button is not configured.
	 */
	private String mStrAlbumPkg = null;
	private String mStrAlbumName = null;
	private String mStrCameraPkg = null;
	private String mStrCameraName = null;
	
	/**
	 * Drawer of custom app buttons. It is hidden when the custom bar is disabled, and
	 * dispatchTouchEvent closes it when the screen is touched above it.
	 */
	private SlidingDrawer mSliderDrawer = null;
    /**
     * Drawer buttons: the first three launch custom app slots, and the fourth opens the settings
     * screen.
     */
    private ImageView mCustomImg1 = null;
    private ImageView mCustomImg2 = null;
    private ImageView mCustomImg3 = null;
    private ImageView mCustomImg4 = null;
    /**
     * Indexes the first three drawer buttons by slot, so initCustomApp can set slot i's icon on
     * mCustomImg[i] in a loop.
     */
    private ImageView[] mCustomImg = new ImageView[3];
    /**
     * Filled in slot order by initCustomApp, so launchCustomApp(index) reads the app shown on
     * mCustomImg[index].
     */
    private ArrayList<ApplicationInfo> mCustomApps = new ArrayList<ApplicationInfo>();
    
	/**
	 * onCreate works in a set order. It times startup, sets the window flags, inflates the layout,
	 * picks the theme, and then wires views. The lamps must exist before mCusotomScreenApps.init
	 * sets their visibility, and that init must run before the slider icons are read from it. The
	 * drawer buttons must exist before initCustomApp fills them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Starts the timer before any setup, so the first onResume's mBootTime.show logs the whole
		// create-to-resume time. mBootTime is a field initialiser, so it is ready here.
		mBootTime.timer();
		super.onCreate(savedInstanceState);
		Log.d(TAG,"onCreate called");
		// Window features must be requested before setContentView, which is why this and the
		// fullscreen flag come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if( ConfigHelper.GetInstance(this).loadBoolean(ConfigHelper.KEY_ENABLE_FULL_SCREEN) ){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.lock_screen);
		KeyGuardLocker.getInstance(this).getNewKeyGuard();
		
		//打开友盟的错误报告
		MobclickAgent.onError(this);
		AppConnect.getInstance(this);
		//获得资源选择器对象
		mResSelector = ResourceSelector.getInstance(getApplicationContext());
		// Picks the theme before any of the lookups through mResSelector below.
		mResSelector.chooseResource();
		mLayoutMain = (ViewGroup)findViewById(R.id.layout_main_lock);
		mLayoutMain.setBackgroundDrawable(mResSelector.getDrawable("lock_bg",R.drawable.lock_bg));
		// Icon side length used to scale the unlock icon and the settings icon. It must be set
		// before getUnlockIcon is called in setIconResource.
		mCustionIconRect = net.jaltatra.utils.Utils.getIconRect(this);
     

		boolean timeVisible = net.jaltatra.utils.ConfigHelper.GetInstance(this).loadDefaultTrue(net.jaltatra.utils.ConfigHelper.KEY_ENABLE_DATE_DISPLAY);
		
		mLayoutTime = (ViewGroup)findViewById(R.id.layout_lock_date);
		mTxtTime = (TextView)findViewById(R.id.txt_lock_screen_time);
		mTxtDate = (TextView)findViewById(R.id.txt_lock_screen_date);
		mTxtElectrial = (TextView)findViewById(R.id.locker_electrical_value);
		mLayoutTime.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
		int colorTime = mResSelector.getColor("screen_time_color");
		mTxtTime.setTextColor(colorTime);
		mTxtDate.setTextColor(mResSelector.getColor("screen_date_color"));
		mTxtElectrial.setTextColor(colorTime);

		int screenH = getWindowManager().getDefaultDisplay().getHeight();
		int screenW = getWindowManager().getDefaultDisplay().getWidth();
		// The locker square is 60% of the screen height, capped at the width. At 800x480 this
		// gives 480. At 1280x720, 0.6 x 1280 = 768 is capped to 720.
		int rectSide = (int)( screenH * 0.6 );
		
		if( rectSide > screenW ){
			rectSide = screenW;
		}
		ViewGroup vg = (ViewGroup)findViewById(R.id.contain_locker);
		float de = getResources().getDisplayMetrics().scaledDensity;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(rectSide,rectSide);
		// 10 scaled-density units above and below; at a density of 1.5 that is 15 px each.
		lp.setMargins(0, (int)(10 * de), 0, (int)(10 * de));
		vg.setLayoutParams(lp);
		
		
		mLayoutInfo = (ViewGroup)findViewById(R.id.layout_lock_info);
		mImgIcon = (ImageView)findViewById(R.id.img_lock_info_icon);
		mTxtInfo = (TextView)findViewById(R.id.txt_lock_info);
		// The info label, like the battery text, reuses the theme's time colour.
		mTxtInfo.setTextColor(colorTime);

		//初始化左右按钮
		mBtnExtraCamera = (ImageView)findViewById(R.id.btn_extra_camera);
		mBtnExtraCamera.setImageDrawable(mResSelector.getDrawable("icon_camera",R.drawable.icon_camera));
		mBtnExtraCamera.setOnClickListener(this);

		mBtnExtraRingTone = (ImageView)findViewById(R.id.btn_extra_ringtone);
		mBtnExtraRingTone.setImageDrawable(mResSelector.getDrawable("icon_ringtone",R.drawable.icon_ringtone));
		mBtnExtraRingTone.setOnClickListener(this);

		mBtnExtraCameraClick = (ImageView)findViewById(R.id.btn_extra_camera_clicked);
		mBtnExtraCameraClick.setImageDrawable(mResSelector.getDrawable("icon_camera",R.drawable.icon_camera));
		mBtnExtraCameraClick.setOnClickListener(this);

		mBtnExtraRingToneClick = (ImageView)findViewById(R.id.btn_extra_ringtone_clicked);
		mBtnExtraRingToneClick.setImageDrawable(mResSelector.getDrawable("icon_ringtone",R.drawable.icon_ringtone));
		mBtnExtraRingToneClick.setOnClickListener(this);
		
		//初始化Extra Layout页面
		mLayoutExtraMain = (ViewGroup)findViewById(R.id.layout_extra_main);
		mLayoutExtraMain.setOnClickListener(this);

		mLayoutExtraPad = (ViewGroup)findViewById(R.id.layout_extra_pad_bg);

		//功能键按钮
		mBtnExtraFun1 = (ViewGroup)findViewById(R.id.btn_extrafun_1);
		mBtnExtraFun1.setOnClickListener(this);
		mImgIconFun1 = (ImageView)findViewById(R.id.img_extrafun_1);
		mTxtFun1 = (TextView)findViewById(R.id.txt_extrafun_1);

		mBtnExtraFun2 = (ViewGroup)findViewById(R.id.btn_extrafun_2);
		mBtnExtraFun2.setOnClickListener(this);
		mImgIconFun2 = (ImageView)findViewById(R.id.img_extrafun_2);
		mTxtFun2 = (TextView)findViewById(R.id.txt_extrafun_2);

		mBtnExtraFun3 = (ViewGroup)findViewById(R.id.btn_extrafun_3);
		mBtnExtraFun3.setOnClickListener(this);
		mImgIconFun3 = (ImageView)findViewById(R.id.img_extrafun_3);
		mTxtFun3 = (TextView)findViewById(R.id.txt_extrafun_3);

		mStrAlbumPkg = ConfigHelper.GetInstance(this).loadKey(ConfigHelper.KEY_ALBUM_LAUNCHER_PKG);
		mStrAlbumName = ConfigHelper.GetInstance(this).loadKey(ConfigHelper.KEY_ALBUM_LAUNCHER_NAME);
		mStrCameraPkg = ConfigHelper.GetInstance(this).loadKey(ConfigHelper.KEY_CAMERA_LAUNCHER_PKG);
		mStrCameraName = ConfigHelper.GetInstance(this).loadKey(ConfigHelper.KEY_CAMERA_LAUNCHER_NAME);


		//左边的动画条
		vLeftLamp = (RunningLamp)findViewById(R.id.lamp_left);
		// Each lamp takes its source bitmap and mask from the current theme, falling back to the
		// bundled drawable. Left and right use the horizontal mask, top and bottom the vertical
		// one.
		vLeftLamp.setSrcBitmapResource(mResSelector.getCurrentRes(),
				mResSelector.getCurrentDrawableResID("lamp_left",R.drawable.lamp_left));
		vLeftLamp.setMaskBitmapResource(mResSelector.getCurrentRes(),
				mResSelector.getCurrentDrawableResID("mask_horizontal",R.drawable.mask_horizontal));
		vLeftLamp.setLampDirection(RunningLamp.DIRECTION_LEFT);
		vLeftLamp.setDuration(LAMP_ANIM_DURATION);
		vLeftLamp.needAcceleration(true);

		//上边的动画条
		vTopLamp = (RunningLamp)findViewById(R.id.lamp_up);
		vTopLamp.setSrcBitmapResource(mResSelector.getCurrentRes(),
				mResSelector.getCurrentDrawableResID("lamp_up",R.drawable.lamp_up));
		vTopLamp.setMaskBitmapResource(mResSelector.getCurrentRes(),
				mResSelector.getCurrentDrawableResID("mask_vertical",R.drawable.mask_vertical));
		vTopLamp.setLampDirection(RunningLamp.DIRECTION_UP);
		vTopLamp.setDuration(LAMP_ANIM_DURATION);
		vTopLamp.needAcceleration(true);

		//右边的动画条
		vRightLamp = (RunningLamp)findViewById(R.id.lamp_right);
		vRightLamp.setSrcBitmapResource(mResSelector.getCurrentRes(),
				mResSelector.getCurrentDrawableResID("lamp_right",R.drawable.lamp_right));
		vRightLamp.setMaskBitmapResource(mResSelector.getCurrentRes(),
				mResSelector.getCurrentDrawableResID("mask_horizontal",R.drawable.mask_horizontal));
		vRightLamp.setLampDirection(RunningLamp.DIRECTION_RIGHT);
		vRightLamp.setDuration(LAMP_ANIM_DURATION);
		vRightLamp.needAcceleration(true);

		//底部的动画条
		vBottomLamp = (RunningLamp)findViewById(R.id.lamp_down);
		vBottomLamp.setSrcBitmapResource(mResSelector.getCurrentRes(),
				mResSelector.getCurrentDrawableResID("lamp_down",R.drawable.lamp_down));
		vBottomLamp.setMaskBitmapResource(mResSelector.getCurrentRes(),
				mResSelector.getCurrentDrawableResID("mask_vertical",R.drawable.mask_vertical));
		vBottomLamp.setLampDirection(RunningLamp.DIRECTION_DOWN);
		vBottomLamp.setDuration(LAMP_ANIM_DURATION);
		vBottomLamp.needAcceleration(true);
		
		// Loads the three slider target slots. It must follow the lamp lookups above, because it
		// sets their visibility, and precede setIconResource and setIconVisible, which read its
		// slots.
		mCusotomScreenApps.init();
		mLayoutLocker = (LockerLayout)findViewById(R.id.layout_locker);
		mLayoutLocker.setBlinkDuration(LAMP_ANIM_DURATION);
		// The drawables are passed in this order: the locker, four normal backgrounds, four
		// selected backgrounds, the three slot app icons, then the unlock icon.
		mLayoutLocker.setIconResource(
				mResSelector.getDrawable("locker",R.drawable.locker),
				mResSelector.getDrawable("lock_normal_bg",R.drawable.lock_normal_bg),
				mResSelector.getDrawable("lock_normal_bg",R.drawable.lock_normal_bg),
				mResSelector.getDrawable("lock_normal_bg",R.drawable.lock_normal_bg),
				mResSelector.getDrawable("lock_normal_bg",R.drawable.lock_normal_bg),
				mResSelector.getDrawable("lock_select_bg",R.drawable.lock_select_bg),
				mResSelector.getDrawable("lock_select_bg",R.drawable.lock_select_bg),
				mResSelector.getDrawable("lock_select_bg",R.drawable.lock_select_bg),
				mResSelector.getDrawable("lock_select_bg",R.drawable.lock_select_bg),
				mCusotomScreenApps.getAppIcon(0),
				mCusotomScreenApps.getAppIcon(1),             
				mCusotomScreenApps.getAppIcon(2),
				mCusotomScreenApps.getUnlockIcon());

		mLayoutLocker.setSliderListener(this);
		// The fourth flag is always true, so the unlock target shows even when no app slot is
		// configured.
		mLayoutLocker.setIconVisible(mCusotomScreenApps.isAppVisible(0),
				mCusotomScreenApps.isAppVisible(1),
				mCusotomScreenApps.isAppVisible(2),true);
		

		//首先获得 Locker 动画效果类型，为 2 时使用遮罩动画
		String strLockerAnimType = mResSelector.getString("theme_locker_anim");
		// A null or empty theme value keeps the blink default. A non-numeric value is logged and
		// also falls back to blink.
		if( strLockerAnimType != null && 
				!"".equals(strLockerAnimType) ){
			try{
				mSliderAnimType = Integer.valueOf(strLockerAnimType);
			}catch(Exception ex){
				Log.e(TAG,ex.toString());
				mSliderAnimType = LockerLayout.ANIM_TYPE_BLINK;
			}
		}
		
		// For the mask animation, the mask ID defaults to 0 when the theme provides no
		// "locker_mask" drawable.
		if( mSliderAnimType == LockerLayout.ANIM_TYPE_MASK ){
			int nMaskID = mResSelector.getCurrentDrawableResID("locker_mask",0);
			int nSrcID = mResSelector.getCurrentDrawableResID("locker", R.drawable.locker); 
			mLayoutLocker.initMaskAnimForSlider(mResSelector.getCurrentRes(),
					nMaskID,0.0f,-5.0f,nSrcID,LOCKER_ANIM_MASK_DURATION,true);
		}
		
		mTxtMissCall = (TextView)findViewById(R.id.txt_miss_call_count);
		mTxtInboxSMS = (TextView)findViewById(R.id.txt_sms_inbox_count);
		mContainMiss = findViewById(R.id.contain_miss);
		
		// The dial and SMS icons are scaled to 25 scaled-density units; at a density of 2.0 that
		// is 50 px.
		float scaledDensity  = getResources().getDisplayMetrics().scaledDensity;
		mTxtMissCall.setCompoundDrawables(mCusotomScreenApps.getDialIcon((int)(25 * scaledDensity)), null, null, null);
		mTxtInboxSMS.setCompoundDrawables(mCusotomScreenApps.getSmsIcon((int)(25 * scaledDensity)), null, null, null);

		
		//设置锁屏界面正在显示
		UpdateService.lockScreenShowing = true;
		
		// The receiver and filter are built here but registered only in onResume. The showing flag
		// set just above is cleared in onStop.
		bReceiver = new TotalReceiver();
		fIntent = new IntentFilter();
		fIntent.addAction(Intent.ACTION_TIME_TICK);
		fIntent.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		fIntent.addAction(Intent.ACTION_TIME_CHANGED);
		fIntent.addAction(Intent.ACTION_BATTERY_CHANGED);
		fIntent.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		
		mHTCAlarmManager = new HTCAlarmManager(this);
		mHTCAlarmManager.registerReceivers();
		// The null checks keep each observer registered once; both are unregistered in onDestroy.
		// The call log is watched without descendants, while SMS is watched with descendants (the
		// third argument).
		if (mCallObserver == null) {
			mCallObserver = new MissCallAndSmsObserver(new Handler());
			getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, false, mCallObserver);
		}
		if (mSMSObserver == null) {
		    mSMSObserver = new MissCallAndSmsObserver(new Handler());
		    getContentResolver().registerContentObserver(SMS.CONTENT_URI, true, mSMSObserver);
		}
		
		// mCustomImg slots 0..2 take the first three drawer buttons; the fourth is the settings
		// button and is not in the array.
		mSliderDrawer = (SlidingDrawer) findViewById(R.id.custom_bar_drawer);
		mCustomImg1 = (ImageView) findViewById(R.id.btn_custom_1);
		mCustomImg[0] = mCustomImg1;
		mCustomImg1.setOnClickListener(this);
		mCustomImg2 = (ImageView) findViewById(R.id.btn_custom_2);
		mCustomImg[1] = mCustomImg2;
		mCustomImg2.setOnClickListener(this);
		mCustomImg3 = (ImageView) findViewById(R.id.btn_custom_3);
		mCustomImg[2] = mCustomImg3;
		mCustomImg3.setOnClickListener(this);
		mCustomImg4 = (ImageView) findViewById(R.id.btn_custom_4);
		Drawable drawableSetting = mResSelector.getDrawable("lock_info_setting",R.drawable.lock_info_setting);
	
		// The settings icon is scaled to mCustionIconRect so it matches the unlock icon's size.
		mCustomImg4.setImageDrawable(BitmapToolkit.zoomDrawable(drawableSetting, mCustionIconRect));
		mCustomImg4.setOnClickListener(this);
		// Needs mSliderDrawer and every entry of mCustomImg assigned above.
		initCustomApp();
			
		mEnableCustomStyle = ConfigHelper.GetInstance(this).loadBoolean(ConfigHelper.KEY_ENABLE_LOCK_SCREEN_BG_CHANGEABLE);
		mPwdPad = (PwdInput)findViewById(R.id.layout_pwd_pad);      
     
	}
	/**
	 * Wrapper around both count views. updateMissCallAndSMS makes it visible when either count is
	 * above zero and INVISIBLE, keeping its space, when both are zero.
	 */
	private View mContainMiss;
	private int mCustionIconRect;

	/**
	 * The file suffix is empty while the battery ring is shown and ".normal" otherwise.
	 */
	public void screenShot() {
		net.jaltatra.utils.Utils.takeScreenShot(this, isElectrialVisiable ? "" : ".normal");
	}

	/**
	 * A press above the drawer's top edge while the drawer is open closes it and is consumed, so
	 * views underneath never see that press. Every other event is dispatched normally.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN
				&& ev.getY() < mSliderDrawer.getTop() && mSliderDrawer.isOpened()) {
			mSliderDrawer.animateClose();
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	protected void onRestart() {
		Log.d(TAG,"onRestart called");
		super.onRestart();
	}

	/**
	 * Undoes what onResume started: the receiver, the battery ring and the lamp timer.
	 */
	@Override
	protected void onPause() {
		Log.d(TAG,"onPause called");
		super.onPause();
		
		if( bReceiver != null ){
			unregisterReceiver(bReceiver);
		}
		
		// Leaving with the password pad open puts the slider back to rest, so the pad is not left
		// open on return. Done before the animations stop, since the reset restarts them.
		if( mPwdPad.isShowing() ){
			resetLocker();
		}
		
		// startElectrial(false) restores the slider alpha to 255 and stops the ring; stopLampAnim
		// then cancels the timer.
		startElectrial(false);
		stopLampAnim();
		MobclickAgent.onPause(this);
		Log.d(TAG,"onPause called end");
	}

	/**
	 * Runs on every return to the screen. It registers the receiver, refreshes the time and
	 * counts, restarts the animations and, with custom style on, reapplies colours, background and
	 * brightness.
	 */
	@Override
	protected void onResume() {
		Log.d(TAG,"onResume called");
		super.onResume();
		
		// Paired with the unregister in onPause. ACTION_BATTERY_CHANGED is a sticky broadcast, so
		// the current battery state is delivered right after registering.
		registerReceiver(bReceiver, fIntent);
		KeyGuardLocker.getInstance(this).disableKeyGuard();
		// TIME_TICK only arrives at minute boundaries, so the clock is refreshed now rather than
		// waiting for the next tick.
		updateTimeUI();
		startLampAnim();
		// Uses the last known charging state; the sticky battery broadcast then corrects it if it
		// changed while paused.
		startElectrial(mShowBattery);
		
		updateMissCallAndSMS();
		
		if( mEnableCustomStyle ){
			//重新加载自定义样式
			initTextColor();
			// An empty or missing path keeps the background set in onCreate.
			String localpath = net.jaltatra.utils.ConfigHelper.GetInstance(this).loadKey("bg_path");
			if(localpath != null && localpath.length() > 0) {
				ViewGroup mainLock = (ViewGroup)findViewById(R.id.layout_main_lock);
				// If the image cannot be loaded (null), the bundled lock_bg is used instead.
				Bitmap bg = BitmapToolkit.loadLocalBitmapRoughScaled(localpath, 1600);
					if (bg == null) {
						mainLock.setBackgroundResource(R.drawable.lock_bg);
					} else {
						mainLock.setBackgroundDrawable(new BitmapDrawable(bg));
					}
				
				
			}
			//初始化背景亮度
			View mMask = findViewById(R.id.layout_main_mask);
			String strLightValue = net.jaltatra.utils.ConfigHelper.GetInstance(getApplicationContext()).
					loadKey(net.jaltatra.utils.ConfigHelper.KEY_LOCK_SCREEN_BG_LIGHT);
			// Empty config keeps the default brightness; a value that fails to parse is logged and
			// also keeps the default.
			int nProgress = StyleOptionActivity.DEFAULT_LIGHT_VALUE;
			if( !"".equals(strLightValue) ){
				try{
					nProgress =  Integer.valueOf(strLightValue);
				}catch(Exception ex){
					Log.e(TAG,ex.getMessage()+" ");
				}
			}
			
			// Converts a brightness percentage into the black mask's alpha: 100 gives 0 (no
			// dimming), 0 gives 255, and 60 gives 40 x 255 / 100 = 102.
			nProgress = (100 - nProgress) * 255 / 100;
			mMask.setVisibility(View.VISIBLE);
			mMask.setBackgroundColor(Color.argb(nProgress, 0, 0, 0));
		}
		
		MobclickAgent.onResume(this);
		
		// Logs only the first time after timer(), because show resets the start time to zero.
		mBootTime.show(mTxtDate);
	}

	/**
	 * Releases what onCreate registered: the alarm manager's receivers and both content observers.
	 */
	@Override
	protected void onDestroy() {
		Log.d(TAG,"onDestroy called");
		super.onDestroy();
		
		if( mHTCAlarmManager != null ){
			mHTCAlarmManager.unregisterReceiver();
		}
		if (mCallObserver != null) {
			getContentResolver().unregisterContentObserver(mCallObserver);
		}
		if (mSMSObserver != null) {
		    getContentResolver().unregisterContentObserver(mSMSObserver);
		}
	}

	/**
	 * Clears the showing flag that onCreate set, so UpdateService sees the lock screen as gone
	 * while it is stopped.
	 */
	@Override
	protected void onStop() {
		Log.d(TAG,"onStop called");
		super.onStop();
		
		//设置锁屏界面不再显示
		UpdateService.lockScreenShowing = false;
	}

	/**
	 * When the power-button fix is off, the window type is switched to keyguard before super
	 * finishes attaching the window.
	 */
	@Override
	public void onAttachedToWindow() {
		Log.d(TAG,"onAttachedToWindow called");
		boolean fixPowerBtnIssue = ConfigHelper.GetInstance(this).loadBoolean(ConfigHelper.KEY_FIX_POWER_BUTTON_ISSUE);
		if( !fixPowerBtnIssue ){
			//作为锁屏窗口显示
			getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
		}
		super.onAttachedToWindow();
	}

	/**
	 * On every focus change, unless notification drag-down is allowed, broadcasts
	 * ACTION_CLOSE_SYSTEM_DIALOGS to collapse the status bar panel and other system dialogs.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.i(TAG,"onWindowFocusChanged");
		boolean dragDownEnable = ConfigHelper.GetInstance(this).loadBoolean(ConfigHelper.KEY_ENABLE_NOTIFY_DRAG_DOWN);
		if( !dragDownEnable ){
			//收起通知栏等系统对话框
			Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			sendBroadcast(closeIntent);
		}
	}

	/**
	 * Back closes the side pad, resets the slider if the password pad is up, and closes the
	 * drawer. Every key, Back included, returns true, so keys never leave the lock screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK ){
			hidExtraPad();
			if( mPwdPad.isShowing() ){
				resetLocker();
			}
			if( mSliderDrawer.isOpened() ){
				mSliderDrawer.close();
			}
		}
		//锁屏时拦截所有按键
		return true;
	}

	/**
	 * Hides the pad and returns the slider to rest. reachPoint(POINT_NONE) then restores the clock
	 * if a target was highlighted and clears nCurrPoint. releaseSlide(POINT_NONE) restarts the
	 * battery ring and lamps that startMoving stopped.
	 */
	private void resetLocker(){
		mPwdPad.hidePad();
		mLayoutLocker.returnSliderToNormal();
		reachPoint(POINT_NONE);
		releaseSlide(POINT_NONE);
	}
	
	/**
	 * The date line is the weekday, two spaces, then the date, as formatted by TimeHelper.
	 */
	private void updateTimeUI(){
		if( mTxtTime != null ){
			mTxtTime.setText(TimeHelper.getCurrTime(getApplicationContext()));
		}
		if( mTxtDate != null ){
			mTxtDate.setText(TimeHelper.getCurrDayOfWeek(getResources())
					+ "  " + TimeHelper.getCurrDate(getApplicationContext()));
		}
	}

	/**
	 * Each call cancels the previous Timer and creates a new one, so only one timer is alive. The
	 * task runs on the Timer's own thread, first immediately and then every LAMP_ROUND_DURATION ms.
	 */
	private void startLampAnim(){
		if( mTimeLamp != null ){
			mTimeLamp.cancel();
		}
		mTimeLamp = new Timer();
		mTimeLamp.schedule(new TimerTask() {

			@Override
			public void run() {
				vLeftLamp.startLampAnim(true);
				vTopLamp.startLampAnim(true);
				vRightLamp.startLampAnim(true);
				vBottomLamp.startLampAnim(true);
				
				//locker 动画效果
				if( !isElectrialVisiable ){
					mLayoutLocker.startAnimation(true, mSliderAnimType);
				}else{
					mLayoutLocker.setSliderAlpha(0);
				}
			}

		}, 0, LAMP_ROUND_DURATION);
	}

	private void stopLampAnim(){
		// A cancelled Timer cannot schedule again, which is why startLampAnim always builds a new
		// one.
		mTimeLamp.cancel();
	}
	
	/**
	 * true swaps the clock, side buttons and miss counts for the info row. false restores them,
	 * rereading the date-display setting and showing the counts only if a missed call or SMS is
	 * flagged.
	 */
	private void hideTimePad(boolean bHide){
		if( !bHide ){
			boolean timeVisible = net.jaltatra.utils.ConfigHelper.GetInstance(this)
					.loadDefaultTrue(net.jaltatra.utils.ConfigHelper.KEY_ENABLE_DATE_DISPLAY);
			mLayoutTime.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
			mLayoutInfo.setVisibility(View.GONE);
			mBtnExtraCamera.setVisibility(View.VISIBLE);
			mBtnExtraRingTone.setVisibility(View.VISIBLE);
			if( mHasMissSMS || mHasMissCall) mContainMiss.setVisibility(View.VISIBLE);
		}else{
			mLayoutTime.setVisibility(View.GONE);
			mLayoutInfo.setVisibility(View.VISIBLE);
			mBtnExtraCamera.setVisibility(View.GONE);
			mBtnExtraRingTone.setVisibility(View.GONE);
			mContainMiss.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Vibrates on every callback for a target point, but updates the info row only when the point
	 * changes; nCurrPoint is written last so each check sees the previous point. For example,
	 * dragging to the left target shows slot 0's icon and label. Moving back to POINT_NONE then
	 * sees nCurrPoint equal to LEFT and restores the clock.
	 */
	@Override
	public void reachPoint(int nPoint) {
		switch (nPoint) {
		case POINT_NONE:
			// Restores the clock only when leaving a target, not on repeated POINT_NONE reports.
			if( nCurrPoint != POINT_NONE ){
				hideTimePad(false);
			}
			break;
		case POINT_LEFT:
			Utils.Vibrator(this);
			
			// An empty slot still vibrates but leaves the clock showing.
			if( nCurrPoint != POINT_LEFT ){
				if( mCusotomScreenApps.isAppVisible(0) ){
					hideTimePad(true);
					mImgIcon.setImageDrawable(mCusotomScreenApps.getAppIcon(0));
					mTxtInfo.setText(mCusotomScreenApps.getAppLable(0));
				}
			}
			break;
		case POINT_TOP:
			Utils.Vibrator(this);

			if( nCurrPoint != POINT_TOP ){
				if( mCusotomScreenApps.isAppVisible(1) ){
					hideTimePad(true);
					mImgIcon.setImageDrawable(mCusotomScreenApps.getAppIcon(1));
					mTxtInfo.setText(mCusotomScreenApps.getAppLable(1));
				}
			}
			break;
		case POINT_RIGHT:
			Utils.Vibrator(this);

			if( nCurrPoint != POINT_RIGHT ){
				if( mCusotomScreenApps.isAppVisible(2) ){
					hideTimePad(true);
					mImgIcon.setImageDrawable(mCusotomScreenApps.getAppIcon(2));
					mTxtInfo.setText(mCusotomScreenApps.getAppLable(2));
				}
			}
			break;
		case POINT_BOTTOM:
			Utils.Vibrator(this);

			if( nCurrPoint != POINT_BOTTOM ){
				hideTimePad(true);
				mImgIcon.setImageDrawable(mCusotomScreenApps.getUnlockIcon());
				mTxtInfo.setText(getString(R.string.lock_info_unlock));
			}
			break;

		}
		
		nCurrPoint = nPoint;
	}

	/**
	 * POINT_NONE restarts the battery display and lamps. For app targets the pad is shown first,
	 * then releaseSlideHandler either stores the launch for a correct password or runs it at once.
	 * The bottom target finishes the activity, directly or after the password.
	 */
	@Override
	public void releaseSlide(int nPoint) {
		switch (nPoint) {
		case POINT_NONE:
			startElectrial(mShowBattery);
			startLampAnim();
			break;
		case POINT_LEFT:
			if( isPasswordProtect() ){
				mPwdPad.showPad();
			}

			releaseSlideHandler(mCusotomScreenApps.getAppPacket(0),mCusotomScreenApps.getAppActivity(0));
			
			break;
		case POINT_TOP:
			if( isPasswordProtect() ){
				mPwdPad.showPad();
			}

			releaseSlideHandler(mCusotomScreenApps.getAppPacket(1),mCusotomScreenApps.getAppActivity(1));
			
			break;
		case POINT_RIGHT:
			if( isPasswordProtect() ){
				mPwdPad.showPad();
			}

			releaseSlideHandler(mCusotomScreenApps.getAppPacket(2),mCusotomScreenApps.getAppActivity(2));
			
			break;
		case POINT_BOTTOM:
			if( isPasswordProtect() ){
				mPwdPad.showPad();
				mPwdPad.setPwdCorrectRun(new Runnable() {
					
					@Override
					public void run() {
						finish();
					}
				});
			}else{
				finish();
			}
			break;
		}
	}

	/**
	 * Launches the named launcher activity in a new task, logs any start failure, and closes the
	 * lock screen either way.
	 */
	public class ActRunable implements Runnable{

		private String mPkgName;
		private String mActName;
		
		public ActRunable(String strPkg,String strAct){
			mPkgName = strPkg;
			mActName = strAct;
		}

		@Override
		public void run() {
			try{
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(new ComponentName(mPkgName,mActName));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}catch(Exception ex){
				Log.e(TAG,ex.toString());
			}
			
			// Reached even when startActivity threw, so the lock screen closes whether or not the
			// app opened.
			ScreenLockActivity.this.finish();
		}
	}
	
	/**
	 * The slot's package name is compared against three string resources that stand for the
	 * dialer, SMS and favourites actions. Any other non-empty name is launched as a component, and
	 * an empty one launches nothing. Each branch stores its action for the password pad when
	 * protection is on, or runs it now. Failures, including a null name, are only logged.
	 */
	private void releaseSlideHandler(String pName,String tName){
		try{
			if( pName.equals(getString(R.string.lock_info_dial)) ){
				MobclickAgent.onEvent(this, "Lock", "Lock Dial");
				
				Runnable toRun = new Runnable() {
					@Override
					public void run() {
						try{
							Intent intent = null;
							// With missed calls flagged, the call log list opens instead of the
							// dialer.
							if (!mHasMissCall) {
								intent = new Intent(Intent.ACTION_DIAL);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							} else {
								intent = new Intent(Intent.ACTION_VIEW);
								intent.setType("vnd.android.cursor.dir/calls");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						}catch(Exception ex){
							Log.e(TAG,ex.toString());
						}
						ScreenLockActivity.this.finish();
					}
				};

				if( isPasswordProtect() ){
					mPwdPad.setPwdCorrectRun(toRun);
				}else{
					toRun.run();
				}
			}else if( pName.equals(getString(R.string.lock_info_sms)) ){
				MobclickAgent.onEvent(this, "Lock", "Lock SMS");
				
				Runnable toRun = new Runnable() {
					@Override
					public void run() {
						try{
							Intent intent = new Intent(Intent.ACTION_MAIN);
							// MIME type that opens the messaging app's conversation list.
							intent.setType("vnd.android-dir/mms-sms");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}catch(Exception ex){
							Log.e(TAG,ex.toString());
						}
						ScreenLockActivity.this.finish();
					}
				};
				if( isPasswordProtect() ){
					mPwdPad.setPwdCorrectRun(toRun);
				}else{
					toRun.run();
				}
			}
			else if( pName.equals(getString(R.string.lock_info_favor)) ){
				MobclickAgent.onEvent(this, "Lock", "Lock Favor");

				Runnable toRun = new Runnable() {

					@Override
					public void run() {
						try{
							Intent intent = new Intent(getApplicationContext(), FavorSelectActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}catch(Exception ex){
							Log.e(TAG,ex.toString());
						}

						ScreenLockActivity.this.finish();
					}
				};

				if( isPasswordProtect() ){
					mPwdPad.setPwdCorrectRun(toRun);
				}else{
					toRun.run();
				}

			}else if( pName.length() > 0 ){
				// With protection on, the pad was already shown by releaseSlide; this only
				// attaches the launch to a correct password.
				ActRunable actRun = new ActRunable(pName,tName);
				if( isPasswordProtect() ){
					mPwdPad.setPwdCorrectRun(actRun);
				}else{
					actRun.run();
				}
			}
		}catch(Exception ex){
			Log.e(TAG,ex.toString());
		}
	}

	/**
	 * Called as a drag begins: it hides the battery ring, making the slider opaque, and stops the
	 * lamp timer until releaseSlide or resetLocker restarts them.
	 */
	@Override
	public void startMoving() {
		startElectrial(false);
		stopLampAnim();
	}

	/**
	 * Both ringtone buttons get the same icon. Unknown modes fall into the default branch and show
	 * the normal ringtone icon.
	 */
	private void setCurrentRingToneMode(int nMode){
		switch(nMode){
		case AudioManager.RINGER_MODE_NORMAL:
		default:
			mBtnExtraRingTone.setImageDrawable(mResSelector.getDrawable("icon_ringtone",R.drawable.icon_ringtone));
			mBtnExtraRingToneClick.setImageDrawable(mResSelector.getDrawable("icon_ringtone",R.drawable.icon_ringtone));
			break;
		case AudioManager.RINGER_MODE_SILENT:
			mBtnExtraRingTone.setImageDrawable(mResSelector.getDrawable("icon_mute",R.drawable.icon_mute));
			mBtnExtraRingToneClick.setImageDrawable(mResSelector.getDrawable("icon_mute",R.drawable.icon_mute));
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			mBtnExtraRingTone.setImageDrawable(mResSelector.getDrawable("icon_vibrate",R.drawable.icon_vibrate));
			mBtnExtraRingToneClick.setImageDrawable(mResSelector.getDrawable("icon_vibrate",R.drawable.icon_vibrate));
			break;
		}
	}

	/**
	 * Dispatches every registered click by view ID; the function buttons act according to
	 * mExtraPadType.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_extra_camera:
			showLeftExtraPad();
			break;
		case R.id.btn_extra_ringtone:
			MobclickAgent.onEvent(this, "Lock", "Lock RingTone");

			showRightExtraPad();
			break;
	    case R.id.btn_custom_1:
	        launchCustomApp(0);
	        break;
		case R.id.btn_custom_2:
		    launchCustomApp(1);
			break;
        case R.id.btn_custom_3:
            launchCustomApp(2);
            break;
		// Opens the settings screen, behind the password pad when protection is on.
		case R.id.btn_custom_4:
		{
			Runnable r = new Runnable(){
				@Override
				public void run() {
					try{
						startActivity(new Intent(
								ScreenLockActivity.this,
								MyWidgetOption.class));
						// finish runs only if startActivity did not throw, so a failed start
						// leaves the lock screen up.
						finish();
					}catch(Exception ex){
						Log.e(TAG,ex.toString());
					}
				}
			};
			if ( isPasswordProtect() ){
				mPwdPad.showPad();
				mPwdPad.setPwdCorrectRun(r);
			}else{
				r.run();
			}
			break;
		}
		// The overlay and both highlighted copies inside the pad just close it.
		case R.id.layout_extra_main:
		case R.id.btn_extra_camera_clicked:
		case R.id.btn_extra_ringtone_clicked:
			hidExtraPad();
			break;
		// On the left pad this opens the configured camera; on the right pad it sets the normal
		// ringer, and the receiver then updates the ringtone icons. The pad closes in every case.
		case R.id.btn_extrafun_1:
			if( mExtraPadType == EXTRAPAD_TYPE_LEFT){
				MobclickAgent.onEvent(this, "Lock", "Lock Camera");

				// With no camera configured, nothing launches; the pad just closes below.
				if( mStrCameraPkg != null && !"".equals(mStrCameraPkg) ){
				
					MobclickAgent.onEvent(this, "Lock", "Lock Camera");
					Runnable r = new Runnable(){
						@Override
						public void run() {
							try{
								Intent intent = new Intent(Intent.ACTION_MAIN);
								intent.addCategory(Intent.CATEGORY_LAUNCHER);
								intent.setComponent(new ComponentName(mStrCameraPkg,
										mStrCameraName));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}catch(Exception ex){
								Log.e(TAG,ex.toString());
							}
							ScreenLockActivity.this.finish();
						}
					};

					if ( isPasswordProtect() ){
						mPwdPad.showPad();
						mPwdPad.setPwdCorrectRun(r);
					}else{
						r.run();
					}
				}

			}else if( mExtraPadType == EXTRAPAD_TYPE_RIGHT ){
				AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			}
			hidExtraPad();
			break;
		// On the left pad this opens the configured album; on the right pad it switches to
		// vibrate.
		case R.id.btn_extrafun_2:
			if( mExtraPadType == EXTRAPAD_TYPE_LEFT){
				if( mStrAlbumPkg != null && !"".equals(mStrAlbumPkg) ){
					MobclickAgent.onEvent(this, "Lock", "Lock Album");
				
					Runnable r = new Runnable(){
						@Override
						public void run() {
							try{
								Intent intent = new Intent(Intent.ACTION_MAIN);
								intent.addCategory(Intent.CATEGORY_LAUNCHER);
								intent.setComponent(new ComponentName(mStrAlbumPkg,
										mStrAlbumName));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}catch(Exception ex){
								Log.e(TAG,ex.toString());
							}
							ScreenLockActivity.this.finish();
						}
					};
					if( isPasswordProtect() ){
						mPwdPad.showPad();
						mPwdPad.setPwdCorrectRun(r);
					}else{
						r.run();
					}
				}

			}else if( mExtraPadType == EXTRAPAD_TYPE_RIGHT ){
				AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			}
			hidExtraPad();
			break;
		// Only the right pad shows this button (the left pad hides it); it switches the ringer to
		// silent.
		case R.id.btn_extrafun_3:
			if( mExtraPadType == EXTRAPAD_TYPE_RIGHT ){
				AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			}
			hidExtraPad();
			break;
		}
	}
	/**
	 * Caches a positive result. Once protection is seen it stays on for this activity, while a
	 * negative result is re-read from config on each call.
	 */
	private boolean mPwdProtect = false;
	
	/**
	 * Protection counts as on only when PWD_PROTECT equals the enabled constant and the stored
	 * password is not empty.
	 */
	private boolean isPasswordProtect(){
		boolean bRet = false;
		if( mPwdProtect ){
			bRet = true;
		}else{
		
			String strProtect = net.jaltatra.utils.ConfigHelper.GetInstance(getApplicationContext()).
	                loadKey(net.jaltatra.utils.ConfigHelper.PWD_PROTECT);
			String strPwd = net.jaltatra.utils.ConfigHelper.GetInstance(getApplicationContext()).
					loadKey(net.jaltatra.utils.ConfigHelper.PWD_STRING);
			if( net.jaltatra.utils.ConfigHelper.PWD_PROTECT_ENABLED.equals(strProtect)
					&& !"".equals(strPwd)){
				mPwdProtect =  true;
				bRet = true;
			}
		}
		return bRet;
	}
	
	/**
	 * index is 0..2 and matches mCustomImg. An empty slot opens ApplicationSelect in custom mode
	 * with no history, so the user can pick an app; otherwise the stored component is launched.
	 * finish runs only after a successful start.
	 */
	private void launchCustomApp(final int index) {
	    Runnable r = new Runnable(){
            @Override
            public void run() {
                try{
                    ApplicationInfo info = mCustomApps.get(index);
                    String strPkg = info.packageName;
                    String strName = info.activityName;
                    Intent intent = null;
                    if ("".equals(strPkg)) {
                        intent = new Intent(getApplicationContext(),
                                ApplicationSelect.class);
                        intent.setAction(ApplicationSelect.ACTION_CUSTOM);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    } else {
                        intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setComponent(new ComponentName(strPkg,
                                strName));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    startActivity(intent);
                    finish();
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
            }
	    };
        if ( isPasswordProtect() ){
            mPwdPad.showPad();
            mPwdPad.setPwdCorrectRun(r);
        }else{
            r.run();
        }
	}

    /**
     * Shows or hides the drawer from config, then loads three slots from KEY_CUSTOM_APP. Empty
     * slots keep the layout's default image.
     */
    private void initCustomApp() {
        boolean isChecked = net.jaltatra.utils.ConfigHelper.GetInstance(this).loadBoolean(
                net.jaltatra.utils.ConfigHelper.KEY_ENABLE_CUSTOMS_EABLE);
        mSliderDrawer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        for (int i = 0; i < 3; i++) {
            ApplicationInfo appinfo = new ApplicationInfo();
            appinfo.loadKey(this, net.jaltatra.utils.ConfigHelper.KEY_CUSTOM_APP, i);
            mCustomApps.add(appinfo);
            if (!appinfo.isEmpty()) {
                mCustomImg[i].setImageDrawable(mCustomApps.get(i).icon);
            }
            
        }
    }
	
	/**
	 * Sets up the left pad for camera and album, with the third button hidden. Button 1 is hidden
	 * when no camera package is set, and only showRightExtraPad makes it visible again.
	 */
	private void showLeftExtraPad(){
		mExtraPadType = EXTRAPAD_TYPE_LEFT;
		mLayoutExtraMain.setVisibility(View.VISIBLE);
		mLayoutExtraPad.setBackgroundDrawable(mResSelector.getDrawable("lock_extra_pad_left_bg",R.drawable.lock_extra_pad_left_bg));
		mBtnExtraCamera.setVisibility(View.INVISIBLE);
		mBtnExtraRingTone.setVisibility(View.INVISIBLE);
		// Clears the other button's highlight so only the camera copy is marked.
		mBtnExtraRingToneClick.setBackgroundResource(0);
		mBtnExtraCameraClick.setBackgroundResource(R.drawable.icon_selected_bg);
		mBtnExtraFun3.setVisibility(View.GONE);
		mImgIconFun1.setImageDrawable(mResSelector.getDrawable("icon_camera",R.drawable.icon_camera));
		mTxtFun1.setText(getString(R.string.extra_button_camera));
		mImgIconFun2.setImageDrawable(mResSelector.getDrawable("icon_album",R.drawable.icon_album));
		mTxtFun2.setText(getString(R.string.extra_button_album));

		if( mStrCameraPkg.length() == 0 ){
			mBtnExtraFun1.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets up the right pad as ringer, vibrate and mute, all three visible.
	 */
	private void showRightExtraPad(){
		mExtraPadType = EXTRAPAD_TYPE_RIGHT;
		mLayoutExtraMain.setVisibility(View.VISIBLE);
		mLayoutExtraPad.setBackgroundDrawable(mResSelector.getDrawable("lock_extra_pad_right_bg",R.drawable.lock_extra_pad_right_bg));
		mBtnExtraCamera.setVisibility(View.INVISIBLE);
		mBtnExtraRingTone.setVisibility(View.INVISIBLE);
		mBtnExtraCameraClick.setBackgroundResource(0);
		mBtnExtraRingToneClick.setBackgroundResource(R.drawable.icon_selected_bg);
		mBtnExtraFun3.setVisibility(View.VISIBLE);
		mImgIconFun1.setImageDrawable(mResSelector.getDrawable("icon_ringtone",R.drawable.icon_ringtone));
		mTxtFun1.setText(getString(R.string.extra_button_ringtone));
		mImgIconFun2.setImageDrawable(mResSelector.getDrawable("icon_vibrate",R.drawable.icon_vibrate));
		mTxtFun2.setText(getString(R.string.extra_button_vibrate));
		mImgIconFun3.setImageDrawable(mResSelector.getDrawable("icon_mute",R.drawable.icon_mute));
		mTxtFun3.setText(getString(R.string.extra_button_mute));
		mBtnExtraFun1.setVisibility(View.VISIBLE);
	}

	/**
	 * Resetting the type means a function button tapped later while the pad is hidden does nothing
	 * but close it.
	 */
	private void hidExtraPad(){
		mExtraPadType = EXTRAPAD_TYPE_HIDE;
		mLayoutExtraMain.setVisibility(View.GONE);
		mBtnExtraCamera.setVisibility(View.VISIBLE);
		mBtnExtraRingTone.setVisibility(View.VISIBLE);
	}

	/**
	 * One observer class serves both URIs; either change triggers a full recount.
	 */
	private MissCallAndSmsObserver mCallObserver = null;
	private MissCallAndSmsObserver mSMSObserver = null;
	/**
	 * Set by updateMissCallAndSMS; read by hideTimePad and by the dial action to choose between
	 * the call log and the dialer.
	 */
	private boolean mHasMissCall = false;
	private boolean mHasMissSMS = false;
	/**
	 * Initialised with the object, so onCreate can start its timer as its first statement.
	 */
	private BootTime mBootTime = new BootTime();
	/**
	 * Last point reported to reachPoint; POINT_NONE while the slider is at rest.
	 */
	private int nCurrPoint = POINT_NONE;

	/**
	 * Reads both counts, shows each view only when its count is above zero, and records the result
	 * in mHasMissCall and mHasMissSMS.
	 */
	private void updateMissCallAndSMS(){
		int nMissCallCount = CallAndSmsHelper.getInstance(getApplicationContext()).checkMissCallNumber();
		int nSmsInboxCount = CallAndSmsHelper.getInstance(getApplicationContext()).checkReceivedSmsNumber();
		String strTxt;
		if( nMissCallCount > 0 ){
			strTxt = getString(R.color.white);
			// getString on a colour resource yields its "#AARRGGBB" text. Dropping the first three
			// characters and adding "#" again turns an opaque value such as #ff112233 into #112233
			// for the font tag.
			strTxt = "#" + strTxt.substring(3, strTxt.length());
			// For 3 missed calls this builds a coloured "3" followed by the unit string, then a
			// space and the missed-call message.
			strTxt = "<font color=\"" + strTxt + "\">" + nMissCallCount + getString(R.string.unit_of_count_g);
			strTxt += "</font>";
			strTxt += " " + getString(R.string.msg_miss_call);
			mTxtMissCall.setVisibility(View.VISIBLE);
			mContainMiss.setVisibility(View.VISIBLE);
			mTxtMissCall.setText(Html.fromHtml(strTxt));
			mHasMissCall = true;
		}else{
			mTxtMissCall.setVisibility(View.GONE);
			mHasMissCall = false;
		}

		if( nSmsInboxCount > 0 ){
			strTxt = getString(R.color.white);
			strTxt = "#" + strTxt.substring(3, strTxt.length());
			strTxt = "<font color=\"" + strTxt + "\">" + nSmsInboxCount + getString(R.string.unit_of_count_t);
			strTxt += "</font>";
			strTxt += " " + getString(R.string.msg_miss_sms);
			mTxtInboxSMS.setVisibility(View.VISIBLE);
			mContainMiss.setVisibility(View.VISIBLE);
			mTxtInboxSMS.setText(Html.fromHtml(strTxt));
			mHasMissSMS = true;
		}else{
			mTxtInboxSMS.setVisibility(View.GONE);
			mHasMissSMS = false;
		}

		// INVISIBLE rather than GONE keeps the row's space in the layout.
		if( !mHasMissSMS && !mHasMissCall){
			mContainMiss.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * True while the battery broadcast reports charging or full; used by onResume and releaseSlide
	 * to decide whether to show the ring.
	 */
	private boolean mShowBattery = false;
	/**
	 * Looked up lazily by whichever of startElectrial or setElectrial runs first.
	 */
	private RotateView mElectrical = null; 
	/**
	 * Mirrors the last startElectrial argument; read by the lamp timer and screenShot.
	 */
	private boolean isElectrialVisiable = false;
	
	/**
	 * Showing the ring sets the slider to alpha 0 and makes the base visible; hiding it restores
	 * alpha 255 and removes the base. The rotating view is then started or stopped.
	 */
	private void startElectrial(boolean start) {
		isElectrialVisiable = start; 
		if (start) {
			mLayoutLocker.setSliderAlpha(0);
		} else {
			mLayoutLocker.setSliderAlpha(255);
		}
		findViewById(R.id.locker_electrical_base).setVisibility(start ? View.VISIBLE : View.GONE);
		if (mElectrical == null) {
			mElectrical = (RotateView) findViewById(R.id.locker_electrical_rotate);
			mElectrical.setImageDrawable((mResSelector.getDrawable("locker_electrical_rotate",R.drawable.locker_electrical_rotate)));
		}
		mElectrical.setStart(start);
	}

	/**
	 * The raw level is shown with a percent sign and also passed as the rotation speed.
	 */
	private void setElectrial(int value) {
		mTxtElectrial.setText(String.valueOf(value)+"%");
		if (mElectrical == null) {
			mElectrical = (RotateView) findViewById(R.id.locker_electrical_rotate);
			mElectrical.setImageDrawable((mResSelector.getDrawable("locker_electrical_rotate",R.drawable.locker_electrical_rotate)));
		}
		mElectrical.setSpeed(value);
	}
	
	/**
	 * It is created with a Handler made on the main thread in onCreate, so onChange and the view
	 * updates it triggers run on that thread.
	 */
	private class MissCallAndSmsObserver extends ContentObserver {

		public MissCallAndSmsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			updateMissCallAndSMS();
		}

	}

	private class TotalReceiver extends BroadcastReceiver{

		/**
		 * Time actions refresh the clock, ringer changes swap the ringer icons, and battery
		 * changes update the ring.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if( Intent.ACTION_TIME_TICK.equals(intent.getAction())
					|| Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
					|| Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction()) ){
				updateTimeUI();
			}else if( AudioManager.RINGER_MODE_CHANGED_ACTION.equals(intent.getAction()) ){
				// A missing ringer extra is treated as the normal mode.
				int nMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
				setCurrentRingToneMode(nMode);
			}else if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())){
				// Only the charging or full statuses turn the ring on; the scale is read for the
				// log line only.
				int pluggedInStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int batteryMax = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 10);
				mShowBattery = ((pluggedInStatus == BatteryManager.BATTERY_STATUS_CHARGING) || (pluggedInStatus == BatteryManager.BATTERY_STATUS_FULL));
				startElectrial(mShowBattery);
				setElectrial(batteryLevel);
				Log.d(TAG,"status: " + pluggedInStatus + " level: " + batteryLevel + " scale: " + batteryMax);
			}

		}

	}

	/**
	 * Colours are stored as decimal integer strings and parsed with Integer.valueOf; an empty
	 * string keeps the current colour.
	 */
	private void initTextColor(){
		String colorDay = net.jaltatra.utils.ConfigHelper.GetInstance(this).loadKey(net.jaltatra.utils.ConfigHelper.COLOR_LOCK_SCREEN_DATE);
		String colorTime = net.jaltatra.utils.ConfigHelper.GetInstance(this).loadKey(net.jaltatra.utils.ConfigHelper.COLOR_LOCK_SCREEN_TIME);
		if( colorDay.length() != 0 ){
			mTxtDate.setTextColor(Integer.valueOf(colorDay));
		}
		if( colorTime.length() != 0 ){
			mTxtTime.setTextColor(Integer.valueOf(colorTime));
		}
		// The time's size is in sp, as the colour dialog picks it; the date keeps the layout's size.
		String sizeTime = net.jaltatra.utils.ConfigHelper.GetInstance(this).loadKey(net.jaltatra.utils.ConfigHelper.SIZE_LOCK_SCREEN_TIME);
		if( sizeTime.length() != 0 ){
			mTxtTime.setTextSize(Integer.valueOf(sizeTime));
		}
	}
    /**
     * Holds the three slider target slots loaded from KEY_SCREEN_APP. Every index accessor reads
     * mApps, so init must run before any of them.
     */
    public class ScreenCustomApplications{
        private ArrayList<ApplicationInfo> mApps = new ArrayList<ApplicationInfo>();
        public void init(){
            for (int i=0;i<3;++i){
                ApplicationInfo aInfo = new ApplicationInfo();
                aInfo.loadKey(ScreenLockActivity.this, net.jaltatra.utils.ConfigHelper.KEY_SCREEN_APP, i);
                mApps.add(aInfo);
            }
            vLeftLamp.setVisibility(isAppVisible(0) ? View.VISIBLE : View.GONE);
            vTopLamp.setVisibility(isAppVisible(1) ? View.VISIBLE : View.GONE);
            vRightLamp.setVisibility(isAppVisible(2) ? View.VISIBLE : View.GONE);
        }
        
        /**
         * A slot counts as visible when its ApplicationInfo is not empty.
         */
        public boolean isAppVisible(int index){	        	
        	return !mApps.get(index).isEmpty();
        }

        public Drawable getAppIcon(int index){
            return mApps.get(index).icon;
        }

        /**
         * The unlock icon is scaled to mCustionIconRect, while the SMS and dial icons are scaled
         * to the size the caller passes.
         */
        public Drawable getUnlockIcon(){
            Drawable db = mResSelector.getDrawable("lock_info_unlock");
            return BitmapToolkit.zoomDrawable(db, mCustionIconRect);
		}
		public Drawable getSmsIcon(int size) {
			Drawable db = mResSelector.getDrawable("lock_info_sms");
			return BitmapToolkit.zoomDrawable(db, size);
		}

		public Drawable getDialIcon(int size) {
			Drawable db = mResSelector.getDrawable("lock_info_dial");
			return BitmapToolkit.zoomDrawable(db, size);
		}
        public String getAppLable(int index){
            return mApps.get(index).title.toString();
        }
        public String getAppPacket(int index){
            return mApps.get(index).packageName.toString();
        }
        public String getAppActivity(int index){
            return mApps.get(index).activityName.toString();
        }
    }
    
    /**
     * Constructed with the activity; onCreate calls init once the lamps are found.
     */
    private ScreenCustomApplications mCusotomScreenApps = new ScreenCustomApplications();
    
    /**
     * Times startup: timer records the start, and show logs the elapsed time once.
     */
    public class BootTime {
        long first = 0;

        public void timer() {
            first = System.currentTimeMillis();
        }

		public void show(TextView tv) {
			// Zero means no start is pending. For example, timer at 1000 and show at 1350 logs 350
			// ms, then later calls log nothing.
			if (first != 0) {
				Log.d(TAG, "lock screen shown in " + (System.currentTimeMillis() - first) + " ms");
				first = 0;
			}
		}

    }
}
