/*
 * Covers the classic link end to end: picking a box from the device list's classic and BLE
 * results, and the list's scan lifecycle. It also covers saving and dropping the connection,
 * relinking when the box's headset profile connects, dial frames, and reading a call record after
 * a call. Before each test BoxCase links the service to an RFCOMM box that answers every command
 * with the current status string, so tests steer the replies by setting status.
 */
package com.evdenex.bpphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.evdenex.adapter.DataBase;
import com.evdenex.entity.CallLog;
import com.evdenex.entity.NmPhoneDev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class BoxLinkTest extends BoxCase {
	/** A call-log reply: status on hook, the number's BCD bytes, time 100000000 s after 2012, type 1. */
	static String record(String bcd) {
		return "$160C00" + bcd + "000000000000E1F50501#";
	}

	private BluetoothDevice named(String address, String name) {
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(d).setName(name);
		return d;
	}

	/**
	 * Asserts the list shows exactly one box, clicks it so the activity sets its result, and
	 * returns that entry.
	 */
	private NmPhoneDev pick(Activity a, int list) {
		ListView v = (ListView) a.findViewById(list);
		assertEquals(1, v.getCount());
		v.performItemClick(null, 0, 0);
		return (NmPhoneDev) v.getItemAtPosition(0);
	}

	/**
	 * The address and version the list activity put in its result.
	 */
	private String picked(Activity a) {
		Intent i = shadowOf(a).getResultIntent();
		return i.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS) + " " + i.getStringExtra(DeviceListActivity.EXTRA_DEVICE_VER);
	}

	private String notice() {
		// Ticker text of the connection notification the service posts under id 808111.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(808111).tickerText.toString();
	}

	@Test
	public void picksBoxFromClassicOrLeResults() throws Exception {
		DeviceListActivity a = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// Two classic results arrive but only the name ending in a is listed, and its RSSI of -70
		// is shown as 80.
		for (String name : new String[] { "NM_BTHP-1a", "NM_BTHP-2b" })
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_NAME, name)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, named("00:00:00:00:00:0" + name.charAt(8), name))
					.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -70));
		ShadowLooper.idleMainLooper();
		NmPhoneDev d = pick(a, R.id.new_devices);
		assertEquals("NM_BTHP-1a 80", d.getPhoneName() + " " + d.getDeviceRssi());
		assertEquals("00:00:00:00:00:01 2.1", picked(a));
		// In the BLE search, the name with a trailing CR LF is trimmed and listed while the
		// a-suffixed one is not. RSSI -30 shows as 100, and the version is 4 rather than 2.1.
		a.findViewById(R.id.btDevice4).performClick();
		BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
		scan.onLeScan(named("00:00:00:00:00:03", "NM_BTHP-3b\r\n"), -30, new byte[0]);
		scan.onLeScan(named("00:00:00:00:00:04", "NM_BTHP-4a"), -60, new byte[0]);
		ShadowLooper.idleMainLooper();
		d = pick(a, R.id.ble_devices);
		assertEquals("NM_BTHP-3b 100", d.getPhoneName() + " " + d.getDeviceRssi());
		assertEquals("00:00:00:00:00:03 4", picked(a));
	}

	@Test
	public void leSearchRescansAfterClassicEndedRestartsClassicAndCloseNeedsNoService() throws Exception {
		ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class).setup();
		ShadowLooper.idleMainLooper();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Discovery is cancelled first, so the LE search starts after classic discovery has ended.
		adapter.cancelDiscovery();
		c.get().findViewById(R.id.btDevice4).performClick();
		c.get().findViewById(R.id.rsSearch).performClick();
		assertFalse(adapter.isDiscovering());
		assertNotNull(shadowOf(adapter).getSingleLeScanCallback());
		// Stopping and restarting the screen must resume classic discovery, remove every LE scan
		// callback and enable the BLE button again.
		c.stop().restart();
		assertTrue(adapter.isDiscovering());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertTrue(c.get().findViewById(R.id.btDevice4).isEnabled());
		// With the service unbindable, building and destroying the list screen must not throw.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, NmblueService.class));
		Robolectric.buildActivity(DeviceListActivity.class).setup().destroy();
	}

	@Test
	public void connectSavesTheBoxAndDropsWhenItGoesOrBluetoothIsOff() throws Exception {
		SharedPreferences p = app.getSharedPreferences("perference", 0);
		// The saved box address and name, with DevType false for a classic link.
		assertEquals(ADDR + " NM_BTHPa false", p.getString("LastLinkDevAddress", "") + " " + p.getString("DeviceName", "")
				+ " " + p.getBoolean("DevType", true));
		assertEquals(5, msgs.get(0).getIntExtra("MsgType", 0));
		assertTrue(msgs.get(0).getBooleanExtra("PhoneIsConnect", false));
		assertEquals(app.getString(R.string.Connected), notice());
		// While the box still answers, an ACL drop makes the app write a frame containing 0148 and
		// keep the link.
		Intent acl = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, box.device);
		app.sendBroadcast(acl);
		ShadowLooper.idleMainLooper();
		assertTrue(sent.indexOf("0148") > 0 && service.BTIsConnected());
		// With the answer thread stopped, the next probe goes unanswered, so the second ACL drop
		// ends the link and broadcasts PhoneIsConnect false.
		answer.interrupt();
		answer.join();
		app.sendBroadcast(acl);
		ShadowLooper.idleMainLooper();
		assertFalse(service.BTIsConnected());
		assertFalse(msgs.get(msgs.size() - 1).getBooleanExtra("PhoneIsConnect", true));
		assertEquals(app.getString(R.string.NoConnect), notice());
		// A fresh shadow box at the saved address lets a new service reconnect to it without
		// UIConnectBTDevice.
		ShadowBluetoothDevice.reset();
		new AppHost.Box(ADDR, "NM_BTHPa");
		NmblueService later = AppHost.service();
		for (int i = 0; i < 300 && !later.BTIsConnected(); i++)
			tick();
		assertTrue(later.BTIsConnected());
		// Bluetooth turning off must drop the link.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_OFF));
		ShadowLooper.idleMainLooper();
		assertFalse(later.BTIsConnected());
	}

	@Test
	public void headsetLinkOfTheBoxRelinksOffTheMainThread() throws Exception {
		ShadowBluetoothDevice.reset();
		AppHost.Box again = new AppHost.Box(ADDR, "NM_BTHPa");
		long start = System.currentTimeMillis();
		app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, again.device).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
		ShadowLooper.idleMainLooper();
		// The broadcast must be handled within 1.5 s and leave the link down, so the reconnect
		// runs off the main thread and completes later, within about 4 s.
		assertTrue(System.currentTimeMillis() - start < 1500);
		assertFalse(service.BTIsConnected());
		for (int i = 0; i < 400 && !service.BTIsConnected(); i++)
			tick();
		assertTrue(service.BTIsConnected());
	}

	@Test
	public void dialSendsOffhookThenNumberFramesSplitAtComma() throws Exception {
		// The comma splits the number across frames. Each frame is % plus the crc16 of its body:
		// off-hook first, then the digits before and after the comma.
		service.CMD_Dial("12345,0");
		await("030344010A");
		assertEquals("%" + NmblueService.crc16("01024D48") + "%" + NmblueService.crc16("02054405214305") + "%"
				+ NmblueService.crc16("030344010A"), sent.toString());
	}

	@Test
	public void readsTheLastCallAfterACallAndStoresItOnce() throws Exception {
		knownContact();
		status = record("31A81A83AA0A00000000");
		// Off-hook then on-hook makes the service request the last call with #02100113. Because
		// status holds the record, the echoed reply is that record.
		box.send(OFFHOOK);
		box.send(IDLE);
		for (int i = 0; i < 500 && msgs.get(msgs.size() - 1).getIntExtra("MsgType", 0) != 6; i++)
			tick();
		assertEquals("#02100113", sent.toString());
		DataBase db = new DataBase(app);
		CallLog log = db.GetCallLog().get(0);
		assertEquals("13800138000 Zhang San 4", log.getNumber() + " " + log.getName() + " " + log.getType());
		// The stored date is local midnight of 1 January 2012 plus 100000000 s, in milliseconds.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2012-01-01").getTime() + 100000000000L, log.getDate());
		// Reading the same record again must not add a second row.
		service.GetCallLogAndInsert("#021001BC");
		assertEquals(1, db.GetCallLog().size());
	}
}
