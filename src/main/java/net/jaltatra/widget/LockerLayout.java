/*
 * Implements a drag-to-select control: a slider centred in a FrameLayout with four icons pinned to
 * the left, top, right and bottom edges, and reports drag progress to an OnLockerSelection
 * listener. setIconResource must run first, because it creates the slider and icon children;
 * onLayout then centres the slider and places the icons. onTouchEvent starts a drag on a down
 * inside the slider's home rectangle. It sends each move either to path mode
 * (sliderPathWaySelecting, then the four-argument setSliderPostion) or to free mode (the
 * two-argument setSliderPostion), and on release it either resets the slider or reports the chosen
 * point. Reaching an icon hides the slider and swaps that icon's background to its selected
 * drawable; leaving the icon undoes both. startAnimation separately runs a blink, rotate or mask
 * effect on the slider, with blink alpha computed on a Timer thread and applied through a Handler.
 */
package net.jaltatra.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class LockerLayout extends FrameLayout {
	
	private static String TAG = "LockerLayout";
	
	/**
	 * Drag states: NORMAL means no drag, MOVING means the slider follows the finger, and
	 * EVENT_READY means an icon is reached and the slider is hidden.
	 */
	private static int SLIDER_NORMAL = 0;
	private static int SLIDER_MOVING = 1;
	private static int SLIDER_EVENT_READY = 2;
	/**
	 * Radius in pixels around the slider's home centre inside which path mode lets the slider
	 * follow the finger freely before a direction is locked.
	 */
	private static int BEFORE_PATH_WAY_LENGHT = 80;
	
	/**
	 * Direction locked in path mode; TYPE_NONE means the finger is still inside the free radius.
	 */
	private static int TYPE_NONE = 0;
	private static int TYPE_TOP_PATH = 1;
	private static int TYPE_LEFT_PATH = 2;
	private static int TYPE_RIGHT_PATH = 3;
	private static int TYPE_BOTTOM_PATH = 4;
	
	private OnLockerSelection mLockerListener = null;
	private SliderView mDSlider = null;
	
	private boolean mNeedPathWay = false;
	
	/**
	 * Normal background drawables, restored whenever no icon is selected.
	 */
	private Drawable mResLeftIcon = null;
	private Drawable mResTopIcon = null;
	private Drawable mResRightIcon = null;
	private Drawable mResBottomIcon = null;
	
	/**
	 * Highlight backgrounds, swapped onto an icon while the slider sits on it.
	 */
	private Drawable mResLeftSelectIcon = null;
	private Drawable mResTopSelectIcon = null;
	private Drawable mResRightSelectIcon = null;
	private Drawable mResBottomSelectIcon = null;
	
	private ImageView mImgLeftIcon = null;
	private ImageView mImgTopIcon = null;
	private ImageView mImgRightIcon = null;
	private ImageView mImgBottomIcon = null;
	
	//--------------------- Blink ---------------------------
	private final float FRAME_DURATION = 65.0f; // 65 milliseconds per frame
	/**
	 * Serves as the period of both the blink and the rotation; while it is 0, startAnimation and
	 * stopAnimation do nothing.
	 */
	private float mBlinkDuration = 0.0f;
	/**
	 * Lowest alpha the blink fades to, on the 0..255 scale passed to the slider.
	 */
	private final int BLINK_MIN_DARK = 51;
	private Timer mBlinkTimer = null;
	//-------------------------------------------------------
	
	//------------------- Animation for slider --------------
	public final static int ANIM_TYPE_BLINK = 0;
	public final static int ANIM_TYPE_ROTATE = 1;
	public final static int ANIM_TYPE_MASK = 2;
	private int mAnimType = ANIM_TYPE_BLINK;
	private RotateAnimation mRAnim = null;
	//-------------------------------------------------------
	
	private final int MSG_BLINK_ALPHA = 1;
	/**
	 * Bound to the looper of the thread that builds the layout, so alpha values posted from the
	 * Timer thread or any caller are applied on that thread.
	 */
	private Handler mHBlink = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
			case MSG_BLINK_ALPHA:
				if(mDSlider != null){
					mDSlider.setAlpha(msg.arg1);
				}
				break;
			}
		}
	};
	
	private int mSliderState = SLIDER_NORMAL;
	private int mSliderReadyPoint = OnLockerSelection.POINT_NONE;
	private int mSliderInitLeft = 0;
	private int mSliderInitTop = 0;
	/**
	 * -1 is a sentinel for "never laid out"; onLayout replaces it with the home position once, and
	 * later layouts keep the dragged position.
	 */
	private int mSliderCurrLeft = -1;
	private int mSliderCurrTop = -1;
	private int mSliderWidth = 0;
	private int mSliderHeight = 0;
	/**
	 * Last touch point in layout coordinates, truncated to int.
	 */
	private int mX = 0;
	private int mY = 0;
	private int mPathWayType = TYPE_NONE;
	
	public LockerLayout(Context context) {
		super(context);
	}
	public LockerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public LockerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * 设置侦听器.
	 * @param listener
	 */
	public void setSliderListener(OnLockerSelection listener){
		mLockerListener = listener;
	}
	
	/**
	 * 设置图标是否可见.
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	public void setIconVisible(boolean left,boolean top,boolean right,boolean bottom){
		// The icon views exist only after setIconResource, so that call has to come first.
		mImgLeftIcon.setVisibility(left?View.VISIBLE:View.GONE);
		mImgTopIcon.setVisibility(top?View.VISIBLE:View.GONE);
		mImgRightIcon.setVisibility(right?View.VISIBLE:View.GONE);
		mImgBottomIcon.setVisibility(bottom?View.VISIBLE:View.GONE);
	}
	
	/**
	 * 设置滑块和图标的资源.
	 * @param resSlider
	 * @param resLeftIcon
	 * @param resTopIcon
	 * @param resRightIcon
	 * @param resBottomIcon
	 * @param resLeftSelectIcon
	 * @param resTopSelectIcon
	 * @param resRightSelectIcon
	 * @param resBottomSelectIcon
	 * @param resLeftIconSrc
	 * @param resTopIconSrc
	 * @param resRightIconSrc
	 * @param resBottomIconSrc
	 */
	public void setIconResource(Drawable resSlider,
			Drawable resLeftIcon,Drawable resTopIcon,Drawable resRightIcon,Drawable resBottomIcon,
			Drawable resLeftSelectIcon,Drawable resTopSelectIcon,Drawable resRightSelectIcon,Drawable resBottomSelectIcon,
			Drawable resLeftIconSrc,Drawable resTopIconSrc,Drawable resRightIconSrc,Drawable resBottomIconSrc){
		// The stored drawables are replaced on every call, but the child views and their image
		// sources are created, and those sources applied, only on the first call, when each view
		// is still null.
		mResLeftIcon = resLeftIcon;
		mResTopIcon = resTopIcon;
		mResRightIcon = resRightIcon;
		mResBottomIcon = resBottomIcon;
		
		mResLeftSelectIcon = resLeftSelectIcon;
		mResTopSelectIcon = resTopSelectIcon;
		mResRightSelectIcon = resRightSelectIcon;
		mResBottomSelectIcon = resBottomSelectIcon;
		
		if(mDSlider == null){
			mDSlider = new SliderView(getContext());
			mDSlider.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			mDSlider.setImageDrawable(resSlider);
			
			// The slider is added before the icons, so the icons are drawn above it.
			addView(mDSlider);
		}
		
		if(mImgLeftIcon == null){
			mImgLeftIcon = new ImageView(getContext());
			mImgLeftIcon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			mImgLeftIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			mImgLeftIcon.setBackgroundDrawable(resLeftIcon);
			mImgLeftIcon.setImageDrawable(resLeftIconSrc);
			
			addView(mImgLeftIcon);
		}
		
		if(mImgTopIcon == null){
			mImgTopIcon = new ImageView(getContext());
			mImgTopIcon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			mImgTopIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			mImgTopIcon.setBackgroundDrawable(resTopIcon);
			mImgTopIcon.setImageDrawable(resTopIconSrc);
			
			addView(mImgTopIcon);
		}
		
		if(mImgRightIcon == null){
			mImgRightIcon = new ImageView(getContext());
			mImgRightIcon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			mImgRightIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			mImgRightIcon.setBackgroundDrawable(resRightIcon);
			mImgRightIcon.setImageDrawable(resRightIconSrc);
			
			addView(mImgRightIcon);
		}
		
		if(mImgBottomIcon == null){
			mImgBottomIcon = new ImageView(getContext());
			mImgBottomIcon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			mImgBottomIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			mImgBottomIcon.setBackgroundDrawable(resBottomIcon);
			mImgBottomIcon.setImageDrawable(resBottomIconSrc);
			
			addView(mImgBottomIcon);
		}
	}
	
	/**
	 * 设置滑块动画的周期(毫秒).
	 * @param nMillsec
	 */
	public void setBlinkDuration(int nMillsec){
		// Stored as a float and later divided by FRAME_DURATION to get the blink tick count.
		mBlinkDuration = nMillsec;
	}
	
	/**
	 * 设置滑块的透明度.
	 * @param nAlpha
	 */
	public void setSliderAlpha(int nAlpha){
		if(mHBlink != null){
			// Posted through the handler instead of set directly, so this can be called from any
			// thread.
			Message.obtain(mHBlink, MSG_BLINK_ALPHA, nAlpha, 0).sendToTarget();
		}
	}
	
	/**
	 * 设置滑块是否需要垂直或者水平移动.
	 * @param bNeed
	 */
	public void setSliderNeedPathWay(boolean bNeed){
		// Chooses between path mode (true) and free mode (false) for move events in onTouchEvent.
		mNeedPathWay = bNeed;
	}
	
	/**
	 * 设置滑块的动画属性.
	 * @param res
	 * @param nMaskDrawableID
	 * @param maskOffsetX
	 * @param maskOffsetY
	 * @param nSrcDrawableID
	 * @param nDuration
	 * @param bNeedAcc
	 */
	public void initMaskAnimForSlider(Resources res,
			int nMaskDrawableID,float maskOffsetX, float maskOffsetY,
			int nSrcDrawableID,int nDuration,boolean bNeedAcc){
		// Forwards the settings to the slider, so setIconResource must already have created it.
		mDSlider.setDuration(nDuration);
		mDSlider.needAcceleration(bNeedAcc);
		mDSlider.setSrcBitmapResource(res, nSrcDrawableID);
		mDSlider.setMaskBitmapResource(res, nMaskDrawableID);
		mDSlider.setMaskOffset(maskOffsetX, maskOffsetY);
	}
	
	/**
	 * Restarts the slider effect chosen by nAnimType; bRunOnce limits the effect to one cycle, and
	 * every effect is skipped while the blink duration is 0.
	 */
	public synchronized void startAnimation(final boolean bRunOnce,int nAnimType){
		mAnimType = nAnimType;
		
		if(mBlinkDuration != 0.0f){
			if(mHBlink != null){
				// Restores full opacity first, so a new effect never starts from an alpha left by
				// an earlier blink.
				Message.obtain(mHBlink, MSG_BLINK_ALPHA, 255, 0).sendToTarget();
			}
			
			switch (mAnimType) {
			case ANIM_TYPE_ROTATE:
				// Posted so the pivot is computed from the slider's size after layout; the
				// rotation covers 1080 degrees, three full turns, per blink duration.
				post(new Runnable(){
					@Override
					public void run() {
						mRAnim = new RotateAnimation(0.0f, 1080.0f,
								mDSlider.getWidth() / 2, mDSlider.getHeight() / 2);
						mRAnim.setDuration((int)mBlinkDuration);
						if(bRunOnce){
							mRAnim.setRepeatCount(0);
						}else{
							mRAnim.setRepeatCount(Animation.INFINITE);
						}
						mDSlider.startAnimation(mRAnim);
					}
				});
				break;
			case ANIM_TYPE_MASK:
				mDSlider.startMaskAnim(bRunOnce);
				break;
			case ANIM_TYPE_BLINK:
			default:
				// Only one blink timer runs at a time; the old one is cancelled before the new one
				// is scheduled.
				if(mBlinkTimer != null){
					mBlinkTimer.cancel();
				}
				mBlinkTimer = new Timer();
				// Ticks every 65 ms starting at once; each tick is one BlinkTask.run on the
				// Timer's own thread.
				mBlinkTimer.schedule(new BlinkTask(mBlinkDuration,bRunOnce), 0, (long)FRAME_DURATION);
				break;
			}
		}
	}
	
	/**
	 * Synchronized with startAnimation because BlinkTask calls it from the Timer thread at the end
	 * of a one-shot blink.
	 */
	private synchronized void stopAnimation(){
		if(mBlinkDuration != 0.0f){
			if(mRAnim != null){
				if(mRAnim.hasStarted()){
					// A one-millisecond duration plus reset ends a running rotation.
					mRAnim.setDuration(1);
					mRAnim.reset();
				}
			}
			
			if(mBlinkTimer != null){
				mBlinkTimer.cancel();
				mBlinkTimer = null;
			}
			
			if(mHBlink != null){
				// Leaves the slider fully opaque after any effect stops.
				Message.obtain(mHBlink, MSG_BLINK_ALPHA, 255, 0).sendToTarget();
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		// Stops the timer and rotation when the view leaves the window, so no ticks keep posting
		// alpha for a detached view.
		stopAnimation();
	}
	
	
	/**
	 * Computes a triangle-wave alpha between 255 and BLINK_MIN_DARK. Example with a 1300 ms
	 * duration: 1300/65 = 20 ticks per cycle, step (255-51)*2/20 = 20.4, so alpha drops to about
	 * 51 in roughly ten ticks and climbs back in the next ten.
	 */
	private class BlinkTask extends TimerTask{
		private float mBlinkTotalCount = 0;
		private float mBlinkCurrCount = 0;
		private float mCurrAlpha = 0;
		private float mBlinkAlphaStep = 0;
		private boolean mBRunOnce = true;
		
		public BlinkTask(float nBlinkDuration, boolean bRunOnce){
			mBlinkTotalCount = nBlinkDuration / FRAME_DURATION;
			// Factor 2 because one cycle covers the fall and the rise, each over half the ticks.
			mBlinkAlphaStep = (255 - BLINK_MIN_DARK) * 2 / mBlinkTotalCount;
			mCurrAlpha = 255;
			mBRunOnce = bRunOnce;
			
			Log.d(TAG, "Alpha step: "+mBlinkAlphaStep);
			Log.d(TAG, "Blink count: "+mBlinkTotalCount);
		}
		
		@Override
		public void run() {
			mBlinkCurrCount++;
			// On the tick after the last one of a cycle, the counter and the step direction reset
			// to fading down; a one-shot blink stops here instead.
			if(mBlinkCurrCount > mBlinkTotalCount){// 进入正向渐变
				mBlinkCurrCount = 0;
				mBlinkAlphaStep = Math.abs(mBlinkAlphaStep);
				
				if(mBRunOnce){
					stopAnimation();
					return;
				}
			}
			mCurrAlpha -= mBlinkAlphaStep;
			// Reflects at the top so the alpha turns back down instead of passing full opacity.
			if(mCurrAlpha > 255){
				mCurrAlpha = 255;
				mBlinkAlphaStep = -mBlinkAlphaStep;
			}
			// Reflects at the floor so the alpha starts to rise again.
			if(mCurrAlpha < BLINK_MIN_DARK){// 进入反向渐变
				mCurrAlpha = BLINK_MIN_DARK;
				mBlinkAlphaStep = -mBlinkAlphaStep;
			}
			if(mHBlink != null){
				Message.obtain(mHBlink, MSG_BLINK_ALPHA, (int)mCurrAlpha, 0).sendToTarget();
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Log.d(TAG, "onLayout called");
		// Home position centres the slider: a 480-wide layout with a 100-wide slider gives left
		// (480-100)/2 = 190. The slider must exist before the first layout pass.
		mSliderInitLeft = (right - left - mDSlider.getMeasuredWidth()) / 2;
		mSliderInitTop = (bottom - top - mDSlider.getMeasuredHeight()) / 2;
        
        if(mSliderCurrLeft == -1 && mSliderCurrTop == -1){
        	mSliderCurrLeft = mSliderInitLeft;
        	mSliderCurrTop = mSliderInitTop;
        }
        mDSlider.layout(mSliderCurrLeft,
        		mSliderCurrTop,
        		mSliderCurrLeft+mDSlider.getMeasuredWidth(),
        		mSliderCurrTop+mDSlider.getMeasuredHeight());
        // Cached size, used by hit tests and by every later slider layout.
        mSliderWidth = mDSlider.getWidth();
        mSliderHeight = mDSlider.getHeight();
        
        Log.d(TAG, "mSliderInitLeft: "+mSliderInitLeft+" mSliderInitTop: "+mSliderInitTop);
        Log.d(TAG, "mSliderWidth: "+mSliderWidth+" mSliderHeight: "+mSliderHeight);
        
        if(mImgLeftIcon != null){
        	// Left icon sits on the left edge, centred vertically; the top, right and bottom icons
        	// follow the same pattern on their own edges.
        	mImgLeftIcon.layout(0, 
        			(bottom - top - mImgLeftIcon.getMeasuredHeight()) / 2, 
        			mImgLeftIcon.getMeasuredWidth(), 
        			(bottom - top + mImgLeftIcon.getMeasuredHeight()) / 2);
        }
        if(mImgTopIcon != null){
        	mImgTopIcon.layout((right - left - mImgTopIcon.getMeasuredWidth()) / 2,
        			0,
        			(right - left + mImgTopIcon.getMeasuredWidth()) / 2,
        			mImgTopIcon.getMeasuredHeight());
        }
        if(mImgRightIcon != null){
        	mImgRightIcon.layout(right - left - mImgRightIcon.getMeasuredWidth(), 
        			(bottom - top - mImgRightIcon.getMeasuredHeight()) / 2, 
        			right - left, 
        			(bottom - top + mImgRightIcon.getMeasuredHeight()) / 2);
        }
        if(mImgBottomIcon != null){
        	mImgBottomIcon.layout((right - left - mImgBottomIcon.getMeasuredWidth()) / 2, 
        			getHeight() - mImgBottomIcon.getMeasuredHeight(), 
        			(right - left + mImgBottomIcon.getMeasuredWidth()) / 2, 
        			getHeight());
        }
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(mDSlider == null){
			Log.e(TAG, "no slider find");
			return false;
		}
		
		mX = (int)ev.getX();
		mY = (int)ev.getY();
		
		if (ev.getAction() == MotionEvent.ACTION_DOWN){
			// A drag starts only when the down lands strictly inside the slider's home rectangle,
			// not its current position.
			if(mY > mSliderInitTop 
					&& mY < mSliderInitTop+mSliderHeight
					&& mX > mSliderInitLeft 
					&& mX < mSliderInitLeft+mSliderWidth){
				mSliderState = SLIDER_MOVING;
				if(mLockerListener != null){
					mLockerListener.startMoving();
				}
			}
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE){
			// Moves are ignored unless a drag is in progress, whether the slider is following the
			// finger or sitting on an icon.
			if(mSliderState != SLIDER_NORMAL){
				if(mNeedPathWay){
					int nType = sliderPathWaySelecting(mX, mY);
					setSliderPostion(nType,mX,mY);
				}else{
					setSliderPostion(mX,mY);
				}
			}
		}
		if (ev.getAction() == MotionEvent.ACTION_UP){
			if (mSliderState == SLIDER_NORMAL){
				return true;
			}
			// A release that did not reach an icon sends the slider home.
			if(mSliderState != SLIDER_EVENT_READY){
				returnSliderToNormal();
			}
			
			// 选中的图标已隐藏时, 滑块复位
			if(mSliderReadyPoint == OnLockerSelection.POINT_LEFT){
				if(mImgLeftIcon.getVisibility() == View.GONE){
					returnSliderToNormal();
				}
			}
			if(mSliderReadyPoint == OnLockerSelection.POINT_TOP){
				if(mImgTopIcon.getVisibility() == View.GONE){
					returnSliderToNormal();
				}
			}
			if(mSliderReadyPoint == OnLockerSelection.POINT_RIGHT){
				if(mImgRightIcon.getVisibility() == View.GONE){
					returnSliderToNormal();
				}
			}
			if(mLockerListener != null){
				// returnSliderToNormal clears mSliderReadyPoint, so a release that was reset
				// reports POINT_NONE. A valid release leaves the slider hidden in the ready state;
				// the public returnSliderToNormal lets the owner reset it.
				mLockerListener.releaseSlide(mSliderReadyPoint);
			}
		}
		return true;
	}
	
	/**
	 * Puts the slider back at its home rectangle, makes it visible, clears the state and locked
	 * direction, and restores all normal icon backgrounds.
	 */
	public void returnSliderToNormal(){
		Log.d(TAG, "returnSliderToNormal called");
		mSliderCurrTop = mSliderInitTop;
		mSliderCurrLeft = mSliderInitLeft;
		mSliderState = SLIDER_NORMAL;
		mSliderReadyPoint = OnLockerSelection.POINT_NONE;
		mPathWayType = TYPE_NONE;
		
		mDSlider.setVisibility(View.VISIBLE);
		mDSlider.layout(mSliderInitLeft,
				mSliderInitTop,
				mSliderInitLeft+mSliderWidth,
				mSliderInitTop+mSliderHeight);
		
		setIconResource(mResLeftIcon, mResTopIcon, mResRightIcon, mResBottomIcon);
	}
	
	private int sliderPathWaySelecting(int xPos, int yPos){
		int result = TYPE_NONE;
		
		// Offset of the finger from the slider's home centre.
		int nXOffset = xPos - mSliderInitLeft-mSliderWidth/2;
		int nYOffset = yPos - mSliderInitTop-mSliderHeight/2;
		
		if(Math.hypot(nXOffset, nYOffset) <= BEFORE_PATH_WAY_LENGHT){
			// Inside the free radius the slider follows the finger here directly; the TYPE_NONE
			// branch of setSliderPostion then lays it out again and records the position.
			mDSlider.layout(xPos - mSliderWidth/2,
					yPos - mSliderHeight/2,
					xPos+mSliderWidth/2,
					yPos+mSliderHeight/2);
			mPathWayType = TYPE_NONE;
			result = TYPE_NONE;
		}else{
			// A direction is chosen only on leaving the free radius and stays locked until the
			// finger comes back inside it, so a drag cannot switch arms midway.
			if(mPathWayType == TYPE_NONE){// calc the move way
				// Screen y grows downward, so a positive angle points below centre: offset (0,
				// 100) gives pi/2, which selects bottom, and offset (-100, 10) gives about 3.04,
				// which selects left.
				double dAngle = Math.atan2(nYOffset, nXOffset);
				Log.d(TAG, "dAngle: " + dAngle);
				
				if((dAngle < 3.f*Math.PI/4.f)&&(dAngle > Math.PI/4.f)){
					mPathWayType = TYPE_BOTTOM_PATH;
				}else if((Math.abs(dAngle) >= 3.f*Math.PI/4.f)&&(Math.abs(dAngle) <= Math.PI)){
					mPathWayType = TYPE_LEFT_PATH;
				}else if((Math.abs(dAngle) >= 0)&&(Math.abs(dAngle) <= Math.PI/4.f)){
					// Exactly plus or minus pi/4 falls here and selects right, because the bottom
					// test before it uses strict bounds.
					mPathWayType = TYPE_RIGHT_PATH;
				}else if((dAngle <= -Math.PI/4.f)&&(dAngle >= -3.f*Math.PI/4.f)){
					mPathWayType = TYPE_TOP_PATH;
				}else{
					Log.e(TAG, "angle not correct: " + dAngle);
					returnSliderToNormal();
				}
			}
			result = mPathWayType;
		}
		return result;
	}
	
	/**
	 * Path-mode positioning: the locked direction confines the slider to one axis, clamped between
	 * its home position and its edge. Slider visibility marks whether an icon is reached, so each
	 * reachPoint call fires only on a change.
	 */
	private void setSliderPostion(int nType,int xPos,int yPos){
		Log.d(TAG, "nType: "+nType+" xPos: "+xPos+" yPos: "+yPos);
        int nLeft = mSliderInitLeft;
        int nTop = mSliderInitTop;
        
        // The slider is already laid out by sliderPathWaySelecting; here the code only undoes a
        // selection when the finger returns to the centre.
        if(nType == TYPE_NONE){
        	nLeft = xPos - mSliderWidth/2;
        	nTop = yPos - mSliderHeight/2;
        	
        	if(mDSlider.getVisibility() == View.INVISIBLE){
        		setIconResource(mResLeftIcon, mResTopIcon, mResRightIcon, mResBottomIcon);
    			mDSlider.setVisibility(View.VISIBLE);
    			mSliderState = SLIDER_MOVING;
    			mSliderReadyPoint = OnLockerSelection.POINT_NONE;
    			if(mLockerListener != null) mLockerListener.reachPoint(mSliderReadyPoint);
        	}
        }else if(nType == TYPE_LEFT_PATH){
        	nLeft = xPos - mSliderWidth/2;
			// Left arm: the slider's left is clamped between 0 and its home left.
			if(nLeft < 0){
				nLeft = 0;
			}
			if(nLeft > mSliderInitLeft){
				nLeft = mSliderInitLeft;
			}
			
			// Reached once the slider's left is within two thirds of the left icon's width; a
			// 90-wide icon gives a threshold of 60.
			if(nLeft <= mImgLeftIcon.getWidth()*2/3){
				if(mDSlider.getVisibility() == View.VISIBLE){
					setIconResource(mResLeftSelectIcon,
							mResTopIcon,
							mResRightIcon,
							mResBottomIcon);
		    		mDSlider.setVisibility(View.INVISIBLE);
		    		mSliderState = SLIDER_EVENT_READY;
		    		mSliderReadyPoint = OnLockerSelection.POINT_LEFT;
		    		if(mLockerListener != null) mLockerListener.reachPoint(mSliderReadyPoint);
				}
			}else{
				if(mDSlider.getVisibility() == View.INVISIBLE){
					setIconResource(mResLeftIcon, mResTopIcon, mResRightIcon, mResBottomIcon);
	    			mDSlider.setVisibility(View.VISIBLE);
	    			mSliderState = SLIDER_MOVING;
	    			mSliderReadyPoint = OnLockerSelection.POINT_NONE;
	    			if(mLockerListener != null) mLockerListener.reachPoint(mSliderReadyPoint);
				}
				
			}
        }else if(nType == TYPE_TOP_PATH){
        	nTop = yPos - mSliderHeight/2;
			if(nTop < 0){
				nTop = 0;
			}
			if(nTop > mSliderInitTop){
				nTop = mSliderInitTop;
			}

			// Top arm threshold is a third of the top icon's height, measured from the top edge.
			if(nTop <= mImgTopIcon.getHeight()/3){
				if(mDSlider.getVisibility() == View.VISIBLE){
					setIconResource(mResLeftIcon,
							mResTopSelectIcon,
							mResRightIcon,
							mResBottomIcon);

		    		mDSlider.setVisibility(View.INVISIBLE);
		    		mSliderState = SLIDER_EVENT_READY;
		    		mSliderReadyPoint = OnLockerSelection.POINT_TOP;
		    		if(mLockerListener != null) mLockerListener.reachPoint(mSliderReadyPoint);
				}
			}else{
				if(mDSlider.getVisibility() == View.INVISIBLE){
					setIconResource(mResLeftIcon, mResTopIcon, mResRightIcon, mResBottomIcon);
	    			mDSlider.setVisibility(View.VISIBLE);
	    			mSliderState = SLIDER_MOVING;
	    			mSliderReadyPoint = OnLockerSelection.POINT_NONE;
	    			if(mLockerListener != null) mLockerListener.reachPoint(mSliderReadyPoint);
				}
			}
			
        }else if(nType == TYPE_RIGHT_PATH){
        	nLeft = xPos - mSliderWidth/2;
        	// Right arm: the slider's left is clamped between home and the point where its right
        	// edge meets the layout's right edge.
        	if(nLeft < mSliderInitLeft){
        		nLeft = mSliderInitLeft;
        	}
        	if(nLeft>getWidth()-mSliderWidth){
        		nLeft = getWidth()-mSliderWidth;
        	}
        	
        	// Reached once the slider's left passes the width minus 4/3 of the icon width; width
        	// 480 and a 90-wide icon give 360.
        	if(nLeft >= getWidth() - mImgRightIcon.getWidth()*4/3){
	    		if(mDSlider.getVisibility() == View.VISIBLE){
	    			setIconResource(mResLeftIcon,
							mResTopIcon,
							mResRightSelectIcon,
							mResBottomIcon);
	    			mDSlider.setVisibility(View.INVISIBLE);
		    		mSliderState = SLIDER_EVENT_READY;
		    		mSliderReadyPoint = OnLockerSelection.POINT_RIGHT;
		    		if(mLockerListener != null) mLockerListener.reachPoint(mSliderReadyPoint);
	    		}
			}else{
				if(mDSlider.getVisibility() == View.INVISIBLE){
					setIconResource(mResLeftIcon, mResTopIcon, mResRightIcon, mResBottomIcon);
	    			mDSlider.setVisibility(View.VISIBLE);
	    			mSliderState = SLIDER_MOVING;
	    			mSliderReadyPoint = OnLockerSelection.POINT_NONE;
	    			if(mLockerListener != null) mLockerListener.reachPoint(mSliderReadyPoint);
				}
			}
        }else if(nType == TYPE_BOTTOM_PATH){
        	nTop = yPos - mSliderHeight/2;
        	if(nTop < mSliderInitTop){
        		nTop = mSliderInitTop;
        	}
        	if(nTop>getHeight()-mSliderHeight){
        		nTop = getHeight()-mSliderHeight;
        	}
        	
        	// Bottom arm uses the same 4/3 rule with heights.
        	if(nTop >= getHeight() - mImgBottomIcon.getHeight()*4/3){
	    		if(mDSlider.getVisibility() == View.VISIBLE){
	    			setIconResource(mResLeftIcon,
							mResTopIcon,
							mResRightIcon,
							mResBottomSelectIcon);

		    		mDSlider.setVisibility(View.INVISIBLE);
		    		mSliderState = SLIDER_EVENT_READY;
		    		mSliderReadyPoint = OnLockerSelection.POINT_BOTTOM;
		    		if(mLockerListener != null) mLockerListener.reachPoint(mSliderReadyPoint);
	    		}
			}else{
				if(mDSlider.getVisibility() == View.INVISIBLE){
					setIconResource(mResLeftIcon, mResTopIcon, mResRightIcon, mResBottomIcon);
	    			mDSlider.setVisibility(View.VISIBLE);
	    			mSliderState = SLIDER_MOVING;
	    			mSliderReadyPoint = OnLockerSelection.POINT_NONE;
	    			if(mLockerListener != null) mLockerListener.reachPoint(mSliderReadyPoint);
				}
			}
        }
        // Runs even while the slider is hidden, so the slider reappears at the finger's latest
        // clamped position.
        layoutSlider(nLeft, nTop);
	}
	
	/**
	 * 根据触点判断滑块的位置.
	 * 在中心区域内滑块跟随移动, 否则按角度选中对应的图标并隐藏滑块.
	 * @param xPos
	 * @param yPos
	 */
	private void setSliderPostion(int xPos, int yPos){
		int nLeft = mSliderInitLeft;
		int nTop = mSliderInitTop;
		int nXOffset = xPos - mSliderInitLeft-mSliderWidth/2;
		int nYOffset = yPos - mSliderInitTop-mSliderHeight/2;
		
		// Free-mode radius is half the smaller side minus 2/3 of the slider width: a 480x800
		// layout with a 100-wide slider gives 240 - 66 = 174.
		int nSquareLen = getWidth()>getHeight() ? getHeight()/2 : getWidth()/2;
		if(Math.hypot(nXOffset, nYOffset) <= nSquareLen-mSliderWidth*2/3){
			nLeft = xPos - mSliderWidth/2;
        	nTop = yPos - mSliderHeight/2;
        	if(mDSlider.getVisibility() == View.INVISIBLE){
        		setIconResource(mResLeftIcon, mResTopIcon, mResRightIcon, mResBottomIcon);
    			mDSlider.setVisibility(View.VISIBLE);
    			mSliderState = SLIDER_MOVING;
    			mSliderReadyPoint = OnLockerSelection.POINT_NONE;
    			if(mLockerListener != null) mLockerListener.reachPoint(mSliderReadyPoint);
    			// fastMoveSlider only sets the slider's visibility, here making it visible again.
    			fastMoveSlider(mSliderCurrLeft, mSliderCurrTop, nLeft, nTop, View.VISIBLE);
        	}
		}else{
			double dAngle = Math.atan2(nYOffset, nXOffset);
			
			// Beyond the radius the angle picks an icon with the same quadrants as path mode; the
			// selection is applied once, while the slider is still visible.
			if((Math.abs(dAngle) >= 3.f*Math.PI/4.f)&&(Math.abs(dAngle) <= Math.PI)){
				// near left icon
				if(mDSlider.getVisibility() == View.VISIBLE){
					fastMoveSlider(mSliderCurrLeft,
							mSliderCurrTop,
							mImgLeftIcon.getLeft(),
							mImgLeftIcon.getTop(),
							View.INVISIBLE);
					setIconResource(mResLeftSelectIcon,
							mResTopIcon,
							mResRightIcon,
							mResBottomIcon);
					mSliderState = SLIDER_EVENT_READY;
					mSliderReadyPoint = OnLockerSelection.POINT_LEFT;
					if(mLockerListener != null) mLockerListener.reachPoint(mSliderReadyPoint);
					
					// In free mode, reaching an icon also stops the slider effect; path mode
					// leaves it running.
					stopAnimation();
	    		}
			}else if((dAngle <= -Math.PI/4.f)&&(dAngle >= -3.f*Math.PI/4.f)){
				// near top icon
	    		if(mDSlider.getVisibility() == View.VISIBLE){
					fastMoveSlider(mSliderCurrLeft,
							mSliderCurrTop,
							mImgTopIcon.getLeft(),
							mImgTopIcon.getTop(),
							View.INVISIBLE);
					setIconResource(mResLeftIcon,
							mResTopSelectIcon,
							mResRightIcon,
							mResBottomIcon);
					mSliderState = SLIDER_EVENT_READY;
					mSliderReadyPoint = OnLockerSelection.POINT_TOP;
					if(mLockerListener != null) mLockerListener.reachPoint(mSliderReadyPoint);
					
					stopAnimation();
	    		}
			}else if((Math.abs(dAngle) >= 0)&&(Math.abs(dAngle) <= Math.PI/4.f)){
				// near right icon
	    		if(mDSlider.getVisibility() == View.VISIBLE){
	    			fastMoveSlider(mSliderCurrLeft,
	    					mSliderCurrTop,
	    					mImgRightIcon.getLeft(),
	    					mImgRightIcon.getTop(),
	    					View.INVISIBLE);
					setIconResource(mResLeftIcon,
							mResTopIcon,
							mResRightSelectIcon,
							mResBottomIcon);
					mSliderState = SLIDER_EVENT_READY;
					mSliderReadyPoint = OnLockerSelection.POINT_RIGHT;
					if(mLockerListener != null) mLockerListener.reachPoint(mSliderReadyPoint);
	    			
	    			stopAnimation();
	    		}
			}else if((dAngle < 3.f*Math.PI/4.f)&&(dAngle > Math.PI/4.f)){
				// near bottom icon
	    		if(mDSlider.getVisibility() == View.VISIBLE){
					fastMoveSlider(mSliderCurrLeft,
							mSliderCurrTop,
							mImgBottomIcon.getLeft(),
							mImgBottomIcon.getTop(),
							View.INVISIBLE);
					setIconResource(mResLeftIcon,
							mResTopIcon,
							mResRightIcon,
							mResBottomSelectIcon);
					mSliderState = SLIDER_EVENT_READY;
					mSliderReadyPoint = OnLockerSelection.POINT_BOTTOM;
					if(mLockerListener != null) mLockerListener.reachPoint(mSliderReadyPoint);
					
					stopAnimation();
	    		}
			}else{
				nLeft = xPos - mSliderWidth/2;
	        	nTop = yPos - mSliderHeight/2;
	    		if(mDSlider.getVisibility() == View.INVISIBLE){
	    			setIconResource(mResLeftIcon, mResTopIcon, mResRightIcon, mResBottomIcon);
	    			mDSlider.setVisibility(View.VISIBLE);
	    			mSliderState = SLIDER_MOVING;
	    			mSliderReadyPoint = OnLockerSelection.POINT_NONE;
	    			if(mLockerListener != null) mLockerListener.reachPoint(mSliderReadyPoint);
	    			fastMoveSlider(mSliderCurrLeft, mSliderCurrTop, nLeft, nTop, View.VISIBLE);
				}
			}
		}

        // A hidden slider keeps its last position until it is visible again.
        if(mDSlider.getVisibility() == View.VISIBLE){
        	layoutSlider(nLeft, nTop);
        }
	}
	
	/**
	 * Skips the layout call when the position is unchanged; the stored current position is what
	 * onLayout reuses on later passes.
	 */
	private void layoutSlider(int nLeft, int nTop){
		if((nLeft != mSliderCurrLeft)||(nTop != mSliderCurrTop)){
			mDSlider.layout(nLeft, 
					nTop, 
					mSliderWidth+nLeft, 
					mSliderHeight+nTop);

			mSliderCurrLeft = nLeft;
        	mSliderCurrTop = nTop;
		}
	}
	
	private void fastMoveSlider(int srcLeft,
			int srcTop,
			int desLeft,
			int desTop,
			int nSliderVisibleAfterMove){
		mDSlider.setVisibility(nSliderVisibleAfterMove);
	}
	
	/**
	 * Changes only the background drawables; the image sources set at creation stay. Each view is
	 * null-checked, so this is a no-op before setIconResource.
	 */
	private void setIconResource(Drawable nLeftRes,Drawable nTopRes,Drawable nRightRes,Drawable nBottomRes){
		if(mImgLeftIcon != null){
			mImgLeftIcon.setBackgroundDrawable(nLeftRes);
		}
		if(mImgTopIcon != null){
			mImgTopIcon.setBackgroundDrawable(nTopRes);
		}
		if(mImgRightIcon != null){
			mImgRightIcon.setBackgroundDrawable(nRightRes);
		}
		if(mImgBottomIcon != null){
			mImgBottomIcon.setBackgroundDrawable(nBottomRes);
		}
	}
}
