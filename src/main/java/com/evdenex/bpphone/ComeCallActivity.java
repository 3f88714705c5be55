/*
 * Incoming-call screen that shows the caller, offers answer, reject, mute and save-contact
 * actions, and hands off to DialActivity once a call is answered. onCreate binds NmblueService,
 * registers MsgReceiver for the service's broadcasts and fills the views from intent extras;
 * buttons do nothing until onServiceConnected has set myService. Number updates, whether from the
 * launching intent or a broadcast, pass through the main-thread Handler, which refreshes the
 * number, looks up the contact and reposts the ongoing notification. The screen closes itself when
 * the service reports on-hook, answer, or a ring that stops without the call being answered.
 */
package com.evdenex.bpphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdenex.entity.ContactInfo;

import java.util.List;

public class ComeCallActivity extends Activity {
	private static final String TAG = "ComeCallActivity";
	private MsgReceiver msgReceiver;
	/**
	 * Displayed caller number; replaced by the NONumber string when the intent has none, and
	 * overwritten by each PHONE_EVENT_NUMBER message.
	 */
	private String stDialNum;
	private String stName;
	private String stPhotoID;
	/**
	 * Status text shown in tvComehint and compared with the InCall string in ShowTitleHint to
	 * choose the notification wording.
	 */
	private String stState;
	private String sIncomingNum;
	private NmblueService myService;
	private TextView tvTVName;
	private TextView tvNumber;
	private TextView tvComehint;
	private Button btnoffhook;
	private Button bmute;
	NotificationManager nm;
	/**
	 * Points at MyApplication's cached contact list; refetched on every lookup.
	 */
	private List<ContactInfo> info;
	private MyApplication app;
	private PowerManager.WakeLock mWakelock;

	
	/**
	 * Fixed id, so every showNotification call replaces the same ongoing notification instead of
	 * adding another.
	 */
	int Dialnotification_id=808111;
	/**
	 * Set by HungClick; once true, OnoffhookClick ignores presses so a late tap cannot answer a
	 * rejected call.
	 */
	private boolean Refuseing=false;
	KeyguardManager mKeyguardManager = null;
	
	
	
	/**
	 * Leaves the notification to the service: when bound it calls the service's ShowNotifi, when
	 * unbound it does nothing.
	 */
	public void HideNotification()
	{
		if(myService!=null)
		{
			myService.ShowNotifi();
		}
	}
	
