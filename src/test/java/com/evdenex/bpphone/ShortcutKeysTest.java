/*
 * Tests the shortcut-key screen against a scripted box. setUp waits for the contact list and keeps
 * the running NmblueService. One test links a BoxSide.Classic that replies to key reads, then
 * checks the listed keys, the names matched from contacts and the frames written on save. The
 * other opens the screen with no box linked. The box thread is interrupted after each test so it
 * stops answering.
 */
package com.evdenex.bpphone;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShortcutKeysTest {
	MyApplication app;
	NmblueService svc;
	BoxSide.Classic box;

	@Before
	public void setUp() throws Exception {
		app = (MyApplication) AppHost.start();
		AppHost.contacts.addContact("张三", "13800138000");
		AppHost.runStartedServices();
		for (long end = System.currentTimeMillis() + 3000; app.getContactInfo().isEmpty()
				&& System.currentTimeMillis() < end;)
			Thread.sleep(10);
		svc = AppHost.service();
	}

	@After
	public void tearDown() {
		if (box != null)
			box.interrupt();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void readsShowsAndSavesTheBoxKeys() throws Exception {
		// the box holds M1 and M2; FF marks an empty key
		box = new BoxSide.Classic(new AppHost.Box("00:11:22:33:44:55", "BTPH01")) {
			// Replies to each frame from the screen. Anything but a key read gets the plain status
			// frame, keys above 2 come back empty, and keys 1 and 2 return their number with each
			// 0 written as A, padded to whole bytes. For "10086": length 05, digits 1AA86 plus 0,
			// giving body 0F0912051AA860 of 7 bytes, so the reply is $070F0912051AA860#.
			String answer(String f) {
				if (!f.startsWith("#030F091"))
					return "$000C0000000000#";
				// The key index is a single hex character, so keys 10 to 12 arrive as A to C and
				// also count as above 2.
				char k = f.charAt(8);
				if (k > '2')
					return "$070FFF1" + k + "000000#";
				String n = k == '1' ? "13800138000" : "10086";
				String body = "0F091" + k + String.format("%02X", n.length()) + n.replace('0', 'A') + (n.length() % 2 == 1 ? "0" : "");
				return "$" + String.format("%02X", body.length() / 2) + body + "#";
			}
		};
		BoxSide.connect(svc, box, "00:11:22:33:44:55");
		ShortcutActivity a = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.shortcutList);
		// The adapter is set only after the screen has read every key, so the main looper is
		// drained for up to 15 s.
		for (long end = System.currentTimeMillis() + 15000; list.getAdapter() == null
				&& System.currentTimeMillis() < end; Thread.sleep(20))
			ShadowLooper.idleMainLooper();
		ListAdapter keys = list.getAdapter();
		assertEquals(2, keys.getCount());
		View row = keys.getView(0, null, list);
		assertEquals("M1", text(row, R.id.shortcut_title));
		// The name appears in no box frame; it comes from matching the number against the contact
		// added in setUp.
		assertEquals("张三", text(row, R.id.shortcut_name));
		assertEquals("13800138000", text(row, R.id.shortcut_number));
		assertEquals("10086", text(keys.getView(1, null, list), R.id.shortcut_number));
		a.findViewById(R.id.shortcut_save).performClick();
		StringBuilder frames = new StringBuilder();
		// Expected traffic is the twelve key reads made while the list loaded, then one write each
		// for the two keys that hold numbers. The empty keys send nothing.
		for (int i = 1; i <= 12; i++)
			frames.append("#").append(BoxSide.sum("030F091" + Integer.toHexString(i).toUpperCase()));
		frames.append("#").append(BoxSide.sum("090F110B138AA138AAA0")).append("#").append(BoxSide.sum("060F12051AA860"));
		for (long end = System.currentTimeMillis() + 5000; box.got.length() < frames.length()
				&& System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertEquals(frames.toString(), box.got.toString());
		// The looper keeps draining until the save dialog closes, so no save work is still running
		// when tearDown interrupts the box.
		for (long end = System.currentTimeMillis() + 5000; ShadowDialog.getLatestDialog().isShowing()
				&& System.currentTimeMillis() < end; Thread.sleep(20))
			ShadowLooper.idleMainLooper();
	}

	@Test
	public void withNoBoxConnectedItAsksForOne() {
		Robolectric.buildActivity(ShortcutActivity.class).setup();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.PleaseConDev), ShadowToast.getTextOfLatestToast());
	}
}
