package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Catalogue of default guns, loaded from a bundled CSV asset into default_guns.
 */
public class DefaultGunStore {

  private static DefaultGunStore instance;

  private DefaultGunStore() {

  }

  /**
   * synchronized, so concurrent first calls create only one instance.
   */
  public static synchronized DefaultGunStore getInstance() {
    if (instance == null) {
      instance = new DefaultGunStore();
    }
    return instance;
  }

  /**
   * read the gun defaults to prepopulate with all the default guns.
   */
  @SuppressWarnings("deprecation")
  private static Collection<Gun> readDefaults(Context c) {
    Reader r;
    List<String[]> v = Collections.emptyList();
    try {
      r = new InputStreamReader(c.getAssets().open("DefaultGunData.csv"));
      // Comma separator, double-quote quoting, and the first (header) line skipped.
      CSVReader reader = new CSVReader(r, ',', '"', 1);

      // If the asset cannot be read, v stays empty and no defaults load; the IOException is only
      // logged.
      v = reader.readAll();
      reader.close();
    } catch (IOException e) {
      Log.w("GunSafe", e);
    }

    List<Gun> items = new ArrayList<>();

    int count = 0;
    for (String data[] : v) {
      // A short or unparsable row is logged and skipped, and the remaining rows still load.
      try {
        Gun d = new Gun();
        // count advances before the row is parsed, so a skipped row leaves a gap in the ids: "0",
        // "1", "3".
        d.setId("" + (count++));
        d.setManufacturer(data[0]);
        d.setModel(data[1]);
        d.setCaliber(data[2]);
        d.setSecondaryCaliber(data[3]);
        d.setType(data[4]);
        // An empty scale keeps the Gun default; an empty unit means inches.
        if (!data[5].isEmpty()) {
          d.setBarrelLength(Float.valueOf(data[5]));
        }
        if (!data[6].isEmpty()) {
          d.setUnit(Gun.Unit.fromString(data[6].trim()));
        } else {
          d.setUnit(Gun.Unit.INCHES);
        }
        d.setFinish(data[7]);
        d.setAction(data[8]);

        items.add(d);
      } catch (Exception e) {
        Log.w("GunSafe", "Error defaulting gun data", e);
      }
    }

    return items;
  }

  public static void createTable(Context context, SQLiteDatabase db) {
    // This DDL also appears in loadDefaults; the two must stay identical.
    db.execSQL("CREATE TABLE default_guns (_id TEXT PRIMARY KEY , manufacturer TEXT,type TEXT,action TEXT,caliber TEXT,secondary_caliber TEXT,value TEXT,model TEXT,finish TEXT, barrel_length REAL,units INTEGER);");
    loadDefaults(context, db);
  }

  public static void upgradeTable(Context context, SQLiteDatabase db, int oldVersion,
      int newVersion) {
  }

  /**
   * The table name is concatenated into the SQL literal, so pass only fixed names.
   */
  private static boolean tableExists(String tableName, SQLiteDatabase mDatabase) {
    Cursor cursor = mDatabase.rawQuery(
        "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'",
        null);
    if (cursor != null) {
      try {
        if (cursor.getCount() > 0) {
          return true;
        }
      } finally {
        cursor.close();
      }
    }
    return false;
  }

  private Gun loadGun(String id) {
    Cursor c = GunDatabase.getInstance().openReadable().query("default_guns", null, "_id = ?",
        new String[]{id}, null, null, "_id", null);
    Gun d = null;
    if (c.moveToFirst()) {
      d = new Gun();
      d.setId(c.getString(c.getColumnIndex("_id")));
      d.setManufacturer(c.getString(c.getColumnIndex("manufacturer")));
      d.setModel(c.getString(c.getColumnIndex("model")));
      d.setAction(c.getString(c.getColumnIndex("action")));
      d.setCaliber(c.getString(c.getColumnIndex("caliber")));
      d.setSecondaryCaliber(c.getString(c.getColumnIndex("secondary_caliber")));
      d.setType(c.getString(c.getColumnIndex("type")));
      d.setValue(c.getString(c.getColumnIndex("value")));
      d.setFinish(c.getString(c.getColumnIndex("finish")));
      d.setBarrelLength(c.getFloat(c.getColumnIndex("barrel_length")));
      // units holds the enum ordinal, so reordering Gun.Unit changes the meaning of
      // stored rows.
      d.setUnit(Gun.Unit.values()[c.getInt(c.getColumnIndex("units"))]);
    }
    c.close();
    return d;
  }

