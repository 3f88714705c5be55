/*
 * Keeps the app's own call records in a SQLite table named call, opened through an inner
 * SQLiteOpenHelper. Reads build CallLog objects from the nine columns by position. Writes bind
 * their values into SQL and close the database in finally. A logId of 0 marks a visible row:
 * GetCallLog returns only those, and updateLogIdBydate sets logId to 1 for a given date, hiding
 * those rows without deleting them.
 */
package com.evdenex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evdenex.entity.CallLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库操作相关流程
 */
public class DataBase {
	
	/**数据库相关的常量，如数据库名和版本等*/
	private static final String DB_NAME = "calls.db";
	private static final String TABLE_NAME = "call";
	/**
	 * Raising this number makes onUpgrade drop and recreate the table on next open.
	 */
	private static final int DB_VERSION = 3;

	private static final String TAG = "DataBase";
	private Context mContext = null;
	private DBHelper mDBHelper = null;

	public DataBase(Context context) {
		mContext = context;
		mDBHelper = new DBHelper(mContext);
	}

	/**
	 * 从数据库中取出通话记录
	 * @return
	 */
	public List<CallLog> GetCallLog() {
		List<CallLog> logs = new ArrayList<CallLog>();
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		// Passing null columns returns every column in table order, which the index reads below
		// rely on: logId at 0 through phoneRes at 8.
		Cursor cursor = db.query("call", null, null, null, null, null,
				"logId DESC");
		Log.d("LH", "call-log data count -> " + cursor.getCount());

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			CallLog log = new CallLog();
			log.setLogId(cursor.getLong(0));
			log.setName(cursor.getString(1));
			log.setNumber(cursor.getString(2));
			log.setPhotoId(cursor.getLong(3));
			log.setDate(cursor.getLong(4));
			log.setDuration(cursor.getLong(5));
			log.setNumberType(cursor.getInt(6));
			log.setType(cursor.getInt(7));
			log.setPhoneRes(cursor.getString(8));
			Log.d("LH", "log -> " + log.toString());
			//只取logId为0的记录
			if (log.getLogId() == 0) {
				// Rows with any other logId, such as 1 after updateLogIdBydate, are still read but
				// left out of the result.
				logs.add(log);
			}
			cursor.moveToNext();
		}

		cursor.close();
		return logs;
	}
	
	/**
	 * Reads all rows ordered by logId descending and returns the last one built. The result is
	 * therefore a row with the smallest logId, or null when the table is empty.
	 */
	public CallLog getCallLog() {
		List<CallLog> logs = new ArrayList<CallLog>();
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		Cursor cursor = db.query("call", null, null, null, null, null,
				"logId DESC");
		Log.d("LH", "call-log data count -> " + cursor.getCount());
		CallLog log = null;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			log = new CallLog();
			log.setLogId(cursor.getLong(0));
			log.setName(cursor.getString(1));
			log.setNumber(cursor.getString(2));
			log.setPhotoId(cursor.getLong(3));
			log.setDate(cursor.getLong(4));
			log.setDuration(cursor.getLong(5));
			log.setNumberType(cursor.getInt(6));
			log.setType(cursor.getInt(7));
			log.setPhoneRes(cursor.getString(8));
			Log.d("LH", "log -> " + log.toString());
			logs.add(log);
			cursor.moveToNext();
		}

		cursor.close();
		return log;
	}

	/**
	 * 取出指定日期的电话
	 * @param date
	 * @return
	 */
	public String getPhoneDate(String date) {
		String Date = "";
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		try {
			String sql = "select logId,name,number,type,date,phoneRes from call where date=?";
			Cursor cursor = db.rawQuery(sql, new String[] { date });
			Log.d("LH", "count -> " + cursor.getCount());

			// Index 4 in this select list is date, and only the first matching row is looked at.
			// Any exception is caught, and the method then returns the initial value.
			if (cursor.moveToNext()) {
				Date = String.valueOf(cursor.getLong(4));

				if (Date.equals(date)) {
					cursor.close();
					return Date;
				}
			}
			cursor.close();
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.close();
			}
		}

		return Date;
	}
	
	/**
	 * 添加一条CallLog数据
	 */
	public void addCallLog(int LogId, String name, String phoneNum,
			int callType, long callTime, String res) {
		// Only six columns are set, so photoId, duration and numberType stay unset for rows added
		// here.
		String sql = "insert into call(logId,name,number,type,date,phoneRes)values(?,?,?,?,?,?)";
		Object[] argsObjects = { LogId, name, phoneNum, callType, callTime, res };
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		try {
			db.execSQL(sql, argsObjects);
			Log.i(TAG, "添加成功");
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	
	public void updateCallLog(String name, String number) {
		// Renames every row with this number, not just one row.
		String sqlstr = "UPDATE call SET name=? WHERE number=?";
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		Object[] args = { name, number };
		Log.i("LH", "number2 ->" + name);
		Log.i("LH", "name2 ->" + number);
		try {
			db.execSQL(sqlstr, args);
		} catch (Exception e) {
			e.fillInStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * 按logId删除
	 */
	public void deleteByLogId(String logId) {
		String sql = "delete from call WHERE logId =?";
		Object[] args = { logId };
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		try {
			db.execSQL(sql, args);
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * 将logId置1
	 */
	public void updateLogIdBydate(String date) {
		String sql = "update call set logId=? where date=? ";
		// Sets logId to 1 on all rows with that date, which hides them from GetCallLog.
		Object[] args = { 1, date };
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		try {
			db.execSQL(sql, args);
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * 按date删除
	 */
	public void deleteByDate(long date) {
		String sql = "delete from call WHERE date =?";
		Object[] args = { date };
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		try {
			db.execSQL(sql, args);
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * 全部删除
	 */
	public void deleteAll() {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		try {
			// Removes every row but keeps the table itself.
			db.execSQL("delete from call");
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	private class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS call(logId interger,name text,number text,photoId interger,date interger,duration interger,numberType interger,type interger,phoneRes text)");
			Log.e("Database", "onCreate");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading discards all existing rows before onCreate builds the empty table again.
			db.execSQL("DROP TABLE IF EXISTS call");
			onCreate(db);
			Log.e("Database", "onUpgrade");
		}
	}
}
