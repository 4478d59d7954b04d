package net.jaltatra.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Locale;

import net.jaltatra.R;
import net.jaltatra.global.ResourceSelector;

/**
 * Small helpers shared by the screens: vibration, sizes, device id, locale and package checks.
 */
public class Utils {
	private static final String TAG = "Utils";
	private static final long VIBRATE_MILLIS = 50;

	/** A short vibration. */
	public static void Vibrator(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(VIBRATE_MILLIS);
		}
	}

	/** The side of a slot icon in pixels. */
	public static int getIconRect(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.icon_rect);
	}

	/** The device id, or "" when the phone does not give it. */
	public static String getIMEINumber(Context context) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			id = tm.getDeviceId();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return id == null ? "" : id;
	}

	/** Lower-case hex MD5 of the UTF-8 bytes of str. */
	public static String getMD5OfString(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The text in a font span for Html.fromHtml; size is the relative font size (0 leaves it out). */
	public static String getTextHtmlFormat(String text, String color, int size) {
		String sizeAttr = size == 0 ? "" : " size=\"" + (size > 0 ? "+" : "") + size + "\"";
		return "<font color=\"" + color + "\"" + sizeAttr + ">" + text + "</font>";
	}

	/** Opens the APK at path with the package installer. */
	public static void installFile(String path, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	public static boolean isChina() {
		return isChina(Locale.getDefault());
	}

	public static boolean isChina(Context context) {
		return isChina(context.getResources().getConfiguration().locale);
	}

	private static boolean isChina(Locale locale) {
		return locale != null && Locale.CHINA.getCountry().equals(locale.getCountry());
	}

	/** DevicePolicyManager exists from Android 2.2 (API 8) on. */
	public static boolean isDevicePolicyManagerEnable() {
		return Build.VERSION.SDK_INT >= 8;
	}

	public static boolean isExistIntent(Context context, Intent intent) {
		return context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
	}

	public static boolean isPacketExit(Context context, String packetName) {
		try {
			context.getPackageManager().getPackageInfo(packetName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Draws the activity's window into DIR_LIVE/&lt;skin package&gt;&lt;suffix&gt;.png and gives that path, or null
	 * when it cannot be written.
	 */
	public static String takeScreenShot(Activity activity, String suffix) {
		View view = activity.getWindow().getDecorView();
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		File dir = new File(BitmapToolkit.DIR_LIVE);
		dir.mkdirs();
		File file = new File(dir, ResourceSelector.getInstance(activity)
				.getCurrentPkgName() + suffix + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			return file.getAbsolutePath();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return null;
		} finally {
			bmp.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
