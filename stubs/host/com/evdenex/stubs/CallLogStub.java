/*
 * Stand-in for Android's call-log provider (authority call_log), which Robolectric lacks: serves
 * the calls it is given from an in-memory SQLite table with the CallLog.Calls columns CallLogDao
 * reads (_id, number, name, photo_id, date, duration, numbertype, type). Queries on
 * Calls.CONTENT_URI apply projection, selection and sort order as SQL; insert adds
 * a call and notifies Calls.CONTENT_URI.
 */
package com.evdenex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

import org.robolectric.Robolectric;

public class CallLogStub extends ContentProvider {
	private static final int CALLS = 1;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
	}

	private SQLiteDatabase db;

	/** Creates the provider and registers it under CallLog.AUTHORITY. */
	public static CallLogStub install() {
		return Robolectric.setupContentProvider(CallLogStub.class, CallLog.AUTHORITY);
	}

	/** Adds a call (type: Calls.INCOMING_TYPE, OUTGOING_TYPE, MISSED_TYPE ...); returns its id. */
	public long addCall(String number, String name, long date, long duration, int type) {
		ContentValues v = new ContentValues();
		v.put(Calls.NUMBER, number);
		v.put(Calls.CACHED_NAME, name);
		v.put(Calls.DATE, date);
		v.put(Calls.DURATION, duration);
		v.put(Calls.TYPE, type);
		return ContentUris.parseId(insert(Calls.CONTENT_URI, v));
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT,"
				+ " photo_id INTEGER DEFAULT 0, date INTEGER, duration INTEGER,"
				+ " numbertype INTEGER DEFAULT 0, type INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (MATCHER.match(uri) != CALLS)
			throw new IllegalArgumentException("Unknown URI " + uri);
		Cursor c = db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != CALLS)
			throw new IllegalArgumentException("Insert not served for " + uri);
		long id = db.insert("calls", null, values);
		getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
		return ContentUris.withAppendedId(Calls.CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app deletes no calls");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app updates no calls");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
