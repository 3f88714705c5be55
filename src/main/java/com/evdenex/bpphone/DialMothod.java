/*
 * Offers a two-item choice and returns it to the caller as a result code: position 0 gives 11, and
 * any other position gives 12. Either way the contact's name, phone text and photo id from the
 * launching intent are copied unchanged into the result, and the screen closes.
 */
package com.evdenex.bpphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class DialMothod extends Activity {

	private ListView lvDial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dial_mothod);
		lvDial = (ListView) findViewById(R.id.listView1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1);

		adapter.add(getString(R.string.CallLogItem1));
		adapter.add(getString(R.string.dial_with_original_no));
		lvDial.setAdapter(adapter);
		// Because ACTION_MOVE is consumed, the two fixed rows stay in place, while taps still
		// reach the item click listener.
		lvDial.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// 拦截滑动事件，禁止列表滚动
				return action == MotionEvent.ACTION_MOVE;
			}
		});
		lvDial.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intentGet = getIntent();
				if (position == 0) {
					Intent intentPut = new Intent();
					intentPut.putExtra("infoName",
							intentGet.getStringExtra("infoName"));
					intentPut.putExtra("infoPhones",
							intentGet.getStringExtra("infoPhones"));
					intentPut.putExtra("photoid",
							intentGet.getStringExtra("photoid"));
					setResult(11, intentPut);
					finish();
				} else {
					Intent intentPut = new Intent();
					intentPut.putExtra("infoName",
							intentGet.getStringExtra("infoName"));
					intentPut.putExtra("infoPhones",
							intentGet.getStringExtra("infoPhones"));
					intentPut.putExtra("photoid",
							intentGet.getStringExtra("photoid"));
					setResult(12, intentPut);
					finish();
				}
			}
		});
	}
}
