/*
 * Feeds bytes from an AppHost.Box into SPPObj and records each packet it delivers as text. send
 * writes one chunk and waits until the app has drained it, so every call is a separate read.
 * assertGot waits for the first delivery, then compares the whole list. Each case ends with a
 * clean split packet, so any leftover from bad input would show up as a wrong or extra packet.
 */
package com.evdenex.update.spp.fw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.evdenex.bpphone.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** SPPObj's reassembly of the box's packets: first byte n, n + 2 bytes in all. */
@RunWith(RobolectricTestRunner.class)
public class SppPacketTest {
	/**
	 * The first byte 5 announces 5 + 2 = 7 bytes, and all of them are present.
	 */
	private static final String WHOLE = "[[5, 1, 2, 3, 4, 5, 6]]";
	private final List<String> got = Collections.synchronizedList(new ArrayList<String>());
	private AppHost.Box box;
	private InputStream appSide;

	@Before
	public void setUp() throws Exception {
		SPPObj spp = new SPPObj(AppHost.start());
		box = new AppHost.Box("00:11:22:33:44:55", "NM248R");
		// This is the socket the app reads; the test uses it only to see when the app has drained
		// it.
		appSide = box.device.createRfcommSocketToServiceRecord(null).getInputStream();
		spp.setOnReceiveData(data -> got.add(Arrays.toString(data)));
		spp.doConnect(box.device);
	}

	@Test
	public void wholePacketIsDelivered() throws Exception {
		send(5, 1, 2, 3, 4, 5, 6);
		assertGot(WHOLE);
	}

	@Test
	public void splitPacketIsJoined() throws Exception {
		splitWhole();
	}

	@Test
	public void overshootIsDropped() throws Exception {
		send(5, 1, 2);
		// 3 + 6 = 9 bytes arrive where 7 were due, and the partial packet is dropped.
		send(3, 4, 5, 6, 7, 8);
		splitWhole();
	}

	@Test
	public void badFirstByteIsDropped() throws Exception {
		// 65 asks for 67 bytes; the chunk is discarded instead of kept waiting, since the packet
		// after it arrives alone.
		send(65, 1, 2, 3, 4, 5, 6);
		splitWhole();
	}

	@Test
	public void cancelWhileConnectingDropsThatConnection() throws Exception {
		SPPObj spp = new SPPObj(AppHost.start());
		AppHost.Box other = new AppHost.Box("00:11:22:33:44:66", "NM248R");
		// Blocks the connect, so cancel lands while doConnect is still connecting.
		shadowOf(other.device.createRfcommSocketToServiceRecord(null)).blockConnect();
		spp.setOnReceiveData(data -> got.add(Arrays.toString(data)));
		spp.doConnect(other.device);
		Thread.sleep(200);
		spp.cancel();
		shadowOf(other.device.createRfcommSocketToServiceRecord(null)).unblockConnect();
		other.toApp.write(new byte[] { 5, 1, 2, 3, 4, 5, 6 });
		Thread.sleep(300);
		// A connection cancelled mid-connect delivers no packet.
		assertEquals("[]", got.toString());
	}

	/** A packet in two reads, joined only if nothing is left over from before. */
	private void splitWhole() throws Exception {
		send(5, 1, 2);
		send(3, 4, 5, 6);
		assertGot(WHOLE);
	}

	/** Writes one read's worth and waits until the app has read it. */
	private void send(int... bytes) throws Exception {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++) {
			// The cast keeps the low eight bits of each value.
			b[i] = (byte) bytes[i];
		}
		box.toApp.write(b);
		for (long end = System.currentTimeMillis() + 3000; appSide.available() > 0; Thread.sleep(5)) {
			assertTrue(System.currentTimeMillis() < end);
		}
	}

	private void assertGot(String packets) throws Exception {
		for (long end = System.currentTimeMillis() + 3000; got.isEmpty(); Thread.sleep(5)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		assertEquals(packets, got.toString());
	}
}
