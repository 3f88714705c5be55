/*
 * Stand-in for the ZBar camera QR-code scanner's CaptureActivity (outside code that can't be had
 * here; the scanner needs a camera). DeviceListActivity starts it with startActivity and expects
 * nothing back. With no camera to scan with, it closes at once with RESULT_CANCELED.
 */
package com.zbar.lib;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
