/*
 * Stores the app's saved devices, doorbell visit records and settings in a local SQLite file,
 * creating the three tables the first time the file is opened. Each write method follows the same
 * path: it fills a ContentValues, opens a writable database, runs one insert, update or delete
 * keyed by the _id column, and closes it. A visit snapshot is written as PNG bytes, and
 * getBitmapFromByteArray turns such bytes back into a Bitmap. The settings row is added once by
 * addEalinkSound, and its returned id is what updateEalinkSound and updateEalinkWifi take
 * afterwards.
 */
package appteam;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * The app's database: saved devices, doorbell visit records and the settings row.
 */
public class DatabaseManager extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper compares DB_VERSION with the version stored in the file, and calls
	 * onUpgrade when the stored version is lower.
	 */
	private static final String DB_NAME = "doorphone.db";
	private static final int DB_VERSION = 1;

	public static final String TABLE_DEVICE = "device";
	public static final String TABLE_VISIT_RECORD = "Ealink_visit_record";
	/**
	 * Holds the settings row: the chosen tone's path and name, and the WIFI flag.
	 */
	public static final String TABLE_SOUND = "Ealink_sound";

	/** 1 while MainActivity is in front, else 0 */
	public static int n_mainActivity_Status = 0;

	/**
	 * Nothing is opened here; the file is created or opened on the first getWritableDatabase call.
	 */
	public DatabaseManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not yet exist. The AUTOINCREMENT _id of each table
		// is the db_id that the update and remove methods match on.
		db.execSQL("CREATE TABLE " + TABLE_DEVICE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_uid TEXT, "
				+ "dev_nickname TEXT, dev_name TEXT, dev_pwd TEXT, view_acc TEXT, view_pwd TEXT, "
				+ "event_notification INTEGER, camera_channel INTEGER, time_sync INTEGER)");
		// snapshot holds the PNG bytes from getByteArrayFromBitmap, or NULL; time is stored
		// exactly as the caller's text.
		db.execSQL("CREATE TABLE " + TABLE_VISIT_RECORD + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_uid TEXT, "
				+ "snapshot BLOB, time TEXT)");
		// WIFI is a TEXT column, so updateEalinkWifi stores the int as text; for example, 0 is
		// stored as "0".
		db.execSQL("CREATE TABLE " + TABLE_SOUND + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, "
				+ "sound TEXT, WIFI TEXT)");
	}

	/**
	 * Nothing runs here, so raising DB_VERSION leaves the existing tables and rows as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Overwrites all nine columns of the row whose _id equals db_id; channel goes into
	 * camera_channel. If no row matches, nothing changes and no error is raised.
	 */
	public void updateDeviceInfoByDBID(long db_id, String dev_uid, String dev_nickname, String dev_name,
			String dev_pwd, String view_acc, String view_pwd, int event_notification, int channel, int time_sync) {
		ContentValues values = new ContentValues();
		values.put("dev_uid", dev_uid);
		values.put("dev_nickname", dev_nickname);
		values.put("dev_name", dev_name);
		values.put("dev_pwd", dev_pwd);
		values.put("view_acc", view_acc);
		values.put("view_pwd", view_pwd);
		values.put("event_notification", event_notification);
		values.put("camera_channel", channel);
		values.put("time_sync", time_sync);
		SQLiteDatabase db = getWritableDatabase();
		// The id is passed as a bound selection argument, not pasted into the WHERE text.
		db.update(TABLE_DEVICE, values, "_id = ?", new String[] { String.valueOf(db_id) });
		db.close();
	}

	/**
	 * Deletes at most one row, because _id is the primary key; an unknown id deletes nothing.
	 */
	public void removeDeviceByDBID(long db_id) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_DEVICE, "_id = ?", new String[] { String.valueOf(db_id) });
		db.close();
	}

	/**
	 * Returns the new row's _id, or -1 when SQLiteDatabase.insert fails.
	 */
	public long addEalinkVisitRecord(String dev_uid, Bitmap snapshot, String time) {
		ContentValues values = new ContentValues();
		values.put("dev_uid", dev_uid);
		// A null snapshot stores NULL without compressing anything.
		values.put("snapshot", snapshot == null ? null : getByteArrayFromBitmap(snapshot));
		values.put("time", time);
		SQLiteDatabase db = getWritableDatabase();
		long id = db.insert(TABLE_VISIT_RECORD, null, values);
		db.close();
		return id;
	}

	public void removeEalinkRecordBydbid(long db_id) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_VISIT_RECORD, "_id = ?", new String[] { String.valueOf(db_id) });
		db.close();
	}

	/** Adds the default settings row: no tone chosen, Wi-Fi on. */
	public long addEalinkSound() {
		// path and sound start as empty strings rather than NULL, and WIFI starts as "1".
		ContentValues values = new ContentValues();
		values.put("path", "");
		values.put("sound", "");
		values.put("WIFI", "1");
		SQLiteDatabase db = getWritableDatabase();
		long id = db.insert(TABLE_SOUND, null, values);
		db.close();
		return id;
	}

	/**
	 * Changes only path and sound; WIFI keeps its value.
	 */
	public void updateEalinkSound(long db_id, String path, String sound) {
		ContentValues values = new ContentValues();
		values.put("path", path);
		values.put("sound", sound);
		SQLiteDatabase db = getWritableDatabase();
		db.update(TABLE_SOUND, values, "_id = ?", new String[] { String.valueOf(db_id) });
		db.close();
	}

	/**
	 * Changes only WIFI; path and sound keep their values.
	 */
	public void updateEalinkWifi(long db_id, int wifi) {
		ContentValues values = new ContentValues();
		values.put("WIFI", String.valueOf(wifi));
		SQLiteDatabase db = getWritableDatabase();
		db.update(TABLE_SOUND, values, "_id = ?", new String[] { String.valueOf(db_id) });
		db.close();
	}

	/**
	 * BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image.
	 */
	public static Bitmap getBitmapFromByteArray(byte[] byts) {
		return BitmapFactory.decodeByteArray(byts, 0, byts.length);
	}

	/**
	 * PNG is lossless, so Bitmap.compress ignores the quality of 100 for it.
	 */
	private static byte[] getByteArrayFromBitmap(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		return bos.toByteArray();
	}
}
