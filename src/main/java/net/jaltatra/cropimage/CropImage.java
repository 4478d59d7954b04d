package net.jaltatra.cropimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.jaltatra.R;

/**
 * Shows the picture at the extra "image-path". Save cuts from it the largest centred area of the
 * ratio aspectX : aspectY, scales that to outputX x outputY and writes it as JPEG to the path in
 * "output"; discard leaves without writing.
 */
public class CropImage extends Activity implements View.OnClickListener {
	private static final String TAG = CropImage.class.getSimpleName();

	private Bitmap mBitmap = null;
	private String mOutputPath = null;
	private int mAspectX;
	private int mAspectY;
	private int mOutputX;
	private int mOutputY;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mBitmap = BitmapFactory.decodeFile(extras.getString("image-path"));
			mOutputPath = extras.getString("output");
			mAspectX = extras.getInt("aspectX");
			mAspectY = extras.getInt("aspectY");
			mOutputX = extras.getInt("outputX");
			mOutputY = extras.getInt("outputY");
		}
		if (mBitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		((ImageView) findViewById(R.id.image)).setImageBitmap(mBitmap);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.discard).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			setResult(save() ? RESULT_OK : RESULT_CANCELED);
			finish();
			break;
		case R.id.discard:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	private boolean save() {
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		int cropW = w;
		int cropH = h;
		if (mAspectX > 0 && mAspectY > 0) {
			if ((long) w * mAspectY > (long) h * mAspectX) {
				cropW = (int) ((long) h * mAspectX / mAspectY);
			} else {
				cropH = (int) ((long) w * mAspectY / mAspectX);
			}
		}
		Bitmap out = Bitmap.createBitmap(mBitmap, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
		if (mOutputX > 0 && mOutputY > 0) {
			out = Bitmap.createScaledBitmap(out, mOutputX, mOutputY, true);
		}

		File file = new File(mOutputPath);
		file.getParentFile().mkdirs();
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(file);
			return out.compress(Bitmap.CompressFormat.JPEG, 90, os);
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + mOutputPath, e);
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
