/*
 * Reads and updates the device's contacts through ContactsContract, using one shared instance
 * bound to the application context. The constructor registers ContactChangeObserver on the
 * contacts authority and fills PHONE_LABEL_MAP from a string array. The observer sets the static
 * dirty flag whenever the provider reports a change. Starred contacts load in two steps:
 * getAllStarredMember builds and caches name-only ContactInfo entries from getAllMembers, then
 * loadInfoForStarredMember replaces each entry with getContact's full record and clears the flag.
 * getContactByPhone matches a number against every stored phone row and returns name, nickname and
 * photo as ContactWithData.
 */
package net.jaltatra.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.jaltatra.R;

public class ContactHelper {
	private static String TAG = "ContactHelper";
	private static Context mContext = null;

	/**
	 * Keyed by the TYPE_PHONE_* codes below, which equal the provider's Phone.TYPE values, so a
	 * row's type can be looked up directly. It is filled only when the instance is built, and
	 * TYPE_PHONE_CUSTOM is left out because custom rows carry their own label.
	 */
	public static final Map<Integer, String> PHONE_LABEL_MAP = new HashMap<Integer, String>();
	public static final int TYPE_PHONE_CUSTOM = 0;
	public static final int TYPE_PHONE_HOME = 1;
	public static final int TYPE_PHONE_MOBILE = 2;
	public static final int TYPE_PHONE_WORK = 3;
	public static final int TYPE_PHONE_FAX_WORK = 4;
	public static final int TYPE_PHONE_FAX_HOME = 5;
	public static final int TYPE_PHONE_PAGER = 6;
	public static final int TYPE_PHONE_OTHER = 7;

	private static ContactHelper instance = null;
	/**
	 * Starts true so the first getAllStarredMember call queries. The observer sets it on any
	 * contact change, and only loadInfoForStarredMember clears it.
	 */
	private static boolean mContactDataDirty = true;
	private static ContactChangeObserver mObserver = new ContactChangeObserver(
			new Handler());
	/**
	 * Cached starred list; stays null until getAllStarredMember first runs.
	 */
	private ArrayList<ContactInfo> mStarredMember = null;

	private ContactHelper(Context c) {
		mContext = c.getApplicationContext();
		mContext.getContentResolver().registerContentObserver(
				ContactsContract.AUTHORITY_URI, false, mObserver);
		// Entries are read by position 0 to 5 as home, work, mobile, fax home, fax work and pager,
		// so the array must hold at least six items in that order.
		String strLabel[] = mContext.getResources().getStringArray(
				R.array.phone_type);
		// phone label
		PHONE_LABEL_MAP.put(TYPE_PHONE_HOME, strLabel[0]);
		PHONE_LABEL_MAP.put(TYPE_PHONE_WORK, strLabel[1]);
		PHONE_LABEL_MAP.put(TYPE_PHONE_MOBILE, strLabel[2]);
		PHONE_LABEL_MAP.put(TYPE_PHONE_FAX_HOME, strLabel[3]);
		PHONE_LABEL_MAP.put(TYPE_PHONE_FAX_WORK, strLabel[4]);
		PHONE_LABEL_MAP.put(TYPE_PHONE_PAGER, strLabel[5]);
		PHONE_LABEL_MAP.put(TYPE_PHONE_OTHER, "");
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Drops the registration made in the constructor; mObserver is static, so this is the same
		// observer object that was registered.
		mContext.getContentResolver().unregisterContentObserver(mObserver);

	}

	/**
	 * Only the first caller's context is kept; later calls get the same instance whatever context
	 * they pass.
	 */
	public static ContactHelper getInstance(Context context) {
		if (null == instance) {
			instance = new ContactHelper(context.getApplicationContext());
		}
		return instance;
	}

	public boolean addStarredMember(long phoneCid) {
		// Returns true whatever row count the update reports; the count is only logged.
		updateStarredMember(phoneCid, 1);
		return true;
	}

	public boolean deleteStarredMember(long phoneCid) {
		updateStarredMember(phoneCid, 0);
		return true;
	}

	// if starred set to 1,otherwise set to 0
	private void updateStarredMember(long phoneCid, int starred) {
		ContentValues values = new ContentValues();
		Uri peopleUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, phoneCid);
		values.put(ContactsContract.Contacts.STARRED, starred);

