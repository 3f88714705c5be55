package com.evdenex.adapter;

import static org.junit.Assert.assertEquals;

import android.provider.CallLog.Calls;

import com.evdenex.bpphone.AppHost;
import com.evdenex.entity.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallLogDaoTest {
	@Test
	public void readsCallsNewestFirstAndNamesByNumber() {
		CallLogDao dao = new CallLogDao(AppHost.start());
		AppHost.calls.addCall("010-66668888", "Li", 1000, 60, Calls.INCOMING_TYPE);
		AppHost.calls.addCall("13900001111", null, 2000, 0, Calls.MISSED_TYPE);
		AppHost.contacts.addContact("张三", "13800138000");
		List<CallLog> logs = dao.getCallLogs();
		assertEquals(2, logs.size());
		CallLog c = logs.get(1);
		assertEquals("13900001111", logs.get(0).getNumber());
		assertEquals(Calls.MISSED_TYPE, logs.get(0).getType());
		assertEquals("Li 010-66668888 1000 60 1", c.getName() + " " + c.getNumber() + " " + c.getDate()
				+ " " + c.getDuration() + " " + c.getType());
		assertEquals("张三", dao.GetNameByNum("13800138000"));
		assertEquals("", dao.GetNameByNum("13900001111"));
	}
}
