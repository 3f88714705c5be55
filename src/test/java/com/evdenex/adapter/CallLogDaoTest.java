/*
 * Robolectric tests for how the app reads calls and contacts through stub providers: CallLogDao's
 * order, fields and name lookup by number, and the labels CallLogAdapter puts on each row when the
 * default locale is German.
 */
package com.evdenex.adapter;

import static org.junit.Assert.assertEquals;

import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdenex.bpphone.AppHost;
import com.evdenex.entity.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CallLogDaoTest {
	@Test
	public void readsCallsNewestFirstAndNamesByNumber() {
		// The dao is built before any rows exist, so getCallLogs reads the provider when called.
		CallLogDao dao = new CallLogDao(AppHost.start());
		AppHost.calls.addCall("010-66668888", "Li", 1000, 60, Calls.INCOMING_TYPE);
		AppHost.calls.addCall("13900001111", null, 2000, 0, Calls.MISSED_TYPE);
		AppHost.contacts.addContact("张三", "13800138000");
		List<CallLog> logs = dao.getCallLogs();
		// The later call (date 2000) has to come first, and the Li row second.
		assertEquals(2, logs.size());
		CallLog c = logs.get(1);
		assertEquals("13900001111", logs.get(0).getNumber());
		assertEquals(Calls.MISSED_TYPE, logs.get(0).getType());
		assertEquals("Li 010-66668888 1000 60 1", c.getName() + " " + c.getNumber() + " " + c.getDate()
				+ " " + c.getDuration() + " " + c.getType());
		assertEquals("张三", dao.GetNameByNum("13800138000"));
		// A number with no contact gives "", not null.
		assertEquals("", dao.GetNameByNum("13900001111"));
	}

	@Test
	public void callRowsShowTypeAndNumberInAnyLanguage() {
		Locale before = Locale.getDefault();
		// German is set so the rows must still show their English labels; the finally block
		// restores the previous locale for the other tests.
		Locale.setDefault(Locale.GERMAN);
		try {
			List<CallLog> logs = new ArrayList<CallLog>();
			for (int type = 1; type <= 2; type++) {
				CallLog c = new CallLog();
				c.setNumber("1380013800" + type);
				c.setType(type);
				// Type 1 gets date 1000 and type 2 gets date 2000.
				c.setDate(type * 1000);
				logs.add(c);
			}
			CallLogAdapter a = new CallLogAdapter(AppHost.start(), logs);
			FrameLayout parent = new FrameLayout(AppHost.calls.getContext());
			View row = a.getView(0, null, parent);
			// Position 0 holds the type-2 entry, added second but dated later, so the adapter is
			// expected to show newer calls first.
			assertEquals("Mobile phone call out 13800138002", number(row));
			// Passing row as convertView checks that a recycled row is filled with the new entry.
			assertEquals("Mobile phone call in 13800138001", number(a.getView(1, row, parent)));
		} finally {
			Locale.setDefault(before);
		}
	}

	private static String number(View row) {
		return ((TextView) row.findViewById(com.evdenex.bpphone.R.id.tv_calllog_item_number)).getText().toString();
	}
}
