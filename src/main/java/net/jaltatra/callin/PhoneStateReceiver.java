/*
 * Reacts only when the in-call setting is on and the phone starts ringing with a non-empty number.
 * In that case it schedules ScreenInCallActivity to launch 500 ms later, carrying that number. Any
 * other state, an empty number or a disabled setting does nothing.
 */
package net.jaltatra.callin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import net.jaltatra.utils.ConfigHelper;

public class PhoneStateReceiver extends BroadcastReceiver {

	private static final String TAG = "PhoneStateReceiver";
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		boolean enableScreen = ConfigHelper.GetInstance(context).loadBoolean(ConfigHelper.KEY_ENABLE_INCALL);
		if (enableScreen){
			String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			Log.d(TAG, "incall " + phoneState);
			if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)){	// 有电话来
				final String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
				Log.d(TAG, "incall " + incomingNumber);
				if (incomingNumber != null && incomingNumber.length() != 0){
					// Bound to the looper of the thread running onReceive, so the launch below is
					// posted back there from the Timer's thread.
					final Handler handler = new Handler();
					// 延迟后显示来电界面
					final Timer timer = new Timer();
					TimerTask task = new TimerTask() {
						public void run() {
							// Cancelling inside the one-shot task lets the Timer's thread end.
							timer.cancel();
							handler.post(new Runnable() {
								public void run() {
									Intent i = new Intent(context, ScreenInCallActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									// The key that ScreenInCallActivity.getPhoneNumber reads back.
									i.putExtra("incoming_number", incomingNumber);
									context.startActivity(i);
								}
							});
						}
					};
					timer.schedule(task, 500);
				}
			}
		}
	}
}
