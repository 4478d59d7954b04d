package net.jaltatra.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

/**
 * Stands in for the phone's SMS store (content://sms), which the host lacks. Register it with
 * Robolectric.setupContentProvider(SmsProvider.class, "sms"). Rows live in an in-memory SQLite
 * table sms (_id, address, body, date, type, read); content://sms serves every message,
 * content://sms/inbox those of type 1 (received), and a trailing number names one row.
 */
public class SmsProvider extends ContentProvider {
	private static final String TABLE = "sms";
	private static final String BOX_INBOX = "inbox";
	private static final int TYPE_INBOX = 1;
	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT,"
						+ " body TEXT, date INTEGER, type INTEGER, read INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The selection narrowed to the box and the row the URI names. */
	private static String where(Uri uri, String selection) {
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

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor c = mHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
				selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/** A message put into content://sms/inbox is a received one unless it says otherwise. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		List<String> segments = uri.getPathSegments();
		if (!row.containsKey("type") && segments.contains(BOX_INBOX)) {
			row.put("type", TYPE_INBOX);
		}
		long id = mHelper.getWritableDatabase().insert(TABLE, null, row);
		changed(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection),
				selectionArgs);
		changed(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = mHelper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
		changed(uri);
		return n;
	}

	private void changed(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android-dir/mms-sms";
	}
}
