/*
 * Tests the broadcast interfaces of NmblueService. Watch commands answer, hang up, refuse and
 * dial; third-party SDK messages cover connect, customer number, writes, close, call and ring
 * reports. A BoxSide.Classic or BoxSide.Ble plays the box, and last polls the app's sent
 * broadcasts for the service's replies. A separate test sends the SerOpt stop command.
 */
package com.evdenex.bpphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WatchSdkTest {
	static final String ADDR = "00:11:22:33:44:55", SDK = "demo.sdk.RECEIVER";
	Application app;
	NmblueService svc;
	BoxSide.Classic box;

	@Before
	public void setUp() {
		app = AppHost.start();
		svc = AppHost.service();
	}

	@After
	public void tearDown() {
		if (box != null)
			box.interrupt();
	}

	/** A classic box that takes the line on the off-hook frame and drops it on hang-up or refuse. */
	void link() throws Exception {
		// Keeps hook state across frames. A frame with 024D48 at offset 3 sets off-hook, and
		// 024D49 or 0454000103 clears it. Each reply reports the current state, so the service's
		// state follows the commands.
		box = new BoxSide.Classic(new AppHost.Box(ADDR, "BTPH01")) {
			boolean off;

			String answer(String f) {
				if (f.startsWith("024D48", 3))
					off = true;
				else if (f.startsWith("024D49", 3) || f.startsWith("0454000103", 3))
					off = false;
				return off ? "$00040000000000#" : "$000C0000000000#";
			}
		};
		BoxSide.connect(svc, box, ADDR);
	}

	void send(Intent i) {
		app.sendBroadcast(i);
		ShadowLooper.idleMainLooper();
	}

	void watch(String type, String value) {
		send(new Intent("net.evdenex.btphone.watch.opt").putExtra("type", type).putExtra("value", value));
	}

	Intent sdk(String msg) {
		return new Intent("net.evdenex.btphone.NmblueService").putExtra("msg", msg).putExtra("action", SDK);
	}

	/**
	 * Polls the app's sent broadcasts, idling the looper on each pass. Returns the last one with
	 * the given action and, when key is not null, a matching key extra. After ms with no match it
	 * returns null; a zero wait still checks at least once.
	 */
	Intent last(String action, String key, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms;; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
			Intent found = null;
			for (Intent i : shadowOf(app).getBroadcastIntents())
				if (action.equals(i.getAction()) && (key == null || key.equals(i.getStringExtra("key"))))
					found = i;
			if (found != null || System.currentTimeMillis() > end)
				return found;
		}
	}

	@Test
	public void watchAnswersHangsUpRefusesDialsAndFollowDials() throws Exception {
		link();
		Robolectric.buildActivity(T9Activity.class).setup();
		// Type 1 answers and type 2 hangs up. The second 2, sent while already on hook, must go
		// out as the refuse frame.
		watch("1", null);
		assertTrue(svc.GetPhoneState().getISOffhook());
		watch("2", null);
		assertFalse(svc.GetPhoneState().getISOffhook());
		watch("2", null);
		watch("3", "10086");
		assertEquals("ok", last(NmblueService.WATCH_Dial, null, 0).getStringExtra("status"));
		assertEquals("on", last(NmblueService.WATCH_INCALL, null, 0).getStringExtra("status"));
		// Waits for the frame marked %05 to reach the box before reading everything it received.
		for (long end = System.currentTimeMillis() + 5000; !box.got.toString().contains("%05")
				&& System.currentTimeMillis() < end;)
			Thread.sleep(20);
		// answer, hang up, refuse, then T9Activity dials the watch's number: off-hook and 10086
		// (the hang-up also reads the box's last call, #021001)
		String got = box.got.toString().replace("#02100113", "");
		// 10086 goes out as A18A06: each pair is swapped and each 0 is written as A.
		assertTrue(got, got.matches(
				"%01024D48\\w{4}%02024D49\\w{4}%030454000103\\w{4}%04024D48\\w{4}%05054405A18A06\\w{4}"));
		watch("4", "123");
		Intent w = last("com.evdenex.Watch.Receiver", null, 0);
		// Type 4 is passed on to the watch receiver as MSG_WatchDialExt with the same value.
		assertEquals(NmblueService.MSG_WatchDialExt, w.getIntExtra("msgType", 0));
		assertEquals("123", w.getStringExtra("value"));
	}

	@Test
	public void sdkConnectsOverBleWritesAndClosesButAWrongCustomerNumberIsRefused() throws Exception {
		BoxSide.Ble ble = new BoxSide.Ble(ADDR);
		send(sdk("third_conn").putExtra("address", ADDR).putExtra("isbt4", true));
		ble.link(ADDR);
		// The BLE connect can take seconds, so this reply gets an 8 s wait.
		assertEquals("ok", last(SDK, "third_conn", 8000).getStringExtra("value"));
		send(sdk("third_customer_num").putExtra("number", "000"));
		Intent r = last(SDK, "third_customer_num", 0);
		assertEquals("err", r.getStringExtra("value"));
		// Even a refused number reports MUID, which is the first 16 hex digits of the BLE box's
		// key.
		assertEquals(BoxSide.Ble.hex(ble.key).substring(0, 16), r.getStringExtra("MUID"));
		send(sdk("third_writesdk").putExtra("writesdk", "A01"));
		// The expected write frame holds the current date as yyyyMMdd and the payload A01 padded
		// with F.
		assertEquals("#" + BoxSide.sum("130E9510" + new SimpleDateFormat("yyyyMMdd").format(new Date())
				+ "29002A01FFFFFFFFFFFFFFFF"), ble.await("#130E9510", 0));
		assertEquals("ok", last(SDK, "third_writesdk_success", 0).getStringExtra("value"));
		send(sdk("third_close"));
		assertEquals("ok", last(SDK, "third_close", 0).getStringExtra("value"));
		assertFalse(svc.BTIsConnected());
	}

	@Test
	public void sdkOverAClassicBoxSendsNoMuidAndNeverTakesTheCustomerNumber() throws Exception {
		link();
		send(sdk("third_customer_num").putExtra("number", "000"));
		// A classic box gets no reply at all to the customer number.
		assertNull(last(SDK, "third_customer_num", 0));
		// The box pushes a status frame, which the service reports to the SDK as a ring and also
		// answers by starting ComeCallActivity.
		box.box.send("$00080000000000#");
		Intent ring = last(SDK, "third_telegram", 3000);
		assertEquals("ring", ring.getStringExtra("value"));
		assertFalse(ring.hasExtra("MUID"));
		assertEquals(ComeCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		send(sdk("third_close"));
		assertEquals("ok", last(SDK, "third_close", 0).getStringExtra("value"));
	}

	@Test
	public void sdkCallAndPhoneCallStateStaySilentWhileSdkIsNotEnabled() throws Exception {
		link();
		send(sdk("third_call").putExtra("number", "10086"));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		ShadowLooper.idleMainLooper();
		assertTrue(svc.HandSetIsUse());
		// The 500 ms pause gives any frame or broadcast time to appear before the test checks that
		// none did.
		Thread.sleep(500);
		assertEquals("", box.got.toString());
		assertNull(last(SDK, null, 0));
	}

	@Test
	public void serOptCommandZeroStopsTheService() {
		// onStartCommand runs first so the service counts as started and a stopSelf can be seen.
		svc.onStartCommand(new Intent(app, NmblueService.class), 0, 1);
		send(new Intent("SerOpt").putExtra("cmd", 1));
		// cmd 1 leaves the service running; only CMD_STOP_SERVICE stops it.
		assertFalse(shadowOf(svc).isStoppedBySelf());
		send(new Intent("SerOpt").putExtra("cmd", NmblueService.CMD_STOP_SERVICE));
		assertTrue(shadowOf(svc).isStoppedBySelf());
	}
}
