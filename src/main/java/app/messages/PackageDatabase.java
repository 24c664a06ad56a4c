/*
 * Keeps an SQLite table of scanned packages behind a single process-wide helper, read back as five
 * string columns per row. Callers obtain it via getInstance, then check, add or remove rows with
 * hasPackage, insertEntry, deletePackage and clearAll, and read rows as maps through getAllEntries
 * or getEntries; removeUninstalled prunes rows whose package is no longer installed. Every access
 * goes through getDb, which stores the writable handle in the database field that closeDb closes.
 */
package app.messages;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import common.log.Logger;

import common.text.DecodedStrings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class PackageDatabase extends SQLiteOpenHelper {
	/**
	 * Created on the first getInstance call; later calls return it whatever arguments they pass.
	 */
	public static PackageDatabase instance;
	public SQLiteDatabase database;
	
	/**
	 * getWritableDatabase hands back the open handle or reopens it after closeDb; sharing the
	 * monitor with closeDb keeps a close from interleaving with storing the handle.
	 */
	private synchronized SQLiteDatabase getDb() {
		this.database = getWritableDatabase();
		return this.database;
	}
	
	public PackageDatabase(Context context, String db_name, SQLiteDatabase.CursorFactory factory, int db_version) {
		super(context, db_name, factory, db_version);
	}
	
	/**
	 * The factory argument is not passed on, and the name and version from the first call stay in
	 * effect.
	 */
	public static synchronized PackageDatabase getInstance(Context context, String db_name, SQLiteDatabase.CursorFactory factory, int db_version) {
		if(instance == null) {
			instance = new PackageDatabase(context, db_name, null, db_version);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// Runs only when the database file does not exist yet; with onUpgrade empty, raising the
		// version leaves the schema as it is.
		sqLiteDatabase.execSQL(DecodedStrings.decode(""));
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int before_v, int update_v) {

	}
	
	/**
	 * Walks every returned row comparing column 2 with scanPath and returns true at the first
	 * match; a null scanPath or a null column value throws inside the try, is caught, and ends the
	 * search with false.
	 */
	public boolean hasPackage(String scanPath) {
		SQLiteDatabase db = getDb();
		Cursor cursor = db.rawQuery(DecodedStrings.decode(""), null);
		
		if(cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			try {
				do {
					if(scanPath.equals(cursor.getString(2)) || cursor.getString(2).equals(scanPath)) {
						return true;
					}
				} while (cursor.moveToNext());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on the early return too, so the cursor is closed whether or not a match was
				// found.
				if(!cursor.isClosed()) {
					cursor.close();
				}
			}
		} else if(cursor != null) {
			cursor.close();
		}
		return false;
	}
	
	/** Logs that the app failed its integrity check. */
	public void notifyIntegrityFailure() {
		Logger.log("", DecodedStrings.decode(""));
	}

	/**
	 * Only closes the last stored handle; the next getDb call reopens it.
	 */
	public synchronized void closeDb() {
		if(this.database != null) {
			this.database.close();
		}
	}
	
	public void clearAll() {
		SQLiteDatabase db = getDb();
		db.execSQL(DecodedStrings.decode(""));
	}
	
	public void deletePackage(String pkg) {
		SQLiteDatabase db = getDb();
		// pkg is bound as the single parameter rather than spliced into the SQL text.
		db.execSQL(DecodedStrings.decode("")+ "?" +DecodedStrings.decode(""), new Object[]{pkg});
	}
	
	public void insertEntry(String version, String name, String path, String description) {
		Logger.log("",DecodedStrings.decode("")+name+DecodedStrings.decode("")+path);
		SQLiteDatabase db = getDb();
		
		// Every occurrence of the decoded substring is stripped from path before it is stored.
		if(path.contains(DecodedStrings.decode(""))) {
			path = path.replace(DecodedStrings.decode(""), "");
		}
		
		// The four values are bound to the placeholders in order: version, name, path,
		// description.
		db.execSQL(DecodedStrings.decode("")+ "?" +DecodedStrings.decode("")+ "?" +DecodedStrings.decode("")+ "?" +DecodedStrings.decode("")+ "?" +DecodedStrings.decode(""), new Object[]{version, name, path, description});
	}
	
	/**
	 * Builds one map per row from columns 0 to 4; an empty result gives an empty list, and an
	 * exception mid-loop keeps the rows read so far.
	 */
	public ArrayList getAllEntries() {
		Logger.log("",DecodedStrings.decode(""));
		ArrayList<Map<String, String>> entries = new ArrayList();
		SQLiteDatabase db = this.getDb();
		
		Cursor cursor = db.rawQuery(DecodedStrings.decode(""), null);
		
		if(cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			try {
				do {
					Map<String, String> record = new HashMap();
					
					
					record.put(DecodedStrings.decode(""), cursor.getString(0));
					record.put(DecodedStrings.decode(""), cursor.getString(1));
					record.put(DecodedStrings.decode(""), cursor.getString(2));
					record.put(DecodedStrings.decode(""), cursor.getString(3));
					record.put(DecodedStrings.decode(""), cursor.getString(4));
					
					Logger.log("",DecodedStrings.decode("")+cursor.getString(2)+DecodedStrings.decode("")+cursor.getString(3));
					
					entries.add(record);	
					
				} while (cursor.moveToNext());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(!cursor.isClosed()) {
					cursor.close();
				}
			}
		} else if(cursor != null) {
			cursor.close();
		}
		Logger.log("",DecodedStrings.decode("")+entries.size());
		return entries;
	}
	
	public ArrayList getEntries(int counts) {
		Logger.log("",DecodedStrings.decode(""));
		ArrayList<Map<String, String>> entries = new ArrayList();
		SQLiteDatabase db = this.getDb();
		
		// counts is concatenated into the SQL text; being an int, it can only add digits and a
		// sign.
		Cursor cursor = db.rawQuery(DecodedStrings.decode("")+counts+DecodedStrings.decode(""), null);
		
		if(cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			
			try {
				do {
					Map<String, String> record = new HashMap();
					
					
					record.put(DecodedStrings.decode(""), cursor.getString(0));
					record.put(DecodedStrings.decode(""), cursor.getString(1));
					record.put(DecodedStrings.decode(""), cursor.getString(2));
					record.put(DecodedStrings.decode(""), cursor.getString(3));
					record.put(DecodedStrings.decode(""), cursor.getString(4));
					
					Logger.log("",DecodedStrings.decode("")+cursor.getString(2)+DecodedStrings.decode("")+cursor.getString(3));
					
					entries.add(record);
				} while (cursor.moveToNext());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(!cursor.isClosed()) {
					cursor.close();
				}
			}
		} else if(cursor != null) {
			cursor.close();
		}
		Logger.log("",DecodedStrings.decode("")+entries.size());
		return entries;
	}

	/**
	 * Mutates and returns the same list: every entry whose path lookup throws or returns null has
	 * its row deleted by another field and is removed here.
	 */
	public ArrayList removeUninstalled(PackageManager pkgm, ArrayList apps) {
		Logger.log("", DecodedStrings.decode(""));
		Map<String, String> item = new HashMap();
		for(int i=0; i<apps.size(); i++) {
			item = (Map)apps.get(i);
			String path = item.get(DecodedStrings.decode(""));
			Logger.log("", DecodedStrings.decode("")+path);
			try {
				PackageInfo pinfo = pkgm.getPackageInfo(path, 0);
				if(pinfo == null) {
					throw new Exception();
				}
			} catch (Exception e) {
				this.deletePackage(item.get(DecodedStrings.decode("")));
				// The post-decrement makes the next pass revisit slot i; with [a, b, c] and b
				// uninstalled, b is removed at i = 1, i drops to 0, and the loop then checks c at
				// index 1.
				apps.remove(i--);
			}
		}
		return apps;
	}
}
