/*
 * Stand-in for the outside contact picker com.xbc.utils.activity.ContactsActivity (outside code
 * that can't be had here). It lists the phone's numbers from the contacts provider
 * (ContactsContract phone rows: name and number) in a ListView built in code, and a tap returns
 * RESULT_OK with the "listid" extra it was started with (CON_LISTID), the name (CON_NAME) and the
 * number (CON_NUMBER), all strings. Back returns RESULT_CANCELED.
 */
package com.xbc.utils.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class ContactsActivity extends Activity {
	public static final String CON_LISTID = "listid";
	public static final String CON_NAME = "name";
	public static final String CON_NUMBER = "number";

	private Cursor cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String listid = getIntent().getStringExtra("listid");
		cursor = getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null,
				Phone.DISPLAY_NAME + " asc");
		ListView list = new ListView(this);
		list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				Intent data = new Intent();
				data.putExtra(CON_LISTID, listid);
				data.putExtra(CON_NAME, c.getString(c.getColumnIndex(Phone.DISPLAY_NAME)));
				data.putExtra(CON_NUMBER, c.getString(c.getColumnIndex(Phone.NUMBER)));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		setContentView(list);
	}

	@Override
	protected void onDestroy() {
		if (cursor != null)
			cursor.close();
		super.onDestroy();
	}
}
