/*
 * Backs a settings list with a fixed set of rows stored in a SparseArray, with values read from
 * and written to one private SharedPreferences file. getView draws each row from a SettingsItem,
 * and actOnItemClick, which the host attaches to the list, dispatches on the row's key to open a
 * dialog, start an activity or exit the app. Each dialog's confirm handler saves the new value,
 * updates the row's summary and calls notifyDataSetChanged so the list redraws. List positions
 * index the SparseArray through valueAt, while getItemId reports the sparse key.
 */
package com.evdenex.bpphone.setup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.evdenex.bpphone.NmblueService;
import com.evdenex.bpphone.R;
import com.evdenex.bpphone.ShortcutActivity;
import com.evdenex.bpphone.T9Activity;

@SuppressLint("InflateParams")
public class SettingsAdapter extends BaseAdapter{
	
	/**
	 * Preference keys that double as row keys; actOnItemClick and getView compare a row's key
	 * against them with equals.
	 */
	public static final String KEY_PREFIX = "outnumber";
	public static final String KEY_DTMFTONE = "dtmftone";
	private static final String KEY_SHORTCUT = "shortcut";
	public static final String KEY_ABOUT = "about";
	public static final String KEY_FIRMWARE = "FirmwareVersion";
	public static final String KEY_MOBILLOG = "showMobileCalllog";
	public static final String KEY_DEFCONN = "LastLinkDevAddress";
	public static final String KEY_NETSOFTVER = "softNetVer";
	public static final String KEY_SOFTVER = "softver";
	
	private static final String KEY_EXIT = "appexit";
	
	/**
	 * A NONE row shows the arrow image imgAct; a SWITCH row shows the widget frame holding the
	 * ToggleButton.
	 */
	private static final int WIDGET_TYPE_NONE = 0;
	private static final int WIDGET_TYPE_SWITCH = 1;
	
	private static final String tag = SettingsAdapter.class.getSimpleName();

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * SparseArray keeps its keys sorted, so the keys 0, 1, 5 and 6 become positions 0 to 3 in the
	 * list.
	 */
	private SparseArray<SettingsItem> mList;
	private SharedPreferences mShare;
	private EditText edtPrefixNum;
	/**
	 * Index into the dtmf_sound_options array, saved as a string under KEY_DTMFTONE; the
	 * single-choice listener updates it before confirm saves it.
	 */
	private int mDtmfChooseIndex;
	
