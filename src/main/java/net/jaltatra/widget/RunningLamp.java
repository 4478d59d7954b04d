/*
 * Slides a mask bitmap over a source bitmap and shows only the source pixels under the mask's
 * opaque parts, in one of four directions. startLampAnim needs both bitmaps loaded first. It works
 * out a start position, a constant step and an acceleration from the two bitmap sizes and the
 * duration, then starts a Timer whose task runs every 65 ms on the timer's own thread. That task
 * advances mCurrPos and mCurrenStep, and onDraw reads them on the UI thread after each
 * postInvalidate. When the steps run out, the task either stops the timer or resets and loops.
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

import java.util.Timer;
import java.util.TimerTask;

public class RunningLamp extends View
{
    private final String TAG = "RunningLamp";

    /**
     * 跑马灯的运动方向
     */
    public static final int DIRECTION_LEFT = 0; // 向左
    public static final int DIRECTION_UP = 1; // 向上
    public static final int DIRECTION_RIGHT = 2; // 向右
    public static final int DIRECTION_DOWN = 3; // 向下

    /**
     * 交叉遮罩的位图对象
     */
    private Bitmap mSrcBmp = null;
    /**
     * The mask travels by the difference of the two bitmap sizes along the moving axis, so it is
     * expected to be the larger bitmap on that axis.
     */
    private Bitmap mMaskBmp = null;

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
     * 跑马灯运动所需的总时间，可变，默认时间为1000毫秒
     */
    private float mDuration = 1000;

    /**
     * 扫描线进行跑马灯运动的总步数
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
     * 遮罩运动的开始位置和当前位置
     */
    private float mStartPos = 0;
    /**
     * Written by the timer task, and read by onDraw, which also resets it when it is out of range.
     */
    private float mCurrPos = 0;

    /**
     * 窗口扫描线移动的步长，仅在匀速运动时使用
     */
    private float mStepLength = 0;

    /**
     * 定时对象，一旦注册启动之后，将在每个帧间隔时调用一次
     * 如果在遮罩动画完成之后，需要将该对象析构掉，以避免浪费资源
     */
    private Timer mLampTimer = null;

    /**
     * 跑马灯的运动方向，主要和遮罩Mask的设置有关
     * 默认为：DIRECTION_LEFT 向左
     */
    private int mDirection = DIRECTION_LEFT;

    /**
     * RunningLamp 的构造函数
     */
    public RunningLamp( Context context )
    {
        super( context );
    }

    /**
     * RunningLamp 的构造函数
     */
    public RunningLamp( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    /**
     * RunningLamp 的构造函数
     */
    public RunningLamp( Context context, AttributeSet attrs, int nType )
    {
        super( context, attrs, nType );
    }

    /**
     * 设置目标Bitmap资源，也就是底部显示的Bitmap便是从这里来
     */
    public void setSrcBitmapResource( int nRes )
    {
        mSrcBmp = BitmapFactory.decodeResource( getResources(), nRes );
    }

    public void setSrcBitmapResource( Resources res, int nResID )
    {
        mSrcBmp = BitmapFactory.decodeResource( res, nResID );
    }

    /**
     * 设置遮罩Bitmap资源，遮罩的运动方向与属性DIRECTION相关
     */
    public void setMaskBitmapResource( int nRes )
    {
        mMaskBmp = BitmapFactory.decodeResource( getResources(), nRes );
    }

    public void setMaskBitmapResource( Resources res, int nResID )
    {
        mMaskBmp = BitmapFactory.decodeResource( res, nResID );
    }

    /**
     * 设置跑马灯的运动时间
     */
    public void setDuration( int nMillisec )
    {
        // Zero or negative durations fall back to 1000 ms. mTotalStepCount follows the duration.
        // For example, 1000 / 65 is about 15.38 steps, so the task runs steps 0 to 15.
        mDuration = nMillisec > 0 ? nMillisec : 1000;
        // A running task reads the new count at once, but step length and acceleration change only
        // at the next startLampAnim.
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
     * 设置跑马灯的运动方向
     * DIRECTION_LEFT 向左
     * DIRECTION_UP 向上
     * DIRECTION_RIGHT 向右
     * DIRECTION_DOWN 向下
     */
    public void setLampDirection( int nDirection )
    {
        // Values outside 0 to 3 are ignored, so the previous direction stays.
        if ( nDirection >= DIRECTION_LEFT && nDirection <= DIRECTION_DOWN )
        {
            mDirection = nDirection;
        }
    }

    /**
     * 启动遮罩扫描动画，需要在位图资源都载入之后启动
     */
    public void startLampAnim( boolean bRunOnce )
    {
        // Without both bitmaps this call does nothing, since every size below comes from them.
        if ( mSrcBmp != null && mMaskBmp != null )
        {
            // 注销原有对象
            if ( mLampTimer != null )
            {
                mLampTimer.cancel();
                mLampTimer = null;
            }

            mCurrenStep = 0;

            // 根据运动方向计算起始位置、步长和加速度
            switch ( mDirection )
            {
            // Left and up start at 0 and shift the mask by -mCurrPos, so it slides toward the
            // negative axis; right and down start at the negative size difference and move toward
            // 0.
            case DIRECTION_LEFT:
                mStartPos = 0;
                mCurrPos = mStartPos;
                // Uniform step is the travel distance spread over the frames, e.g. mask 500 px
                // wide, source 100 px, duration 1000 ms gives 400 * 65 / 1000 = 26 px per frame.
                mStepLength = ( mMaskBmp.getWidth() - mSrcBmp.getWidth() ) * FRAME_DURATION / mDuration;
                // Acceleration comes from s = v0*t + a*t*t/2, solved so that at t = mDuration /
                // 1000 the distance equals the travel; with the numbers above, 2 * (400 - 4 * 1) /
                // 1 = 792.
                mAccSpeed = 2 * ( mMaskBmp.getWidth() - mSrcBmp.getWidth() - INIT_SPEED * mDuration / 1000 ) / ( mDuration
                        * mDuration / 1000000 );
                break;
            case DIRECTION_UP:
                mStartPos = 0;
                mCurrPos = mStartPos;
                mStepLength = ( mMaskBmp.getHeight() - mSrcBmp.getHeight() ) * FRAME_DURATION / mDuration;
                mAccSpeed = 2 * ( mMaskBmp.getHeight() - mSrcBmp.getHeight() - INIT_SPEED * mDuration / 1000 ) / ( mDuration
                        * mDuration / 1000000 );
                break;
            case DIRECTION_RIGHT:
                // Starts with the mask's far edge aligned to the source's far edge, a negative
                // offset, so adding positive steps brings it to 0.
                mStartPos = mSrcBmp.getWidth() - mMaskBmp.getWidth();
                mCurrPos = mStartPos;
                mStepLength = ( mMaskBmp.getWidth() - mSrcBmp.getWidth() ) * FRAME_DURATION / mDuration;
                mAccSpeed = 2 * ( mMaskBmp.getWidth() - mSrcBmp.getWidth() - INIT_SPEED * mDuration / 1000 ) / ( mDuration
                        * mDuration / 1000000 );
                break;
            case DIRECTION_DOWN:
                mStartPos = mSrcBmp.getHeight() - mMaskBmp.getHeight();
                mCurrPos = mStartPos;
                mStepLength = ( mMaskBmp.getHeight() - mSrcBmp.getHeight() ) * FRAME_DURATION / mDuration;
                mAccSpeed = 2 * ( mMaskBmp.getHeight() - mSrcBmp.getHeight() - INIT_SPEED * mDuration / 1000 ) / ( mDuration
                        * mDuration / 1000000 );
                break;
            }
            mLampTimer = new Timer();
            // The first run is immediate, then one run follows every 65 ms after the previous one.
            mLampTimer.schedule( new LampRunningTask( bRunOnce ), 0, (int) FRAME_DURATION );
        }

    }

    /**
     * Leaves the mask at its start and the step at 0, so onDraw draws nothing on the next frame.
     */
    private void stopLampAnim()
    {
        if ( mLampTimer != null )
        {
            mLampTimer.cancel();
            mLampTimer = null;
        }
        mCurrPos = mStartPos;
        mCurrenStep = 0;
        // Uses postInvalidate because this is also reached from the timer thread.
        postInvalidate();
    }

    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Cancelling here ends the redraw requests once the view has left its window.
        stopLampAnim();
    }

    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );

        // Once both bitmaps are set, the view takes the source bitmap's size whatever the parent's
        // measure spec asks.
        if ( mSrcBmp != null && mMaskBmp != null )
        {
            // 以背景位图的大小作为视图的默认大小
            setMeasuredDimension( mSrcBmp.getWidth(), mSrcBmp.getHeight() );
        }
    }

    /**
     * 绘制方法实现
     */
    protected void onDraw( Canvas canvas )
    {
        // Step 0 means not started, stopped or just reset, so the view stays blank on those
        // frames.
        if ( mCurrenStep != 0 && mSrcBmp != null && mMaskBmp != null )
        {
            Paint paint = new Paint();
            paint.setFilterBitmap( false );
            paint.setStyle( Paint.Style.FILL );
            paint.setStyle( Paint.Style.STROKE );
            paint.setShader( null );
            // The offscreen layer is sized to the source bitmap, so mask and source combine on
            // their own before restoreToCount merges the result into the canvas.
            int sc = canvas.saveLayer( 0, 0, mSrcBmp.getWidth(), mSrcBmp.getHeight(), null, Canvas.ALL_SAVE_FLAG );
            switch ( mDirection )
            {
            case DIRECTION_LEFT:
                // A position past the end of travel is pulled back to the start before drawing;
                // the translate after the draw undoes the shift for the source.
                mCurrPos = mCurrPos <= ( mMaskBmp.getWidth() - mSrcBmp.getWidth() ) ? mCurrPos : mStartPos;
                canvas.translate( -mCurrPos, 0 );
                canvas.drawBitmap( mMaskBmp, 0, 0, paint );
                canvas.translate( mCurrPos, 0 );
                break;
            case DIRECTION_UP:
                mCurrPos = mCurrPos <= ( mMaskBmp.getHeight() - mSrcBmp.getHeight() ) ? mCurrPos : mStartPos;
                canvas.translate( 0, -mCurrPos );
                canvas.drawBitmap( mMaskBmp, 0, 0, paint );
                canvas.translate( 0, mCurrPos );
                break;
            case DIRECTION_RIGHT:
                // For right and down the travel ends at 0, so any positive position is pulled back
                // to the start.
                mCurrPos = mCurrPos <= 0 ? mCurrPos : mStartPos;
                canvas.translate( mCurrPos, 0 );
                canvas.drawBitmap( mMaskBmp, 0, 0, paint );
                canvas.translate( -mCurrPos, 0 );
                break;
            case DIRECTION_DOWN:
                mCurrPos = mCurrPos <= 0 ? mCurrPos : mStartPos;
                canvas.translate( 0, mCurrPos );
                canvas.drawBitmap( mMaskBmp, 0, 0, paint );
                canvas.translate( 0, -mCurrPos );
                break;
            }
            // SRC_IN keeps source pixels only where the mask already in the layer has alpha,
            // scaled by that alpha.
            paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );
            canvas.drawBitmap( mSrcBmp, 0, 0, paint );
            paint.setXfermode( null );
            canvas.restoreToCount( sc );
        }
    }

    /**
     * 内部类，根据定时设置，相应地移动窗口扫描线
     */
    private class LampRunningTask extends TimerTask
    {
        private boolean mBRunOnce = true;

        public LampRunningTask( boolean runOnce )
        {
            this.mBRunOnce = runOnce;
        }

        @Override
        public void run()
        {
            // mTotalStepCount is fractional, so the last step run is the largest whole number not
            // above it.
            if ( mCurrenStep <= mTotalStepCount )
            {
                if ( !mNeedAcc )
                {
                    mCurrPos += mStepLength;
                }
                else
                {
                    // Position at t = step * 65 ms, in seconds, is start + v0*t + a*t*t/2; with
                    // the earlier numbers, step 15 gives t = 0.975 and 3.9 + 792 * 0.950625 / 2,
                    // about 380 px.
                    mCurrPos = mStartPos + INIT_SPEED * mCurrenStep * FRAME_DURATION / 1000 + mAccSpeed
                            * ( mCurrenStep * mCurrenStep * FRAME_DURATION * FRAME_DURATION / 1000000 ) / 2;
                }

                mCurrenStep++;
            }
            else
            {
                // In run-once mode the timer is cancelled; otherwise the reset below makes the
                // next tick begin a new pass.
                if ( mBRunOnce )
                {
                    stopLampAnim();
                }
                // Repeats the reset of stopLampAnim so the looping case also restarts from the
                // start position.
                mCurrPos = mStartPos;
                mCurrenStep = 0;
            }

            if ( RunningLamp.this != null )
            {
                postInvalidate();
            }
        }
    }

}
