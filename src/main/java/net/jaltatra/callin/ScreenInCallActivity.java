/*
 * Shows a themed full-screen incoming-call UI with four RunningLamp views and a LockerLayout
 * slider, all built in onCreate. The slider callbacks drive the call through PhoneMgr: releasing
 * on the left ends it and releasing on the right answers it. A PhoneStateListener keeps mCallState
 * current and finishes the activity once the phone goes idle. While the call still rings, leaving
 * the screen sends one broadcast that ActivityController turns back into a launch of this
 * activity's ACTION. Lamp animation runs on a Timer from onResume until onPause or the start of a
 * drag.
 */
package net.jaltatra.callin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import net.jaltatra.KeyGuardLocker;
import net.jaltatra.R;
import net.jaltatra.data.ContactHelper;
import net.jaltatra.global.ResourceSelector;
import net.jaltatra.utils.BitmapToolkit;
import net.jaltatra.utils.Utils;
import net.jaltatra.widget.LockerLayout;
import net.jaltatra.widget.OnLockerSelection;
import net.jaltatra.widget.RunningLamp;

public class ScreenInCallActivity extends Activity implements
		OnLockerSelection, View.OnClickListener {
	private ViewGroup mLayoutMain = null;
	private ResourceSelector mResSelector;
	private RunningLamp vLeftLamp;
	private RunningLamp vTopLamp;
	private RunningLamp vRightLamp;
	private RunningLamp vBottomLamp;

	/**
	 * All durations are in milliseconds. LAMP_ROUND_DURATION is the period at which startLampAnim
	 * replays the lamps and the slider animation.
	 */
	private final int LOCKER_ANIM_MASK_DURATION = 1500;
	private final int LAMP_ANIM_DURATION = 1800;
	private final int LAMP_ROUND_DURATION = 3000;

	private Timer mTimeLamp = null;
	public static final String ACTION = "net.jaltatra.ScreenInCallActivity";

	private PhoneMgr mPhoneMgr;
	private int mCallState;
	private ScreenPhoneStateListener mPhoneListener;

	/**
	 * Replaced in onCreate by the theme's theme_locker_anim value when that value parses as an
	 * integer.
	 */
	private int mSliderAnimType = LockerLayout.ANIM_TYPE_BLINK;
	private LockerLayout mLayoutLocker = null;
	private static String TAG = "ScreenInCallActivity";
	/**
	 * Monitor held while the listener writes mCallState and possibly finishes the activity.
	 */
	private Object lock = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate called");

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.incall_screen);

		// 查找资源
		mResSelector = ResourceSelector.getInstance(getApplicationContext());
		mResSelector.chooseResource();

		mLayoutMain = (ViewGroup) findViewById(R.id.layout_main_lock);
		mLayoutMain.setBackgroundDrawable(mResSelector.getDrawable("lock_bg",
				R.drawable.lock_bg));

		// The four lamps are set up alike apart from image, mask and direction. Left and right
		// share mask_horizontal, while up and down share mask_vertical. Each falls back to the
		// bundled drawable when the theme lacks one.
		vLeftLamp = (RunningLamp) findViewById(R.id.lamp_left);

		vLeftLamp.setSrcBitmapResource(
				mResSelector.getCurrentRes(),
				mResSelector.getCurrentDrawableResID("lamp_left",
						R.drawable.lamp_left));

		vLeftLamp.setMaskBitmapResource(
				mResSelector.getCurrentRes(),
				mResSelector.getCurrentDrawableResID("mask_horizontal",
						R.drawable.mask_horizontal));

		vLeftLamp.setLampDirection(RunningLamp.DIRECTION_LEFT);
		

		vLeftLamp.setDuration(LAMP_ANIM_DURATION);
		vLeftLamp.needAcceleration(true);

		vTopLamp = (RunningLamp) findViewById(R.id.lamp_up);
		vTopLamp.setSrcBitmapResource(
				mResSelector.getCurrentRes(),
				mResSelector.getCurrentDrawableResID("lamp_up",
						R.drawable.lamp_up));

		vTopLamp.setMaskBitmapResource(
				mResSelector.getCurrentRes(),
				mResSelector.getCurrentDrawableResID("mask_vertical",
						R.drawable.mask_vertical));

		vTopLamp.setLampDirection(RunningLamp.DIRECTION_UP);
		

		vTopLamp.setDuration(LAMP_ANIM_DURATION);
		vTopLamp.needAcceleration(true);

		vRightLamp = (RunningLamp) findViewById(R.id.lamp_right);
		vRightLamp.setSrcBitmapResource(
				mResSelector.getCurrentRes(),
				mResSelector.getCurrentDrawableResID("lamp_right",
						R.drawable.lamp_right));

		vRightLamp.setMaskBitmapResource(
				mResSelector.getCurrentRes(),
				mResSelector.getCurrentDrawableResID("mask_horizontal",
						R.drawable.mask_horizontal));
		vRightLamp.setLampDirection(RunningLamp.DIRECTION_RIGHT);

		vRightLamp.setDuration(LAMP_ANIM_DURATION);
		vRightLamp.needAcceleration(true);

		vBottomLamp = (RunningLamp) findViewById(R.id.lamp_down);
		vBottomLamp.setSrcBitmapResource(
				mResSelector.getCurrentRes(),
				mResSelector.getCurrentDrawableResID("lamp_down",
						R.drawable.lamp_down));
		vBottomLamp.setMaskBitmapResource(
				mResSelector.getCurrentRes(),
				mResSelector.getCurrentDrawableResID("mask_vertical",
						R.drawable.mask_vertical));
		vBottomLamp.setLampDirection(RunningLamp.DIRECTION_DOWN);
		

		vBottomLamp.setDuration(LAMP_ANIM_DURATION);
		vBottomLamp.needAcceleration(true);
		mLayoutLocker = (LockerLayout) findViewById(R.id.layout_locker);
		mLayoutLocker.setBlinkDuration(LAMP_ANIM_DURATION);

		// 锁的图标
		mLayoutLocker.setIconResource(mResSelector.getDrawable("locker",
				R.drawable.locker),
				mResSelector.getDrawable("icon_rejuest"), null,
				mResSelector.getDrawable("icon_answer"), null,
				mResSelector.getDrawable("icon_rejuest_press"), null,
				mResSelector.getDrawable("icon_answer_press"), null,
				mResSelector.getDrawable("ic_rejuest"), null,
				mResSelector.getDrawable("ic_answer"), null);

		mLayoutLocker.setSliderListener(this);
		mLayoutLocker.setIconVisible(true, false, true, false);

		String strLockerAnimType = mResSelector.getString("theme_locker_anim");
		// A null or empty value keeps ANIM_TYPE_BLINK. A non-numeric value such as "fast" makes
		// Integer.valueOf throw, and the catch also falls back to blink.
		if (strLockerAnimType != null && !"".equals(strLockerAnimType)) {
			try {
				mSliderAnimType = Integer.valueOf(strLockerAnimType);
			} catch (Exception ex) {
				Log.e(TAG, ex.toString());
				mSliderAnimType = LockerLayout.ANIM_TYPE_BLINK;
			}
		}

		if (mSliderAnimType == LockerLayout.ANIM_TYPE_MASK) {
			// Passes 0 as the mask resource when the theme has no locker_mask.
			int nMaskID = mResSelector.getCurrentDrawableResID("locker_mask", 0);
			int nSrcID = mResSelector.getCurrentDrawableResID("locker",
					R.drawable.locker);

			mLayoutLocker.initMaskAnimForSlider(mResSelector.getCurrentRes(),
					nMaskID, 0.0F, -5.0F, nSrcID, LOCKER_ANIM_MASK_DURATION, true);
		}
		
		// Seeds mCallState before the listener's first callback. The listener registered here is
		// removed in onDestroy.
		mPhoneMgr = PhoneMgr.getInstance(this);
		mCallState = mPhoneMgr.getCallState();
		mPhoneListener = new ScreenPhoneStateListener();
		mPhoneMgr.getTelephonyManager().listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		initData();
	}

	/**
	 * Fills the caller views from the incoming number. The contact's avatar bytes are decoded when
	 * present, otherwise the default avatar is shown. The name view is set only for a non-empty
	 * contact name.
	 */
	private void initData() {
		int colorTime = mResSelector.getColor("screen_time_color");
		int colorDate = mResSelector.getColor("screen_date_color");
		String phoneNumber = getPhoneNumber();
		ContactHelper.ContactWithData contactData = ContactHelper.getInstance(this).getContactByPhone(phoneNumber);

		TextView txtPhone = (TextView) findViewById(R.id.txt_number);
		TextView txtName = (TextView) findViewById(R.id.txt_name);
		txtPhone.setTextColor(colorDate);
		txtName.setTextColor(colorTime);
		
		ImageView avatar = (ImageView) findViewById(R.id.img_avatar);
		if (contactData != null && contactData.avatar != null){
			avatar.setImageBitmap(BitmapFactory.decodeByteArray(contactData.avatar, 0, contactData.avatar.length));
		}
		else{
			avatar.setImageResource(R.drawable.avatar_default);
		}

		if (contactData != null && contactData.name != null && contactData.name.length() > 0){
			txtName.setText(contactData.name);
		}
		txtPhone.setText(phoneNumber);
	}
	
	private String getPhoneNumber() {
		Intent intent = getIntent();
        String phone = intent.getStringExtra("incoming_number");
        // A launch without the extra yields an empty number, so the contact lookup and setText get
        // a non-null string.
        if (phone == null) {
            phone = "";
        }
		return phone;
	}
	
	/**
	 * One-shot flag. It is cleared by the first relaunch broadcast or when the call is answered,
	 * so the pause, stop and destroy that follow send nothing more.
	 */
	private boolean isNeedRestart = true;

	// 来电仍在响铃时，通过广播重新唤起来电界面
	private void restartInCallScreen() {
		// Relaunches only while the last known state is ringing. Once the phone is idle or
		// off-hook, nothing is sent.
		if(isNeedRestart && mCallState == TelephonyManager.CALL_STATE_RINGING){
			Log.d(TAG, "restore in call screen...");
			isNeedRestart = false;
			Intent i = new Intent(ActivityController.ACTION);   
			i.putExtra(ActivityController.ACTION_STR, ScreenInCallActivity.ACTION);
			sendBroadcast(i);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onRestart() {
		Log.d(TAG, "onRestart called");
		super.onRestart();
	}
	
	@Override
	protected void onPause()
	{
		Log.d(TAG, "onPause called");
		super.onPause();
		stopLampAnim();
		MobclickAgent.onPause(this);
		restartInCallScreen();
	}

	@Override
	protected void onResume()
	{
		// Fetches a fresh keyguard and disables it each time the activity comes to the front,
		// before the lamps start.
		KeyGuardLocker.getInstance(this).getNewKeyGuard();
		KeyGuardLocker.getInstance(this).disableKeyGuard();
		super.onResume();
		startLampAnim();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mPhoneMgr.getTelephonyManager().listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
		restartInCallScreen();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop called");
		super.onStop();
		restartInCallScreen();
	}

	// 屏蔽所有按键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes every key-down the activity receives, Back included, so keys cannot dismiss it.
		return true;
	}

	private class ScreenPhoneStateListener extends PhoneStateListener{
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			synchronized (lock) {
				mCallState = state;
				// An idle state, for example after the caller hangs up or the left slide ends the
				// call, closes the screen. The restartInCallScreen calls that follow then see a
				// non-ringing state and send nothing.
				if (mCallState == TelephonyManager.CALL_STATE_IDLE){
					finish();
				}
			}
		}
	}
	
	private void startLampAnim() {
		// A new Timer is made on each start because a cancelled Timer cannot be scheduled again.
		// The task runs at once and then every 3000 ms on the Timer's thread.
		mTimeLamp = new Timer();
		mTimeLamp.schedule(new TimerTask() {

			@Override
			public void run() {
				// Only the left and right lamps are replayed; the top and bottom lamps are
				// configured in onCreate but not started here.
				vLeftLamp.startLampAnim(true);
				vRightLamp.startLampAnim(true);
				mLayoutLocker.startAnimation(true, mSliderAnimType);
			}

		}, 0, LAMP_ROUND_DURATION);
	}

	private void stopLampAnim() {
		// Cancels the Timer from the latest startLampAnim, which stops its later runs.
		mTimeLamp.cancel();
	}

	@Override
	public void reachPoint(int nPoint) {
		// Reaching any of the four points vibrates once; POINT_NONE does nothing.
		switch (nPoint) {
		case POINT_NONE:
			break;
		case POINT_LEFT:
			Utils.Vibrator(this);
			break;
		case POINT_TOP:
			Utils.Vibrator(this);
			break;
		case POINT_RIGHT:
			
			Utils.Vibrator(this);
			break;
		case POINT_BOTTOM:
			Utils.Vibrator(this);
			break;
		}
	}

	@Override
	public void releaseSlide(int nPoint) {
		// POINT_NONE means the slider was let go without reaching a target, so the lamps that
		// startMoving stopped are restarted.
		switch (nPoint) {
		case POINT_NONE:
			startLampAnim();
			break;
		// Ending the call leaves the activity open; it finishes when the listener reports idle.
		case POINT_LEFT: {
			// 挂断电话
			mPhoneMgr.endCall();
			break;
		}

		case POINT_TOP: {
			break;
		}

		case POINT_RIGHT: {
			// 接听电话
			mPhoneMgr.answerRingingCall();
			// Cleared before finish so the pause, stop and destroy that finishing causes send no
			// relaunch broadcast.
			isNeedRestart = false;
			finish();
			break;
		}

		// Finishing here leaves isNeedRestart set, so if the phone is still ringing, the following
		// onPause broadcasts a relaunch of this screen.
		case POINT_BOTTOM: {
			finish();
			break;
		}

		}
	}

	@Override
	public void startMoving() {
		// The lamps stay stopped for the whole drag and are restarted by releaseSlide only when no
		// point is reached.
		stopLampAnim();
	}

	@Override
	public void onClick(View v) {
		return;
	}

	/**
	 * Takes the theme drawable lock_info_dial and scales it to size with
	 * BitmapToolkit.zoomDrawable.
	 */
	public Drawable getDialIcon(int size) {
		Drawable db = mResSelector.getDrawable("lock_info_dial");
		return BitmapToolkit.zoomDrawable(db, size);
	}

	public Drawable getEndCallIcon(int size) {
		Drawable db = getResources().getDrawable(R.drawable.icon_about);
		return BitmapToolkit.zoomDrawable(db, size);
	}
}
