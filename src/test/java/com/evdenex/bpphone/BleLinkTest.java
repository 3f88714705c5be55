/*
 * Drives the service over a BLE link to a simulated box. The service opens GATT, BoxSide.Ble takes
 * over its callback, and the box answers each written frame at once. The tests then check the
 * connect broadcast, the key check, the stored firmware version and device type, the date frame,
 * and how the link ends. setUp builds a fresh app and service before each test touches the box.
 */
package com.evdenex.bpphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
	static final String ADDR = "00:11:22:33:44:55";
	Application app;
	NmblueService svc;

	@Before
	public void setUp() {
		app = AppHost.start();
		svc = AppHost.service();
	}

	@Test
	public void connectsOverGattPassesTheBoxCheckReadsVersionSetsDateAndReportsTheDrop() throws Exception {
		BoxSide.Ble box = new BoxSide.Ble(ADDR);
		svc.UIConnectBTDevice(ADDR, true);
		box.link(ADDR);
		assertTrue(svc.BTIsConnected());
		// Keeps the last broadcast on the app's receiver action, which after linking must be the
		// connect-change message with PhoneIsConnect true.
		Intent msg = null;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("com.evdenex.communication.RECEIVER".equals(i.getAction()))
				msg = i;
		assertEquals(NmblueService.MSG_ConnectChange, msg.getIntExtra("MsgType", 0));
		assertTrue(msg.getBooleanExtra("PhoneIsConnect", false));
		String date = box.await("#060F07", 8000);
		assertTrue(svc.BTEncryptionOK());
		SharedPreferences p = app.getSharedPreferences("perference", 0);
		// The box's version reply carries the bytes 0B and 05, which must be stored as 11.05.
		// DevType is true after this BLE link; BoxLinkTest expects false after a classic one.
		assertEquals("11.05", p.getString("FirmwareVersion", ""));
		assertTrue(p.getBoolean("DevType", false));
		// Characters 7 to 14 of the date frame hold four hex bytes, least significant first.
		// Reversing the pairs gives big-endian hex, so "AABBCCDD" parses as 0xDDCCBBAA.
		long secs = Long.parseLong(date.substring(13, 15) + date.substring(11, 13) + date.substring(9, 11) + date.substring(7, 9), 16);
		// That count must equal the seconds since local midnight of 1 January 2012, within 60 s of
		// now.
		assertEquals((System.currentTimeMillis() - new GregorianCalendar(2012, 0, 1).getTimeInMillis()) / 1000, secs, 60);
		// the box drops the link: GATT reports it on a binder thread
		final BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR)).getBluetoothGatts().get(0);
		final Throwable[] thrown = new Throwable[1];
		// The drop is delivered on a separate thread, as a real GATT callback would be. Any
		// exception there is caught by the handler, and the main looper is then idled so work the
		// service posted to it runs before the checks.
		Thread binder = new Thread(() -> box.app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
		binder.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		binder.start();
		binder.join();
		assertNull(thrown[0]);
		ShadowLooper.idleMainLooper();
		assertFalse(svc.BTIsConnected());
		assertEquals(app.getString(R.string.Disconnected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lastClientLeavingDropsTheLink() throws Exception {
		BoxSide.Ble box = new BoxSide.Ble(ADDR);
		svc.UIConnectBTDevice(ADDR, true);
		box.link(ADDR);
		box.await("#060F07", 8000);
		svc.onUnbind(new Intent());
		assertFalse(svc.BTIsConnected());
	}

	@Test
	public void boxRefusingTheCheckGivesCheckKeyFault() throws Exception {
		// The box's key is issued for another MAC than the one the service connects to, which the
		// test expects to make the key check fail.
		BoxSide.Ble box = new BoxSide.Ble("00:11:22:33:44:66");
		svc.UIConnectBTDevice(ADDR, true);
		box.link(ADDR);
		// Waits up to 8 s for any toast, idling the main looper between 20 ms polls so a toast
		// posted from a worker can appear.
		for (long end = System.currentTimeMillis() + 8000; ShadowToast.getTextOfLatestToast() == null
				&& System.currentTimeMillis() < end; Thread.sleep(20))
			ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.CheckKeyFault), ShadowToast.getTextOfLatestToast());
		assertFalse(svc.BTEncryptionOK());
		// three tries of encryption ID, chip ID and check, then no version read
		assertEquals(9, box.got.size());
		// A zero timeout makes await scan the received frames once, so null means no version read
		// was ever written.
		assertNull(box.await("#010A", 0));
	}
}
