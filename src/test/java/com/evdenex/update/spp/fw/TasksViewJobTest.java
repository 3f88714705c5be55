/*
 * Draws TasksView into a 200-pixel bitmap and samples its ring to check that the arc covers the
 * progress fraction, clockwise from the top. Native graphics mode makes the drawing produce real
 * pixels.
 */
package com.evdenex.update.spp.fw;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TasksViewJobTest {
	private static final int ARC = 0xFF007FFF;

	/** Colour on the ring at the given fraction of a turn, clockwise from the top. */
	private static int at(Bitmap b, double turn) {
		double a = turn * 2 * Math.PI;
		// Samples at radius 95 around (100, 100), with y growing downwards: turn 0.25 samples
		// (195, 100), on the right.
		return b.getPixel((int) (100 + 95 * Math.sin(a)), (int) (100 - 95 * Math.cos(a)));
	}

	@Test
	public void arcFollowsProgress() {
		TasksView view = new TasksView(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 200, 200);
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		view.setProgress(42);
		view.draw(new Canvas(b));
		// Progress 42 covers 0.40 of a turn but not 0.75; progress 80 reaches 0.75.
		assertEquals(ARC, at(b, 0.40));
		assertNotEquals(ARC, at(b, 0.75));
		view.setProgress(80);
		view.draw(new Canvas(b));
		assertEquals(ARC, at(b, 0.75));
	}
}
