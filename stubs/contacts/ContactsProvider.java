package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It keeps the contacts it is given through insert in an in-memory SQLite database
 * and answers only the queries the app makes: contacts, their phone numbers and their photo rows.
 * Registered by the tests and the README's start command with Robolectric.setupContentProvider.
 */
public class ContactsProvider extends ContentProvider {
	private static final int CONTACTS = 1, PHONES = 2, DATA = 3;
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URIS.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
	}
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
						+ " photo_thumb_uri TEXT, in_visible_group INTEGER DEFAULT 1)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
						+ " data1 TEXT, photo_id INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (URIS.match(uri)) {
			case CONTACTS:
				return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
			case PHONES:
				// Phone rows are the data rows of the phone type.
				String[] args = new String[(selectionArgs == null ? 0 : selectionArgs.length) + 1];
				args[0] = Phone.CONTENT_ITEM_TYPE;
				if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
				String where = "mimetype = ?" + (selection == null ? "" : " AND (" + selection + ")");
				return db.query("data", projection, where, args, null, null, sortOrder);
			case DATA:
				return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = URIS.match(uri);
		if (match == PHONES) values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		if (match < 0) throw new IllegalArgumentException("Unknown URI " + uri);
		return ContentUris.withAppendedId(uri, db.insertOrThrow(match == CONTACTS ? "contacts" : "data", null, values));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
