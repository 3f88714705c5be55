/*
 * Provides SQLite databases that ship as zipped assets. On the first request for a name, it
 * unpacks "<prefix>.zip" from the assets into the app's databases directory, opens the file
 * read-write and caches the open handle by file name. A SharedPreferences entry for each database
 * file records the app version the copy was made for. A missing or different version, or a missing
 * file, forces a fresh copy. getAssetsDatabaseManager returns null until initManager has run, and
 * the close methods release cached handles.
 */
package com.evdenex.phoneaera;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetsDatabaseManager {
	private static final String TAG = "AssetsDatabaseManager";
	
	/**
	 * The %s is filled with the application's package name by getDatabaseFilePath.
	 */
	private static String DB_PATH = "/data/data/%s/databases";

	private static AssetsDatabaseManager mInstance = null;

	/**
	 * Open handles keyed by the "<prefix>.db" file name; getDatabase fills this map, and
	 * closeDatabase and closeAllDatabase empty it.
	 */
	private Map<String,SQLiteDatabase> databases = new HashMap<String,SQLiteDatabase>();

	private Context mContext = null;
	
	private AssetsDatabaseManager(Context context) {
		mContext = context;
	}

	/**
	 * Only the first call's context is kept; later calls leave the existing instance unchanged.
	 */
	public static void initManager(Context context) {
		if (mInstance == null) {
			mInstance = new AssetsDatabaseManager(context);
		}
	}

	public static AssetsDatabaseManager getAssetsDatabaseManager() {
		return mInstance;
	}
	
	/**
	 * The extension of dbName is replaced, so "phone.sqlite" is cached as "phone.db" and copied
	 * from the asset "phone.zip". Returns null when there is no context, when the directory cannot
	 * be created or when the copy fails.
	 */
	public SQLiteDatabase getDatabase(String dbName,String appVersion) {
		SQLiteDatabase db = null;
		String dbFileName = getPrefix(dbName) + ".db";
		if (databases.get(dbFileName) != null) {
			Log.i(TAG, String.format("Return a database copy of %s.",
					dbFileName));
			db = databases.get(dbFileName);
		} else {
			if (mContext != null) {
				Log.i(TAG, String.format("Create database %s.", dbFileName));
				String dbDirPath = getDatabaseFilePath();
				String dbFile = getDatabaseFile(dbFileName);
				
				File file = new File(dbFile);
				
				SharedPreferences dbInfo = mContext
						.getSharedPreferences(
								AssetsDatabaseManager.class.toString(),
								Context.MODE_PRIVATE);
				// versionMatch becomes true only when a stored version exists and equals
				// appVersion, so an empty appVersion never matches and forces a copy whenever the
				// handle is not cached.
				boolean versionMatch = false;
				String oldVersion = dbInfo
						.getString(dbFileName, "");
				if (!oldVersion.equals(""))
				{
					if(oldVersion.equals(appVersion))
						versionMatch = true;
				}
				if(!versionMatch||!file.exists())
				{
					File dirFile = new File(dbDirPath);
					boolean isDirectoryCreated = dirFile.exists();
					if (!isDirectoryCreated) {
						isDirectoryCreated = dirFile.mkdirs();
						if (!isDirectoryCreated) {
							Log.i(TAG, "Create \"" + dbDirPath + "\" failed!");
							return db;
						}
					}
					boolean isFileCreated = copyAssetsToFilesystem(dbFileName,
							dbFile);
					if (!isFileCreated) {
						Log.i(TAG, String.format("Copy %s to %s failed!", dbFileName, dbFile));
						return db;
					}else
					{
						// The version is stored only after a successful copy, so a failed copy is
						// retried on the next call.
						dbInfo.edit().putString(dbFileName, appVersion).commit();
					}
				}
				db = SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE);

				if (db != null)
				{
					// Caching after the open lets later calls with the same name reuse this handle
					// instead of reopening the file.
					databases.put(dbFileName, db);
				}
			}
		}
		return db;
	}
	
	/**
	 * Keeps the text before the last dot, so "a.b.db" gives "a.b". A name with no dot makes
	 * lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
	 */
	private String getPrefix(String dbName) {
		return dbName.substring(0,dbName.lastIndexOf("."));
	}
	
	private String getDatabaseFilePath() {
		return String.format(DB_PATH, mContext.getApplicationInfo().packageName);
	}

	private String getDatabaseFile(String dbName) {
		return getDatabaseFilePath() +"/"+dbName;
	}

	/**
	 * Returns false after closing the streams on any IOException. Otherwise it returns true, even
	 * when the zip has no entries.
	 */
	private boolean copyAssetsToFilesystem(String dbSrc, String dbDes) {
		Log.i(TAG, "Copy " + dbSrc + " to " + dbDes);
		InputStream istream = null;
		ZipInputStream zin = null;
		OutputStream ostream = null;
		AssetManager am = mContext.getAssets();
		try {
			istream = am.open(getPrefix(dbSrc)+".zip");
			zin = new ZipInputStream(new BufferedInputStream(istream));
			ZipEntry ze = null;
			byte[] buffer = new byte[1024]; 
			while((ze = zin.getNextEntry())!=null)
			{

				Log.i(TAG, "Unzipping " + ze.getName());
				
		        ostream = new FileOutputStream(dbDes);
		         
		        // Copies the current entry in chunks of up to 1024 bytes until read returns -1 at
		        // the end of that entry.
		        while (true) {  
		             int count = zin.read(buffer);  
		             if (count == -1) {  
		                 break;  
		             }    
		             ostream.write(buffer, 0, count);  
		        }
		         
		        ostream.close();  
		        zin.closeEntry();
			}
			zin.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (zin != null) {
					zin.close();
				}
				if (ostream != null) {
					ostream.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}
		return true;
	}

	/**
	 * The key must be the "<prefix>.db" form built by getDatabase, not the name passed to it.
	 * Returns false when no handle is cached under that key.
	 */
	public boolean closeDatabase(String dbfile) {
		boolean ret = false;
		if (databases.get(dbfile) != null) {
			SQLiteDatabase db = databases.get(dbfile);
			db.close();
			databases.remove(dbfile);
			ret = true;
		}
		return ret;
	}

	/**
	 * Does nothing if initManager never ran. Clearing the map makes later getDatabase calls reopen
	 * their files.
	 */
	public static void closeAllDatabase() {
		Log.i(TAG,"closeAllDatabases.");
		if (mInstance != null) {
			for (SQLiteDatabase db : mInstance.databases.values()) {
				if (db != null) {
					db.close();
				}
			}
			mInstance.databases.clear();
		}
	}
}
