/*
 * Checks the app against Robolectric's system parts: location through a shadowed LocationManager,
 * a usage log sent to a local HTTP server, the QR capture screen, and the contact picker behind a
 * shortcut row. locatedService plants a network fix at 39.9, 116.4 before it starts NmblueService,
 * so any location read during start-up sees that fix. The picker test links an AppHost.Box, feeds
 * key replies by hand, and returns the picked contact to ShortcutActivity as an activity result.
 */
package com.evdenex.bpphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.xbc.utils.activity.ContactsActivity;
import com.zbar.lib.CaptureActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class StandInsTest {
	private Context app;

	@Before
	public void setUp() {
		app = AppHost.start();
	}

	private NmblueService locatedService() {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(39.9);
		l.setLongitude(116.4);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
		return AppHost.service();
	}

	@Test
	public void serviceGetsLocationAndRetriesWithoutCity() {
		NmblueService s = locatedService();
		ShadowLooper.idleMainLooper();
		// Latitude and Longitude are static fields of the service, filled from the planted fix.
		// areaGPS stays null because no city is found.
		assertEquals("39.9 116.4 null", NmblueService.Latitude + " " + NmblueService.Longitude + " " + s.areaGPS);
		int starts = 0; // no city (Robolectric's Geocoder has no address): located again up to 3 times
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("NmblueService"))
			starts += i.msg.contains("startLocate") ? 1 : 0;
		// One first start plus three retries makes four log lines.
		assertEquals(4, starts);
		// Once the retries run out, the location client is released.
		assertNull(s.locationClient);
	}

	@Test
	public void usageLogWithLocationGoesOutAfterConnect() throws Exception {
		final String[] query = new String[1];
		// The server listens on loopback port 80, which is where the test expects the service's
		// log request to arrive.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/Log/Get", x -> {
			// Only the request that carries this test's box address as m1 is kept, so no other log
			// call can end the wait. Every request gets a 200 reply with no body (length -1).
			if (x.getRequestURI().getQuery().contains("m1=00:11:22:33:44:66"))
				query[0] = x.getRequestURI().getQuery();
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		server.start();
		try {
			NmblueService s = locatedService();
			ShadowLooper.idleMainLooper();
			s.UIConnectBTDevice(new AppHost.Box("00:11:22:33:44:66", "BP").device.getAddress(), false);
			for (long end = System.currentTimeMillis() + 12000; query[0] == null && System.currentTimeMillis() < end;)
				Thread.sleep(50);
			// Longitude goes out as x and latitude as y, at the end of the query.
			assertTrue(String.valueOf(query[0]), query[0].endsWith("x=116.4&y=39.9"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void qrButtonOpensCaptureWhichCloses() {
		AppHost.service();
		Activity d = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		// Pressing the QR button starts the capture screen and finishes the device list at once.
		d.findViewById(R.id.Scan_QR_code).performClick();
		Intent it = shadowOf(d).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), it.getComponent().getClassName());
		assertTrue(d.isFinishing());
		// Built from the same intent, the capture screen finishes itself during create.
		assertTrue(Robolectric.buildActivity(CaptureActivity.class, it).create().get().isFinishing());
	}

	@Test
	public void shortcutRowGetsPickedContact() throws Exception {
		AppHost.contacts.addContact("Bob", "13900001111");
		NmblueService s = AppHost.service();
		AppHost.Box box = new AppHost.Box("00:11:22:33:44:55", "BP");
		s.UIConnectBTDevice(box.device.getAddress(), false);
		for (long end = System.currentTimeMillis() + 3000; !s.BTIsConnected() && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		ShortcutActivity sa = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// the box answers M1 = 13800138000 and empty (FF) for M2-M12
		for (int k = 1; k <= 12 && box.received(3000).length() > 0; k++)
			box.send(k == 1 ? "$0A0F09110B138AA138AAA0#" : "$0A0FFF0000000000#");
		ListView list = (ListView) sa.findViewById(R.id.shortcutList);
		for (long end = System.currentTimeMillis() + 3000; list.getAdapter() == null && System.currentTimeMillis() < end; Thread.sleep(20))
			ShadowLooper.idleMainLooper();
		// Clicking the only row starts a contact picker for a result. The picker's first content
		// child is its list, and Bob is its only contact, so row 0 picks him.
		shadowOf(list).performItemClick(0);
		IntentForResult pick = shadowOf(sa).getNextStartedActivityForResult();
		Activity c = Robolectric.buildActivity(ContactsActivity.class, pick.intent).setup().get();
		shadowOf((ListView) ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(0);
		assertTrue(c.isFinishing());
		// Robolectric does not deliver results between the two activities, so the picker's result
		// code and intent are passed back here.
		shadowOf(sa).receiveResult(pick.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		View row = list.getAdapter().getView(0, null, list);
		// Only M1 holds a number, so the list still has one row, which now shows the picked
		// contact.
		assertEquals(1, list.getCount());
		assertEquals("Bob", ((TextView) row.findViewById(R.id.shortcut_name)).getText().toString());
		assertEquals("13900001111", ((TextView) row.findViewById(R.id.shortcut_number)).getText().toString());
	}
}
