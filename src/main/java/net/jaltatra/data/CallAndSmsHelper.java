package net.jaltatra.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.util.Log;

/**
 * Counts new missed calls in the call log and unread messages in the SMS inbox.
 */
public class CallAndSmsHelper {
	private static final String TAG = "CallAndSmsHelper";
	private static CallAndSmsHelper mInstance = null;
	private Context mContext;

	public static CallAndSmsHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new CallAndSmsHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	private CallAndSmsHelper(Context context) {
		mContext = context;
	}

	public int checkMissCallNumber() {
		return count(CallLog.Calls.CONTENT_URI, CallLog.Calls.TYPE + " = ? AND "
				+ CallLog.Calls.NEW + " = ?",
				new String[] { String.valueOf(CallLog.Calls.MISSED_TYPE), "1" });
	}

	public int checkReceivedSmsNumber() {
		return count(Uri.withAppendedPath(SMS.CONTENT_URI, "inbox"), "read = ?",
				new String[] { "0" });
	}

	/** The number of matching rows; 0 when the provider answers nothing. */
	private int count(Uri uri, String selection, String[] args) {
		Cursor c = null;
		try {
			c = mContext.getContentResolver().query(uri, new String[] { "_id" }, selection,
					args, null);
			return c == null ? 0 : c.getCount();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
