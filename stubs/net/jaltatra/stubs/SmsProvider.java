package net.jaltatra.stubs;

import android.content.ContentValues;
import android.net.Uri;

import java.util.List;

/**
 * Stands in for the phone's SMS store (content://sms), which the host lacks. Register it with
 * Robolectric.setupContentProvider(SmsProvider.class, "sms"). Rows live in an in-memory SQLite
 * table sms (_id, address, body, date, type, read); content://sms serves every message,
 * content://sms/inbox those of type 1 (received), and a trailing number names one row.
 */
public class SmsProvider extends TableProvider {
	private static final String BOX_INBOX = "inbox";
	private static final int TYPE_INBOX = 1;

	public SmsProvider() {
		super("sms", "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT,"
				+ " body TEXT, date INTEGER, type INTEGER, read INTEGER DEFAULT 0)");
	}

	/** The selection narrowed to the box and the row the URI names. */
	@Override
	protected String where(Uri uri, String selection) {
		String where = selection == null ? "" : "(" + selection + ")";
		for (String segment : uri.getPathSegments()) {
			String cond;
			if (BOX_INBOX.equals(segment)) {
				cond = "type = " + TYPE_INBOX;
			} else {
				cond = "_id = " + Long.parseLong(segment);
			}
			where = where.length() == 0 ? cond : cond + " AND " + where;
		}
		return where.length() == 0 ? null : where;
	}

	/** A message put into content://sms/inbox is a received one unless it says otherwise. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		List<String> segments = uri.getPathSegments();
		if (!row.containsKey("type") && segments.contains(BOX_INBOX)) {
			row.put("type", TYPE_INBOX);
		}
		return super.insert(uri, row);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android-dir/mms-sms";
	}
}
