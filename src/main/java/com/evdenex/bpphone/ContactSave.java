/*
 * Saves a number as a new contact: DialActivity and ComeCallActivity start it with the phoneNum
 * extra. It has no screen of its own; it hands the number to the phone's contact editor, the same
 * way CallLogDialog does, and finishes.
 */
package com.evdenex.bpphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

public class ContactSave extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String phoneNum = getIntent().getStringExtra("phoneNum");
		// 跳转到添加联系人页面
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType("vnd.android.cursor.dir/raw_contact");
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNum);
		startActivity(intent);
		finish();
	}
}
