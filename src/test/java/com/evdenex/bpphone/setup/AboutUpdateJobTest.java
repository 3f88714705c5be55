/*
 * Drives the about screen's version check and update download against a local HTTP server. setUp
 * serves the published version on /V2/android and the bytes "APK" on every other path, with the
 * status in code. checkVersion taps the version row and polls until a toast or a dialog shows.
 * download runs UpdateService on a start intent and returns the activity it opens. Tests set code
 * and published before the request they affect, because the handler reads both on each request.
 */
package com.evdenex.bpphone.setup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.evdenex.bpphone.AppHost;
import com.evdenex.bpphone.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AboutUpdateJobTest {
	private HttpServer server;
	/**
	 * Status sent for every path; 404 makes both the version check and the download fail.
	 */
	private int code = 200;
	/**
	 * Compared with the installed version that row 1 shows, "1.0": "1.1" is newer and leads to the
	 * update dialog, while "1.0" leads to the same-version toast.
	 */
	private String published = "1.1";
	private Application app;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		app = AppHost.start();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				// The download URL's path gets "APK", which is what the saved file must then hold.
				byte[] body = (ex.getRequestURI().getPath().equals("/V2/android") ? published : "APK").getBytes();
				ex.sendResponseHeaders(code, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		list = (ListView) Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(R.id.lv_about);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Returns the latest toast text, or null when a dialog appeared instead or nothing showed
	 * within 3 seconds.
	 */
	private String checkVersion() throws Exception {
		// Clears an earlier check's toast, so a second call in one test waits for its own.
		ShadowToast.reset();
		shadowOf(list).performItemClick(1);
		long end = System.currentTimeMillis() + 3000;
		while (ShadowToast.getTextOfLatestToast() == null && ShadowAlertDialog.getLatestAlertDialog() == null
				&& System.currentTimeMillis() < end) {
			Thread.sleep(20);
			// The reply is handled on the main looper, which runs here only when idled.
			ShadowLooper.idleMainLooper();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void rowsAndHotline() {
		assertEquals("1.0", ((TextView) list.getChildAt(1).findViewById(R.id.summary)).getText());
		assertEquals("4000000000", ((TextView) list.getChildAt(2).findViewById(R.id.summary)).getText());
		shadowOf(list).performItemClick(2);
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(AboutActivity.ACTION_SETUP_DIALHOTLINE, sent.getAction());
		assertEquals("4000000000", sent.getStringExtra("phonenumber"));
	}

	@Test
	public void newerVersionIsDownloadedAndOpened() throws Exception {
		// With 1.1 published no toast shows: the loop stopped on the dialog.
		assertNull(checkVersion());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		java.util.List<Intent> all = shadowOf(app).getAllStartedServices();
		Intent start = all.get(all.size() - 1);
		assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
		assertEquals("BT Phone", start.getStringExtra("Key_App_Name"));
		assertEquals("http://cdn.vendor.example/BTP350.apk", start.getStringExtra("Key_Down_Url"));
		Intent view = download(start);
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertEquals("APK", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath())));
		assertEquals(app.getString(R.string.down_sucess), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newerVersionReportedAfterLeavingShowsNoDialog() throws Exception {
		// The activity finishes before the reply comes back, and 1.5 seconds of idling show that
		// no dialog is raised for it.
		shadowOf(list).performItemClick(1);
		((Activity) list.getContext()).finish();
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20))
			ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void sameVersionOrNoReply() throws Exception {
		published = "1.0";
		assertEquals(app.getString(R.string.str_equalssoftware), checkVersion());
		code = 404;
		assertEquals(app.getString(R.string.str_network_fail), checkVersion());
	}

	@Test
	public void failedDownload() throws Exception {
		code = 404;
		// When the server answers 404, no activity is opened.
		assertNull(download(new Intent().putExtra("Key_App_Name", "a").putExtra("Key_Down_Url", "http://cdn.vendor.example/a.apk")));
		assertEquals(app.getString(R.string.down_fail), ShadowToast.getTextOfLatestToast());
	}

	private Intent download(Intent start) throws Exception {
		UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
		long end = System.currentTimeMillis() + 3000;
		// The service calls stopSelf on success and on failure alike; this waits up to 3 seconds
		// for it.
		while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Runs the toast posted to the main looper before it is read.
		ShadowLooper.idleMainLooper();
		return shadowOf(app).getNextStartedActivity();
	}
}
