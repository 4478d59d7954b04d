/*
 * A dialog for choosing a text colour, with an optional size. A drawn colour field sits above a
 * sample number and a size seek bar. Each touch on the field stores the colour that colorAt
 * computes for that point, which matches what the field's two gradients paint there, and then
 * recolours the sample. Save reports the picked colour and the seek bar's size, or -1 when the
 * size row is hidden. Default reports the values the dialog was opened with. Both buttons dismiss
 * the dialog, and they are the only places the listener is called.
 */
package net.jaltatra.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import net.jaltatra.R;

/**
 * Picks a text colour, and a text size unless the size given is -1. A touch on the colour field
 * picks the colour under it: left to right runs through the hues, the upper half fades from white
 * to the full hue and the lower half from the full hue to black.
 */
public class ColorPickerDialog extends Dialog implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Called once for each Save or Default press; a size of -1 means no size was offered.
	 */
	public interface OnColorChangedListener {
		void colorChanged(int color, int size);
	}

	private OnColorChangedListener mListener;
	private int mInitialColor;
	private int mInitialSize;
	/**
	 * The current pick. It starts at the initial colour, so pressing Save without touching the
	 * field reports that colour unchanged.
	 */
	private int mColor;

	private TextView mTxtSize = null;
	private SeekBar mSeekFont = null;

	public ColorPickerDialog(Context context, OnColorChangedListener listener,
			int initialColor, int size) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
		mInitialSize = size;
		mColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.color_picker_dialog);

		((ViewGroup) findViewById(R.id.layout_color_picket)).addView(new ColorField(getContext()),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		mTxtSize = (TextView) findViewById(R.id.txt_size_value);
		mSeekFont = (SeekBar) findViewById(R.id.seek_font);
		// A size of -1 hides the size row, and the seek bar is then never set from the caller.
		if (mInitialSize == -1) {
			mTxtSize.setVisibility(View.GONE);
			mSeekFont.setVisibility(View.GONE);
		} else {
			// The progress is set before the listener is attached, so this call triggers no
			// callback; updateSample below paints the starting state instead.
			mSeekFont.setProgress(mInitialSize);
			mSeekFont.setOnSeekBarChangeListener(this);
		}
		updateSample();

		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_default).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			// The -1 check is repeated because a hidden seek bar's progress was never set to any
			// size from the caller.
			mListener.colorChanged(mColor, mInitialSize == -1 ? -1 : mSeekFont.getProgress());
			dismiss();
			break;
		case R.id.btn_default:
			// Default ignores every edit and hands back the opening colour and size, including -1.
			mListener.colorChanged(mInitialColor, mInitialSize);
			dismiss();
			break;
		}
	}

	/** The size as a number, written in the picked colour. */
	private void updateSample() {
		mTxtSize.setText(String.valueOf(mSeekFont.getProgress()));
		mTxtSize.setTextColor(mColor);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		updateSample();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/** The colour at (x, y) of a field w wide and h high, as drawn by ColorField. */
	static int colorAt(float x, float y, int w, int h) {
		// x is clamped to the width and scaled to degrees, so x = w gives 360, which the % 360
		// below folds back to 0. This matches the field's red at both ends.
		float hue = Math.max(0f, Math.min(1f, x / w)) * 360f;
		float t = Math.max(0f, Math.min(1f, y / h));
		// In the upper half, saturation rises from 0 to 1 at full value (white to pure hue). In
		// the lower half, value falls from 1 to 0 at full saturation. For example, with h = 200, y
		// = 50 gives t 0.25, saturation 0.5, value 1, while y = 150 gives t 0.75, saturation 1,
		// value 0.5.
		float sat = t < 0.5f ? t * 2 : 1f;
		float value = t < 0.5f ? 1f : (1f - t) * 2;
		return Color.HSVToColor(new float[] { hue % 360f, sat, value });
	}

	private class ColorField extends View {
		private Paint mPaint = new Paint();
		/**
		 * -1 means no touch yet, so onDraw draws no marker.
		 */
		private float mX = -1;
		private float mY = -1;

		ColorField(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth();
			int h = getHeight();
			mPaint.setStyle(Paint.Style.FILL);
			// Seven hue stops, evenly spaced from left to right, with red at both ends.
			mPaint.setShader(new LinearGradient(0, 0, w, 0, new int[] { Color.RED, Color.YELLOW,
					Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED }, null,
					Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, w, h, mPaint);
			// An overlay over the hue strip. It fades from white to transparent white by the
			// middle, then from transparent to black. The two stops at 0.5 make a hard switch
			// there, and the transparent white keeps the upper fade from greying.
			mPaint.setShader(new LinearGradient(0, 0, 0, h, new int[] { Color.WHITE, 0x00ffffff,
					Color.TRANSPARENT, Color.BLACK }, new float[] { 0f, 0.5f, 0.5f, 1f },
					Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, w, h, mPaint);
			// The shader is cleared so that the marker ring is drawn in plain gray rather than a
			// gradient.
			mPaint.setShader(null);
			if (mX >= 0) {
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setColor(Color.GRAY);
				canvas.drawCircle(mX, mY, 10, mPaint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Clamped so that a drag past an edge picks the edge colour and keeps the ring on the
			// field.
			mX = Math.max(0, Math.min(getWidth(), event.getX()));
			mY = Math.max(0, Math.min(getHeight(), event.getY()));
			mColor = colorAt(mX, mY, getWidth(), getHeight());
			updateSample();
			invalidate();
			// Claiming the event keeps move events coming, so a drag keeps updating the pick.
			return true;
		}
	}
}
