/*
 * Checks that AssetsDatabaseManager unzips an asset database on the first use of a version and
 * hands back the open instance until it is closed. Changes survive a reopen under the same
 * version, and a new version brings back the asset's copy.
 */
package com.evdenex.phoneaera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Test data: src/test/assets/city.zip holds city.db, table city with one row, Beijing; town.zip is a copy. */
@RunWith(RobolectricTestRunner.class)
public class AssetsDatabaseManagerTest {
	@Test
	public void copiesZippedDatabaseOncePerVersion() {
		AssetsDatabaseManager.initManager(RuntimeEnvironment.getApplication());
		AssetsDatabaseManager m = AssetsDatabaseManager.getAssetsDatabaseManager();
		SQLiteDatabase db = m.getDatabase("city.db", "1");
		assertEquals("Beijing", DatabaseUtils.stringForQuery(db, "SELECT name FROM city", null));
		assertSame(db, m.getDatabase("city.db", "1"));
		db.execSQL("INSERT INTO city VALUES ('Shanghai')");
		assertTrue(m.closeDatabase("city.db"));
		assertFalse(db.isOpen());
		db = m.getDatabase("city.db", "1");
		// The inserted row survives closing and reopening under version "1", so no new copy was
		// made.
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "city"));
		AssetsDatabaseManager.closeAllDatabase();
		assertFalse(db.isOpen());
		db = m.getDatabase("city.db", "2");
		// Version "2" brings back the one-row asset copy.
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "city"));
		// The manager is static, so this leaves nothing open for the next test.
		AssetsDatabaseManager.closeAllDatabase();
	}

	@Test
	public void aNewVersionRecopiesEveryDatabase() {
		AssetsDatabaseManager.initManager(RuntimeEnvironment.getApplication());
		AssetsDatabaseManager m = AssetsDatabaseManager.getAssetsDatabaseManager();
		m.getDatabase("city.db", "1").execSQL("INSERT INTO city VALUES ('Shanghai')");
		m.getDatabase("town.db", "1").execSQL("INSERT INTO city VALUES ('Shanghai')");
		AssetsDatabaseManager.closeAllDatabase();
		assertEquals(1, DatabaseUtils.queryNumEntries(m.getDatabase("city.db", "2"), "city"));
		// Both databases were changed under version "1", and both come back with the asset's
		// single row under version "2".
		assertEquals(1, DatabaseUtils.queryNumEntries(m.getDatabase("town.db", "2"), "city"));
		AssetsDatabaseManager.closeAllDatabase();
	}
}
