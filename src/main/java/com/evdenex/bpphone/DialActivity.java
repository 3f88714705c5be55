/*
 * Runs the in-call screen for a call handled by NmblueService, for both outgoing and incoming
 * calls. onCreate sizes the layout, reads the call details from the launching intent, binds to the
 * service and registers two broadcast receivers. Until onServiceConnected fills myService, key
 * presses, mute and hang-up send nothing to the service. Keypad digits flow from DialPanFrag
 * through onKeyDown into stDialNum, the number views, the service and the ongoing notification. A
 * one-second handler loop redraws the elapsed call time from the service's start time, and
 * onDestroy stops that loop, unbinds and unregisters the receivers.
 */
package com.evdenex.bpphone;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialActivity extends Activity implements
			DialPanFrag.KeyBoardListener {
	
	private static final String TAG = "NMDialActivity";
	private TextView tvNumber;
	private TextView tvComecallNumber;
	/**
	 * Fixed id, so every showNotification call replaces the single ongoing call notification
	 * instead of adding another.
	 */
	private int Dialnotification_id = 808111;
	private Button btdial;
	private TextView  tvTVName;
	private Bitmap photo;
	private DialPanFrag keyboard_main;
	private boolean IsComecall;
	private MsgReceiver msgReceiver;
	private WatchMsgReceiver watchMsgReceiver;
	private String stComecallNum;
	private String stDialNum;
	/**
	 * Set from the "hungup" extra; the value "OK" makes the activity hang up and close as soon as
	 * the service connects.
	 */
	private String strifhungup;
	private Button bmute;
	private String stName;
	private String stPhotoID;
	private TextView tvtime;
	/**
	 * Call start time in milliseconds, taken from the service's phone state; 0 means no start time
	 * is known, and the timer text is then left unchanged.
	 */
	private long StarUseTime;
	/**
	 * Null until onServiceConnected and again after a disconnect, so every use checks it first.
	 */
	private NmblueService myService;
	private NotificationManager nm;
	private PowerManager.WakeLock mWakelock;
	private DisplayMetrics dispMetrics;
	// 拨号盘按键回调
	@Override
	public void onKeyDown(CharSequence v) {
		if (myService != null) {

			if (stDialNum != null) {
				stDialNum = stDialNum + v.toString();
			} else {
				stDialNum = v.toString();
			}
			// Keeps only the last 13 characters: with 14 digits typed, substring(1, 14) drops the
			// first one.
			if (stDialNum.length() > 13) {
				stDialNum = stDialNum.substring(stDialNum.length() - 13,
						stDialNum.length());
			}
             
			UpdateNumber();
			// Only the newly pressed key goes to the service, while stDialNum keeps the whole
			// visible string.
			myService.CMD_Dial(v.toString());
			updateuNotification();
		}
	}
	public void UpdateNumber() {
		// For an incoming call, typed digits take the main line once there are any, and the
		// caller's number moves to the second view; with no digits the main line shows the
		// caller's number.
		if (IsComecall) {
			if (stDialNum != null && stDialNum.length() > 0) {
				tvNumber.setText(stDialNum);
				tvComecallNumber.setText(stComecallNum);
			} else {
				tvNumber.setText(stComecallNum);
			}
		} else {
			tvNumber.setText(stDialNum);
		}
	}
    /**
     * Converts dip to pixels, rounding by adding 0.5 before truncating; at density 2.0, 46 dip
     * gives 92.5, so 92.
     */
    public int dip2px(Context context, float dipValue) { 
        final float scale = context.getResources().getDisplayMetrics().density; 
        return (int) (dipValue * scale + 0.5f); 
   } 
   /**
    * Inverse of dip2px with the same rounding; at density 1.5, 100 px gives 67.17, so 67.
    */
   public int px2dip(Context context, float pxValue) { 
        final float scale = context.getResources().getDisplayMetrics().density; 
        return (int) (pxValue / scale + 0.5f); 
   }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "DialAct onCreate");
		setContentView(R.layout.activity_dial);
		IsComecall = false;
		Intent intent = getIntent();
		// 控制 布局的大小 尺寸
		dispMetrics = getApplicationContext().getResources().getDisplayMetrics();
		LinearLayout ly_dial_pan = (LinearLayout)findViewById(R.id.linearLayoutdialpan);
		android.view.ViewGroup.LayoutParams params = ly_dial_pan.getLayoutParams();
		LinearLayout ly_dial_endcall = (LinearLayout)findViewById(R.id.linearLayout_dialEndCall);
		android.view.ViewGroup.LayoutParams params2 = ly_dial_endcall.getLayoutParams();
		LinearLayout ly_dial_option = (LinearLayout)findViewById(R.id.linearLayout_outcall_option);
		android.view.ViewGroup.LayoutParams params3 = ly_dial_option.getLayoutParams();
		
		// 按屏幕宽度设置拨号盘高度
		if (dispMetrics.widthPixels <= 600){
			params.height = dip2px(getApplicationContext(), 46)*4;
			ly_dial_pan.setLayoutParams(params);
			
		}else {
			params.height = dip2px(getApplicationContext(), 75)*4;
			ly_dial_pan.setLayoutParams(params);
		}
		// 重新设置参数
		if (params.height + params2.height + params3.height > dispMetrics.heightPixels*60/100){
			params.height = dispMetrics.heightPixels*60/100 - params2.height -params3.height;
			ly_dial_pan.setLayoutParams(params);
		}
		 
		
		stDialNum = intent.getStringExtra("DialNum");
		stName = intent.getStringExtra("Name");
		stPhotoID = intent.getStringExtra("PhotoID");
		stComecallNum = intent.getStringExtra("ComecallNum");
		strifhungup = intent.getStringExtra("hungup");
		IsComecall = intent.getBooleanExtra("Iscomecall", false);

		tvComecallNumber = (TextView) findViewById(R.id.TVComecallNumber);
		btdial = (Button) findViewById(R.id.BtnDial);
		tvNumber = (TextView) findViewById(R.id.TVNumber);
		// Must run after both number views are found, since UpdateNumber writes to them.
		UpdateNumber();

		tvTVName = (TextView) findViewById(R.id.TVName);
		tvTVName.setText(stName);
		ImageView ivitemImage = (ImageView) findViewById(R.id.itemImage);
		// The photo shrinks to a 150 dip square only on narrow screens; wider screens keep the
		// layout's size.
		if (dispMetrics.widthPixels <= 600){
			android.view.ViewGroup.LayoutParams paramsv = ivitemImage.getLayoutParams();
			paramsv.height = dip2px(getApplicationContext(), 150);
			paramsv.width = dip2px(getApplicationContext(), 150);
			ivitemImage.setLayoutParams(paramsv);
		}

		
		tvtime = (TextView) findViewById(R.id.TextViewTime);
		tvtime.setText("0秒");
		Bitmap photo = T9Activity.loadImageFromUrl(DialActivity.this,stPhotoID);
		// A null photo leaves the image view as the layout set it.
		if (photo != null) {
			ivitemImage.setImageBitmap(photo);
		}
		StarUseTime = 0;
		myService = null;
		Intent serviceintent = new Intent(getApplicationContext(),
				NmblueService.class);
		Log.i(TAG, "DialAct onCreate 1");
		// 绑定service
		bindService(serviceintent, mServiceConnection, Context.BIND_AUTO_CREATE);
		
		Log.i(TAG, "DialAct onCreate 2");
		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.evdenex.communication.RECEIVER");
		registerReceiver(msgReceiver, intentFilter);

		watchMsgReceiver = new WatchMsgReceiver();
		IntentFilter intentFilterWatch = new IntentFilter();
		intentFilterWatch.addAction("com.evdenex.Watch.Receiver");
		registerReceiver(watchMsgReceiver, intentFilterWatch);
		nm = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		updateuNotification();

		keyboard_main = (DialPanFrag) findViewById(R.id.id_fragment_DialPan);
		keyboard_main.setKeyBoardListener(this);
		// Starts the once-a-second timer loop, which runs until onDestroy removes it.
		handler.postDelayed(runnable, 1000);
		
		bmute = (Button)findViewById(R.id.BtnMute);
		// Tag 0 means unmuted and 1 means muted; MuteClick and MsgReceiver both read and write
		// this tag to keep the button in step with the service.
		bmute.setTag(0);
		SettoTop();
		Log.i(TAG, "DialAct onCreate end");
	}
	
	@SuppressWarnings("deprecation")
	public void SettoTop(){
		 Window win = getWindow();
		 WindowManager.LayoutParams winParams = win.getAttributes();
		 // ORs into the window attribute flags the bits for dismissing the keyguard, turning the
		 // screen on, showing when locked and allowing lock while the screen is on.
		 final int bits = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				 | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				 | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				 | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
		 winParams.flags |= bits;
	}

	public void updateuNotification() {
		// Text is the in-call string, then the contact name if known, then a dash and the caller's
		// number for incoming calls or the dialled digits for outgoing ones; name N dialling 123
		// gives the in-call string followed by "N-123".
		String ShoMsg = this.getString(R.string.InCall);

		if (stName != null) {
			ShoMsg = this.getString(R.string.InCall) + stName;
		}
		if (IsComecall) {
			ShoMsg = ShoMsg + "-" + stComecallNum;
		} else {
			if (stDialNum != null) {
				ShoMsg = ShoMsg + "-" + stDialNum;
			}
		}

		if (stName != null && stName != "") {
			showNotification(R.drawable.dialicon, getString(R.string.InCall),
					getString(R.string.BluePhone), ShoMsg);
		} else {
			showNotification(R.drawable.dialicon, getString(R.string.InCall),
					getString(R.string.BluePhone), ShoMsg);
		}
	}

	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// MsgType 1 carries hook state, and false means the call has ended, so the
			// notification goes back to the service and the screen closes; MsgType 4 carries the
			// phone's mute state.
			int MsgType = intent.getIntExtra("MsgType", -1);
			if (MsgType == NmblueService.MSG_Isoffhook) {
				boolean bIsoffhook = intent.getBooleanExtra("Isoffhook", false);
				if (!bIsoffhook) {
					HideNotification();
					finish();
				}
			}
			if (MsgType == NmblueService.MSG_PhoneISMute){
				// Mirrors the service's mute state onto the button with the same tag, icon and
				// colour as MuteClick, but sends no command back.
				boolean bIsMute = intent.getBooleanExtra("PhoneIsMute", false);
				Resources res = getResources();
                Drawable img_mute = res.getDrawable(R.drawable.dial_icon_mute_ok);
                Drawable img_nomute = res.getDrawable(R.drawable.dial_icon_mute);
                img_mute.setBounds(0, 0, img_mute.getMinimumWidth(), img_mute.getMinimumHeight());
                img_nomute.setBounds(0, 0, img_nomute.getMinimumWidth(), img_nomute.getMinimumHeight());
                if (bIsMute){
                	bmute.setCompoundDrawables(null, img_mute, null, null);
            		bmute.setTag(1);
                	bmute.setTextColor(android.graphics.Color.rgb(0, 255, 0));
                }else{
                	bmute.setCompoundDrawables(null, img_nomute, null, null);
            		bmute.setTag(0);
            		bmute.setTextColor(android.graphics.Color.rgb(255, 255, 255));
                }
			}
		}
	}
	
	public class WatchMsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only msgType 2 with a non-empty value has an effect, and that effect is a log line.
			int msgType =intent.getIntExtra("msgType", -1); 
			String value = intent.getStringExtra("value");
			if (msgType ==1){
				if(value!=null && value.equals("")){
				}
			}else if (msgType ==2){
				if(value!=null && !value.equals("")){
					Log.i("callWatch", "手表追拨 DialActivity:"+value);
				}
			}
		}
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			myService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			// Checks the hang-up request first, then reads the start time so the timer shows at
			// once instead of waiting for the next tick.
			myService = ((NmblueService.MyBinder) service).getService();
			if (strifhungup != null && strifhungup.equals("OK")) {
				myService.CMD_Hungup();
				HideNotification();
				finish();
			}
			StarUseTime =myService.GetPhoneState().getStarUseTime();
			updateusetime();

		}
	};
    Handler handler = new Handler();
    /**
     * Reposts itself every second on the main thread; removing it in onDestroy is the only thing
     * that stops it.
     */
    Runnable runnable = new Runnable(){
        public void run (){
        	updateusetime();
            handler.postDelayed(this, 1000);// 间隔1秒
        }
    };
	@SuppressWarnings("static-access")
	private void acquireWakeLock(){
    	
        // Acquired on each resume while the field is clear; onPause releases it and clears it.
        if (null == mWakelock)
        {
        	Log.i(TAG, "Activity begin start ");
            PowerManager pm = (PowerManager)this.getSystemService(POWER_SERVICE);
            // A full wake lock that also turns the screen on when acquired, tagged with this
            // class's name.
            mWakelock = pm.newWakeLock(
                      PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, this.getClass().getCanonicalName());
            mWakelock.acquire();
        }
    }
	@Override
	protected void onResume ()
	{
	  super.onResume();
	  acquireWakeLock();
	}
	@Override
	protected void onPause ()
	{
	  super.onPause();
	  if (mWakelock != null) {
		  mWakelock.release();
		  mWakelock = null;
	  }
	}
	public void updateusetime() {
		if (myService != null) {
			StarUseTime =myService.GetPhoneState().getStarUseTime();
		}
		
		if (StarUseTime != 0) {
			// Elapsed seconds since the start time; 3725 s gives minute 62, second 5 and hour 1,
			// shown as 01:02:05, while 65 s shows as 01:05.
			int usesec = (int) (System.currentTimeMillis() - StarUseTime) / 1000;
			int minute = (usesec / 60);
			int secondnd = (usesec % 60);
			int hour = (minute / 60);

			String result = String.valueOf(secondnd);
			if (hour > 0) {
				result = String.format("%02d", hour) + ":"
						+ String.format("%02d", minute % 60) + ":"
						+ String.format("%02d", secondnd);
			} else {
				result = String.format("%02d", minute) + ":"
						+ String.format("%02d", secondnd);

			}
			tvtime.setText(result);
		}
	}

	public void HideNotification() {
		// Hands the notification back to the service's ShowNotifi; with no service bound, nothing
		// changes.
		if (myService != null) {
			myService.ShowNotifi();
		}
	}

	public void showNotification(int icon, String tickertext, String title,
			String content) {
		Notification notification = new Notification(icon, tickertext,
				System.currentTimeMillis());
		notification.defaults = Notification.DEFAULT_LIGHTS;
		// The ongoing flag stops the user from clearing the notification while the call lasts.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		// Tapping the notification reopens this screen with the current call details; "hungup" is
		// blank, so the reopened screen does not hang up.
		Intent intent = new Intent(this, DialActivity.class);
		intent.putExtra("DialNum", stDialNum);
		intent.putExtra("Name", stName);
		intent.putExtra("PhotoID", stPhotoID);
		intent.putExtra("hungup", "");
		intent.putExtra("ComecallNum", stComecallNum);
		intent.putExtra("Iscomecall", IsComecall);
		// FLAG_CANCEL_CURRENT drops any earlier pending intent, so the extras always match the
		// latest state.
		PendingIntent pt = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(this, title, content, pt);
		nm.notify(Dialnotification_id, notification);
	}

	public void MuteClick(View v) {
		if (myService != null) {
			
			Drawable img_mute;
			Drawable img_nomute;
            Resources res = getResources();
            img_mute = res.getDrawable(R.drawable.dial_icon_mute_ok);
            img_nomute = res.getDrawable(R.drawable.dial_icon_mute);

            img_mute.setBounds(0, 0, img_mute.getMinimumWidth(), img_mute.getMinimumHeight());
            img_nomute.setBounds(0, 0, img_nomute.getMinimumWidth(), img_nomute.getMinimumHeight());
			// Toggles on the tag: 0 mutes the microphone and sets tag 1 with green text, and 1
			// unmutes it and sets tag 0 with white text.
			int tag = (Integer) bmute.getTag();
			if (tag == 0) {
				
				bmute.setCompoundDrawables(null, img_mute, null, null);
				bmute.setTag(1);
				myService.CMD_MicMute(true);
				bmute.setTextColor(android.graphics.Color.rgb(0, 255, 0));
				
			} else {
				bmute.setCompoundDrawables(null, img_nomute, null, null);
				bmute.setTag(0);
				myService.CMD_MicMute(false);
				bmute.setTextColor(android.graphics.Color.rgb(255, 255, 255));
			}
		}
	}
	
	public void DialClick(View v) {
		// 切换数字键盘与头像的显示
		if (findViewById(R.id.linearLayoutdialpan)
				.getVisibility() == View.VISIBLE) {
			btdial.setTextColor(android.graphics.Color.rgb(255, 255, 255));
			findViewById(R.id.linearLayoutdialpan).setVisibility(
					View.GONE);
			findViewById(R.id.itemImage).setVisibility(View.VISIBLE);
			
		} else {
			btdial.setTextColor(android.graphics.Color.rgb(0, 255, 0));
			findViewById(R.id.itemImage).setVisibility(View.GONE);
			findViewById(R.id.linearLayoutdialpan).setVisibility(
					View.VISIBLE);
		}
	}

	public void HungClick(View v) {
		Log.i(TAG, "HungClick");
		// Closes the screen even when no service is bound, and in that case no hang-up command is
		// sent.
		if (myService != null) {
			myService.CMD_Hungup();
		}
		Log.i(TAG, "HungClick end ");
		finish();
	}

	public void SaveClick(View v) {
		Intent intent = new Intent();
		intent.setClass(DialActivity.this, ContactSave.class);
		// Saves the dialled digits when any were typed, otherwise the incoming caller's number.
		if (stDialNum == null) {
			intent.putExtra("phoneNum", stComecallNum);
		} else {
			intent.putExtra("phoneNum", stDialNum);
		}
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(runnable);
		// The binding made in onCreate stays until here, whether or not the service ever connected.
		unbindService(mServiceConnection);
		unregisterReceiver(msgReceiver);
		unregisterReceiver(watchMsgReceiver);
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}
}
