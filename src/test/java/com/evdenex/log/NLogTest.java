/*
 * Checks that NLog writes each line to logcat and to a file named after the day under NLog.ROOT,
 * and that it prunes older day files. A second test checks that NLog still logs to logcat when
 * that folder cannot be listed.
 */
package com.evdenex.log;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NLogTest {
	@Test
	public void logsToLogcatAndDayFileKeepingTwoFiles() throws Exception {
		File dir = new File(NLog.ROOT);
		dir.mkdirs();
		new File(dir, "20000101.log").createNewFile();
		new File(dir, "20000102.log").createNewFile();
		NLog.d("T", "a");
		NLog.i("T", "b");
		NLog.e("T", "c");
		// allowV is static, so it is set back for later tests; the day file receives only the d, i
		// and e lines.
		NLog.allowV = false;
		NLog.v("T", "off");
		NLog.allowV = true;
		assertEquals(4, ShadowLog.getLogsForTag("T").size());
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String log = new String(Files.readAllBytes(new File(dir, day + ".log").toPath()), "UTF-8");
		assertEquals(log, 3, log.split("\tT\t").length - 1);
		// Each file line holds the level letter, a bracketed timestamp, the tag and the message,
		// separated by tabs and ended by CRLF.
		assertEquals(true, log.matches("(?s)d\t\\[[-0-9 :]+\\]\tT\ta\r\n.*i\t.*\tT\tb\r\ne\t.*\tT\tc\r\n"));
		// Today's file and the newer of the two old files remain; the oldest is removed.
		assertEquals(2, dir.list().length);
		assertEquals(false, new File(dir, "20000101.log").exists());
	}

	@Test
	public void logFolderThatCannotBeListedStillLogsToLogcat() throws Exception {
		File dir = new File(NLog.ROOT);
		if (dir.isDirectory())
			for (File f : dir.listFiles())
				f.delete();
		dir.delete();
		// A plain file where the folder belongs makes listing fail; finally removes it so later
		// tests can recreate the folder.
		dir.createNewFile();
		try {
			NLog.i("T", "no folder");
			assertEquals(1, ShadowLog.getLogsForTag("T").size());
		} finally {
			dir.delete();
		}
	}
}
