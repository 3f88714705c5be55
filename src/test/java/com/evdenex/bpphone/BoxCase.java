package com.evdenex.bpphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evdenex.entity.ContactInfo;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A box linked over RFCOMM that answers each command with its status frame, and the service's broadcasts. */
public abstract class BoxCase {
	static final String ADDR = "00:11:22:33:44:55", IDLE = "$000C0000000000#", OFFHOOK = "$00040000000000#",
			RING = "$00080000000000#";
	Application app;
	NmblueService service;
	AppHost.Box box;
	volatile String status = IDLE;
	final StringBuffer sent = new StringBuffer();
	final List<Intent> msgs = new ArrayList<Intent>();
	Thread answer;

	@Before
	public void link() throws Exception {
		app = AppHost.start();
		service = AppHost.service();
		box = new AppHost.Box(ADDR, "NM_BTHPa");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				msgs.add(new Intent(intent));
			}
		}, new IntentFilter("com.evdenex.communication.RECEIVER"));
		service.UIConnectBTDevice(ADDR, false);
		for (int i = 0; i < 300 && !service.BTIsConnected(); i++)
			Thread.sleep(10);
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		answer = new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						String s = box.received(100);
						if (s.length() > 0) {
							sent.append(s);
							box.send(status);
						}
					}
				} catch (Exception e) {
				}
			}
		};
		answer.start();
	}

	@After
	public void unlink() throws Exception {
		answer.interrupt();
		answer.join();
		service.DesconnectBTDevice_BT2();
	}

	/** Gives the app's contact list one known contact, as ContactsPool would publish it. */
	void knownContact() {
		ContactInfo c = new ContactInfo();
		c.setName("Zhang San");
		c.setPhoneNum("13800138000");
		((MyApplication) app).setContactInfo(Collections.singletonList(c));
	}

	static void tick() throws Exception {
		Thread.sleep(10);
		ShadowLooper.idleMainLooper();
	}

	/** The next activity the app started, waiting up to 3 s. */
	Intent started() throws Exception {
		Intent i = null;
		for (int n = 0; n < 300 && (i = shadowOf(app).getNextStartedActivity()) == null; n++)
			tick();
		return i;
	}

	/** Waits up to 5 s for the text in what the app sent to the box. */
	void await(String s) throws Exception {
		for (int i = 0; i < 500 && sent.indexOf(s) < 0; i++)
			tick();
	}
}
