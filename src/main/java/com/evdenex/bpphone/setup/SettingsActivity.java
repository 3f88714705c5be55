/*
 * Shows a settings list with a back control that finishes the screen; SettingsAdapter supplies
 * both the rows and the item-click listener.
 */
package com.evdenex.bpphone.setup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdenex.bpphone.R;

public class SettingsActivity  extends Activity{
	private ListView lvSettings;
	private TextView tvGoBack;
	private SettingsAdapter mAdapter;
	
	private View.OnClickListener actGoBack = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			SettingsActivity.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		tvGoBack = (TextView) this.findViewById(R.id.setting_back);
		tvGoBack.setOnClickListener(actGoBack);
		lvSettings = (ListView) this.findViewById(R.id.lvSettings);
		mAdapter = new SettingsAdapter(this);
		lvSettings.setAdapter(mAdapter);
		// The click listener is taken from the same adapter instance that backs the list.
		lvSettings.setOnItemClickListener(mAdapter.actOnItemClick);
	}
	
}
