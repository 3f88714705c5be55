/*
 * Activity shown as a menu of actions for one call-log entry, set up by the phoneNum, nameType and
 * listid extras. Item 3 is offered only when nameType is "1". Choosing an item does one of three
 * things: it opens the contacts app to add the number, copies the number to the clipboard, or
 * returns RESULT_OK with the listid and an action label for the starting activity to act on. Every
 * choice then finishes the activity.
 */
package com.evdenex.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.evdenex.bpphone.R;

public class CallLogDialog extends Activity {
	private String phoneNum;
	private String nameType;
	private String listid;
	private ListView dialogList;
	/** 通话记录Dialog 请求Key值 */
	public static String EXTRA_LISTID = "ListId";
	/**
	 * Result extra key holding the action label of the chosen item; EXTRA_LISTID carries the
	 * listid passed in at start.
	 */
	public static String EXTRA_ITEM = "选项";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_log_dialog);

		// 获取传入参数
		Intent intent = getIntent();
		phoneNum = intent.getStringExtra("phoneNum");
		nameType = intent.getStringExtra("nameType");
		listid = intent.getStringExtra("listid");

		dialogList = (ListView) findViewById(R.id.dialogList);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1);
		arrayAdapter.add(getString(R.string.CallLogItem1));
		arrayAdapter.add(getString(R.string.CallLogItem2));
		arrayAdapter.add(getString(R.string.CallLogItem4));
		arrayAdapter.add(getString(R.string.CallLogItem5));
		arrayAdapter.add(getString(R.string.CallLogItem6));
		// nameType must be present. Any value other than "0" or "1" leaves the list without an
		// adapter, so no items appear.
		if (nameType.equals("0")) {
			dialogList.setAdapter(arrayAdapter);
		}
		if (nameType.equals("1")) {
			arrayAdapter.add(getString(R.string.CallLogItem3));
			dialogList.setAdapter(arrayAdapter);
		}

		// Returning true for ACTION_MOVE consumes drags before the ListView handles them, so the
		// menu does not scroll. Other actions return false and reach the list normally.
		dialogList.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					result = true;
					break;
				}
				return result;
			}
		});

		dialogList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Items are matched by comparing their text with the string resources, so the
				// labels must stay distinct from one another. Each matching branch finishes the
				// activity.
				if (dialogList.getAdapter().getItem(position)
						.equals(getString(R.string.CallLogItem2))) {
					// 跳转到添加联系人页面
					Intent intent = new Intent(Intent.ACTION_INSERT);
					// Each setType replaces the previous type, so only the last one set is sent
					// with the intent.
					intent.setType("vnd.android.cursor.dir/person");
					intent.setType("vnd.android.cursor.dir/contact");
					intent.setType("vnd.android.cursor.dir/raw_contact");
					intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNum);
					startActivity(intent);
					CallLogDialog.this.finish();
				}
				if (dialogList.getAdapter().getItem(position)
						.equals(getString(R.string.CallLogItem3))) {
					// 跳转到添加到已知联系人页面
					Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
					intent.setType("vnd.android.cursor.item/person");
					intent.setType("vnd.android.cursor.item/contact");
					intent.setType("vnd.android.cursor.item/raw_contact");
					intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNum);
					startActivity(intent);
					CallLogDialog.this.finish();
				}

				if (dialogList.getAdapter().getItem(position)
						.equals(getString(R.string.CallLogItem4))) {
					 // The delete, edit and dial-with-0 branches differ only in the label put
					 // under EXTRA_ITEM. The caller tells them apart by that label and finds the
					 // entry by EXTRA_LISTID.
					 Intent LogData = new Intent();
					 LogData.putExtra(EXTRA_LISTID, listid);
					 LogData.putExtra(EXTRA_ITEM, "删除");
					 setResult(RESULT_OK, LogData);
					 CallLogDialog.this.finish();
				}

				if (dialogList.getAdapter().getItem(position)
						.equals(getString(R.string.CallLogItem5))) {
					// 返回编辑操作及条目ID
					 Intent LogData = new Intent();
					 LogData.putExtra(EXTRA_LISTID, listid);
					 LogData.putExtra(EXTRA_ITEM, "编辑");
					 setResult(RESULT_OK, LogData);
					 CallLogDialog.this.finish();
				}
				
				if (dialogList.getAdapter().getItem(position)
						.equals(getString(R.string.CallLogItem6))) {
					 ClipboardManager cmb = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
					 ClipData lh = ClipData.newPlainText("lh", phoneNum);
					 cmb.setPrimaryClip(lh);
					 Toast.makeText(getApplicationContext(), "已复制号码", Toast.LENGTH_SHORT).show();
					 CallLogDialog.this.finish();
				}
				
				if (dialogList.getAdapter().getItem(position)
						.equals(getString(R.string.CallLogItem1))) {
					//呼叫0前缀的号码
					Intent LogData = new Intent();
					LogData.putExtra(EXTRA_LISTID, listid);
					LogData.putExtra(EXTRA_ITEM, "加0拨出");
					setResult(RESULT_OK, LogData);
					CallLogDialog.this.finish();
				}
			}
		});

	}
}
