package net.jaltatra.data;

import android.net.Uri;

/** The phone's SMS store. */
public class SMS {
	public static final Uri CONTENT_URI = Uri.parse("content://sms");
}
