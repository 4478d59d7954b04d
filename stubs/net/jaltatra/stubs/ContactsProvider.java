/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which only the
 * host system has. It keeps one raw contact per contact in SQLite and serves the contacts,
 * raw_contacts and data tables under the column names of android.provider.ContactsContract:
 * data rows carry their contact's starred flag, and a contact's starred flag can be updated.
 * Register it with Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts").
 */
package net.jaltatra.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int CONTACT_ID = 2;
    private static final int RAW_CONTACTS = 3;
    private static final int RAW_CONTACT_ID = 4;
    private static final int DATA = 5;
    private static final int DATA_ID = 6;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT_ID);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
    }

    private SQLiteOpenHelper mHelper;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "stub_contacts.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " starred INTEGER NOT NULL DEFAULT 0)");
            StringBuilder cols = new StringBuilder();
            for (int i = 1; i <= 15; i++) {
                cols.append(", data").append(i);
            }
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                    + " is_primary INTEGER NOT NULL DEFAULT 0" + cols + ")");
            // One raw contact per contact, so a raw contact's id is its contact's id.
            db.execSQL("CREATE VIEW data_view AS SELECT data.*, raw_contact_id AS contact_id,"
                    + " contacts.starred AS starred FROM data JOIN contacts"
                    + " ON contacts._id = data.raw_contact_id");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new Helper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table;
        switch (MATCHER.match(uri)) {
        case CONTACTS:
        case RAW_CONTACTS:
            table = "contacts";
            break;
        case CONTACT_ID:
        case RAW_CONTACT_ID:
            table = "contacts";
            selection = byId(selection);
            selectionArgs = idArgs(uri, selectionArgs);
            break;
        case DATA:
            table = "data_view";
            break;
        case DATA_ID:
            table = "data_view";
            selection = byId(selection);
            selectionArgs = idArgs(uri, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = mHelper.getReadableDatabase().query(table, projection, selection,
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        long id;
        switch (MATCHER.match(uri)) {
        case CONTACTS:
        case RAW_CONTACTS:
            id = db.insertOrThrow("contacts", null, v);
            break;
        case DATA:
            Long rawId = v.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
            if (rawId == null || !exists(db, rawId)) {
                throw new IllegalArgumentException("no raw contact " + rawId);
            }
            id = db.insertOrThrow("data", null, v);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table;
        switch (MATCHER.match(uri)) {
        case CONTACTS:
        case RAW_CONTACTS:
            table = "contacts";
            break;
        case CONTACT_ID:
        case RAW_CONTACT_ID:
            table = "contacts";
            selection = byId(selection);
            selectionArgs = idArgs(uri, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = mHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app deletes no contacts");
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
        case CONTACTS:
            return ContactsContract.Contacts.CONTENT_TYPE;
        case CONTACT_ID:
            return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
        case RAW_CONTACTS:
            return ContactsContract.RawContacts.CONTENT_TYPE;
        case RAW_CONTACT_ID:
            return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
        case DATA:
            return ContactsContract.Data.CONTENT_TYPE;
        default:
            return null;
        }
    }

    private static boolean exists(SQLiteDatabase db, long rawId) {
        Cursor c = db.query("contacts", new String[] { "_id" }, "_id = ?",
                new String[] { String.valueOf(rawId) }, null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** The URI's id, as "_id = ?", joined to the caller's own selection. */
    private static String byId(String selection) {
        return selection == null || selection.length() == 0 ? "_id = ?"
                : "_id = ? AND (" + selection + ")";
    }

    /** The URI's id as the first argument, before the caller's own. */
    private static String[] idArgs(Uri uri, String[] selectionArgs) {
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    /** Any change is told under the authority itself, so observers of the whole store hear it. */
    private void notifyChange() {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }
}
