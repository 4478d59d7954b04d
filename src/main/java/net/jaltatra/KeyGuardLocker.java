package net.jaltatra;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Holds the app's one keyguard lock, which keeps the system keyguard off while the app's own lock
 * screen is in use.
 */
public class KeyGuardLocker {
	private static final String TAG = "KeyGuardLocker";
	private static KeyGuardLocker mInstance = null;
	private KeyguardManager mKeyguardManager;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;

	public static KeyGuardLocker getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new KeyGuardLocker(context.getApplicationContext());
		}
		return mInstance;
	}

	private KeyGuardLocker(Context context) {
		mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
	}

	/** Takes a keyguard lock unless one is held already. */
	public void getNewKeyGuard() {
		if (mKeyguardLock == null) {
			mKeyguardLock = mKeyguardManager.newKeyguardLock(TAG);
		}
	}

	public void disableKeyGuard() {
		if (mKeyguardLock != null) {
			mKeyguardLock.disableKeyguard();
		}
	}

	/** Gives the system keyguard back and drops the lock. */
	public void releaseKeyGuard() {
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
	}
}
