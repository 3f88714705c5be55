/*
 * Downloads a new version of the app and opens it for install. AboutActivity starts it with the
 * extras Key_App_Name and Key_Down_Url after the user accepts the download. A worker thread reads
 * the URL into <app name>.apk in the app's own storage; the service shows is_downing when it
 * starts, then opens the file with the package installer and shows down_sucess, or shows
 * down_fail on any error, and stops itself either way. Toasts run on the main thread.
 */
package com.evdenex.bpphone.setup;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.evdenex.bpphone.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service {
	private static final String tag = UpdateService.class.getSimpleName();
	private static final String KEY_APP_NAME = "Key_App_Name";
	private static final String KEY_DOWN_URL = "Key_Down_Url";

	private Handler mHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String appName = intent == null ? null : intent.getStringExtra(KEY_APP_NAME);
		final String downUrl = intent == null ? null : intent.getStringExtra(KEY_DOWN_URL);
		showToast(R.string.is_downing);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File apk = download(downUrl, appName + ".apk");
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(apk),
							"application/vnd.android.package-archive");
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
					showToast(R.string.down_sucess);
				} catch (Exception e) {
					Log.e(tag, "download failed: " + downUrl, e);
					showToast(R.string.down_fail);
				}
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	/**
	 * Reads the URL into a file of the given name under the app's external files folder (the app's
	 * internal files folder when there is no external storage); throws on any error, a reply other
	 * than 200 included.
	 */
	private File download(String downUrl, String fileName) throws Exception {
		File dir = getExternalFilesDir(null);
		if (dir == null) {
			dir = getFilesDir();
		}
		File apk = new File(dir, fileName);
		HttpURLConnection conn = (HttpURLConnection) new URL(downUrl).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(apk);
			try {
				byte[] buffer = new byte[4096];
				int rs;
				while ((rs = in.read(buffer)) > 0) {
					out.write(buffer, 0, rs);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			conn.disconnect();
		}
		return apk;
	}

	private void showToast(final int resId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), getString(resId), Toast.LENGTH_SHORT).show();
			}
		});
	}
}
