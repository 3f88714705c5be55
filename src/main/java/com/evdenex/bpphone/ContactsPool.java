/*
 * Keeps an in-memory list of the phone's contacts current for the rest of the app. On creation the
 * service starts a background query and registers a content observer on the contacts provider.
 * Every later change broadcasts ACTION_CONTACTS_CHANGED and starts another query. Each query reads
 * all phone-number rows, builds ContactInfo objects with optional photos, hands the list to
 * MyApplication and then broadcasts ACTION_CONTACTS_QUERYED. Binding is not supported, so clients
 * start the service and listen for the two broadcasts.
 */
package com.evdenex.bpphone;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import com.evdenex.entity.ContactInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactsPool extends Service {

	// 当查询到联系人时的广播。
	public static final String ACTION_CONTACTS_QUERYED = "com.evdenex.btphone.ACTION_CONTACTS_QUERYED";
	// 当增加、删除、修改联系人时的广播。
	public static final String ACTION_CONTACTS_CHANGED = "com.evdenex.btphone.ACTION_CONTACTS_CHANGED";
	
	private static final String tag = ContactsPool.class.getSimpleName();
	private MHandler mHandler = new MHandler();
	private ExecutorService mQueries = Executors.newSingleThreadExecutor();
	
	/**
	 * Has no message handling of its own; it only gives the observer a thread to deliver onChange
	 * on, the thread that constructed the service.
	 */
	private static class MHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(tag, "onCreate");
		
		// The query and photo decoding block, so the first load runs on the query thread.
		mQueries.execute(new ThreadQuery());
		
		//注册监听ContentObserver
		getContentResolver().registerContentObserver(Contacts.CONTENT_URI, true, mObserver);
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(mObserver);
		mQueries.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	/**
	 * Registered with notifyForDescendants true, so edits under any contact URI trigger it. Each
	 * change reruns the whole query rather than patching the list.
	 */
	private ContentObserver mObserver = new ContentObserver(mHandler){
		@Override
		public void onChange(boolean selfChange) {
			Log.i(tag, "联系人数据库改变 selfChange = " + Boolean.toString(selfChange));
			
			Intent intent = new Intent();
			intent.setAction(ACTION_CONTACTS_CHANGED);
			sendBroadcast(intent);
			
			mQueries.execute(new ThreadQuery());
		}
	};
	
	
	/**
	 * Each query has its own cursor and list, so a query never reuses another's results. Queries
	 * run one at a time, in order, on the pool's query thread, so the last list published is the
	 * newest.
	 */
	private class ThreadQuery extends Thread {
		private Uri uri = Phone.CONTENT_URI;
		/**要查询的字段*/
		private String[] projection = { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER,
				Phone.SORT_KEY_PRIMARY, Phone.CONTACT_ID, Phone.PHOTO_ID };
		private String  sortOrder = "sort_key COLLATE LOCALIZED asc";
		private Cursor cursor;
		private ArrayList<ContactInfo> ciList;
		
		
		@Override
		public void run() {
			
			Log.i(tag, "查询联系人线程开始...");
			
			cursor = getContentResolver().query(uri, projection, null, null, sortOrder); 
			ciList = new ArrayList<ContactInfo>();
			
			// A null cursor publishes nothing; an empty one publishes an empty list.
			if (cursor != null)
			{
				try 
				{
					cursor.moveToFirst(); 
					
					for(int i = 0; i < cursor.getCount(); i++)
					{
						cursor.moveToPosition(i); 
						
						// Indexes follow the projection order: 1 name, 2 number, 4 contact id, 5
						// photo id. There is one row per number, so a contact with two numbers
						// yields two entries sharing one id.
						String name = cursor.getString(1); 
						String number = cursor.getString(2); 		
						// Strips separators, so "555-123 4567" becomes "5551234567".
						number = number.replace("-", ""); 
						number = number.replace(" ", ""); 
						long contactid = cursor.getLong(4);
						String photoid = cursor.getString(5); 
					
						ContactInfo contactInfo = new ContactInfo();
						contactInfo.setId(contactid);
						contactInfo.setPhoneNum(number);
						contactInfo.setName(name);
						contactInfo.setPhotoID(photoid);
						if(contactInfo.getName() == null)
							contactInfo.setName(contactInfo.getPhoneNum());
						
						Bitmap photo;		
						// Photos load only for a positive numeric photo id, and the stream is
						// opened by contact id, not by photo id.
						if (photoid != null && Long.parseLong(photoid, 10) > 0) {
							
							Uri contactiduri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactid);
							Log.i(tag, "photoid="+photoid+" contactiduri =" + contactiduri.toString() + " contactid=" + contactid);
							InputStream input = Contacts.openContactPhotoInputStream(getContentResolver(), contactiduri);
							
							if(input != null){
								photo = BitmapFactory.decodeStream(input);
								input.close();
								contactInfo.setPhotoImage(photo);
							}
							
						} 
						
						ciList.add(contactInfo);									
					} 
						
					Log.i(tag, "查询到联系人 count =" + ciList.size());
					
					// The list reaches the application only after every row succeeded. Any
					// exception, such as a row with no number, skips both the store and the
					// broadcast.
					MyApplication app = (MyApplication) getApplication();
					if (app != null)
						app.setContactInfo(ciList);
					
					Intent intent = new Intent();
					intent.setAction(ACTION_CONTACTS_QUERYED);
					sendBroadcast(intent);
				}
				catch (Exception e)
				{
					Log.w(tag, "查询联系人过程中发生错误");
					e.printStackTrace();
				}
			}

			if (cursor != null)
				cursor.close();
			
			Log.i(tag, "查询联系人线程结束");
		}
	}
	
}
