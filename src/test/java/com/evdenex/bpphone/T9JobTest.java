/*
 * Drives T9Activity end to end: keypad input, contact matching, dialing through DialActivity, the
 * call log and its dialog, linking a box, and broadcasts that ask for a call. setUp seeds two
 * contacts, waits for them to load, then opens the screen and the "perference" settings, which
 * tests change while running; tearDown drops any Bluetooth link. choose runs any screen the
 * activity opened for a result, and dialed reads the number from the next DialActivity start.
 */
package com.evdenex.bpphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.evdenex.adapter.CallLogDialog;
import com.evdenex.adapter.DataBase;
import com.evdenex.bpphone.setup.AboutActivity;
import com.evdenex.bpphone.setup.SettingsAdapter;
import com.evdenex.entity.ContactInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class T9JobTest {
	private static final String ADDR = "00:11:22:33:44:55";
	private Application app;
	private NmblueService service;
	private T9Activity t9;
	private SharedPreferences share;

	@Before
	public void setUp() throws Exception {
		app = AppHost.start();
		AppHost.contacts.addContact("张三", "13800138000");
		AppHost.contacts.addContact("李四", "13612345678");
		AppHost.runStartedServices();
		for (long end = System.currentTimeMillis() + 3000; ((MyApplication) app).getContactInfo().isEmpty()
				&& System.currentTimeMillis() < end;)
			Thread.sleep(10);
		service = AppHost.service();
		t9 = Robolectric.buildActivity(T9Activity.class).setup().get();
		share = app.getSharedPreferences("perference", 0);
	}

	@After
	public void tearDown() {
		service.DesconnectBTDevice_BT2();
	}

	/**
	 * Each dial-pad key is found by its tag, which is the character it types.
	 */
	private void keys(String digits) {
		for (char c : digits.toCharArray())
			t9.findViewById(R.id.id_fragment_DialPan).findViewWithTag(String.valueOf(c)).performClick();
	}

	private ListView list(int id) {
		return (ListView) t9.findViewById(id);
	}

	/**
	 * Idles first so a dial posted to the main looper has already started. Fails if the next
	 * started activity is not DialActivity.
	 */
	private String dialed() {
		ShadowLooper.idleMainLooper();
		Intent i = shadowOf(t9).getNextStartedActivity();
		assertEquals(DialActivity.class.getName(), i.getComponent().getClassName());
		return i.getStringExtra("DialNum");
	}

	/** Runs the screen T9Activity started for a result, picks row pos and hands its result back. */
	@SuppressWarnings("unchecked")
	private void choose(int listId, int pos) throws Exception {
		// The class to build is read from the request, so any screen T9Activity starts can be run
		// this way; the cast is unchecked.
		Intent req = shadowOf(t9).getNextStartedActivity();
		Activity a = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(req.getComponent().getClassName()), req).setup().get();
		((ListView) a.findViewById(listId)).performItemClick(null, pos, 0);
		shadowOf(t9).receiveResult(req, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	private String matched() {
		String s = "";
		for (int i = 0; i < list(R.id.contactList).getCount(); i++)
			s += ((ContactInfo) list(R.id.contactList).getItemAtPosition(i)).getName() + ";";
		return s;
	}

	/**
	 * Waits up to 3 s for the link, then another 100 ms and one looper pass so screen updates
	 * posted on connect have run.
	 */
	private void connect() throws Exception {
		for (long end = System.currentTimeMillis() + 3000; !service.BTIsConnected()
				&& System.currentTimeMillis() < end;)
			Thread.sleep(10);
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
	}

	private DataSource raw(int id) {
		// Builds a data source from the package's android.resource URI for a raw id, so it can be
		// compared with what MediaPlayer received.
		return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id);
	}

	@Test
	public void keysPlayTheToneChosenInSettings() {
		final java.util.List<DataSource> played = new java.util.ArrayList<DataSource>();
		// Records every source handed to MediaPlayer and gives it a 100 ms length with no prepare
		// delay, so playback can proceed.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		keys("5#");
		share.edit().putString(SettingsAdapter.KEY_DTMFTONE, "1").commit();
		keys("5");
		share.edit().putString(SettingsAdapter.KEY_DTMFTONE, "2").commit();
		keys("5");
		// Four presses make three sounds: with the default setting, 5 and # play dtmf5 and dtmf12;
		// setting 1 plays nothing; setting 2 plays the beep.
		assertEquals(java.util.Arrays.asList(raw(R.raw.dtmf5), raw(R.raw.dtmf12), raw(R.raw.beep)), played);
	}

	@Test
	public void dialsTypedNumberWithPrefixToTheBox() throws Exception {
		AppHost.Box box = new AppHost.Box(ADDR, "BP");
		service.UIConnectBTDevice(ADDR, false);
		connect();
		// The prefix goes in front of the typed number with a comma, which gives "9,12345".
		share.edit().putString(SettingsAdapter.KEY_PREFIX, "9").commit();
		keys("12345");
		t9.findViewById(R.id.btndial).performClick();
		assertEquals("9,12345", dialed());
		String sent = "";
		// the box answers each command with a status frame: on hook, no ring
		for (long end = System.currentTimeMillis() + 10000; !sent.contains("054405214305")
				&& System.currentTimeMillis() < end;) {
			String s = box.received(100);
			if (s.length() > 0)
				box.send("$000C0000000000#");
			sent += s;
		}
		// The prefix 9 goes out in a frame of its own.
		assertTrue(sent, sent.contains("034401" + "09"));
		assertTrue(sent, sent.contains("054405214305"));
	}

	@Test
	public void emptyNumberOrNoBoxShowsWhatIsMissing() {
		t9.findViewById(R.id.btndial).performClick();
		assertEquals(t9.getString(R.string.PleaseInputNumber), ShadowToast.getTextOfLatestToast());
		keys("1");
		t9.findViewById(R.id.btndial).performClick();
		assertEquals(t9.getString(R.string.PleaseConDev), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(t9).getNextStartedActivity());
	}

	@Test
	public void keypadDigitsMatchContactsByNameInitialsOrNumber() {
		// With no digits typed, both contacts are listed.
		assertEquals(2, list(R.id.contactList).getCount());
		// 5474 spells the pinyin of 李四 (l-i-s-i) on the keypad letters, 97 the initials of 张三 (z,
		// s), and 1380 the start of 张三's number.
		keys("5474");
		assertEquals("李四;", matched());
		for (int i = 0; i < 4; i++)
			t9.findViewById(R.id.delete).performClick();
		assertEquals(2, list(R.id.contactList).getCount());
		keys("97");
		assertEquals("张三;", matched());
		t9.findViewById(R.id.delete).performClick();
		t9.findViewById(R.id.delete).performClick();
		keys("1380");
		assertEquals("张三;", matched());
	}

	@Test
	public void dialMothodResultsDialWithOrWithoutZero() throws Exception {
		// The connected flag alone lets the dial go through without a real box.
		service.GetPhoneState().setConnected(true);
		keys("97");
		// Clicking the matched contact opens a list of ways to dial: row 0 adds a leading 0, and
		// row 1 dials the number as stored.
		list(R.id.contactList).performItemClick(null, 0, 0);
		choose(R.id.listView1, 0);
		assertEquals("013800138000", dialed());
		keys("97");
		list(R.id.contactList).performItemClick(null, 0, 0);
		choose(R.id.listView1, 1);
		assertEquals("13800138000", dialed());
	}

	/** Long-presses the newest call and picks item pos of CallLogDialog. */
	private void onCallLog(int pos) throws Exception {
		ListView calls = list(R.id.callList);
		// Row 0 is the newest call. The item listener is called directly, with a null view.
		calls.getOnItemLongClickListener().onItemLongClick(calls, null, 0, 0);
		choose(R.id.dialogList, pos);
	}

	private int callsAfterHangUp() {
		app.sendBroadcast(new Intent("com.evdenex.communication.RECEIVER").putExtra("MsgType", NmblueService.MSG_HungUp));
		ShadowLooper.idleMainLooper();
		return list(R.id.callList).getCount();
	}

	@Test
	public void callLogListsBoxAndPhoneCallsAndActsOnDialogChoice() throws Exception {
		// The box record (time 2000000000000) is newer than the phone call (1000000000000), so it
		// is row 0.
		new DataBase(app).addCallLog(0, "王五", "12345", 3, 2000000000000L, "Phone");
		AppHost.calls.addCall("66668888", null, 1000000000000L, 60, android.provider.CallLog.Calls.INCOMING_TYPE);
		// The hang-up broadcast makes the screen reload its call list from both sources.
		assertEquals(2, callsAfterHangUp());
		service.GetPhoneState().setConnected(true);
		// Dialog item 3 copies the number into the input, item 0 dials it with a leading 0, and
		// item 2 deletes the record, which leaves only the phone call.
		onCallLog(3);
		assertEquals("12345", ((TextView) t9.findViewById(R.id.number)).getText().toString());
		onCallLog(0);
		assertEquals("012345", dialed());
		onCallLog(2);
		assertEquals(1, list(R.id.callList).getCount());
		share.edit().putBoolean(SettingsAdapter.KEY_MOBILLOG, false).commit();
		// With phone calls turned off in settings, nothing is left to list.
		assertEquals(0, callsAfterHangUp());
	}

	@Test
	public void connectsPickedBoxAndStopConnectDefaultForgetsIt() throws Exception {
		new AppHost.Box(ADDR, "BP");
		t9.findViewById(R.id.btconnect).performClick();
		Intent req = shadowOf(t9).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), req.getComponent().getClassName());
		// Plays the part of the device list, returning the chosen address and version as its
		// result.
		shadowOf(t9).receiveResult(req, Activity.RESULT_OK, new Intent()
				.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, ADDR).putExtra(DeviceListActivity.EXTRA_DEVICE_VER, "2.1"));
		connect();
		assertEquals(t9.getString(R.string.Connected), ((TextView) t9.findViewById(R.id.btconnect)).getText().toString());
		assertEquals(ADDR, share.getString("LastLinkDevAddress", ""));
		T9Activity.StopConnectDefault(false);
		assertFalse(service.BTIsConnected());
		assertFalse(service.GetPhoneState().getAutoConnect());
		assertFalse(share.contains("LastLinkDevAddress") || share.contains("DevType"));
	}

	@Test
	public void hotlineAndWatchBroadcastsDial() {
		service.GetPhoneState().setConnected(true);
		app.sendBroadcast(new Intent(AboutActivity.ACTION_SETUP_DIALHOTLINE).putExtra("phonenumber", "4000000000"));
		assertEquals("4000000000", dialed());
		app.sendBroadcast(new Intent("com.evdenex.Watch.Receiver").putExtra("msgType", 1).putExtra("value", "8001"));
		assertEquals("8001", dialed());
	}

	@Test
	public void haveNewVerComparesDottedVersionsNumerically() {
		// Versions compare part by part as numbers after trimming: 1.10 is newer than 1.9, 1.2.9
		// is older than 1.3, and text that is not a version is never newer.
		assertTrue(T9Activity.HaveNewVer("1.2", " 1.3 "));
		assertTrue(T9Activity.HaveNewVer("1.9", "1.10"));
		assertFalse(T9Activity.HaveNewVer("1.3", "1.3"));
		assertFalse(T9Activity.HaveNewVer("1.3", "1.2.9"));
		assertFalse(T9Activity.HaveNewVer("1.3", "abc"));
	}
}
