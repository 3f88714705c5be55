/*
 * Shows an About screen as a list with a logo row, an app-version row and a hotline row, and acts
 * on taps by each row's key. Tapping the version row starts a worker thread that downloads a
 * published version string and posts it to mHandler, which runs on the UI thread and either offers
 * a download through UpdateService or shows a toast. Tapping the hotline row sends a broadcast.
 * The firmware path compares the stored FirmwareVersion with FirmwareFile before opening
 * UpdateFwActivity. Rows live in mList, a SparseArray that both the click listener and the adapter
 * read by index.
 */
package com.evdenex.bpphone.setup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdenex.bpphone.R;
import com.evdenex.bpphone.T9Activity;
import com.evdenex.update.spp.fw.FirmwareFile;
import com.evdenex.update.spp.fw.UpdateFwActivity;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.apache.http.util.ByteArrayBuffer;

public class AboutActivity extends Activity {
	private static final String tag = AboutActivity.class.getSimpleName();
	/**
	 * Action of the broadcast sent by doDialHotLine.
	 */
	public final static String ACTION_SETUP_DIALHOTLINE = "com.evdenex.btphone.ACTION_SETUP_DIALHOTLINE";
	/**
	 * Row keys matched in actItemClick; the logo row's empty key matches none, so tapping it does
	 * nothing.
	 */
	public static final String KEY_SOFTVER = "1";
	public static final String KEY_FIRMWARE = "2";
	public static final String KEY_HOTLINE = "3";

	private TextView tvGoBack;
	private ListView lvAbout;

	private SharedPreferences mShare;
	/**
	 * Rows are keyed 0, 1 and 3; adapter positions are indexes 0 to 2, so the hotline row sits at
	 * position 2 with item id 3.
	 */
	private SparseArray<AboutItem> mList;
	/**
	 * Passed to UpdateService as Key_Down_Url when the user accepts the new-version dialog.
	 */
	private String downUrl = "http://cdn.vendor.example/BTP350.apk";
	
	private AdapterView.OnItemClickListener actItemClick = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position is an index, not a key, so valueAt follows display order; the logged id is
			// the sparse key returned by getItemId.
			AboutItem item = mList.valueAt(position);
			Log.i(tag, "index = " + position + " keyv = " + id + " key=" + item.key);
			switch (item.key){
				case AboutActivity.KEY_SOFTVER:	doSoftwareCheckUpdate(); break;
				case AboutActivity.KEY_FIRMWARE: doFirmwareCheckUpdate(); break;
				case AboutActivity.KEY_HOTLINE: doDialHotLine(); break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		tvGoBack = (TextView) this.findViewById(R.id.about_back);
		tvGoBack.setOnClickListener(actGoBack);
		
		lvAbout = (ListView) this.findViewById(R.id.lv_about);
		mShare = getSharedPreferences("perference", Context.MODE_PRIVATE);
		mList = new SparseArray<AboutItem>();
		mShare.getString("FirmwareVersion", "");
		// Keys are appended in increasing order, which keeps index order equal to display order;
		// getView draws row 0 as the logo and ignores its title and summary.
		mList.append(0, new AboutItem("", "logo", ""));
		mList.append(1, new AboutItem(KEY_SOFTVER,
				getString(R.string.str_software_ver), getVersion()));
		mList.append(3, new AboutItem(KEY_HOTLINE,
				AboutActivity.this.getString(R.string.str_hotline), AboutActivity.this.getString(R.string.str_hotline_num)));
		lvAbout.setAdapter(new AboutAdapter());
		lvAbout.setOnItemClickListener(actItemClick);
	}

