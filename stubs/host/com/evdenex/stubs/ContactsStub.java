/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: serves the rows it is given from an in-memory SQLite table of data rows, for the queries
 * the app makes: phone rows (Phone.CONTENT_URI, as ContactsPool, CallLogDao.GetNameByNum,
 * ComeCallActivity and ContactsActivity read them), data rows (Data.CONTENT_URI, optionally with
 * an id: T9Activity.loadImageFromUrl reads Photo.PHOTO by Data._ID) and a contact's photo
 * (contacts/#/photo, read by Contacts.openContactPhotoInputStream). Column names are the
 * ContactsContract ones; projection, selection, selection arguments and sort order are applied
 * as SQL. insert adds a data row and notifies observers of Contacts.CONTENT_URI.
 */
package com.evdenex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import org.robolectric.Robolectric;

public class ContactsStub extends ContentProvider {
	private static final int PHONES = 1, DATA = 2, DATA_ID = 3, CONTACT_PHOTO = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
	}

	private SQLiteDatabase db;
	private long lastContactId;

	/** Creates the provider and registers it under ContactsContract.AUTHORITY. */
	public static ContactsStub install() {
		return Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact with one number; returns its contact id. */
	public long addContact(String name, String number) {
		return addContact(name, number, null);
	}

	/** Adds a contact with one number and, when photo is not null, a photo row; returns its contact id. */
	public long addContact(String name, String number, byte[] photo) {
		long contactId = ++lastContactId;
		ContentValues v = new ContentValues();
		v.put(Data.CONTACT_ID, contactId);
		v.put(Data.DISPLAY_NAME, name);
		v.put(Data.SORT_KEY_PRIMARY, name);
		if (photo != null) {
			ContentValues p = new ContentValues(v);
			p.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			p.put(Photo.PHOTO, photo);
			v.put(Data.PHOTO_ID, ContentUris.parseId(insert(Data.CONTENT_URI, p)));
		}
		v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.NUMBER, number);
		insert(Data.CONTENT_URI, v);
		return contactId;
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
				+ " display_name TEXT, sort_key TEXT, photo_id INTEGER, data1 TEXT, data15 BLOB)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String[] w; // the URI's own condition and its argument
		switch (MATCHER.match(uri)) {
		case PHONES:
			w = new String[] { "mimetype = ?", Phone.CONTENT_ITEM_TYPE };
			break;
		case DATA:
			w = new String[] { null, null };
			break;
		case DATA_ID:
			w = new String[] { "_id = ?", uri.getLastPathSegment() };
			break;
		case CONTACT_PHOTO:
			w = new String[] { "_id = (SELECT photo_id FROM data WHERE contact_id = ? AND photo_id IS NOT NULL)",
					uri.getPathSegments().get(1) };
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor c = db.query("data", projection, and(w[0], selection), args(w[1], selectionArgs), null,
				null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/** where and selection joined by AND; either may be null. */
	private static String and(String where, String selection) {
		if (where == null || selection == null)
			return where == null ? selection : where;
		return where + " AND (" + selection + ")";
	}

	/** first (when not null) followed by rest. */
	private static String[] args(String first, String[] rest) {
		if (first == null)
			return rest;
		String[] all = new String[1 + (rest == null ? 0 : rest.length)];
		all[0] = first;
		if (rest != null)
			System.arraycopy(rest, 0, all, 1, rest.length);
		return all;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != DATA)
			throw new IllegalArgumentException("Insert not served for " + uri);
		long id = db.insert("data", null, values);
		getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
		return ContentUris.withAppendedId(Data.CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app deletes no contacts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app updates no contacts");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
