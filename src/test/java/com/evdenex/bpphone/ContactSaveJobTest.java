/*
 * Checks that the save button on both the dial and incoming-call screens opens ContactSave with
 * the caller's number. ContactSave must then hand that number to the system contact insert screen
 * and finish.
 */
package com.evdenex.bpphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactSaveJobTest {
	private void save(Class<? extends Activity> screen, int button) {
		Intent in = new Intent().putExtra("DialNum", "13800138000");
		// The number reaches the screen only through the DialNum extra and must survive both
		// activity hops unchanged.
		Activity a = Robolectric.buildActivity(screen, in).setup().get();
		a.findViewById(button).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(ContactSave.class.getName(), open.getComponent().getClassName());
		// ContactSave is built from the very intent the first screen started, so the extras it
		// reads are the ones that screen set.
		ContactSave save = Robolectric.buildActivity(ContactSave.class, open).setup().get();
		Intent insert = shadowOf(save).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("13800138000", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertTrue(save.isFinishing());
	}

	@Test
	public void savesNumberFromDialAndIncomingCall() {
		AppHost.start();
		AppHost.service();
		save(DialActivity.class, R.id.BtnSave);
		save(ComeCallActivity.class, R.id.BtncomeSave);
	}
}
