package net.jaltatra.stubs;

import android.content.ContentUris;
import android.net.Uri;

/**
 * Stands in for the phone's call log provider (authority call_log, table calls), which the host
 * lacks. Register it with Robolectric.setupContentProvider(CallLogProvider.class, "call_log").
 * Rows live in an in-memory SQLite database; content://call_log/calls and
 * content://call_log/calls/ID are served.
 */
public class CallLogProvider extends TableProvider {
	public CallLogProvider() {
		super("calls", "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
				+ " name TEXT, date INTEGER, duration INTEGER, type INTEGER, new INTEGER)");
	}

	/** The selection narrowed to the row the URI names, if it names one. */
	@Override
	protected String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		String id = "_id = " + ContentUris.parseId(uri);
		return selection == null ? id : id + " AND (" + selection + ")";
	}

	@Override
	public String getType(Uri uri) {
		return uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/calls"
				: "vnd.android.cursor.item/calls";
	}
}