  static void reloadDefaults(Context context, SQLiteDatabase db) {
    loadDefaults(context, db);
  }

  private static void loadDefaults(Context context, SQLiteDatabase db) {
    // read the shared pref to see if we're new.

    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    final String LDPREF = "LOADED_GUN_DEFAULTS_FILE_FOR_VERSION";
    // MIN_VALUE marks "never loaded"; if the package lookup fails, current becomes MAX_VALUE.
    int current = Integer.MIN_VALUE;
    int loaded = p.getInt(LDPREF, current);
    try {
      PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      current = pinfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      Log.w("GunSafe", "Could not determine package.", e);
      current = Integer.MAX_VALUE;
    }

    if (loaded != current || !tableExists("default_guns", db)) {
      Log.i("GunSafe", "Loading default data for current version");
      p.edit().putInt(LDPREF, current).apply();
    } else {
      Log.i("GunSafe", "Already loaded default data for current version");
    }

    // Rows are cleared before inserting, so the CSV-position _id values cannot collide with an
    // earlier load.
    if (tableExists("default_guns", db)) {
      db.delete("default_guns", null, null);
    } else {
      db.execSQL("CREATE TABLE default_guns (_id TEXT PRIMARY KEY , manufacturer TEXT,type TEXT,action TEXT,caliber TEXT,secondary_caliber TEXT,value TEXT,model TEXT,finish TEXT, barrel_length REAL,units INTEGER);");
    }

    Collection<Gun> devices = readDefaults(context);
    for (Gun d : devices) {
      ContentValues v = new ContentValues();
      v.clear();
      v.put("_id", d.getId());
      v.put("model", d.getModel());
      v.put("manufacturer", d.getManufacturer());
      v.put("action", d.getAction());
      v.put("caliber", d.getCaliber());
      v.put("secondary_caliber", d.getSecondaryCaliber());
      v.put("type", d.getType());
      v.put("value", d.getValue());
      v.put("barrel_length", d.getBarrelLength());
      v.put("units", d.getUnit().ordinal());
      v.put("finish", d.getFinish());
      db.insert("default_guns", null, v);
    }
  }

  /**
   * LIKE matching ignores ASCII case; the first hit is reloaded through loadGun, and the result is
   * null when nothing matches.
   */
  public Gun findGun(String name, String model) {
    Cursor c = GunDatabase.getInstance().openReadable().query(
        "default_guns",
        null,
        "manufacturer like ? AND model like ?",
        new String[]{name, model}, null, null, null, null);
    try {
      if (c.moveToNext()) {
        String id = c.getString(c.getColumnIndex("_id"));
        return loadGun(id);
      }
    } finally {
      c.close();
    }
    return null;
  }

  /**
   * Sorted by model; duplicates are kept.
   */
  String[] modelsFor(String manufac) {
    Cursor c = GunDatabase.getInstance().openReadable().query(
        "default_guns",
        null,
        "manufacturer like ?",
        new String[]{manufac},
        null,
        null,
        "model",
        null);
    List<String> models = new ArrayList<>();
    while (c.moveToNext()) {
      models.add(c.getString(c.getColumnIndex("model")));
    }
    c.close();
    return models.toArray(new String[models.size()]);
  }

  public String[] actions() {
    return DistinctQueries.distinctWithExtra(new String[0], "default_guns", "action");
  }

}
