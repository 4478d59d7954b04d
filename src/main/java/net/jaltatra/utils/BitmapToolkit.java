package net.jaltatra.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Bitmap helpers, and a file cache: one file in a folder, filled from a URL the first time it is
 * asked for.
 */
public class BitmapToolkit {
	private static final String TAG = "BitmapToolkit";

	/** The app's folder on external storage, ending with a separator. */
	public static String DIR_LIVE = Environment.getExternalStorageDirectory().getPath()
			+ "/live locker/";

	private String mDir;
	private String mUrl;
	private File mFile;

	/** The cached file is named after the MD5 of the URL. */
	public BitmapToolkit(String dir, String url, String prefix, String suffix) {
		this(dir, Utils.getMD5OfString(url), url, prefix, suffix);
	}

	public BitmapToolkit(String dir, String fileName, String url, String prefix, String suffix) {
		mDir = dir;
		mUrl = url;
		mFile = new File(dir, prefix + fileName + suffix);
	}

	public String getAbsolutePath() {
		return mFile.getAbsolutePath();
	}

	public boolean isExist() {
		return mFile.isFile();
	}

	/** The cached bytes, else the download (then cached); null when neither can be had. */
	public byte[] loadBytesNetOrLocal() {
		if (isExist()) {
			InputStream in = null;
			try {
				in = new FileInputStream(mFile);
				return HttpToolkit.getBytes(in);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			} finally {
				close(in);
			}
		}
		byte[] bytes = new HttpToolkit(mUrl).DownLoadBytes();
		if (bytes != null) {
			saveByte(bytes);
		}
		return bytes;
	}

	public Bitmap loadBitmapNetOrLocal() {
		byte[] bytes = loadBytesNetOrLocal();
		if (bytes == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public boolean saveByte(byte[] bytes) {
		if (bytes == null) {
			return false;
		}
		FileOutputStream out = null;
		try {
			new File(mDir).mkdirs();
			out = new FileOutputStream(mFile);
			out.write(bytes);
			return true;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return false;
		} finally {
			close(out);
		}
	}

	/** Deletes every file in the folder. */
	public void deleteAll() {
		File[] files = new File(mDir).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isFile()) {
				f.delete();
			}
		}
	}

	/** A size x size copy of the drawable, with its bounds set; null for null. */
	public static Drawable zoomDrawable(Drawable drawable, int size) {
		if (drawable == null || size <= 0) {
			return drawable;
		}
		Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		drawable.setBounds(0, 0, size, size);
		drawable.draw(canvas);
		BitmapDrawable zoomed = new BitmapDrawable(bmp);
		zoomed.setBounds(0, 0, size, size);
		return zoomed;
	}

	/** The bitmap scaled to the given height, keeping its proportions; null for null. */
	public static Bitmap compress(Bitmap bmp, int height) {
		if (bmp == null || height <= 0 || bmp.getHeight() == 0) {
			return bmp;
		}
		int width = Math.max(1, Math.round(bmp.getWidth() * (float) height / bmp.getHeight()));
		return Bitmap.createScaledBitmap(bmp, width, height, true);
	}

	public static Bitmap getBitmapFromAssert(Context context, String name) {
		InputStream in = null;
		try {
			in = context.getAssets().open(name);
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Decodes the file, sampled down by powers of two until its longer side is at most maxSide;
	 * null when the file is missing or no image.
	 */
	public static Bitmap loadLocalBitmapRoughScaled(String path, int maxSide) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / sample > maxSide) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}
}
