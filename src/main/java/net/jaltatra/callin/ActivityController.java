/*
 * Turns a broadcast into an activity launch. The ACTION_STR extra names an intent action, which is
 * started only within this app's package. A null or empty extra starts nothing.
 */
package net.jaltatra.callin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ActivityController extends BroadcastReceiver {
	public final static String ACTION = "net.jaltatra.activitycontroller";
	public final static String ACTION_STR = "incall_action";
	private static final String TAG = "ActivityController";

	@Override
	public void onReceive(Context context, Intent intent) {
		String actionStr = intent.getStringExtra(ACTION_STR);
		Log.d(TAG, "receive broadcast...");
		if (actionStr != null && actionStr.length() > 0){
			Log.d(TAG, "starting activity:" + actionStr);
			Intent i = new Intent(actionStr);    
			i.setPackage(context.getPackageName());
			// The receiver's context has no task of its own, so NEW_TASK is required to start an
			// activity from it.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
		}
	}
}