	/**
	 * Opens DialActivity in a new task with Iscomecall true and the current number, name and photo
	 * id, so stDialNum and stName must be updated before calling; it does not finish this activity
	 * itself.
	 */
	public void StartUseUI()
	{
		Intent intentUse = new Intent(getApplicationContext(),DialActivity.class);
		intentUse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentUse.putExtra("Iscomecall",true);
		intentUse.putExtra("ComecallNum", stDialNum);
		intentUse.putExtra("Name", stName);
		intentUse.putExtra("PhotoID", stPhotoID);
		startActivity(intentUse);
	}
	public void ShowTitleHint()
	{
		//呼叫中
		if(stState.equals(getString(R.string.InCall)))
		{
			// A non-empty name is prefixed to the number, e.g. name N and number 123 give the
			// content "N-123"; onCreate fills a missing name with the UnkonowContact string, so
			// this branch is the usual one.
			if(!"".equals(stName))
				showNotification(R.drawable.dialicon, getString(R.string.InCall)	, "来电通话中",stName+"-"+stDialNum);
			else
				showNotification(R.drawable.dialicon, getString(R.string.InCall)	, "来电通话中",stDialNum);
		}
		else
		{
			if(!"".equals(stName))
				showNotification(R.drawable.dialicon, getString(R.string.ComeCall), "蓝牙电话来电",stName+"-"+stDialNum);
			else
				showNotification(R.drawable.dialicon, getString(R.string.ComeCall), "蓝牙电话来电",stDialNum);
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_come_call);
		if (BuildConfig.DEBUG)  Log.d(TAG, "ComeCallActivity--onCreate");
		
		app  = (MyApplication)getApplication(); 
		btnoffhook=(Button) findViewById(R.id.Btncomeoffhook);
		
		// Cleared before binding so the click handlers see null until onServiceConnected delivers
		// the instance.
		myService=null;
		Intent serviceintent=new Intent(getApplicationContext(),NmblueService.class);
		//用bindService方式启动service服务 
		bindService(serviceintent, mServiceConnection, Context.BIND_AUTO_CREATE);
		
		
		//注册广播接收者
    	msgReceiver=new MsgReceiver();
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("com.evdenex.communication.RECEIVER");
		registerReceiver(msgReceiver, intentFilter);
		
		Intent intent = this.getIntent();      
	    stDialNum = intent.getStringExtra("DialNum"); 
	    stName = intent.getStringExtra("Name"); 
	    stPhotoID = intent.getStringExtra("PhotoID"); 
	    sIncomingNum = intent.getStringExtra("IncomingNum"); 
	    stState = intent.getStringExtra("Statehint"); 
	    // The intent's number is queued to the handler rather than handled inline; the message
	    // runs after onCreate returns, by which time tvNumber and the defaults below are set.
	    if(sIncomingNum!=null && !sIncomingNum.isEmpty())
	    {
	    	Message msg = handler.obtainMessage();
			msg.what=PHONEEVENT.PHONE_EVENT_NUMBER.ordinal();
			msg.obj=sIncomingNum;
			handler.sendMessage(msg);
	    }
	    if(stDialNum==null || stDialNum.isEmpty()){
	    	stDialNum  = getString(R.string.NONumber);
	    }
	    if(stName==null || stName.isEmpty()){
	    	stName  = getString(R.string.UnkonowContact);
	    }
	    if(stState==null || stState.isEmpty()){
	    	stState  = getString(R.string.ComeCall);
	    }
	    
		tvTVName=(TextView) findViewById(R.id.TVComeName);
		tvTVName.setText(stName);
		tvNumber=(TextView) findViewById(R.id.TVComeNumber);
		tvNumber.setText(stDialNum);	
		tvComehint=(TextView) findViewById(R.id.TVComehint);
		tvComehint.setText(stState);
		
		bmute=(Button) findViewById(R.id.Btncomemute);
		// 通过setTag方法设置静音标志位
		bmute.setTag(0);  		
		   
        nm=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);//获取NotificationManager实例
        ShowTitleHint();
        
        
		Refuseing=false;
		
