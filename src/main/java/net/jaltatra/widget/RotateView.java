/*
 * An image button that spins a fixed bitmap in full turns about its centre, starting a new turn
 * each time one ends while setStart(true) is in effect. setSpeed maps a 0–100 speed to the
 * duration of one turn. The end listener reads that duration again before each restart.
 */
package net.jaltatra.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;

import net.jaltatra.R;

public final class RotateView extends ImageButton {
	private Bitmap mBmp = null;
	private boolean mIsStart = false;
	private int mSpeed = 50;
	RotateAnimation mRotate;

	public RotateView(Context context) {
		super(context);
		init();
	}

	public RotateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		mBmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.locker_electrical_rotate);

		// set self's frame
		if (null!=getLayoutParams()) {
			getLayoutParams().height = mBmp.getHeight();
			getLayoutParams().width = mBmp.getWidth();
		}

		// The pivot is given in pixels as half the bitmap's size, so the turn is about the
		// bitmap's centre.
		mRotate = new RotateAnimation(0, 360, mBmp.getWidth() / 2,
				mBmp.getHeight() / 2);
		mRotate.setRepeatCount(0);
		// Returning the input unchanged keeps the angular speed constant through the turn.
		mRotate.setInterpolator(new Interpolator() {

			@Override
			public float getInterpolation(float input) {
				return input;
			}
		});
		int time = getTime();
		if(time<=0){
			time = 1500;
		}
		mRotate.setDuration(time);
		setAnimation(mRotate);
		mRotate.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// After setStart(false), the current turn completes and no further one begins.
				if (mIsStart) {
					mRotate.setDuration(getTime());
					animation.startNow();
				}
			}
		});
	}

	/**
	 * set the speed to rotate
	 * 
	 * @param speed
	 *            range from 0 to 100, the larger speed is, the faster rotate
	 *            is.
	 */
	public void setSpeed(int speed) {
		if (speed < 0) {
			speed = 0;
		}
		mSpeed = speed > 100 ? 100 : speed;
		if (mRotate != null) {
			mRotate.setDuration(getTime());
		}
	}

	public void setStart(boolean start) {
		mIsStart = start;
		if (start) {
			setAnimation(mRotate);
			mRotate.startNow();
		}
	}

	/**
	 * get the animation time by speed
	 */
	private synchronized int getTime() {
		// Speed 100 gives 1500 ms per turn, the default 50 gives 3000 ms and 0 gives 4500 ms.
		int time = (100 - mSpeed) * 30 + 1500;
		if (time < 0) {
			time = 1500;
		}
		return time;
	}
}
