/*
 * Turns a list into one whose rows report horizontal swipes and are drawn narrower toward the
 * list's top and bottom edges. A touch down records the start point and the touched row in mItem.
 * Move events compare the finger with that point and tell the listener once a row has slid far
 * enough left or right. mItem is cleared on up, on leaving the row vertically, or after a slide
 * fires, so each gesture reports at most one slide.
 */
package net.jaltatra.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

public class SlideListView extends ListView {

	/**
	 * Horizontal travel in pixels that the finger must exceed from the down point before a move is
	 * checked for a slide.
	 */
	private static int BEGIN_DISTANCE = 3;

	private int mDragPointX;

	private int mDragPointY;

	private int mCoordOffsetX;

	private int mCoordOffsetY;

	private WindowManager mWindowManager;

	private WindowManager.LayoutParams mWindowParams;

	private int mX;

	private int mY;

	private Bitmap mDragBitmap;

	private ImageView mDragView;

	private ViewGroup mItem;

	private static String TAG = "SlideListView";
	private int mCurrSelectItemPos = 0;

	public SlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mWindowManager = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
	}

	public SlideListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mWindowManager = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
	}

	public SlideListView(Context context) {
		this(context, null);
		mWindowManager = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
	}

	private OnSlideItemListener mSlideListener = null;

	public void setSlideListener(OnSlideItemListener listener) {
		mSlideListener = listener;
	}

	public interface OnSlideItemListener {
		void slideLeft(int position);

		void slideRight(int position);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:

			mX = (int) ev.getX();
			mY = (int) ev.getY();
			Log.d(TAG, "mX: " + mX + " mY: " + mY);
			int itemPos = pointToPosition(mX, mY);

			if (itemPos != INVALID_POSITION) {

				if (getAdapter().getItemViewType(itemPos) != ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {

					// Listener positions leave out headers: with two headers, a touch on adapter
					// position 5 reports 3.
					mCurrSelectItemPos = itemPos - getHeaderViewsCount();
					// getChildAt indexes only the visible children, so the adapter position is
					// shifted by the first visible one.
					mItem = (ViewGroup) getChildAt(itemPos
							- getFirstVisiblePosition());
					mCoordOffsetX = ((int) ev.getRawX()) - mX;
					mDragPointX = mItem.getRight() - mItem.getLeft();

					mCoordOffsetY = ((int) ev.getRawY()) - mY;
					// Row height: on a move, the finger may stray this far above or below mY
					// before the slide is cancelled.
					mDragPointY = mItem.getBottom() - mItem.getTop();
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			if (!stopDragging()) {
			}
			break;

		case MotionEvent.ACTION_MOVE:
			int x = (int) ev.getX();
			int y = (int) ev.getY();

			// leaving the touched row vertically cancels the slide
			if (y < (mY - mDragPointY) || y > (mY + mDragPointY)) {
				stopDragging();
				break;
			}

			if (x > (mX + BEGIN_DISTANCE) || x < (mX - BEGIN_DISTANCE)) {
				dragView(x, y);
			}

			break;
		}

		// The event always goes on to ListView, so scrolling and clicks still work alongside slide
		// detection.
		return super.onTouchEvent(ev);
	}

	private void startDragging(Bitmap bm) {

		stopDragging();

		ViewGroup item = (ViewGroup) getItemAtPosition(mCurrSelectItemPos);

		item.setBackgroundColor(Color.argb(30, 0, 0, 0));

	}

	private void dragView(int x, int y) {

		if (mItem != null && mSlideListener != null) {

			// a slide counts once it covers more than half the row width
			int nDistance = x - mX;
			boolean bSlideLeft = false;
			boolean bSlideRight = false;
			// Integer half width: a 400-pixel row needs more than 200 pixels of travel from mX, so
			// a move of 250 fires slideRight.
			if (nDistance > (mItem.getWidth() / 2)) {
				bSlideRight = true;
			}

			if (nDistance < -(mItem.getWidth() / 2)) {
				bSlideLeft = true;

			}

			if (bSlideLeft) {
				mSlideListener.slideLeft(mCurrSelectItemPos);
				// Clearing mItem stops later moves in the same gesture from firing again until the
				// next down.
				stopDragging();
			}

			if (bSlideRight) {
				mSlideListener.slideRight(mCurrSelectItemPos);
				stopDragging();
			}
		}
	}

	private boolean stopDragging() {
		boolean flag = false;
		mItem = null;

		if (mDragBitmap != null) {
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		return flag;
	}

	// Draws each child shrunk and indented the closer it is to the top or bottom edge
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {

		int[] loc = new int[2];

		float padding = 50.0f;

		// The row's top within the list, where the canvas below draws it.
		loc[1] = child.getTop();
		// The row's vertical center, clamped to the list height so rows partly off screen take the
		// edge values.
		double offset = (loc[1] + child.getHeight() / 2);
		if (offset < 0)
			offset = 0;
		if (offset > getHeight())
			offset = getHeight();

		// Zero in the middle of the list and one at either edge: a centered row has offset =
		// height/2, and sin(π/2) = 1 gives fSin = 0.
		final float fSin = 1.f - (float) Math.sin(offset / getHeight()
				* Math.PI);
		final float nXOffset = padding * fSin;
		// Shrinks the row to fit between the two insets: a 500-pixel row at an edge has nXOffset
		// 50 and scale 400/500 = 0.8.
		final float currScale = ((child.getWidth() - 2 * nXOffset) / child
				.getWidth());

		canvas.save();
		// Moving down by half the lost height keeps the shrunken row vertically centered in its
		// slot.
		canvas.translate(nXOffset, loc[1]
				+ ((child.getHeight() - child.getHeight() * currScale) / 2));
		canvas.scale(currScale, currScale);
		child.draw(canvas);
		canvas.restore();

		return true;
	}

}
