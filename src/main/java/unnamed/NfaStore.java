/*
 * Stores one NFA row per linked record in the nfa_data table of the shared GunDatabase.
 * findByForeign reads the row for a foreign id, and save uses that lookup to choose between
 * inserting a new row and updating the existing one inside a transaction. The table is created
 * fresh, or added when upgrading from a schema version below 17.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Class that manages NFA data for a gun.
 */
public class NfaStore {

  private static NfaStore instance;

  private NfaStore() {
  }

  public static synchronized NfaStore getInstance() {
    if (instance == null) {
      instance = new NfaStore();
    }
    return instance;
  }

  public static void createTable(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE nfa_data (_id TEXT PRIMARY KEY , date INTEGER,stamp_id TEXT,foreign_table TEXT NOT NULL, foreign_id TEXT NOT NULL);");
  }

  public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (oldVersion < 17) {
      db.execSQL("CREATE TABLE nfa_data (_id TEXT PRIMARY KEY , date INTEGER,stamp_id TEXT,foreign_table TEXT NOT NULL, foreign_id TEXT NOT NULL);");
    }
  }

  public NfaItem findByForeign(String foreignTable, String foreignId) {
    NfaItem i = null;
    // Takes the first row by _id among those with this foreign_id; no match logs a message and
    // returns null.
    Cursor c = GunDatabase.getInstance().openReadable().query(
        "nfa_data",
        null,
        "foreign_id = ?",
        new String[]{foreignId},
        null,
        null,
        "_id",
        null);

    try {
      if (c.moveToFirst()) {
          i = new NfaItem();
          i.setDate(c.getLong(c.getColumnIndex("date")));
          i.setId(c.getString(c.getColumnIndex("_id")));
          i.setStampId(c.getString(c.getColumnIndex("stamp_id")));
      } else {
          Log.i("GunSafe", "No item found");
      }
    } finally {
      c.close();
    }
    return i;
  }

  public void save(String foreignTable, String foreignId, NfaItem i) {
    if (i == null) {
      Log.w("GunSafe", "Can't add null nfa item.");
      return;
    }
    ContentValues v = new ContentValues();
    GunDatabase.getInstance().openWritable().beginTransaction();
    boolean insert = false;
    NfaItem prev = findByForeign(foreignTable, foreignId);
    if (prev == null) {
      insert = true;
    }

    try {
      // sub values for the nfa_data table
      v.clear();
      v.put("_id", i.getId());
      v.put("foreign_table", foreignTable);
      v.put("foreign_id", foreignId);
      v.put("stamp_id", i.getStampId());
      v.put("date", i.getDate());
      if (insert) {
        GunDatabase.getInstance().openWritable().insert("nfa_data", null, v);
      } else {
        // An existing row is updated by the item's own _id, so the item must carry the id of the
        // stored row for the update to reach it.
        GunDatabase.getInstance().openWritable().update(
            "nfa_data",
            v,
            "_id = ?",
            new String[]{i.getId()});
      }
      GunDatabase.getInstance().openWritable().setTransactionSuccessful();
    } finally {
      // endTransaction commits only if setTransactionSuccessful ran; an exception from insert or
      // update rolls the write back.
      GunDatabase.getInstance().openWritable().endTransaction();
    }
  }

}
