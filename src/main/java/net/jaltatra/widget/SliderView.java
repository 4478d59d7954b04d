/*
 * Overlays a sliding mask on the image that the ImageView already draws, keeping the mask only
 * where the source bitmap is opaque, sweeping from fully left of the source to fully right.
 * startMaskAnim needs both bitmaps; it computes the path and motion and schedules a Timer task
 * every 65 ms. That task moves mCurrPos on the timer thread and asks for redraws with
 * postInvalidate, and onDraw reads the shared position on the UI thread. After the last step the
 * task either stops the timer or restarts the sweep.
 */
package net.jaltatra.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 滑动遮罩效果实现
 */
public class SliderView extends ImageView
{
    /**
     * 交叉遮罩的位图对象
     */
    private Bitmap mMaskBmp = null;
    private Bitmap mSrcBmp = null;

    /**
     * 需要执行加速运动
     */
    private boolean mNeedAcc = true;

    /**
     * 做加速直线运动的初始速度：4 像素/毫秒
     */
    private final float INIT_SPEED = 4;

    /**
     * 做加速直线运动的加速度：像素/毫秒^2，可变，根据需要进行设置
     */
    private float mAccSpeed = 0;

    /**
     * 每一帧的时间间隔，也就是计时器Timer的定时时间间隔：65毫秒
     */
    private final float FRAME_DURATION = 65;

    /**
     * 交叉遮罩动画所需的总时间，可变，默认时间为1000毫秒
     */
    private float mDuration = 1000;

    /**
     * 扫描线进行窗口遮罩动画的总步数
     * 总运动步数 = 运动时间 / 帧间隔
     * 至于步进的距离，则取决于运动方法，是匀速运动还是匀加速运动
     */
    private float mTotalStepCount = mDuration / FRAME_DURATION;

    /**
     * 当前运动步数
     * 运动时间 = 帧间隔 * 当前运动步数
     */
    private float mCurrenStep = 0;

    /**
     * 遮罩运动的开始位置、中间和结束位置
     */
    private float mStartPos = 0;
    /**
     * mStartPos is the negative mask width and mStopPos the source width, so the travel is their
     * sum.
     */
    private float mCurrPos = 0;
    private float mStopPos = 0;

    /**
     * 窗口扫描线移动的步长，仅在匀速运动时使用
     */
    private float mStepLength = 0;

    /**
     * 遮罩位图的偏移量
     */
    private float mMaskOffsetX = 0;
    private float mMaskOffsetY = 0;

    /**
     * 定时对象，一旦注册启动之后，将在每个帧间隔时调用一次
     * 如果在遮罩动画完成之后，需要将该对象析构掉，以避免浪费资源
     */
    private Timer mSliderTimer = null;

    /**
     * 构造函数
     */
    public SliderView( Context context )
    {
        super( context );
    }

    public SliderView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public SliderView( Context context, AttributeSet attrs, int nType )
    {
        super( context, attrs, nType );
    }

    public void setSrcBitmapResource( int nRes )
    {
        mSrcBmp = BitmapFactory.decodeResource( getResources(), nRes );
    }

    public void setSrcBitmapResource( Resources res, int nResID )
    {
        mSrcBmp = BitmapFactory.decodeResource( res, nResID );
    }

    public void setMaskBitmapResource( int nRes )
    {
        mMaskBmp = BitmapFactory.decodeResource( getResources(), nRes );
    }

    public void setMaskBitmapResource( Resources res, int nResID )
    {
        mMaskBmp = BitmapFactory.decodeResource( res, nResID );
    }

    /**
     * x is added to the horizontal position while y is subtracted, so a positive y moves the mask
     * up.
     */
    public void setMaskOffset( float x, float y )
    {
        mMaskOffsetX = x;
        mMaskOffsetY = y;
    }

