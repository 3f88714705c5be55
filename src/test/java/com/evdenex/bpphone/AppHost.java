package com.evdenex.bpphone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;

import com.evdenex.stubs.CallLogStub;
import com.evdenex.stubs.ContactsStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * What the device gives the app and Robolectric does not: permissions, Bluetooth on, the contacts
 * and call-log providers, services started or bound as the system would start them, and a box on
 * an RFCOMM socket whose frames the test writes and reads.
 */
public class AppHost {
	public static ContactsStub contacts;
	public static CallLogStub calls;
	private static final Set<String> running = new HashSet<String>();
	/** Earlier tests' services, whose reconnect threads live on: start() turns their auto-connect off. */
	private static final List<NmblueService> created = new ArrayList<NmblueService>();

	public static Application start() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
				Manifest.permission.READ_PHONE_STATE);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		running.clear();
		for (NmblueService old : created) {
			old.setAutoConnect(false);
		}
		contacts = ContactsStub.install();
		calls = CallLogStub.install();
		return app;
	}

	/** Creates each service the app has asked to start that does not run yet, as the system would. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (!running.add(name)) {
				continue;
			}
			Class<? extends Service> c = (Class<? extends Service>) Class.forName(name);
			Service service = Robolectric.buildService(c, intent).create().startCommand(0, 1).get();
			if (service instanceof NmblueService) {
				created.add((NmblueService) service);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Creates NmblueService and lets bindService reach it. */
	public static NmblueService service() {
		Application app = RuntimeEnvironment.getApplication();
		running.add(NmblueService.class.getName());
		NmblueService service = Robolectric.buildService(NmblueService.class).create().get();
		created.add(service);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, NmblueService.class), service.onBind(new Intent()));
		return service;
	}

	/** The box's end of the RFCOMM socket the app opens to any device. */
	public static class Box {
		public final BluetoothDevice device;
		public final OutputStream toApp;
		public final InputStream fromApp;

		public Box(String address, String name) throws Exception {
			device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			shadowOf(device).setName(name);
			BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
			toApp = shadowOf(socket).getInputStreamFeeder();
			fromApp = shadowOf(socket).getOutputStreamSink();
		}

		/** Writes a frame as the box sends it. */
		public void send(String frame) throws Exception {
			toApp.write(frame.getBytes("US-ASCII"));
			toApp.flush();
		}

		/** All the app has written so far, waiting up to ms for the first byte. */
		public String received(long ms) throws Exception {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			long end = System.currentTimeMillis() + ms;
			while (System.currentTimeMillis() < end && fromApp.available() == 0) {
				Thread.sleep(10);
			}
			while (fromApp.available() > 0) {
				out.write(fromApp.read());
			}
			return out.toString("US-ASCII");
		}
	}
}
