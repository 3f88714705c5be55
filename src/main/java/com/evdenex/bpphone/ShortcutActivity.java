/*
 * Lets the user edit twelve shortcut entries that are read from and written back through the bound
 * NmblueService. onCreate binds the service. Once it connects and reports Bluetooth connected, a
 * worker thread loads the list, then posts setAdapter and the progress-dialog dismissal to the UI
 * thread. Tapping a row opens ContactsActivity with the row position, and the name and number it
 * returns are written into that row in onActivityResult. Save starts another worker that sends
 * slots 1 to 12 to the service and then dismisses the dialog through returnRes.
 */
package com.evdenex.bpphone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdenex.adapter.ShortcutAdapter;
import com.evdenex.entity.ShortcutKey;
import com.xbc.utils.activity.ContactsActivity;

import java.util.ArrayList;
import java.util.List;

public class ShortcutActivity extends Activity{
	private List<ShortcutKey> mList;
	private TextView  tvGoBack, tvSave;
	private ListView mShortcutlist;
	private ShortcutAdapter mShortAdapter;
    private ProgressDialog m_ProgressDialog = null; 
	private NmblueService  myService; 
	/**
	 * Request code that onActivityResult checks to recognise results coming back from
	 * ContactsActivity.
	 */
	private final static int REQUEST_CONTACTS = 5;  
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);   
	  setContentView(R.layout.activity_shortcut);	  
	  // myService stays null until onServiceConnected runs; onDestroy unbinds either way.
	  myService = null;
	  Intent serviceintent = new Intent (ShortcutActivity.this.getApplicationContext(), NmblueService.class);
      bindService(serviceintent, mServiceConnection, BIND_AUTO_CREATE); 	
      mList = new ArrayList<ShortcutKey>();
      mShortcutlist = (ListView) findViewById(R.id.shortcutList);
      mShortcutlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {   
			// The adapter position goes out as a string extra, and onActivityResult parses the
			// returned CON_LISTID back into that position; row 0 is saved as slot 1.
			Intent it = new Intent();
		    it.setClass(ShortcutActivity.this, ContactsActivity.class);
		    it.putExtra("listid", String.valueOf(position));
			startActivityForResult(it, REQUEST_CONTACTS);
		}});
      tvGoBack = (TextView) findViewById(R.id.shortcut_back);
      tvGoBack.setOnClickListener(actGoBack);
      tvSave = (TextView) findViewById(R.id.shortcut_save);
      tvSave.setOnClickListener(doSave);
	}  
    private View.OnClickListener actGoBack = new View.OnClickListener() {
    	public void onClick(View v) {  
    		ShortcutActivity.this.finish();
    	}  
	}; 
    private View.OnClickListener doSave = new View.OnClickListener() {
    	public void onClick(View v) {  
    		// The dialog is assigned here, on the UI thread, before the worker's posted returnRes
    		// can run, because that runnable only executes after this click handler returns.
    		Thread thread = new Thread(new SetShortcut());
    		thread.start();
    	    m_ProgressDialog = ProgressDialog.show(ShortcutActivity.this, getString(R.string.str_set_shorttitle), getString(R.string.str_set_shortcut), true);
    	}  
	};
	private ServiceConnection mServiceConnection = new ServiceConnection() {	    
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			myService = ((NmblueService.MyBinder)localBinder).getService();
			// When the device is not connected, nothing is loaded and no adapter is set, so the
			// list stays empty.
			if(myService!=null && myService.BTIsConnected()) {
			   Thread thread = new Thread(new GetShortcut());
			   thread.start();
			   m_ProgressDialog = ProgressDialog.show(ShortcutActivity.this, getString(R.string.str_loading_shorttitle), getString(R.string.str_loading_shortcut), true);
			}
			else{
				Toast.makeText(ShortcutActivity.this,getString(R.string.PleaseConDev),Toast.LENGTH_SHORT).show();	
			}
		}		
		public void onServiceDisconnected(ComponentName name) {
			myService = null;
		}	
	};  
	class GetShortcut implements Runnable 
	{
		public void run() {
			// Replaces mList on the worker thread; the adapter is rebuilt from it on the UI
			// thread.
			mList = myService.GetShortcut();
			runOnUiThread(new Runnable(){
				public void run(){
					setAdapter();
				}
			});
			// Posted after the adapter runnable, and runOnUiThread runs posted work in order, so
			// the dialog closes after the list is shown.
			runOnUiThread(returnRes);
		}
    } 
    class SetShortcut implements Runnable 
	{
		public void run() {
			try
			{
				// Service slots run 1 to 12 while adapter positions run 0 to 11, hence i-1. Any
				// exception, such as a missing row, ends the loop and is swallowed, and the dialog
				// is still dismissed below.
				for(int i=1;i<=12;i++)
				{
					ShortcutKey item = (ShortcutKey)mShortcutlist.getAdapter().getItem(i-1);
					String number = item.getNumber();
					if(number == null)
					{
						number = "";
					}
					if(myService!=null && myService.BTIsConnected()) {
					    myService.SetShortcut(i,number);
					}
					else{
						// This worker has no looper: the toast goes to the UI thread, and the
						// remaining slots cannot be saved either.
						runOnUiThread(new Runnable(){
							public void run(){
								Toast.makeText(ShortcutActivity.this,getString(R.string.PleaseConDev),Toast.LENGTH_SHORT).show();
							}
						});
						break;
					}
				}			
			}
			catch(Exception e)
			{
				
			}
			runOnUiThread(returnRes);
		}
    } 
   private Runnable returnRes = new Runnable() {
 
		public void run() {
			// Dismisses whichever dialog was shown most recently, either the loading one or the
			// saving one.
			m_ProgressDialog.dismiss();
		}
	};	
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		 case REQUEST_CONTACTS:
			 if (resultCode == RESULT_OK) {   
				 String ListId = data.getExtras().getString(ContactsActivity.CON_LISTID);
	             String Name = data.getExtras().getString(ContactsActivity.CON_NAME); 
	             String Number = data.getExtras().getString(ContactsActivity.CON_NUMBER); 
				 // The picked contact is written into the existing ShortcutKey at that position,
				 // and the adapter is then rebuilt so the row redraws.
				 ShortcutKey item =  (ShortcutKey)mShortcutlist.getAdapter().getItem(Integer.parseInt(ListId));
				 item.setName(Name);
				 item.setNumber(Number);
				 setAdapter();
			 }
		default:
		    break;
		}
	}
	public void setAdapter(){
	   mShortAdapter = new ShortcutAdapter(getApplicationContext(), mList);
	   mShortcutlist.setAdapter(mShortAdapter);
	   mShortAdapter.notifyDataSetChanged();
	}
	@Override
	protected void onDestroy() {
		unbindService(mServiceConnection);
		super.onDestroy();
	}    
}
