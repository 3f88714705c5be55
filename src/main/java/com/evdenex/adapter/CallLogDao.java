/*
 * Reads the system call log and contacts through the ContentResolver. getCallLogs copies every
 * call-log row into a CallLog object, newest _ID first. GetNameByNum looks up a contact display
 * name for an exact phone number.
 */
package com.evdenex.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import com.evdenex.entity.CallLog;

import java.util.ArrayList;
import java.util.List;

public class CallLogDao {
	private static final String TAG = "cn.com.tarena.contacts_manager";
	private Context context;

	public CallLogDao(Context context) {
		this.context = context;
	}

	/**
	 * 获取通话记录 show_fragment
	 * 
	 * @return
	 */
	public List<CallLog> getCallLogs() {
		List<CallLog> logs = new ArrayList<CallLog>();
		ContentResolver resolver = context.getContentResolver();
		// 查询对象的URI ,
		Uri uri = Calls.CONTENT_URI;
		// 要查询的列
		String[] projection = { Calls._ID, Calls.CACHED_NAME, Calls.NUMBER,
				Calls.CACHED_PHOTO_ID, Calls.DATE, Calls.DURATION,
				Calls.CACHED_NUMBER_TYPE, Calls.TYPE, Calls.CACHED_NAME };
		// 根据条件对要查询的列进行筛选，并把查询的结果放到 Cursor中
		Cursor cursor = resolver.query(uri, projection, null, null, Calls._ID
				+ " desc");
		// 返回一个包含查询所返回的数据
		Log.d(TAG, "call-log data count -> " + cursor.getCount());

		// Columns are read by position in projection order, so any change to projection must be
		// matched in the reads below. The second CACHED_NAME, at index 8, is never read.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			CallLog log = new CallLog();
			log.setId(cursor.getLong(0));
			log.setName(cursor.getString(1));
			log.setNumber(cursor.getString(2));
			log.setPhotoId(cursor.getLong(3));
			log.setDate(cursor.getLong(4));
			log.setDuration(cursor.getLong(5));
			log.setNumberType(cursor.getInt(6));
			// 通话记录的类型：打入，打出，未接
			log.setType(cursor.getInt(7));
			// Every row is tagged "Mobile", whatever number type the provider reports.
			log.setPhoneRes("Mobile");
			Log.d(TAG, "log -> " + log.toString());
			logs.add(log);
			cursor.moveToNext();
		}

		cursor.close();
		// 关闭
		close(cursor);
		return logs;

	}

	public String GetNameByNum(String phoneNum) {
		// 查询内容解析者

		ContentResolver resolver = context.getContentResolver();

		String name = "";
		String[] projection = { Phone.DISPLAY_NAME, Phone.NUMBER };

		// 号码作为参数绑定，null时按字符串"null"查询
		Cursor cursor = resolver.query(Phone.CONTENT_URI, projection,
				Phone.NUMBER + " = ?", new String[] { String.valueOf(phoneNum) }, null);

		if (cursor != null) {

			// When several contacts share the number, each pass overwrites name, so the last row's
			// display name wins. With no match, the method returns the initial value.
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				int nameFieldColumnIndex = cursor
						.getColumnIndex(Phone.DISPLAY_NAME);
				name = cursor.getString(nameFieldColumnIndex);
			}

			cursor.close();

		} else {
			Log.d(TAG, "getPeople null");
			// A null cursor gives null, which callers can tell apart from the no-match result.
			return null;
		}
		return name;

	}

	/**
	 * 关闭Cursor游标的方法
	 * 
	 * @param params
	 */
	private void close(Cursor... params) {
		// Null entries are skipped, so callers can pass cursors that were never opened.
		for (int i = 0; i < params.length; i++) {
			if (params[i] != null) {
				params[i].close();
			}
		}
	}

}