	/**
	 * The list position goes through valueAt because the keys have gaps: tapping position 2 gets
	 * the key 5 row, About. A switch row is toggled first, and then the key switch still runs for
	 * every row.
	 */
	public AdapterView.OnItemClickListener actOnItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int index, long id) {
			SettingsItem item = mList.valueAt(index);
			Log.i(tag, "index = " + index + " keyv = " + id + " key=" + item.key);
			
			switch(item.widget){
			case WIDGET_TYPE_SWITCH:
				// A tap on the row outside the button flips the button by hand, so both kinds of
				// tap toggle it; the new checked state is then saved.
				ToggleButton swc = (ToggleButton)v.findViewById(R.id.mTogBtn);
				if(swc != null) swc.setChecked(!swc.isChecked());
				
				if(item.key.equals(KEY_MOBILLOG)){
					doChangeShowMobileCallLogs(swc.isChecked());
				}
				break;
			}
			
			// A string switch compares with equals; the KEY_SHORTCUT case is last, so the missing
			// break has no effect.
			switch(item.key){
			case KEY_PREFIX:
				doSetPrefixNum();
				break;
			case KEY_DTMFTONE:
				doDtmfOption();
				break;
			case KEY_ABOUT:
				doAbout();
				break;
			case KEY_DEFCONN:
				doCleanDefConn();
				break;
			case KEY_EXIT:
				ExitApp();
				break;
			case KEY_SHORTCUT:
				doShortcut();
			}
		}
	};
	
	/**
	 * Runs when the ToggleButton itself is tapped, after it has flipped, so isChecked is already
	 * the new value; the row position comes from the tag getView sets.
	 */
	private View.OnClickListener actOnSwitchClick = new View.OnClickListener() {
		public void onClick(View v) {
			int index = (Integer)v.getTag();
			SettingsItem item = mList.valueAt(index);
			Log.i(tag, "Switch in Row " + index + " share key = " + item.key);
			if(item.key.equals(KEY_MOBILLOG)){
				ToggleButton swc = (ToggleButton)v;
				doChangeShowMobileCallLogs(swc.isChecked());
			}
		}
	};
	
    public SettingsAdapter(Context context) {       
        mContext = context; 
        mInflater = LayoutInflater.from(mContext);
        mList = new SparseArray<SettingsItem>();
        // Every read and write in this class goes to this one private preferences file.
        mShare = mContext.getSharedPreferences("perference", Context.MODE_PRIVATE);
        String[] DtmfOpts = mContext.getResources().getStringArray(R.array.dtmf_sound_options);
        // The index is stored as a string, so it is parsed here; the default "0" picks the first
        // option when nothing is saved.
        mDtmfChooseIndex = Integer.parseInt(mShare.getString(SettingsAdapter.KEY_DTMFTONE, "0"));
        String fireWare = mShare.getString(SettingsAdapter.KEY_FIRMWARE, "");
        Log.i(tag, "fireWare ->" + fireWare);
        
        // The keys here are the ids getItemId returns, so position 2 reports id 5 and position 3
        // reports id 6.
        mList.append(0, new SettingsItem(KEY_PREFIX, mContext.getString(R.string.str_outside_prefix),
    			mShare.getString(KEY_PREFIX, ""), WIDGET_TYPE_NONE));
        mList.append(1, new SettingsItem(KEY_DTMFTONE, mContext.getString(R.string.str_default_keyset), 
                DtmfOpts[mDtmfChooseIndex], WIDGET_TYPE_NONE));
        mList.append(5, new SettingsItem(KEY_ABOUT, mContext.getString(R.string.str_about),	"", WIDGET_TYPE_NONE));
    	mList.append(6, new SettingsItem(KEY_EXIT, mContext.getString(R.string.str_exitapp), "", WIDGET_TYPE_NONE));
	}
    
    /**
     * Returns this package's versionName; if the lookup throws, the stack trace is printed and the
     * empty string is returned.
     */
    public static String getVersion(Context context) {
    	String versionName = "";
    	try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
    	} catch (Exception e) {
			e.printStackTrace();
    	}
    	return versionName;
    }
        
    /**
     * Confirm stops NmblueService and hands the rest to a background thread so the dialog callback
     * returns at once; Cancel only closes the dialog.
     */
    private void ExitApp() {
        new AlertDialog.Builder(mContext).setTitle(R.string.str_Title_Exit).setMessage(R.string.str_hint_Exit)
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent Serintent = new Intent(mContext, NmblueService.class);
                        mContext.stopService(Serintent);
                        // give the service time to stop, then go home and kill the process
                        new Thread() {
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Intent i = new Intent(Intent.ACTION_MAIN);
                                i.addCategory(Intent.CATEGORY_HOME);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mContext.startActivity(i);
                                // killProcess ends the whole process, this thread included, so
                                // nothing can run after it.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }.start();
                    }
                }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }
    
    private void doAbout(){
    	Intent intent = new Intent(mContext, AboutActivity.class);
		mContext.startActivity(intent);
    }
    private void doShortcut(){
    	Intent intent = new Intent(mContext, ShortcutActivity.class);
		mContext.startActivity(intent);
    }
    
    /**
     * commit writes synchronously; getView reads this key with a default of true, so a key never
     * written counts as on.
     */
    private void doChangeShowMobileCallLogs(boolean newvalue){
    	SharedPreferences.Editor editor = mShare.edit();
		editor.putBoolean(SettingsAdapter.KEY_MOBILLOG, newvalue);
		editor.commit();
	}
    
    /**
     * Asks only when a device address is saved; with an empty value the tap does nothing. Confirm
     * calls T9Activity.StopConnectDefault with the saved "DevType" flag, empties the summary of
     * the row at position 4 and redraws.
     */
    private void doCleanDefConn(){
    	final String defconn = mShare.getString(SettingsAdapter.KEY_DEFCONN, "");
    	if(!defconn.equals("")){
    		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		    alert.setTitle(R.string.str_default_hw);
		    alert.setMessage(R.string.str_clean_default_ask);
		    alert.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton){
		        	boolean isBle = mShare.getBoolean("DevType", false);
		    		Log.i(tag, "isBle ->" + isBle);
		    		T9Activity.StopConnectDefault(isBle);
		    		mList.valueAt(4).summary = "";
		    		notifyDataSetChanged();
		    		
		    		Toast.makeText(mContext, R.string.ClearConnectSuccessful, Toast.LENGTH_SHORT).show();
		    		dialog.dismiss(); 
		        }
			});
		    alert.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton){
		        	dialog.dismiss(); 
		        }
		    });
		    alert.create().show();
    	}
    }
        
	/**
	 * edtPrefixNum is kept in a field so the confirm listener can read it. Input is numeric and at
	 * most 4 characters; selectAll makes typing replace the old prefix.
	 */
	private void doSetPrefixNum(){
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
	    alert.setTitle(R.string.str_outside_prefix);
	    View appv = mInflater.inflate(R.layout.edt_prefix_number, null);
	    edtPrefixNum = (EditText)appv.findViewById(R.id.edtPrefixNum);
	    edtPrefixNum.setText(mShare.getString(SettingsAdapter.KEY_PREFIX, ""));
	    edtPrefixNum.selectAll();
	    edtPrefixNum.setVisibility(View.VISIBLE);
	    edtPrefixNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
	    edtPrefixNum.setInputType(InputType.TYPE_CLASS_NUMBER);
	    alert.setView(appv);
	    alert.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	// The row summary and the saved preference get the same string; an empty entry
	        	// saves "" and hides the summary line in getView.
	        	mList.valueAt(0).summary = edtPrefixNum.getText().toString();
	        	SharedPreferences.Editor editor = mShare.edit();
	    		editor.putString(SettingsAdapter.KEY_PREFIX, mList.valueAt(0).summary);
	    		editor.commit();
	        	notifyDataSetChanged();
	        	dialog.dismiss();  
	        }
	    });
	    
	    alert.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	dialog.dismiss();   
	        }
	    });
	    alert.create().show();
	}
	
	/**
	 * Rereads the saved index each time the dialog opens, so a choice left from a cancelled dialog
	 * is dropped.
	 */
	private void doDtmfOption(){
		String[] DtmfOpts = mContext.getResources().getStringArray(R.array.dtmf_sound_options);
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
	    alert.setTitle(R.string.str_default_keyset);
	    mDtmfChooseIndex = Integer.parseInt(mShare.getString(SettingsAdapter.KEY_DTMFTONE, "0"));
	    // Clamps an out-of-range saved index to the first option: with three options, a saved "7"
	    // or "-1" selects index 0.
	    if((mDtmfChooseIndex > (DtmfOpts.length - 1)) || (mDtmfChooseIndex < 0)) mDtmfChooseIndex = 0;
	    alert.setSingleChoiceItems(R.array.dtmf_sound_options, mDtmfChooseIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only the field changes here; nothing is saved or redrawn until confirm.
				mDtmfChooseIndex = which;
			}
		});
	    alert.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton){
	        	String[] DtmfOpts = mContext.getResources().getStringArray(R.array.dtmf_sound_options);
	        	mList.valueAt(1).summary = DtmfOpts[mDtmfChooseIndex];
	        	notifyDataSetChanged();
	        	SharedPreferences.Editor editor = mShare.edit();
	    		// Saved as a string to match the getString reads in the constructor and in this
	    		// method.
	    		editor.putString(SettingsAdapter.KEY_DTMFTONE, Integer.toString(mDtmfChooseIndex));
	    		editor.commit();
	        	dialog.dismiss();
	        }
	    });
	    alert.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton){
	        	dialog.dismiss();   
	        }
	    });
	    alert.create().show();
	}
		
	/**
	 * One list row; summary is public and mutable because the dialog handlers rewrite it in place
	 * before notifyDataSetChanged.
	 */
	private class SettingsItem{
    	public SettingsItem(String k, String t, String s, int w){
    		key = k;
    		title = t;
    		summary = s;
    		widget = w;
    	}
    	
    	public String key;
    	public String title;
    	public String summary;
		public int widget;
    }
    
    /**
     * Holds a row's looked-up child views, stored in the row's tag so recycled rows skip
     * findViewById.
     */
    private class ViewHolder{
    	public ImageView icon;
    	public ToggleButton swc;
    	public TextView title, summary;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.lv_settings_item, null);
			
			holder = new ViewHolder();
			holder.icon = (ImageView)convertView.findViewById(R.id.icon);
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.summary = (TextView)convertView.findViewById(R.id.summary);
			holder.frame = (LinearLayout)convertView.findViewById(R.id.widget_frame);
			holder.imgAct = (ImageView)convertView.findViewById(R.id.imgact);
			holder.swc = (ToggleButton)convertView.findViewById(R.id.mTogBtn);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.icon.setVisibility(View.GONE);
		
		String title = mList.valueAt(position).title;
		String summary = mList.valueAt(position).summary;
		int widget = mList.valueAt(position).widget;
		
		// center the title vertically when there is no summary line
		RelativeLayout.LayoutParams ptitle = (RelativeLayout.LayoutParams)holder.title.getLayoutParams();
    	if((summary == null) || summary.isEmpty()){
    		ptitle.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
    		holder.summary.setVisibility(View.GONE);
    	}else{
    		// Passing 0 removes the centering rule a recycled row may still carry from an earlier
    		// row without a summary.
    		ptitle.addRule(RelativeLayout.CENTER_VERTICAL, 0);
    		holder.summary.setVisibility(View.VISIBLE);
    	}
    	holder.title.setLayoutParams(ptitle);
		holder.title.setText(title);
		holder.summary.setText(summary);
		
		switch(widget){
		case WIDGET_TYPE_SWITCH:
			holder.frame.setVisibility(View.VISIBLE);
			holder.imgAct.setVisibility(View.GONE);
			holder.swc.setOnClickListener(actOnSwitchClick);
			// Tags the button with its position so actOnSwitchClick can find the matching
			// SettingsItem.
			holder.swc.setTag(position);
			if(mList.valueAt(position).key.equals(SettingsAdapter.KEY_MOBILLOG)){
				// Defaults to true, matching the meaning of the key when it is absent.
				holder.swc.setChecked(mShare.getBoolean(SettingsAdapter.KEY_MOBILLOG, true));
			}
			break;
		default:
			holder.frame.setVisibility(View.GONE);
			holder.imgAct.setVisibility(View.VISIBLE);
			break;
		}
		
		// Fixed row height of 60 dp turned into pixels: at density 2.0 this is 120 px, at 1.5 it
		// is 90 px.
		AbsListView.LayoutParams paramlv = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				(int)(60.f * mContext.getResources().getDisplayMetrics().density));
		convertView.setLayoutParams(paramlv);
		return convertView;
	}
}
