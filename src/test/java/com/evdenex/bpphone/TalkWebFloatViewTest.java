/*
 * Checks the floating talk view built in code: where its children sit after an exact 480x800
 * layout, that it consumes touches, and that a set listener hears one click per button before the
 * view hides itself.
 */
package com.evdenex.bpphone;

import static com.evdenex.bpphone.TalkWebFloatView.ID_BTN_CLOSE;
import static com.evdenex.bpphone.TalkWebFloatView.ID_BTN_SEND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TalkWebFloatViewTest {
	@Test
	public void laysOutByIdAndReportsEachClickOnce() {
		TalkWebFloatView v = new TalkWebFloatView(RuntimeEnvironment.getApplication()).initTextViewText();
		final List<Integer> clicks = new ArrayList<Integer>();
		IFloatLayerClickListener l = new IFloatLayerClickListener() {
			public void onFloatViewClick(Context c, int id) {
				clicks.add(id);
			}
		};
		v.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
		View send = v.findViewById(ID_BTN_SEND), close = v.findViewById(ID_BTN_CLOSE);
		// The close button sits against the right edge with 5 px to spare: right 475, left 475
		// minus its width, top 0, and bottom its height plus 5.
		int w = close.getMeasuredWidth(), h = close.getMeasuredHeight();
		// WebView (send) takes no frame under Robolectric: the close button shows the placement.
		assertEquals(Arrays.asList(475 - w, 0, 475, h + 5),
				Arrays.asList(close.getLeft(), close.getTop(), close.getRight(), close.getBottom()));
		// A touch down in an empty area returns true, so the view consumes it.
		assertTrue(v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 400, 0)));
		// A second click adds nothing to clicks, so each button is reported once. That is why the
		// listener is set again before the close pair.
		v.setListener(l);
		send.performClick();
		send.performClick();
		assertEquals(View.GONE, v.getVisibility());
		v.setVisibility(View.VISIBLE);
		v.setListener(l);
		close.performClick();
		close.performClick();
		assertEquals(View.GONE, v.getVisibility());
		assertEquals(Arrays.asList(ID_BTN_SEND, ID_BTN_CLOSE), clicks);
		// After both closes, the view holds a single WebView, and it is not the send view found
		// earlier.
		assertEquals(1, v.getChildCount());
		assertTrue(v.getChildAt(0) instanceof WebView);
		assertNotSame(send, v.getChildAt(0));
	}
}