		Window win = getWindow();
		//获取窗口属性
		WindowManager.LayoutParams winParams = win.getAttributes();
		//锁屏时显示、点亮屏幕、解除键盘锁
		winParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
	}

	private void acquireWakeLock(){
		// Creates and acquires a lock only when none is held, so repeated onResume calls hold at
		// most one; ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken.
		if (null == mWakelock) {
			Log.i(TAG, "Activity begin start ");
			PowerManager pm= (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, this.getClass().getCanonicalName());
			mWakelock.acquire();
		}
	}
	@Override
	    protected void onResume()
	    {
	        super.onResume();
	        // 获取唤醒锁,保持屏幕常亮
	        acquireWakeLock();
	    }
	@Override
	    protected void onPause()
	    {
	        super.onPause();
	        // 释放唤醒锁, onResume 时重新获取
	        if (mWakelock != null) {
	        	mWakelock.release();
	        	mWakelock = null;
	        }
	    }
	
    /**
     * The name comes from the contacts list cached in MyApplication, not from the cursor: the
     * provider query acts only as a gate and is closed unread, and a null cursor skips both the
     * lookup and the incall broadcast. Every matching entry overwrites name and photo, so with
     * duplicates the last one wins.
     */
    public void getContactNameByPhoneNumber(Context context, String address) {
    	// 只取电话号码的后11位
    	if(address.length()>11)
    		address = address.substring(address.length()-11, address.length());
    	
        ContentResolver cr = context.getContentResolver();
		String[] projection = { 
	            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
	            ContactsContract.CommonDataKinds.Phone.NUMBER,
	            ContactsContract.CommonDataKinds.Phone.PHOTO_ID};
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        		  projection,
        		  ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", new String[] { address }, null);
        if (phones!=null) {
			// 从已加载的联系人中查找该号码
			info = app.getContactInfo();
			for(int i=0;i<info.size();i++)
			{
				if(info.get(i).getPhoneNum().equals(address))
				{
					String name=info.get(i).getName();
					String PhotoId=info.get(i).getPhotoID();
					tvTVName.setText(name);
					stName = name;
					ImageView ivShowImage = (ImageView)findViewById(R.id.comecallitemImage);
					Bitmap Creatbitmap=T9Activity.loadImageFromUrl(ComeCallActivity.this,PhotoId);
					if(Creatbitmap!= null)
						ivShowImage.setImageBitmap(Creatbitmap);
				}
			}
			phones.close();
        	
			 // The incall event goes out twice: through the service's callWatch when bound, and as
			 // a direct broadcast carrying source, name, empty dest and normal status.
			 if(myService!=null)
					 myService.callWatch("cc.smartman.watch.incall", address, "", tvTVName.getText().toString(), "normal");
			 Intent watchintent = new Intent("cc.smartman.watch.incall");
			 watchintent.putExtra("source", address);
			 // Read after the loop, so when nothing matched it sends whatever name the view
			 // already showed.
			 watchintent.putExtra("name", tvTVName.getText());
			 watchintent.putExtra("dest", "");
			 watchintent.putExtra("status", "normal");
			 sendBroadcast(watchintent);
		}else{
			Log.d(TAG, "getPeople null");
		}
    	 
    	
    }
	
	public void clickButtonDialog2(){
        showDialog2();
    }
    /**
     * Used when the handset already has a call: the positive button answers while holding it
     * (AnswerHold), the neutral one answers after hanging it up (AnswerHungup), and the negative
     * one only dismisses, leaving the ringing screen open. Both answer paths open DialActivity
     * before sending the command and then finish.
     */
    public void showDialog2(){
        Dialog dialog = new AlertDialog.Builder(ComeCallActivity.this)
            .setIcon(android.R.drawable.btn_star)
            .setTitle("请选择通话处理方式")
            .setMessage("您的手机正在通话中...")
            .setPositiveButton("保持切换", new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                	StartUseUI();
                	myService.AnswerHold();
                	finish();
                }
            })
            .setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                	
                }
            })
            .setNeutralButton("挂断切换", new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                	StartUseUI();
                	myService.AnswerHungup();
                	finish();
                }
            })
            .create();

        dialog.show();
    }
	/**
	 * Answers only while not rejecting and when bound; if HandSetIsUse reports a call in progress
	 * the user first picks hold or hang-up, otherwise it opens the dial screen, sends CMD_Offhook
	 * and closes.
	 */
	public void OnoffhookClick(View v) {
		if(!Refuseing && myService!=null )
		{
			if(myService.HandSetIsUse())
			{
				showDialog2();
			}else
			{
				StartUseUI();
				myService.CMD_Offhook();
	            finish(); 
			}
		}
	}
	
	
	/**
	 * Refuseing is set first so an answer tap arriving later cannot override the rejection; the
	 * activity finishes even when unbound, in which case no refuse command is sent.
	 */
	public void HungClick(View v) {
		Refuseing=true;
		if(myService!=null )
			myService.CMD_Refuse();	
		HideNotification();
	    finish(); 
	}
	public void SaveClick(View v) {
		Intent intent=new Intent();
		intent.setClass(ComeCallActivity.this, ContactSave.class);
		// Passes the displayed number, which may be the NONumber placeholder text.
		intent.putExtra("phoneNum", stDialNum);
		startActivity(intent);	
	}
	
	/**
	 * Toggles ring mute with the button tag as state: tag 0 switches to the green mute icon and
	 * sends CMD_RingMute(true), tag 1 restores the white plain icon and sends false. While unbound
	 * nothing changes, so the icon stays in step with the commands actually sent.
	 */
	public void MuteClick(View v) {
		if(myService!=null ){
			Resources res =getResources();
			Drawable img_mute = res.getDrawable(R.drawable.dial_icon_mute_ok);
			Drawable img_nomute = res.getDrawable(R.drawable.dial_icon_mute);
			// setCompoundDrawables, unlike its WithIntrinsicBounds variant, draws with the bounds
			// already set, so both icons get their minimum size here first.
			img_mute.setBounds(0, 0, img_mute.getMinimumWidth(), img_mute.getMinimumHeight());
			img_nomute.setBounds(0, 0, img_nomute.getMinimumWidth(), img_nomute.getMinimumHeight());
			
			int tag =(Integer) bmute.getTag();
			if(tag==0)
			{
				bmute.setCompoundDrawables(null, img_mute, null, null);//第一个参数是left,你可以放在不同的位置  
				bmute.setTag(1); 
				bmute.setTextColor(Color.rgb(0, 255, 0));
				myService.CMD_RingMute(true);
			}
			else
			{
				bmute.setTextColor(Color.rgb(255, 255, 255));
				bmute.setCompoundDrawables(null, img_nomute, null, null);//第一个参数是left,你可以放在不同的位置  
				bmute.setTag(0); 
				myService.CMD_RingMute(false);
			}
		}
	}
	private Runnable addCall = new Runnable(){ 
        @Override
        public void run(){ 
        	try 
			{ 
				Thread.sleep(3000); 
				myService.GetCallLogAndInsert("#021001BC");
			} 
			catch(Exception e){} 
			
        } 
	};
	 
	
	
	/**
	 * Sets the status from the service's shared BTPhoneState: already off-hook shows InCall and
	 * disables answering, otherwise ComeCall with answering enabled. This overrides any Statehint
	 * extra read in onCreate.
	 */
	private ServiceConnection mServiceConnection=new ServiceConnection() { 
    
        //该方法是在主线程中执行的. 
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
         myService=((NmblueService.MyBinder)service).getService();
        
         if(myService.GetPhoneState().getISOffhook())
         {
        	//呼叫中
     		stState  = getString(R.string.InCall);
     		tvComehint.setText(stState);
     		//按钮不需要
     		btnoffhook.setEnabled(false);
         }
         else
         {
        	//显示来电
    		stState  = getString(R.string.ComeCall);
    		tvComehint.setText(stState);
    		//按钮显示
    		btnoffhook.setEnabled(true);
         }
         

        } 

        //该方法是在主线程中执行的,服务异常终止时回调
        @Override
        public void onServiceDisconnected(ComponentName name) {
         // Cleared so the buttons stop calling the service; MsgReceiver's ring check then treats
         // the call as not off-hook.
         myService=null;
        } 
    }; 
	
	
	@Override
	protected void onDestroy() {
		// Each call pairs with the single bind and register in onCreate; unregistering a receiver
		// that is not registered throws.
		unbindService(mServiceConnection);
		unregisterReceiver(msgReceiver);
		super.onDestroy();
		if (BuildConfig.DEBUG)  Log.d(TAG, "ComeCallActivity--onDestroy");
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_come_call, menu);
		return true;
	}
	
	/*
	 * 创建通知
	 */
	public void showNotification(int icon,String tickertext,String title,String content){
        // Posts an ongoing notification under the fixed id whose tap reopens this activity with
        // the current number, name, photo id and state, so onCreate rebuilds the same screen. The
        // extras are captured at call time, which is why ShowTitleHint reposts after every number
        // or state change.
        Notification notification = new Notification(icon,tickertext,System.currentTimeMillis());//创建通知
        
        //定义通知的三种属性：震动、铃声、闪光，对应Notification.DEFAULT_VIBRATE(震动)、Notification.DEFAULT_SOUND(铃声)、Notification.DEFAULT_LIGHTS(闪光)
        notification.defaults = Notification.DEFAULT_LIGHTS;//使用默认的灯光提示
        notification.flags |= Notification.FLAG_ONGOING_EVENT;//设置通知的事件(通知在通知栏中的位置)
        //FLAG_AUTO_CANCEL 该通知能被状态栏的清除按钮给清除掉
        //FLAG_NO_CLEAR 该通知不能被状态栏的清除按钮给清除掉
        //FLAG_ONGOING_EVENT 通知放置在正在运行
        //FLAG_INSISTENT 是否一直进行，比如音乐一直播放，知道用户响应
        //PendingIntent表示一个PendingIntent，是一个在某个事件发生时去执行的动作。立即发出Intent,这是也是一个描述Intent和将要如何使用它的类。它传递给其他的程序
        Intent intent = new Intent(this,ComeCallActivity.class);//点击通知后需要跳转的界面
		intent.putExtra("DialNum", stDialNum);
		intent.putExtra("Name", stName);
		intent.putExtra("PhotoID", stPhotoID);
		intent.putExtra("hungup", "");
		intent.putExtra("Statehint", stState);
        PendingIntent pt = PendingIntent.getActivity(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        notification.setLatestEventInfo(this, title, content, pt);  //给通知设置标题和内容，还有点击属性
        nm.notify(Dialnotification_id, notification);//将通知通过notify呈现到通知管理器
    }
	
	 /**
	  * Dispatches on the MsgType extra; a missing extra defaults to -1, matches no case and is
	  * ignored.
	  */
	 public class MsgReceiver extends BroadcastReceiver {
	        
	        /*
	         * 当BroadcastReceiver接受到Intent时就触发。针对各种消息,需要进行对应的处理
	         * (non-Javadoc)
	         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	         */
	        @Override
	        public void onReceive(Context context, Intent intent) {
	                int MsgType=intent.getIntExtra("MsgType", -1);
	                if (BuildConfig.DEBUG)  Log.d(TAG,"收到消息"+MsgType);
	                switch(MsgType)
	                {
		                case NmblueService.MSG_Isoffhook:
		                {
			                // Off-hook true means answered: hand off to the dial screen; false
			                // means the call ended: let the service update its notification and
			                // close.
			                boolean Isoffhook=intent.getBooleanExtra("Isoffhook",false);
			                Log.d(TAG,"onOffhook"+Isoffhook);
		                	//挂机的处理

			                if(!Isoffhook)
			                {
			                	HideNotification();

							    finish(); 
			                }else
			        		{
			        			StartUseUI();
			        		    finish();  
			        		}
			                
		                }break;
		                case NmblueService.MSG_RingChange:
		                {
			                boolean IsRinging=intent.getBooleanExtra("IsRinging",false);
			                
				        	// Without the service there is no off-hook state, and a ring that stopped closes the screen.
				        	if(!IsRinging && (myService==null || !myService.GetPhoneState().getISOffhook()))
				        	{
				        		//手机未响铃且未接通时关闭来电界面
				        		HideNotification();
				        		finish(); 
				        	}
		                }break;
		                case NmblueService.MSG_ComeNumber:
		                {
		                	
		                	//获取来电号码
			                String ComeNumber=intent.getStringExtra("ComeNumber");
			                if (BuildConfig.DEBUG)  Log.i(TAG,"onComeNumber"+ComeNumber);
			                
			                // Deferred to the handler rather than applied here, so number updates
			                // from the intent and from broadcasts follow one path.
			                Message msg = handler.obtainMessage();
	        				msg.what=PHONEEVENT.PHONE_EVENT_NUMBER.ordinal();
	        				msg.obj=ComeNumber;
	        				handler.sendMessage(msg);
		                }break;	
	                }
	        }
	    }
	 
	 
	 /**
	  * Created without a looper argument on the main thread, so messages run on the UI thread.
	  * msg.what holds a PHONEEVENT ordinal mapped back through values(), so senders must use
	  * ordinal() as onCreate and MsgReceiver do.
	  */
	 Handler handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				PHONEEVENT msgent=PHONEEVENT.values()[msg.what];
		        switch(msgent)
		        {	
			        case PHONE_EVENT_NUMBER:
					{
						// Order matters: the number is stored first, the contact lookup may then
						// replace stName, and ShowTitleHint runs last so the notification shows
						// the looked-up name.
						stDialNum=(String)msg.obj;
						tvNumber.setText(stDialNum);
						getContactNameByPhoneNumber(ComeCallActivity.this.getBaseContext(), stDialNum);
						ShowTitleHint();
						
					}break;
			        case PHONE_EVENT_OFFHOOK:
			    	{
			    		//显示通话中
			    		stState  = getString(R.string.InCall);
			    		// Same end state as onServiceConnected's off-hook branch, plus reposting
			    		// the notification with the in-call wording.
			    		tvComehint.setText(stState);
			    		//按钮不需要
			    		btnoffhook.setEnabled(false);
			    		ShowTitleHint();
			    	}break;
			        default:
			        	break;
				}
				


			}

		};

}
