/*
 * Checks that the contacts pool loads the fake provider's contacts into the application once
 * started services run, with spaces and dashes removed from numbers, and reloads after a contact
 * is added. Progress is read from the app's sent broadcasts, counted per action.
 */
package com.evdenex.bpphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ContactsPoolTest {
	private MyApplication app;

	@Test
	public void loadsContactsAndReloadsOnChange() throws Exception {
		app = (MyApplication) AppHost.start();
		AppHost.contacts.addContact("Ann", "138-0013 8000");
		// Starts the queued services. The first query broadcast is awaited before the list is
		// read.
		AppHost.runStartedServices();
		await(ContactsPool.ACTION_CONTACTS_QUERYED, 1);
		assertEquals("Ann 13800138000", app.getContactInfo().get(0).getName() + " " + app.getContactInfo().get(0).getPhoneNum());
		AppHost.contacts.addContact("Bob", "139 0000 1111");
		// Adding Bob must produce one change broadcast and then a second query broadcast.
		await(ContactsPool.ACTION_CONTACTS_CHANGED, 1);
		await(ContactsPool.ACTION_CONTACTS_QUERYED, 2);
		assertEquals("13900001111", app.getContactInfo().get(1).getPhoneNum());
	}

	/** Waits up to 3 s until the app has sent n broadcasts of action. */
	private void await(String action, int n) throws Exception {
		// Polls every 20 ms, idling the main looper so posted work runs. The assert fails unless
		// the count is exactly n, even after 3 s.
		for (long end = System.currentTimeMillis() + 3000; count(action) < n && System.currentTimeMillis() < end; Thread.sleep(20))
			ShadowLooper.idleMainLooper();
		assertEquals(action, n, count(action));
	}

	private int count(String action) {
		int n = 0;
		// Iterates a copy so a broadcast added during the count does not disturb the loop.
		for (Intent i : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()))
			if (action.equals(i.getAction()))
				n++;
		return n;
	}
}