	private View.OnClickListener actGoBack = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			AboutActivity.this.finish();
		}
		
	};

	/**
	 * Built as a field while the activity is constructed on the UI thread, so the handler uses
	 * that thread's looper and may safely show dialogs and toasts for the worker.
	 */
	private MHandler mHandler = new MHandler();
	private class MHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// what borrows HTTP codes: 200 carries the fetched version in obj, while 404 stands
			// for any exception in the worker, not only a missing page.
			switch (msg.what) {
				case 200: //HTTP_OK
					String netVer = (String) msg.obj;
					// A reply that arrives after the screen closed shows no dialog.
					if (!AboutActivity.this.isFinishing())
						AboutActivity.this.onGetSoftwaveVersion(netVer);
					break;
				case 404:
					Toast.makeText(AboutActivity.this, AboutActivity.this.getString(R.string.str_network_fail), Toast.LENGTH_SHORT).show();
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}
	
	protected void doDialHotLine() {
		// The broadcast carries phonenumber, name and an empty photoid as extras.
		Intent intent = new Intent(ACTION_SETUP_DIALHOTLINE);
		intent.putExtra("phonenumber", "4000000000");
		intent.putExtra("name", "客服热线");
		intent.putExtra("photoid", "");
		sendBroadcast(intent);
	}

	private void onGetSoftwaveVersion(String ver){
		// HaveNewVer compares the installed versionName with the fetched string; if it reports a
		// newer one, a dialog offers the download, otherwise a toast says the software is current.
		if(T9Activity.HaveNewVer(getVersion(), ver)){
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.NewVersion)+"("+ver+")");
			alert.setMessage(R.string.DownNewVersion);
			alert.setPositiveButton(R.string.Download,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int id) {
							// The download is handed to UpdateService with the app name and
							// downUrl as extras.
							Intent intent = new Intent(AboutActivity.this, UpdateService.class);
							intent.putExtra("Key_App_Name", AboutActivity.this.getString(R.string.app_name));
							intent.putExtra("Key_Down_Url", downUrl);
							AboutActivity.this.startService(intent);
						}
					});
			alert.setNegativeButton(R.string.Cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int id) {
							dlg.dismiss();
						}
					});
			alert.create().show();
		}else{
			Toast.makeText(AboutActivity.this, AboutActivity.this.getString(R.string.str_equalssoftware), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void doSoftwareCheckUpdate() {
		// Network access stays off the UI thread; each tap starts its own thread, so repeated taps
		// each make a request and may each raise a dialog.
		new Thread(new RunnableCheckSoftwareNetVer()).start();
	}
	
	private void doFirmwareCheckUpdate(){
		// An empty default means no firmware version has been stored; the comparison is then
		// skipped and the updater opens.
		String strHardwareVer = mShare.getString("FirmwareVersion", "");
		FirmwareFile mFwFile = new FirmwareFile(this);
		
		if (!strHardwareVer.equals("")) {
			// Only the first two dot-separated parts count, e.g. "3.7.1" gives major 3 and minor
			// 7; a match with FirmwareFile shows a toast and returns, and fewer than two parts go
			// straight to the updater.
			String[] vHard = strHardwareVer.split("\\.");
			if (vHard.length >= 2) {
				int vMajor = Integer.parseInt(vHard[0]);
				int vMinor = Integer.parseInt(vHard[1]);
				if(mFwFile.getMajorVersion()==vMajor && mFwFile.getMinorVersion()==vMinor){
					Toast.makeText(AboutActivity.this, AboutActivity.this.getString(R.string.str_equalsfirmware), Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}
		
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(getPackageName(), UpdateFwActivity.class.getName()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(intent);
	}
	
	private class RunnableCheckSoftwareNetVer implements Runnable{
		@Override
		public void run() {
			try {
	            URL url = new URL("http://app.vendor.example/V2/android");
	            URLConnection conn = url.openConnection();
	            InputStream ins = conn.getInputStream();
	            BufferedInputStream stream = new BufferedInputStream(ins);
	            // Reads 16-byte chunks into a growing buffer until read returns -1; count totals
	            // the bytes, so an empty body sends no message and the screen stays unchanged.
	            ByteArrayBuffer data = new ByteArrayBuffer(16);
	            long count = 0;
	            byte[] buffer = new byte[16];
	            int rs = -1;
	            do {
	            	rs = stream.read(buffer);
	            	if(rs > 0) {
	            		data.append(buffer, 0, rs);
	            		count += rs;
	            	}
	            } while (rs > 0);
	            
	            if (count > 0){
	                // The whole body decoded as UTF-8 is taken as the version, without trimming,
	                // so a trailing newline would remain part of it.
	                String netVer = new String(data.toByteArray(), Charset.forName("UTF-8"));
                	if(netVer != null){
                		Log.i(tag, "Get published version = " + netVer);
                		Message msg = new Message();
    					msg.what = 200;
    					msg.obj = netVer;
                		mHandler.sendMessage(msg);
                	}
                }
	            data.clear();
				stream.close();
				ins.close();
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = new Message();
                msg.what = 404;
				mHandler.sendMessage(msg);
            }
		}
	}
	
	
	/**
	 * Holds one row: the key used for click dispatch, plus the title and summary texts.
	 */
	private class AboutItem {
		public String key;
		public String title;
		public String summary;

		public AboutItem(String key, String title, String summary) {
			this.key = key;
			this.title = title;
			this.summary = summary;
		}
	}

	private class AboutAdapter extends BaseAdapter{
		private LayoutInflater mInflater;

		public AboutAdapter() {
			mInflater = LayoutInflater.from(AboutActivity.this);
		}

		/**
		 * Cached in the row view's tag so recycled rows skip the findViewById lookups.
		 */
		private class ViewHolder {
            public ImageView icon;// item icon
            public TextView summary;// item Summary
            public TextView title;// item title
            public RelativeLayout cont;
            public LinearLayout frame;
            public ImageView imgAct;
        }

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.valueAt(position);
		}

		@Override
		public long getItemId(int position) {
			return mList.keyAt(position);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
	        if (convertView == null) {
	        	convertView = mInflater.inflate(R.layout.lv_about_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.cont = (RelativeLayout) convertView.findViewById(R.id.about_item_container);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.summary = (TextView) convertView.findViewById(R.id.summary);
				holder.frame = (LinearLayout) convertView.findViewById(R.id.widget_frame);
				holder.imgAct = (ImageView) convertView.findViewById(R.id.imgact);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }

	      //属性设置  
	        int cellHeight;
	        // Position 0 is the logo row: it shows only the icon at 72dp and is 130dp tall, while
	        // other rows hide the icon and show title, summary and imgAct at 60dp; recycled views
	        // can come from either kind, so each branch sets all four visibilities.
	        if(position == 0){
	        	cellHeight= 130;
	        	holder.icon.setVisibility(View.VISIBLE);
	        	holder.cont.setVisibility(View.GONE);
	        	holder.frame.setVisibility(View.GONE);
	        	holder.imgAct.setVisibility(View.GONE);
	        	
	        	//logo size
	        	LinearLayout.LayoutParams piv = (LinearLayout.LayoutParams) holder.icon.getLayoutParams();
	        	// Converts dp to pixels: at density 2.0, 72 becomes 144 px.
	        	piv.height = (int) (72 * (getResources().getDisplayMetrics().density));
	        	piv.width = (int) (72 * (getResources().getDisplayMetrics().density));
	            holder.icon.setLayoutParams(piv);
	        	((LinearLayout)convertView).setGravity(Gravity.CENTER);
	        	holder.icon.setImageResource(R.drawable.ic_launcher);
	        }else{
	        	cellHeight = 60;
	        	holder.icon.setVisibility(View.GONE);
	        	holder.cont.setVisibility(View.VISIBLE);
	        	holder.frame.setVisibility(View.GONE);
	        	holder.imgAct.setVisibility(View.VISIBLE);
	        	
	        	AboutItem item = mList.valueAt(position);
	        	holder.title.setText(item.title);
	        	holder.summary.setText(item.summary);
			}
	        
	        // Height in pixels is cellHeight times density, e.g. 60 at density 1.5 gives 90; width
	        // fills the list.
	        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (cellHeight * (getResources().getDisplayMetrics().density)));
	        convertView.setLayoutParams(params);

	        return convertView;
		}
	}
	
	/**
	 * Returns the installed versionName, or an empty string if the package lookup throws.
	 */
	public String getVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
	
}
