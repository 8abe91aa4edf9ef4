/*
 * Lazily created singleton that owns one SQLite database file in the app's files directory, with a
 * single messages table, plus a small SharedPreferences key-value store. The database opens in the
 * constructor. Callers check isDbUpgrade and run dbUpgrade to create the table before using the
 * message methods. Synchronized methods and the synchronized(mLocalStore) blocks share one lock,
 * because the singleton is the only instance.
 */
package com.brarovik;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public final class LocalStore {
  public static final String DB_NAME = "localstore.db";
  public static final String TABLE_MESSAGES = "messages";
  /**
   * Schema version kept in the database; dbUpgrade creates the table when the stored version is
   * below 1 and then stores this value.
   */
  private static final int DB_VERSION = 1;
  private static LocalStore mLocalStore = null;
  private SQLiteDatabase mDatabase = null;
  private String mDbDir;

  private LocalStore() {
    mDbDir = MainApplication.getContext().getFilesDir().getAbsolutePath() + "/";
    openDatabase();
  }

  public static synchronized LocalStore instance() {
    if (mLocalStore == null) {
      mLocalStore = new LocalStore();
    }

    return mLocalStore;
  }

  private void openDatabase() {
    SQLiteDatabase db = null;

    try {
      String fileName = mDbDir + DB_NAME;
      Context context = MainApplication.getContext();

      db = context.openOrCreateDatabase(fileName, Context.MODE_PRIVATE, null);
    } catch (SQLiteException ex) {
      // On failure mDatabase stays null, and every data method dereferences it.
      Log.e("", "openDataBase Exception");
    }

    if (db != null) {
      mDatabase = db;
    }
  }

  public void closeDatabase() {
    synchronized (mLocalStore) {
      if (mDatabase != null) {
        mDatabase.close();
      }
    }
  }

  /**
   * Returns the new row id, or -1 on error, as SQLiteDatabase.insert does.
   */
  public synchronized long insert(String table, String nullColumnHack, ContentValues values) {
    return mDatabase.insert(table, nullColumnHack, values);
  }

  public synchronized Cursor query(String table, String[] columns, String selection,
                                   String[] selectionArgs, String groupBy, String having,
                                   String orderBy) {
    return mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
  }

  public synchronized int delete(String table, String whereClause, String[] whereArgs) {
    return mDatabase.delete(table, whereClause, whereArgs);
  }

  public synchronized SQLiteDatabase getDatabase() {
    return mDatabase;
  }

  public Boolean isDbUpgrade() {
    return mDatabase.getVersion() < DB_VERSION;
  }

  public void dbUpgrade() {
    synchronized (mLocalStore) {
      if (mDatabase.getVersion() < 1) {
        // Drops any existing messages table before creating it, so upgrading from version 0
        // discards old rows.
        mDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        mDatabase.execSQL("CREATE TABLE " + TABLE_MESSAGES + " (_id INTEGER PRIMARY KEY, msg TEXT)");
        mDatabase.setVersion(DB_VERSION);
      }
    }
  }

  public Long insertMessage(String message) {
    ContentValues initialValues = new ContentValues();
    initialValues.put("msg", message);

    return insert(TABLE_MESSAGES, null, initialValues);
  }

  public void clearMessage() {
    delete(TABLE_MESSAGES, null, null);
  }

  public Cursor getMessages() {
    // Newest first, ordered by descending _id.
    return query(TABLE_MESSAGES, null, null, null, null, null, "_id DESC");
  }

  public int getMessageCount()  {
    Cursor cursor = getMessages();
    int count = 0;

    // An empty table makes moveToFirst false, so the count stays 0.
    if (cursor != null && cursor.moveToFirst()) {
      count = cursor.getCount();
    }
    if (cursor != null) {
      cursor.close();
    }

    return count;
  }

  public void saveData(String key, String value) {
    // Both preference methods use the same "freeRun" file; commit writes synchronously.
    SharedPreferences settings = MainApplication.getContext().getSharedPreferences("freeRun", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

    editor.putString(key, value);
    editor.commit();
  }

  public String getData(String key) {
    SharedPreferences settings = MainApplication.getContext().getSharedPreferences("freeRun", Context.MODE_PRIVATE);

    // A missing key reads as an empty string.
    return settings.getString(key, "");
  }
}
