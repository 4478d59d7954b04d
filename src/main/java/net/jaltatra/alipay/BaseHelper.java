package net.jaltatra.alipay;

import android.util.Log;

public class BaseHelper {
	public static void log(String tag, String message) {
		Log.i(tag, message);
	}
}
