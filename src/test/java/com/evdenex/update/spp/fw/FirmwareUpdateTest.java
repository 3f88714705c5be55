/*
 * Drives UpdateFwActivity against an AppHost.Box. The tests bond the box's device, and its streams
 * carry the bytes the app sends and receives. tapBox chains the steps: bond the box with the
 * serial-port UUID, open the activity, scan, tap the first row, then linkUp waits for the socket
 * and reports the ACL link. Results are read from the activity's log text and its colour spans,
 * from the device list and from toasts. waitFor polls with the main looper idled and fails after 8
 * seconds.
 */
package com.evdenex.update.spp.fw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
	private static final String ADDR = "00:11:22:33:44:55";
	private Application app;
	private AppHost.Box box;
	private UpdateFwActivity act;

	@Before
	public void setUp() throws Exception {
		app = AppHost.start();
		box = new AppHost.Box(ADDR, "NM248R");
	}

	@Test
	public void openingConnectsToSavedClassicBox() throws Exception {
		// The box is saved as a classic device, which the activity connects to when it opens.
		saveDefault(false);
		bond();
		open();
		assertTrue(log().contains("Bluetooth init success"));
		// The start broadcast is the first one sent.
		assertEquals(UpdateFwActivity.ACTION_FW_UPDATE_START, shadowOf(app).getBroadcastIntents().get(0).getAction());
		linkUp();
		assertEquals(1, list().getAdapter().getCount());
		assertTrue(log().contains("Device " + ADDR + " connect success"));
	}

	@Test
	public void openingWithSavedBleBoxSaysOnlyClassic() throws Exception {
		// A saved BLE device is not connected; a toast says only classic devices can be updated.
		saveDefault(true);
		open();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.str_updateonlybt2), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scanListsSppDevicesWithBondAndSignal() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Three devices are known here: the box, a second bonded device with no UUIDs, and one
		// found at -80. Only two rows appear.
		bond(adapter.getRemoteDevice("00:11:22:33:44:66"));
		open();
		shadowOf(act).clickMenuItem(R.id.menu_scan);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
				adapter.getRemoteDevice("00:11:22:33:44:77")).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -80));
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		ShadowLooper.idleMainLooper();
		assertEquals(2, list().getAdapter().getCount());
		// The paired row, which has no signal reading, shows rssi_5; the device found at -80 shows
		// rssi_3.
		assertItem(0, "Paired", R.drawable.rssi_5);
		assertItem(1, "Not paired", R.drawable.rssi_3);
		assertTrue(log().contains("Search started"));
		assertTrue(log().contains("Search finished"));
		// Scanning again clears the list; the relayout makes the ListView take the adapter's new
		// count.
		shadowOf(act).clickMenuItem(R.id.menu_scan);
		list().requestLayout();
		list().layout(0, 0, 480, 800);
		assertEquals(0, list().getCount());
	}

	@Test
	public void tapConnectsAndDisconnectDrops() throws Exception {
		tapBox();
		assertTrue(log().contains("Device " + ADDR + " connect success"));
		assertItem(0, "Connected", R.drawable.rssi_5);
		// After disconnect, the box can no longer send to the app.
		shadowOf(act).clickMenuItem(R.id.menu_disconn);
		assertLinkClosed();
	}

	@Test
	public void runSendsFirmwareFileToBox() throws Exception {
		tapBox();
		shadowOf(act).clickMenuItem(R.id.menu_run);
		byte[] fw = Files.readAllBytes(Paths.get("src/main/res/raw/nm_248r.fw"));
		byte[] got = new byte[fw.length];
		// Waits up to 8 seconds for the whole firmware resource to reach the box.
		for (long end = System.currentTimeMillis() + 8000; box.fromApp.available() < fw.length; Thread.sleep(10)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		box.fromApp.read(got);
		assertArrayEquals(fw, got);
		View tasks = act.findViewById(R.id.tasksView1);
		// Runs main-looper tasks one at a time, at most 20, until the progress ring shows, so the
		// state during the update can be checked before it ends.
		for (int i = 0; i < 20 && tasks.getVisibility() != View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(View.GONE, list().getVisibility());
		// Back during an update only warns and keeps the activity open.
		act.onBackPressed();
		assertEquals(app.getString(R.string.str_warngotoback), ShadowToast.getTextOfLatestToast());
		assertFalse(act.isFinishing());
		waitFor(() -> log().contains("Update success"));
		assertTrue(log().contains("Firmware file ready"));
		// The last "success" in the log is green, 0xFF007F00; afterwards the ring hides, the list
		// returns and the link is closed.
		assertEquals(0xFF007F00, color("success"));
		assertEquals(View.GONE, tasks.getVisibility());
		assertEquals(View.VISIBLE, list().getVisibility());
		assertLinkClosed();
	}

	@Test
	public void runPrefersFirmwareOnExternalStorage() throws Exception {
		File ext = new File(Environment.getExternalStorageDirectory(), "nm_248r.fw");
		ext.getParentFile().mkdirs();
		Files.write(ext.toPath(), "FW".getBytes());
		tapBox();
		shadowOf(act).clickMenuItem(R.id.menu_run);
		waitFor(() -> log().contains("Update success"));
		// A firmware file in the external storage root is sent instead of the resource.
		assertEquals("FW", box.received(0));
	}

	@Test
	public void lostBoxFailsUpdateInRed() throws Exception {
		tapBox();
		// Closing the box's incoming side makes the app's write fail, which the log reports as
		// failed in red.
		box.fromApp.close();
		shadowOf(act).clickMenuItem(R.id.menu_run);
		waitFor(() -> log().contains("Update failed"));
		assertEquals(0xFF7F0000, color("failed"));
	}

	@Test
	public void leavingRestoresServiceLink() throws Exception {
		saveDefault(false);
		NmblueService service = AppHost.service();
		// With a saved classic default, NmblueService connects by itself. Opening the activity
		// takes the link from it, and stopping the activity gives it back on a fresh socket.
		waitFor(service::BTIsConnected);
		ActivityController<UpdateFwActivity> c = Robolectric.buildActivity(UpdateFwActivity.class).setup();
		ShadowLooper.idleMainLooper();
		assertFalse(service.BTIsConnected());
		ShadowBluetoothDevice.reset(); // the shadows' one socket is closed now: a fresh one for the box
		AppHost.Box again = new AppHost.Box(ADDR, "NM248R");
		c.pause().stop();
		waitFor(service::BTIsConnected);
		assertTrue(socket(again).isConnected());
	}

	@Test
	public void firmwareFileGivesVersionAndTimes() {
		FirmwareFile fw = new FirmwareFile(app);
		assertEquals("3.02", fw.getVersion());
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals("2016-03-18 14:30:00", f.format(fw.getZipDateTime()));
		assertEquals("2016-03-17 09:45:12", f.format(fw.getBuildDatetime()));
	}

	private void saveDefault(boolean ble) {
		// commit writes synchronously, so the activity created next reads both keys; DevType true
		// marks a BLE device.
		app.getSharedPreferences("perference", 0).edit().putString("LastLinkDevAddress", ADDR)
				.putBoolean("DevType", ble).commit();
	}

	private void bond(BluetoothDevice... others) {
		shadowOf(box.device).setBondState(BluetoothDevice.BOND_BONDED);
		// The standard Serial Port Profile UUID is given only to the box; the other devices are
		// bonded with no UUIDs.
		shadowOf(box.device).setUuids(new ParcelUuid[] { ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB") });
		Set<BluetoothDevice> set = new HashSet<BluetoothDevice>(Arrays.asList(others));
		set.add(box.device);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(set);
	}

	private void open() {
		act = Robolectric.buildActivity(UpdateFwActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
	}

	private void tapBox() throws Exception {
		bond();
		open();
		shadowOf(act).clickMenuItem(R.id.menu_scan);
		ShadowLooper.idleMainLooper();
		list().performItemClick(null, 0, 0);
		linkUp();
	}

	/** Reports the link as the system does once the socket connects, then waits until the app reads it. */
	private void linkUp() throws Exception {
		// The shadow device hands out one socket, the same one the app connects.
		final BluetoothSocket s = socket(box);
		waitFor(s::isConnected);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, box.device));
		ShadowLooper.idleMainLooper();
		// The app drains a byte sent by the box, which shows it is reading from the socket before
		// the test goes on.
		box.toApp.write(0);
		waitFor(() -> s.getInputStream().available() == 0);
	}

	private void assertLinkClosed() {
		// Once the app has closed its socket, sending from the box throws.
		assertThrows(IOException.class, () -> box.send("$"));
	}

	private static BluetoothSocket socket(AppHost.Box b) throws IOException {
		return b.device.createRfcommSocketToServiceRecord(null);
	}

	private ListView list() {
		return (ListView) act.findViewById(R.id.listView1);
	}

	private void assertItem(int i, String state, int icon) {
		View v = list().getAdapter().getView(i, null, list());
		assertEquals(state, ((TextView) v.findViewById(R.id.tvStat)).getText().toString());
		assertEquals(icon, shadowOf(((ImageView) v.findViewById(R.id.img_rssi)).getDrawable()).getCreatedFromResId());
	}

	private String log() {
		return ((TextView) act.findViewById(R.id.textView1)).getText().toString();
	}

	private int color(String word) {
		Spanned t = (Spanned) ((TextView) act.findViewById(R.id.textView1)).getText();
		// Uses the last occurrence, because earlier log lines may hold the same word; it throws if
		// no span covers the word.
		int i = t.toString().lastIndexOf(word);
		return t.getSpans(i, i + word.length(), ForegroundColorSpan.class)[0].getForegroundColor();
	}

	private static void waitFor(Callable<Boolean> c) throws Exception {
		// Idles the main looper each round, so work the app posts there runs while the test waits.
		for (long end = System.currentTimeMillis() + 8000; !c.call(); Thread.sleep(10)) {
			assertTrue(System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
	}
}
