/*
 * Checks the four rows of the settings list: the outside-line prefix, the key tone, About and
 * Exit. tap clicks a row and returns the latest dialog. prefix types a value into row 0's dialog
 * and confirms it. Each result is read back from the "perference" preferences and the row
 * summaries.
 */
package com.evdenex.bpphone.setup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdenex.bpphone.AppHost;
import com.evdenex.bpphone.NmblueService;
import com.evdenex.bpphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
	private SettingsActivity activity;
	private ListView list;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		AppHost.start();
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.lvSettings);
		prefs = activity.getSharedPreferences("perference", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the latest dialog even when the tapped row opens none, as row 2 does; callers ignore
	 * it there.
	 */
	private AlertDialog tap(int row) {
		shadowOf(list).performItemClick(row);
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private TextView summary(int row) {
		return (TextView) list.getChildAt(row).findViewById(R.id.summary);
	}

	private void prefix(String typed) {
		AlertDialog d = tap(0);
		((EditText) d.findViewById(R.id.edtPrefixNum)).setText(typed);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void rowsPrefixKeyToneAboutExit() throws Exception {
		assertEquals(4, list.getChildCount());
		String[] titles = { "Outside line prefix", "Key tone", "About", "Exit" };
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
		}
		prefix("012345");
		// Six typed digits are stored as their first four, "0123", and shown as the summary.
		assertEquals("0123", prefs.getString(SettingsAdapter.KEY_PREFIX, null));
		assertEquals("0123", summary(0).getText().toString());
		assertEquals(View.VISIBLE, summary(0).getVisibility());
		// An empty prefix is stored as an empty string and hides the summary.
		prefix("");
		assertEquals("", prefs.getString(SettingsAdapter.KEY_PREFIX, null));
		assertEquals(View.GONE, summary(0).getVisibility());

		AlertDialog d = tap(1);
		// Choice 1 is saved as the string "1" and shown as "Beep".
		shadowOf(d).clickOnItem(1);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("1", prefs.getString(SettingsAdapter.KEY_DTMFTONE, null));
		assertEquals("Beep", summary(1).getText().toString());

		tap(2);
		assertEquals(AboutActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Confirming Exit stops NmblueService, kills the process and starts a home-category
		// activity.
		tap(3).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(NmblueService.class.getName(),
				shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
		long end = System.currentTimeMillis() + 3000;
		// The kill is polled for up to 3 seconds because it is not done within the click.
		while (!ShadowProcess.wasKilled(android.os.Process.myPid()) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}
}
