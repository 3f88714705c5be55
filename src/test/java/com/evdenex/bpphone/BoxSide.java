package com.evdenex.bpphone;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The box's side of the two links: a classic box answering on the RFCOMM socket, a BLE box behind GATT. */
class BoxSide {
	/** The frame body followed by its byte sum, as GenSumCode ends the app's frames. */
	static String sum(String body) {
		int s = 0;
		for (int i = 0; i < body.length(); i += 2)
			s += Integer.parseInt(body.substring(i, i + 2), 16);
		return body + String.format("%02X", s & 0xFF);
	}

	/** Connects the service to the classic box, then answers each frame the app writes. */
	static void connect(NmblueService svc, Classic box, String address) throws Exception {
		svc.UIConnectBTDevice(address, false);
		for (long end = System.currentTimeMillis() + 3000; !svc.BTEncryptionOK() && System.currentTimeMillis() < end;)
			Thread.sleep(10);
		box.start();
	}

	abstract static class Classic extends Thread {
		final AppHost.Box box;
		final StringBuffer got = new StringBuffer();

		Classic(AppHost.Box box) {
			this.box = box;
		}

		abstract String answer(String frame);

		public void run() {
			try {
				while (!isInterrupted()) {
					String f = box.received(100);
					if (f.length() > 0) {
						got.append(f);
						box.send(answer(f));
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/** A BLE box holding a device key bound to the MAC it was issued for; it answers each write at once. */
	static class Ble extends BluetoothGattCallback {
		final byte[] key = new byte[16], id = new byte[12], tail = { 1, 2, 3, 4 }, mac = new byte[6];
		final List<String> got = Collections.synchronizedList(new ArrayList<String>());
		BluetoothGattCallback app;

		Ble(String issuedFor) {
			for (int i = 0; i < 16; i++)
				key[i] = (byte) (0x10 + 0x11 * i);
			for (int i = 0; i < 12; i++)
				id[i] = (byte) (0x60 + i);
			for (int i = 0; i < 6; i++)
				mac[i] = (byte) Integer.parseInt(issuedFor.substring(i * 3, i * 3 + 2), 16);
		}

		/** Takes the GATT the app opened, offers service FFE0 with FFE1 and reports it connected. */
		void link(String address) {
			BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts().get(0);
			app = shadowOf(gatt).getGattCallback();
			shadowOf(gatt).setGattCallback(this);
			BluetoothGattService s = new BluetoothGattService(NmblueService.NMBTServer_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			s.addCharacteristic(new BluetoothGattCharacteristic(NmblueService.NMBTCharacteristic_UUID,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_WRITE));
			shadowOf(gatt).addDiscoverableService(s);
			app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		}

		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			app.onServicesDiscovered(gatt, status);
		}

		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			String f = new String(c.getValue());
			got.add(f);
			c.setValue(answer(f));
			app.onCharacteristicChanged(gatt, c);
		}

		String answer(String f) {
			if (f.startsWith("#120E51")) {
				// encryption ID: the key hidden under the tail, chip ID, MAC and the app's 16 random bytes
				byte[] r = bytes(f.substring(7, 39)), e = new byte[20];
				for (int i = 0; i < 16; i++)
					e[i] = (byte) (key[i] + tail[i % 4] + (i < 12 ? id[i] : 0) + (i >= 10 ? mac[i - 10] : 0) + r[i]);
				System.arraycopy(tail, 0, e, 16, 4);
				return frame("0E51" + hex(e));
			}
			if (f.startsWith("#010D"))
				return frame("0D" + hex(id));
			if (f.startsWith("#120EC5")) {
				byte[] c = bytes(f.substring(7, 39));
				boolean ok = true;
				for (int i = 0; i < 16; i++)
					ok &= c[i] == (byte) ((i < 12 ? id[i] : 0) + ~key[i] + tail[i % 4]);
				return frame(ok ? "0EC5" : "0E00");
			}
			if (f.startsWith("#010A"))
				return frame("0A0B05" + "00000000");
			return frame(f.substring(3, f.startsWith("#130E9510") ? 9 : 7));
		}

		String await(String prefix, long ms) throws InterruptedException {
			for (long end = System.currentTimeMillis() + ms;; Thread.sleep(20)) {
				for (String f : got.toArray(new String[0]))
					if (f.startsWith(prefix))
						return f;
				if (System.currentTimeMillis() > end)
					return null;
			}
		}

		static String frame(String body) {
			return "%" + sum(String.format("%02X", body.length() / 2) + body);
		}

		static String hex(byte[] b) {
			StringBuilder s = new StringBuilder();
			for (byte x : b)
				s.append(String.format("%02X", x & 0xFF));
			return s.toString();
		}

		static byte[] bytes(String h) {
			byte[] b = new byte[h.length() / 2];
			for (int i = 0; i < b.length; i++)
				b[i] = (byte) Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
			return b;
		}
	}
}
