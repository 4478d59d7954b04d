/*
 * Starts UpdateService on every change notification from whatever content URI it is registered on;
 * the selfChange flag is ignored.
 */
package net.jaltatra.observer;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import net.jaltatra.UpdateService;

public class CallAndSmsObserver extends ContentObserver {
	private static String TAG = "MissCallObserver";
	private Context mContext = null;

	public CallAndSmsObserver(Context context, Handler handler) {
		super(handler);
		// Keeps the application context, so the observer holds no shorter-lived context of its
		// caller.
		mContext = context.getApplicationContext();
	}
	
	@Override
	public void onChange(boolean selfChange) {
		Log.d(TAG, "MissCallObserver onChange called");
		mContext.startService(new Intent(mContext, UpdateService.class));
	}
}