		// The update targets the aggregated contact by id, so phoneCid must be a Contacts._ID;
		// result is the number of rows changed, 0 when no contact has that id.
		int result = mContext.getContentResolver().update(peopleUri, values,
				null, null);
		Log.i(TAG, "phoneCid:" + phoneCid + " starred:" + starred + " result:"
				+ result);
	}

	public boolean getContactDirtyFlag() {
		return mContactDataDirty;
	}

	public ArrayList<ContactInfo> getAllStarredMember() {
		// Re-queries as long as the dirty flag is set, and the flag stays set until
		// loadInfoForStarredMember runs, so calling only this method keeps returning freshly
		// queried name-only entries.
		if (mStarredMember == null || mContactDataDirty) {
			mStarredMember = getAllMembers(true);
		}
		return mStarredMember;
	}

	// only load mStarredMember's detail info,must change mStarredMember
	public void loadInfoForStarredMember() {
		// update phone contact info from mStarredMember
		if (mStarredMember != null) {
			for (int i = 0; i < mStarredMember.size(); i++) {
				// Replaces each name-only entry in place with the full record, so the list object
				// returned earlier now holds phones and photo too.
				mStarredMember.set(i,
						getContact(mStarredMember.get(i).getPhoneCid()));
			}
			// Because the flag is cleared only here, later getAllStarredMember calls return this
			// filled list until the observer reports a change.
			mContactDataDirty = false;
		}
	}

	public ArrayList<ContactInfo> getAllMembers(boolean bNeedFavorOnly) {
		String[] projection = { Data.MIMETYPE, Data.CONTACT_ID,
				StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME,
				StructuredName.MIDDLE_NAME, StructuredName.DISPLAY_NAME,
				Contacts.STARRED };
		// For favourites the selection becomes "contact_id IS NOT NULL AND starred=1". Data rows
		// carry their contact's starred column, so the filter works on this table.
		String selection = Data.CONTACT_ID + " IS NOT NULL ";
		if (bNeedFavorOnly) {
			selection += "AND " + Contacts.STARRED + "=1 ";
		}
		Cursor dataCursor = null;
		ArrayList<ContactInfo> arrMember = new ArrayList<ContactInfo>();
		try {
			dataCursor = mContext.getContentResolver().query(Data.CONTENT_URI,
					projection, selection, null, null);
			while (dataCursor.moveToNext()) {
				String mimeType = dataCursor.getString(dataCursor
						.getColumnIndex(Data.MIMETYPE));
				// A contact yields one entry per name row; phone, photo and other rows are skipped
				// here.
				if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
					// build name
					ContactInfo cInfo = new ContactInfo();
					cInfo.setLastName(dataCursor.getString(dataCursor
							.getColumnIndex(StructuredName.FAMILY_NAME)));
					cInfo.setFirstName(dataCursor.getString(dataCursor
							.getColumnIndex(StructuredName.GIVEN_NAME)));
					cInfo.setMiddleName(dataCursor.getString(dataCursor
							.getColumnIndex(StructuredName.MIDDLE_NAME)));
					cInfo.setDisplayName(dataCursor.getString(dataCursor
							.getColumnIndex(StructuredName.DISPLAY_NAME)));
					cInfo.setFavored(dataCursor.getInt(dataCursor
							.getColumnIndex(Contacts.STARRED)) == 1);
					cInfo.setPhoneCid(dataCursor.getLong(dataCursor
							.getColumnIndex(Data.CONTACT_ID)));
					// Contacts with no family, middle or given name are left out even when a
					// display name exists.
					if (cInfo.getFullName().length() != 0) {
						arrMember.add(cInfo);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a null cursor, is logged, and the entries built so far are
			// returned.
			Log.e(TAG, e.toString());
		} finally {
			if (dataCursor != null && dataCursor.isClosed() == false) {
				dataCursor.close();
				dataCursor = null;
			}
		}
		return arrMember;
	}

	public ContactInfo getContact(long personId) {
		ContactInfo cInfo = null;
		// Ids below 1 return null with no query. Otherwise a ContactInfo is always returned, and
		// it is empty with phoneCid -1 when no contact has this id.
		if (personId < 1) {
			return cInfo;
		}

		Cursor dataCursor = null;
		Cursor rawCursor = null;
		cInfo = new ContactInfo();
		try {
			Uri myPerson = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, personId);
			String[] projection = { Contacts.STARRED, Contacts._ID };
			rawCursor = mContext.getContentResolver().query(myPerson,
					projection, null, null, null);
			// This first query only checks that the contact exists; its columns are not read.
			if (rawCursor.moveToNext()) {
				dataCursor = mContext.getContentResolver().query(
						Data.CONTENT_URI,
						null,
						Data.CONTACT_ID + " IS NOT NULL " + " AND "
								+ Data.CONTACT_ID + " = "
								+ Long.toString(personId), null, Data.CONTACT_ID);
				// Rows are handled one by one, so when name, photo or primary-phone rows repeat,
				// the last one read wins.
				while (dataCursor.moveToNext()) {
					String mimeType = dataCursor.getString(dataCursor
							.getColumnIndex(Data.MIMETYPE));
					if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
						// build name
						cInfo.setLastName(dataCursor.getString(dataCursor
								.getColumnIndex(StructuredName.FAMILY_NAME)));
						cInfo.setFirstName(dataCursor.getString(dataCursor
								.getColumnIndex(StructuredName.GIVEN_NAME)));
						cInfo.setMiddleName(dataCursor.getString(dataCursor
								.getColumnIndex(StructuredName.MIDDLE_NAME)));
						cInfo.setDisplayName(dataCursor.getString(dataCursor
								.getColumnIndex(StructuredName.DISPLAY_NAME)));
					} else if (mimeType
							.equals(Photo.CONTENT_ITEM_TYPE)) {
						cInfo.setImage(dataCursor.getBlob(dataCursor
								.getColumnIndex(Photo.PHOTO)));
						Log.d(TAG, cInfo.getImage() == null ? "null"
								: "the photo length" + cInfo.getImage().length);
					} else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
						if (dataCursor.getInt(dataCursor
								.getColumnIndex(Phone.IS_PRIMARY)) > 0) {
							cInfo.setPrimaryPhone(stripNotNum(dataCursor
									.getString(dataCursor
											.getColumnIndex(Phone.NUMBER))));
						}

						int type = dataCursor.getInt(dataCursor
								.getColumnIndex(Phone.TYPE));
						if (type == TYPE_PHONE_CUSTOM) {
							// custom label, appended to the back
							cInfo.addPhoneType(dataCursor.getString(dataCursor
									.getColumnIndex(Phone.LABEL)), false);
							cInfo.addPhoneNumber(stripNotNum(dataCursor
									.getString(dataCursor
											.getColumnIndex(Phone.NUMBER))),
									false);
						} else {
							// Type and number go in at the same position, keeping the two lists
							// index-aligned. Rows home A, mobile B, work C give numbers B, A, C
							// with types mobile, home, work.
							if (type == TYPE_PHONE_MOBILE) {
								// mobile numbers go to the front
								cInfo.addPhoneType(getPhoneType(type), true);
								cInfo.addPhoneNumber(stripNotNum(dataCursor
										.getString(dataCursor
												.getColumnIndex(Phone.NUMBER))),
										true);
							} else {
								cInfo.addPhoneType(getPhoneType(type), false);
								cInfo.addPhoneNumber(stripNotNum(dataCursor
										.getString(dataCursor
												.getColumnIndex(Phone.NUMBER))),
										false);
							}
						}
					}
				}
				cInfo.setPhoneCid(personId);
			}
		} catch (Exception e) {
			// On failure the partly filled record is still returned.
			Log.e(TAG, e.getMessage() + " ");
		} finally {
			if (dataCursor != null && dataCursor.isClosed() == false) {
				dataCursor.close();
				dataCursor = null;
			}
			if (rawCursor != null && rawCursor.isClosed() == false) {
				rawCursor.close();
				rawCursor = null;
			}
		}

		return cInfo;
	}

	private String getPhoneType(int nType) {
		// Unknown codes and TYPE_PHONE_OTHER both give an empty label.
		if (PHONE_LABEL_MAP.containsKey(nType)) {
			return PHONE_LABEL_MAP.get(nType);
		}
		return "";
	}

	private String stripNotNum(String number) {
		// Returns the number unchanged, so stored formatting reaches ContactInfo as is.
		return number;
	}

	public ContactWithData getContactByPhone(String inPhoneNumber) {

		Cursor cursor = null;
		ContactWithData contact = null;
		// Null input, or input not global once spaces and dashes are gone, returns null without a query.
		if (inPhoneNumber == null
				|| !PhoneNumberUtils.isGlobalPhoneNumber(formatPhone(inPhoneNumber))) {
			return contact;
		}

		try {
			// cursor.getLong(0) below depends on RAW_CONTACT_ID being first in this projection.
			String[] projection = new String[] { ContactsContract.Data.RAW_CONTACT_ID, // [0]
					Phone.NUMBER, // [1]

			};

			String selection = ContactsContract.CommonDataKinds.Phone.MIMETYPE
					+ "=?";

			String[] selectionArgs = new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE };

			// Scans every phone row on the device, not only starred contacts.
			cursor = mContext.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, projection, selection,
					selectionArgs, null);
			if (cursor == null || cursor.getCount() == 0) {
				if (cursor != null) {
					cursor.close();
				}
				// No phone rows at all gives null.
				return null;
			}

			String phone;
			// Stays 0 when no stored number matches, and the second query then runs with that
			// value.
			long rawContactId = 0;

			Log.i(TAG, "getContactByPhone" + cursor.getCount());
			while (cursor.moveToNext()) {

				phone = cursor.getString(cursor
						.getColumnIndex(Phone.NUMBER));

				if (phone != null
						&& PhoneNumberUtils.isGlobalPhoneNumber(formatPhone(phone))) {
					phone = formatPhone(phone);
					inPhoneNumber = formatPhone(inPhoneNumber);
					Log.i(TAG, "getContactByPhone" + phone + "--"
							+ inPhoneNumber);
					// Matches after normalising when PhoneNumberUtils.compare finds the same number,
					// read from the end. For example, input +86 138-0013-8000 and stored 13800138000
					// both become 13800138000. A short number inside the input does not match.
					if (PhoneNumberUtils.compare(inPhoneNumber, phone)) {
						rawContactId = cursor.getLong(0);
						Log.i(TAG, "getContactByPhone" + phone + "+-+"
								+ inPhoneNumber);
						// The first matching row wins; later contacts sharing the number are not
						// checked.
						break;
					}
				}
			}

			if (cursor != null && cursor.isClosed() == false)
				cursor.close();
			// Fetches every data row of the matched raw contact to build the result.
			cursor = mContext.getContentResolver().query(Data.CONTENT_URI,
					null, Data.RAW_CONTACT_ID + "=?",
					new String[] { String.valueOf(rawContactId) }, null);
			contact = getContactFromCursor(cursor);
			Log.i(TAG, "contact name " + contact.name);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null && cursor.isClosed() == false) {
				cursor.close();
			}
		}
		return contact;
	}

	/**
	 * Removes "+86" first, then spaces, dashes and any remaining plus sign. "+86" is removed only
	 * when its characters are adjacent, so "+ 86 10" becomes "8610".
	 */
	String formatPhone(String number) {
		return number.replace("+86", "").replace(" ", "").replace("-", "")
				.replace("+", "");
	}

	/**
	 * Does not close the cursor; the caller's finally block does. Later rows of a kind overwrite
	 * earlier ones, and event and note rows are matched but ignored.
	 */
	private ContactWithData getContactFromCursor(Cursor cursor) {

		String mimeType;
		ContactWithData contact = new ContactWithData();
		while (cursor.moveToNext()) {
			mimeType = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Data.MIMETYPE));

			// build name
			if (mimeType
					.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {

				String sn = cursor.getString(cursor
						.getColumnIndex(StructuredName.FAMILY_NAME));
				sn = sn == null ? "" : sn;

				String mn = cursor.getString(cursor
						.getColumnIndex(StructuredName.MIDDLE_NAME));
				mn = mn == null ? "" : mn;

				String gn = cursor.getString(cursor
						.getColumnIndex(StructuredName.GIVEN_NAME));
				gn = gn == null ? "" : gn;

				// Parts join with no separator, e.g. family Chen, middle null, given Mei gives
				// ChenMei.
				contact.name = sn + mn + gn;
			} else if (mimeType
					.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
				contact.nickName = cursor.getString(cursor
						.getColumnIndex(Nickname.NAME));
			} else if (mimeType
					.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {

			} else if (mimeType
					.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {

			} else if (mimeType
					.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
				contact.avatar = cursor
						.getBlob(cursor
								.getColumnIndex(Photo.PHOTO));

			}
		}

		return contact;
	}

	/**
	 * Holder filled by getContactFromCursor; a field stays null when the contact has no row of
	 * that kind.
	 */
	public static class ContactWithData {
		public String name;
		public String nickName;
		public byte[] avatar;

	}

	/**
	 * Registered on the contacts authority root with notifyForDescendants false; onChange runs on
	 * the thread of the Handler created when the class loads.
	 */
	public static class ContactChangeObserver extends ContentObserver {
		public ContactChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.d(TAG, "Contact changed");
			mContactDataDirty = true;
		}
	}
}
