/*
 * Exercises the app's start-up and some low-level helpers under Robolectric. Contacts added to
 * AppHost.contacts load off the main thread, so the launcher test polls until MyApplication lists
 * them before it looks at the screen. The other tests check that NmblueService and ContactsPool
 * leave nothing registered once destroyed, that a boot broadcast sets a repeating alarm for the
 * service, how dial digits are packed for the box, and the CRC appended to text.
 */
package com.evdenex.bpphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchJobTest {
	@Test
	public void launcherLoadsContactsStartsServiceAndShowsMainScreen() throws Exception {
		Application app = AppHost.start();
		AppHost.contacts.addContact("张三", "13800138000");
		AppHost.runStartedServices();
		MyApplication my = (MyApplication) app;
		// Contacts load asynchronously after runStartedServices; this polls every 10 ms for up to
		// 3 s and then lets the assertion below fail if none arrived.
		for (long end = System.currentTimeMillis() + 3000; my.getContactInfo().isEmpty()
				&& System.currentTimeMillis() < end;)
			Thread.sleep(10);
		assertEquals("13800138000", my.getContactInfo().get(0).getPhoneNum());
		AppHost.service();
		T9Activity a = Robolectric.buildActivity(T9Activity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(NmblueService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(a.getString(R.string.Disconnected), ((Button) a.findViewById(R.id.btconnect)).getText());
		assertEquals(1, ((ListView) a.findViewById(R.id.contactList)).getAdapter().getCount());
		// The first posted notification must be the ongoing one, and its text must say that no box
		// is connected.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(a.getString(R.string.NoConnect), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void stoppedServicesLeaveNoReceiverListenerOrObserverBehind() {
		Application app = AppHost.start();
		// startCommand(0, 1) brings the link service to the started state, not only the created
		// one, so the call-state check below sees a running service.
		ServiceController<NmblueService> link = Robolectric.buildService(NmblueService.class).create().startCommand(0, 1);
		ServiceController<ContactsPool> pool = Robolectric.buildService(ContactsPool.class).create();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Off-hook on the phone must show through HandSetIsUse while the service lives. The state
		// goes back to idle before destroy so the final check starts from a known state.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
		assertTrue(link.get().HandSetIsUse());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		link.destroy();
		pool.destroy();
		// After both destroys, no receiver from NmblueService and no Contacts observer may remain,
		// and a new off-hook must no longer reach HandSetIsUse.
		assertFalse(shadowOf(app).getRegisteredReceivers().toString().contains("NmblueService"));
		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Contacts.CONTENT_URI).isEmpty());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
		assertFalse(link.get().HandSetIsUse());
	}

	@Test
	public void bootSchedulesServiceEveryFiveMinutes() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// 5 * 60 * 1000 = 300000 ms, a five-minute repeat on the elapsed-realtime wakeup clock.
		assertEquals(5 * 60 * 1000, alarm.interval);
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
		assertEquals(NmblueService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void dialDigitsPackAsTheBoxReadsThemBack() throws Exception {
		// Digits are packed two to a byte with each pair swapped, and an odd length is padded with
		// 0: "12345" gives 21 43 05.
		assertEquals("214305", BCDDecode.str2Bcdstr("12345"));
		String bcd = BCDDecode.str2Bcdstr("0*#,123");
		// Non-digits get their own nibble codes: "0*" packs to BA and "#," to EC, so 0, *, # and
		// ',' become A, B, C and E.
		assertEquals("BAEC2103", bcd);
		AppHost.start();
		// a DTMF caller-id frame: length byte at offset 8 (0x40 = DTMF), packed digits from 9
		byte[] frame = NmblueService.hexStr2Bytes("000000000000000047" + bcd);
		// The count 7 matches the seven characters packed into bcd, and reading the frame back
		// must give the original text.
		assertEquals("0*#,123", AppHost.service().CheckCallIdData(frame, 7));
	}

	@Test
	public void crc16AppendsCrcOfTheAsciiText() {
		// parseAscii writes each character as two hex digits: '1', '2' and '3' are 0x31, 0x32 and
		// 0x33.
		assertEquals("313233", com.evdenex.utils.StringToAscii.parseAscii("123"));
		// CRC-16/ARC (MODBUS polynomial, initial 0) of "123456789" is 0xBB3D, sent low byte first
		assertEquals("1234567893DBB", NmblueService.crc16("123456789").toString());
	}
}
