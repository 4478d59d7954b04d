package net.jaltatra.callin;

import android.content.Context;
import android.os.IInterface;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

/**
 * Process-wide singleton around TelephonyManager and its ITelephony interface, which is reached by
 * reflection.
 */
public class PhoneMgr {

	private IInterface iTelephony;
	private TelephonyManager mTelephonyManager;

	private static PhoneMgr s_instance = null;

	private PhoneMgr() {
	}

	/** 返回本类实例 */
	public static PhoneMgr getInstance(Context context) {
		if (s_instance == null) {
			s_instance = new PhoneMgr();
			s_instance.mTelephonyManager = (TelephonyManager) context
					.getApplicationContext().getSystemService(
							Context.TELEPHONY_SERVICE);
			s_instance.iTelephony = (IInterface) ReflectionUtils
					.invokeByInstance(s_instance.mTelephonyManager,
							"getITelephony");
		}
		return s_instance;
	}

	/**
	 * Returns one of the TelephonyManager.CALL_STATE_* values.
	 */
	public int getCallState() {
		return mTelephonyManager.getCallState();
	}

	/**
	 * Looks up getITelephony again on each call and swallows every exception, and the
	 * NoSuchMethodError of a platform whose ITelephony lacks the method (SDK 35, Robolectric). If the
	 * lookup or the call fails, the call is left as it was, with no signal to the caller.
	 */
	public void answerRingingCall() { 
		Class c =TelephonyManager.class; 
		Method getITelephonyMethod = null; 
		try { 
			getITelephonyMethod = c.getDeclaredMethod("getITelephony"); 
			getITelephonyMethod.setAccessible(true);
			ITelephony iTelephony = (ITelephony) getITelephonyMethod.invoke(mTelephonyManager); 
			iTelephony.answerRingingCall();
		} 
		catch (Throwable e) {
			// ignore.
		}
	}

	public void showCallScreenWithDialpad() {
		ReflectionUtils.invokeByInstance(iTelephony, "showCallScreenWithDialpad",
				new Boolean[] { true });
	}

	public void call(String number) {
		ReflectionUtils.invokeByInstance(iTelephony, "call", new String[] { number });
	}

	public void dial(String number) {
		ReflectionUtils.invokeByInstance(iTelephony, "dial", new String[] { number });
	}

	public void endCall() {
		Class c = TelephonyManager.class;
		Method getITelephonyMethod = null;
		try {
			getITelephonyMethod = c.getDeclaredMethod("getITelephony");
			getITelephonyMethod.setAccessible(true);
			ITelephony iTelephony = (ITelephony) getITelephonyMethod.invoke(mTelephonyManager); 
			iTelephony.endCall();
		}
		catch (Throwable e) {
			// ignore.
		}
	}

	public void silenceRinger() {
		ReflectionUtils.invokeByInstance(iTelephony, "silenceRinger");
	}
	
	public TelephonyManager getTelephonyManager() {
		return mTelephonyManager;
	}
}
