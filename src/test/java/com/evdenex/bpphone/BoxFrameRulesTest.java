/*
 * Checks the service's frame rules against the classic box from BoxCase: the byte sum that
 * replaces a frame's placeholder, caller-number decoding, status bits, framing over a noisy or
 * split stream, and naming a call-log number.
 */
package com.evdenex.bpphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdenex.adapter.DataBase;
import com.evdenex.entity.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoxFrameRulesTest extends BoxCase {
	/**
	 * Puts the given length byte and digits behind a fixed status prefix and asks the service to
	 * decode the caller ID, passing 7 as the start.
	 */
	private String caller(String lengthAndDigits) {
		return service.CheckCallIdData(NmblueService.hexStr2Bytes("0008000000004600" + lengthAndDigits), 7);
	}

	private boolean offhook() throws Exception {
		tick();
		return service.GetPhoneState().getISOffhook();
	}

	@Test
	public void sumCodeReplacesThePlaceholder() {
		// The last two hex digits become the low byte of the sum of the bytes after '#': 02+10+01
		// = 13, and 02+FF+02 = 0x103 keeps 03.
		assertEquals("#02100113", service.GenSumCode("#021001BC"));
		assertEquals("#02FF0203", service.GenSumCode("#02FF02BC"));
	}

	@Test
	public void callerNumberFromFskTextOrDtmfDigits() {
		// Length byte 0B gives eleven ASCII digits, while 4B and 46 give digit forms of eleven and
		// six symbols. A byte FF inside the text yields an empty number.
		assertEquals("13800138000", caller("0B3133383030313338303030"));
		assertEquals("", caller("0331FF33"));
		assertEquals("13800138000", caller("4B31A81A83AA0A"));
		assertEquals("*0#19,", caller("46AB1CE9"));
	}

	@Test
	public void statusBitsSetLineRingMutePlugAndPriority() throws Exception {
		MyApplication my = (MyApplication) app;
		BTPhoneState s = service.GetPhoneState();
		box.send("$00040000104800#");
		for (int i = 0; i < 300 && !s.getISMute(); i++)
			tick();
		assertTrue(s.getISOffhook() && !s.getISRinging() && my.getIsPlugOut() && my.getIsBlePriority());
		assertEquals(DialActivity.class.getName(), started().getComponent().getClassName());
		box.send(IDLE);
		for (int i = 0; i < 300 && s.getISMute(); i++)
			tick();
		assertFalse(s.getISOffhook() || my.getIsPlugOut() || my.getIsBlePriority());
	}

	@Test
	public void framesAfterNoiseJoinedOrSplitAcrossReads() throws Exception {
		// Junk before the first '$' is skipped, and both frames in one write are handled: ring
		// opens the incoming screen, then off-hook clears ringing.
		box.send("xx" + RING + OFFHOOK);
		assertEquals(ComeCallActivity.class.getName(), started().getComponent().getClassName());
		// The loop body is empty because offhook() itself idles the looper.
		for (int i = 0; i < 300 && (!offhook() || service.GetPhoneState().getISRinging()); i++)
			;
		assertTrue(offhook());
		// One frame split over two writes 1.2 s apart must still be joined and read as on hook.
		box.send("$000C0000");
		Thread.sleep(1200);
		box.send("000000#");
		for (int i = 0; i < 300 && offhook(); i++)
			;
		assertFalse(offhook());
	}

	@Test
	public void callLogRecordNamesTheNumberDialledAfterPauses() throws Exception {
		knownContact();
		// The record's number starts with a prefix and pauses, yet the stored name still matches
		// the contact whose number follows them.
		status = BoxLinkTest.record("E9AE31A81A83AA0A0000");
		service.GetCallLogAndInsert("#021001BC");
		CallLog log = new DataBase(app).GetCallLog().get(0);
		assertEquals("9,,013800138000 Zhang San", log.getNumber() + " " + log.getName());
	}
}
