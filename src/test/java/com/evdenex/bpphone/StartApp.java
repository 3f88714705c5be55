/*
 * Renders the launcher screen so a person can inspect it, and asserts nothing. It seeds one
 * contact and one incoming call, starts the service and T9Activity, and draws the decor view into
 * an ARGB bitmap. Native graphics mode makes that drawing produce real pixels at the configured
 * 360x640 dp, xhdpi screen size.
 */
package com.evdenex.bpphone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches T9Activity with its service in Robolectric, writes a screenshot of the main
 * screen to target/main-screen.png and prints the texts on the screen.
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHost.start();
		AppHost.contacts.addContact("张三", "13800138000");
		AppHost.calls.addCall("010-66668888", null, System.currentTimeMillis(), 60, android.provider.CallLog.Calls.INCOMING_TYPE);
		AppHost.runStartedServices();
		AppHost.service();
		T9Activity activity = Robolectric.buildActivity(T9Activity.class).setup().get();
		// A second run picks up any service that T9Activity's setup started.
		AppHost.runStartedServices();
		View root = activity.getWindow().getDecorView();
		// setup has already laid out the decor view, so its width and height give the bitmap's
		// size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
		print(root, "");
	}

	/**
	 * Prints each visible, non-empty text depth first. A hidden view suppresses its whole subtree.
	 * The indent is passed down unchanged, so every line gets the same indent.
	 */
	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