    /**
     * 绘制方法实现
     */
    protected void onDraw( Canvas canvas )
    {
        // The ImageView's own content is drawn first and the masked sweep is painted over it.
        super.onDraw( canvas );

        // Nothing extra is drawn while hidden or at step 0, which covers not started, stopped and
        // just reset.
        if ( getVisibility() == View.VISIBLE && mCurrenStep != 0 && mSrcBmp != null && mMaskBmp != null )
        {
            Paint paint = new Paint();
            paint.setFilterBitmap( false );
            paint.setStyle( Paint.Style.FILL );
            paint.setStyle( Paint.Style.STROKE );
            paint.setShader( null );
            // The layer is sized to the source bitmap, so the mask is clipped to the source's
            // area.
            int sc = canvas.saveLayer( 0, 0, mSrcBmp.getWidth(), mSrcBmp.getHeight(), null, Canvas.ALL_SAVE_FLAG );
            // A position past the stop point is pulled back to the start before drawing.
            mCurrPos = mCurrPos <= mStopPos ? mCurrPos : mStartPos;
            canvas.translate( +mCurrPos + mMaskOffsetX, -mMaskOffsetY );
            canvas.drawBitmap( mMaskBmp, 0, 0, paint );
            canvas.translate( -( mCurrPos + mMaskOffsetX ), +mMaskOffsetY );
            // DST_IN keeps the mask already in the layer only where the source bitmap has alpha,
            // so the sweep takes the source's outline while the source's own colours are not
            // drawn.
            paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.DST_IN ) );
            canvas.drawBitmap( mSrcBmp, 0, 0, paint );
            paint.setXfermode( null );
            canvas.restoreToCount( sc );
        }
    }

    public void startMaskAnim( boolean bRunOnce )
    {
        if ( mMaskBmp != null && mSrcBmp != null )
        {
            // 注销原有对象
            if ( mSliderTimer != null )
            {
                // A cancelled Timer cannot be reused, so a fresh one replaces it and only one task
                // moves the position.
                mSliderTimer.cancel();
                mSliderTimer = null;
            }

            mCurrenStep = 0;
            // Starts with the mask's right edge at the source's left edge.
            mStartPos = -mMaskBmp.getWidth();
            mCurrPos = mStartPos;
            mStopPos = mSrcBmp.getWidth();
            // For example, mask 100 px and source 300 px over 1000 ms give a travel of 400 and a
            // uniform step of 400 * 65 / 1000 = 26 px.
            mStepLength = ( mMaskBmp.getWidth() + mSrcBmp.getWidth() ) * FRAME_DURATION / mDuration;
            // Same solution of s = v0*t + a*t*t/2: with those numbers a = 2 * (400 - 4) / 1 = 792.
            mAccSpeed = 2 * ( mMaskBmp.getWidth() + mSrcBmp.getWidth() - INIT_SPEED * mDuration / 1000 ) / ( mDuration
                    * mDuration / 1000000 );
            mSliderTimer = new Timer();
            mSliderTimer.schedule( new MaskRunningTask( bRunOnce ), 0, (int) FRAME_DURATION );
        }

    }

    private void stopAnim()
    {
        if ( mSliderTimer != null )
        {
            mSliderTimer.cancel();
            mSliderTimer = null;
        }
        mCurrPos = mStartPos;
        mCurrenStep = 0;
        postInvalidate();
    }

    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Cancelling here ends the redraw requests after the view leaves its window.
        stopAnim();
    }

    /**
     * 设置运动时间
     */
    public void setDuration( int nMillisec )
    {
        // Values of zero or below fall back to 1000 ms; a running task reads the new step count at
        // once, but step length and acceleration change only at the next startMaskAnim.
        mDuration = nMillisec > 0 ? nMillisec : 1000;
        mTotalStepCount = mDuration / FRAME_DURATION;
    }

    /**
     * 是否需要加速
     */
    public void needAcceleration( boolean bNeed )
    {
        mNeedAcc = bNeed;
    }

    /**
     * 内部类，根据定时设置，相应地移动窗口扫描线
     */
    private class MaskRunningTask extends TimerTask
    {
        private boolean mBRunOnce = true;

        public MaskRunningTask( boolean runOnce )
        {
            this.mBRunOnce = runOnce;
        }

        @Override
        public void run()
        {
            if ( mCurrenStep <= mTotalStepCount )
            {
                if ( !mNeedAcc )
                {
                    mCurrPos += mStepLength;
                }
                else
                {
                    // Position at t = step * 65 ms, in seconds; with the numbers above, step 15
                    // lands about 380 px past the start.
                    mCurrPos = mStartPos + INIT_SPEED * mCurrenStep * FRAME_DURATION / 1000 + mAccSpeed
                            * ( mCurrenStep * mCurrenStep * FRAME_DURATION * FRAME_DURATION / 1000000 ) / 2;
                }

                mCurrenStep++;
            }
            else
            {
                // Run-once cancels the timer; otherwise the reset below starts the next sweep on
                // the following tick.
                if ( mBRunOnce )
                {
                    stopAnim();
                }
                mCurrPos = mStartPos;
                mCurrenStep = 0;
            }

            if ( SliderView.this != null )
            {
                postInvalidate();
            }
        }
    }

}
