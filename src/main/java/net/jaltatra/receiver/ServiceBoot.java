/*
 * Starts UpdateService on every broadcast it receives, whatever the action, after logging that
 * action.
 */
package net.jaltatra.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.jaltatra.UpdateService;

public class ServiceBoot extends BroadcastReceiver {
	private static String TAG = "ServiceBoot";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive Action " + intent.getAction());
		context.startService(new Intent(context, UpdateService.class));
	}
}
