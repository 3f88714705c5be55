/*
 * Arranges for NmblueService to be started now and then every five minutes through AlarmManager,
 * each time this receiver fires; a toast is shown only for the boot-completed action.
 */
package com.evdenex.bpphone;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

public class BootRecriver extends BroadcastReceiver {
	private PendingIntent mAlarmSender ;
	@Override
	public void onReceive(Context context, Intent intent) {
	    if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
	    {
	        Toast.makeText(context, "boot completed action has got", Toast.LENGTH_LONG).show();
	    }
	    Log.d("LH","蓝牙自启动开始");
		mAlarmSender = PendingIntent.getService(context, 0, new Intent(context, NmblueService.class), 0);
		// Elapsed-realtime base to match ELAPSED_REALTIME_WAKEUP below, so the first start is
		// immediate and the next comes 5*60*1000 = 300000 ms later, waking the device if it
		// sleeps.
		long firstTime = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		 // 先取消之后在重新设定发送的广播 
		am.cancel(mAlarmSender);
		// Schedule the alarm!
		//间隔：  5分钟   
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 5*60 * 1000, mAlarmSender);
		Log.d("LH","蓝牙自启动完成");
	}

}
