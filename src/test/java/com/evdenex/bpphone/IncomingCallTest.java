/*
 * Runs the incoming-call and in-call screens against the BoxCase box. A ring opens the incoming
 * screen and vibrates, and a caller-ID status frame fills in the name from contacts. The buttons
 * write mute, answer, refuse, hold, key and hang-up frames, which the tests find in sent. Other
 * tests check that the wake lock follows the screens' resume and pause, that the incoming screen
 * closes when ringing stops, and that a call with no matching contact is logged without a name.
 */
package com.evdenex.bpphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.evdenex.adapter.DataBase;
import com.evdenex.entity.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest extends BoxCase {
	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Ringing is judged by the vibrator, so muting must stop it.
	 */
	private boolean ringing() {
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	/**
	 * Opens the incoming screen with no intent and runs the work it posts on start.
	 */
	private ComeCallActivity come() {
		ComeCallActivity a = Robolectric.buildActivity(ComeCallActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	@Test
	public void ringShowsCallerFromContactsAndAnswerOpensCallScreen() throws Exception {
		knownContact();
		// Setting status to RING keeps every echoed reply ringing, so the answers to the app's
		// commands do not end the ring.
		status = RING;
		box.send(RING);
		Intent i = started();
		assertEquals(ComeCallActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(ringing());
		ComeCallActivity a = Robolectric.buildActivity(ComeCallActivity.class, i).setup().get();
		// A ringing frame carrying eleven caller digits; the name appears once the service matches
		// them to the known contact.
		box.send("$00080000000046000B3133383030313338303030#");
		for (int n = 0; n < 300 && !text(a, R.id.TVComeName).equals("Zhang San"); n++)
			tick();
		assertEquals("13800138000", text(a, R.id.TVComeNumber));
		a.findViewById(R.id.Btncomemute).performClick();
		assertFalse(ringing());
		assertTrue(sent.indexOf("055400010501") > 0);
		a.findViewById(R.id.Btncomeoffhook).performClick();
		// Answering writes the off-hook frame and closes this screen, then opens the call screen
		// with the number and name.
		assertTrue(sent.indexOf("024D48") > 0 && a.isFinishing());
		i = started();
		assertEquals(DialActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("13800138000 Zhang San", i.getStringExtra("ComecallNum") + " " + i.getStringExtra("Name"));
	}

	@Test
	public void withNoContactsTheCallerShowsByNumberAndTheCallIsLoggedWithoutName() throws Exception {
		status = RING;
		box.send(RING);
		ComeCallActivity a = Robolectric.buildActivity(ComeCallActivity.class, started()).setup().get();
		box.send("$00080000000046000B3032313535353531323334#");
		for (int n = 0; n < 300 && !text(a, R.id.TVComeNumber).equals("02155551234"); n++)
			tick();
		assertEquals("02155551234", text(a, R.id.TVComeNumber));
		// Record digits for the same number; with no contacts, the stored name is null.
		status = BoxLinkTest.record("2A515515320400000000");
		box.send(OFFHOOK);
		box.send(IDLE);
		for (int n = 0; n < 500 && msgs.get(msgs.size() - 1).getIntExtra("MsgType", 0) != 6; n++)
			tick();
		CallLog log = new DataBase(app).GetCallLog().get(0);
		assertEquals("02155551234 null", log.getNumber() + " " + log.getName());
	}

	@Test
	public void callScreensKeepTheScreenOnOnlyWhileShownAndARingEndingWithoutTheServiceCloses() throws Exception {
		Intent call = new Intent().putExtra("Iscomecall", true).putExtra("ComecallNum", "13800138000");
		for (Class<? extends Activity> screen : Arrays.asList(ComeCallActivity.class, DialActivity.class)) {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, call).setup();
			// Each screen holds its wake lock only while it is resumed.
			assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
			c.pause();
			assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
			c.resume();
			assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		}
		// With the service unbindable, the incoming screen must still close when a ringing-off
		// broadcast with MsgType 2 arrives.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, NmblueService.class));
		ComeCallActivity a = come();
		app.sendBroadcast(new Intent("com.evdenex.communication.RECEIVER").putExtra("MsgType", 2).putExtra("IsRinging", false));
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}

	@Test
	public void refuseOrHoldWhenThePhonesOwnHandsetIsBusy() throws Exception {
		ComeCallActivity a = come();
		a.findViewById(R.id.BtncomeHungup).performClick();
		assertTrue(sent.indexOf("0454000103") > 0 && a.isFinishing());
		// With the phone's own line busy, answering asks first. Confirming sends the hold frame,
		// never off-hook, and still opens the call screen.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		a = come();
		a.findViewById(R.id.Btncomeoffhook).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(sent.indexOf("0454000100") > 0 && a.isFinishing());
		assertEquals(-1, sent.indexOf("024D48"));
		assertEquals(DialActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void callScreenTimesTheCallSendsKeysMutesAndHangsUp() throws Exception {
		status = OFFHOOK;
		box.send(OFFHOOK);
		Intent i = started();
		DialActivity a = Robolectric.buildActivity(DialActivity.class, i).setup().get();
		// Key 5 on the dial pad writes a frame whose body ends in 0105.
		a.findViewById(R.id.id_fragment_DialPan).findViewWithTag("5").performClick();
		await("03440105");
		a.findViewById(R.id.BtnMute).performClick();
		a.findViewById(R.id.BtnMute).performClick();
		// Mute on is written before mute off. No off-hook frame appears because the box already
		// reported off hook.
		assertTrue(sent.indexOf("055400010501") < sent.indexOf("055400010500"));
		assertEquals(-1, sent.indexOf("024D48"));
		// Waits until the call is 1 s old in real time, then advances the looper clock 1 s so the
		// timer redraw shows 00:01 to 00:09.
		while (System.currentTimeMillis() - service.GetPhoneState().getStarUseTime() < 1000)
			Thread.sleep(10);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(text(a, R.id.TextViewTime).matches("00:0[1-9]"));
		a.findViewById(R.id.BtnHungup).performClick();
		assertTrue(sent.indexOf("024D49") > 0 && a.isFinishing());
		// A second call screen must close by itself once the box reports on hook.
		a = Robolectric.buildActivity(DialActivity.class, i).setup().get();
		status = IDLE;
		box.send(IDLE);
		for (int n = 0; n < 300 && !a.isFinishing(); n++)
			tick();
		assertTrue(a.isFinishing());
	}
}
