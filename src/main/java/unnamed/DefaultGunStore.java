/*
 * Keeps a table of reference guns filled from a bundled CSV asset and answers lookups against it.
 * loadDefaults empties or creates default_guns, parses every CSV row into a Gun through
 * readDefaults, and inserts each one, storing the unit as its enum ordinal. The instance queries
 * then read that table through the shared GunDatabase: findGun matches a manufacturer and model
 * and rebuilds the full row through loadGun, modelsFor lists models, and actions returns the
 * distinct actions. A preference records which app version code last loaded the data.
 */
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

public class DefaultGunStore {

  private static DefaultGunStore instance;

  private DefaultGunStore() {

  }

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
      // The header row is skipped by the CSVReader's skip-lines argument of 1; if opening or
      // parsing the asset fails, the warning is logged and v stays empty, so no guns are returned.
      CSVReader reader = new CSVReader(r, ',', '"', 1);

      v = reader.readAll();
      reader.close();
    } catch (IOException e) {
      Log.w("GunSafe", e);
    }

    List<Gun> items = new ArrayList<>();

    int count = 0;
    for (String data[] : v) {
      try {
        Gun gun = new Gun();
        // Ids are the row positions as strings, "0", "1", and so on; the counter advances before
        // any later column can fail, so a rejected row still uses up its id and the next row gets
        // the following number.
        gun.setId("" + (count++));
        gun.setManufacturer(data[0]);
        gun.setModel(data[1]);
        gun.setCaliber(data[2]);
        gun.setSecondaryCaliber(data[3]);
        gun.setType(data[4]);
        // An empty scale keeps the Gun default; an empty unit means inches.
        if (!data[5].isEmpty()) {
          gun.setBarrelLength(Float.valueOf(data[5]));
        }
        if (!data[6].isEmpty()) {
          gun.setUnit(Gun.Unit.fromString(data[6].trim()));
        } else {
          gun.setUnit(Gun.Unit.INCHES);
        }
        gun.setFinish(data[7]);
        gun.setAction(data[8]);

        items.add(gun);
      } catch (Exception e) {
        // A row with fewer than nine fields, or a barrel length that Float.valueOf cannot parse,
        // throws inside the loop, and only that row is logged and dropped.
        Log.w("GunSafe", "Error defaulting gun data", e);
      }
    }

    return items;
  }

  public static void createTable(Context context, SQLiteDatabase db) {
    db.execSQL("CREATE TABLE default_guns (_id TEXT PRIMARY KEY , manufacturer TEXT,type TEXT,action TEXT,caliber TEXT,secondary_caliber TEXT,value TEXT,model TEXT,finish TEXT, barrel_length REAL,units INTEGER);");
    loadDefaults(context, db);
  }

  public static void upgradeTable(Context context, SQLiteDatabase db, int oldVersion,
      int newVersion) {
  }

  private static boolean tableExists(String tableName, SQLiteDatabase mDatabase) {
    // Looks the name up in sqlite_master, the SQLite catalog; any matching row means the table
    // exists, and a null cursor counts as absent.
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
    // Reads only the first row, returning null when no row has this id.
    Cursor c = GunDatabase.getInstance().openReadable().query("default_guns", null, "_id = ?",
        new String[]{id}, null, null, "_id", null);
    Gun gun = null;
    if (c.moveToFirst()) {
      gun = new Gun();
      gun.setId(c.getString(c.getColumnIndex("_id")));
      gun.setManufacturer(c.getString(c.getColumnIndex("manufacturer")));
      gun.setModel(c.getString(c.getColumnIndex("model")));
      gun.setAction(c.getString(c.getColumnIndex("action")));
      gun.setCaliber(c.getString(c.getColumnIndex("caliber")));
      gun.setSecondaryCaliber(c.getString(c.getColumnIndex("secondary_caliber")));
      gun.setType(c.getString(c.getColumnIndex("type")));
      gun.setValue(c.getString(c.getColumnIndex("value")));
      gun.setFinish(c.getString(c.getColumnIndex("finish")));
      gun.setBarrelLength(c.getFloat(c.getColumnIndex("barrel_length")));
      // units holds the enum ordinal, so reordering Gun.Unit changes the meaning of
      // stored rows.
      gun.setUnit(Gun.Unit.values()[c.getInt(c.getColumnIndex("units"))]);
    }
    c.close();
    return gun;
  }

  static void reloadDefaults(Context context, SQLiteDatabase db) {
    loadDefaults(context, db);
  }

  private static void loadDefaults(Context context, SQLiteDatabase db) {
    // read the shared pref to see if we're new.

    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    final String loadedVersionKey = "LOADED_GUN_DEFAULTS_FILE_FOR_VERSION";
    // Integer.MIN_VALUE doubles as the "never loaded" default; if the package lookup fails,
    // current becomes Integer.MAX_VALUE instead.
    int current = Integer.MIN_VALUE;
    int loaded = p.getInt(loadedVersionKey, current);
    try {
      PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      current = pinfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      Log.w("GunSafe", "Could not determine package.", e);
      current = Integer.MAX_VALUE;
    }

    // Records the current version code when it differs from the stored one or the table is
    // missing; in either branch the steps below still clear or create the table and reinsert every
    // row.
    if (loaded != current || !tableExists("default_guns", db)) {
      Log.i("GunSafe", "Loading default data for current version");
      p.edit().putInt(loadedVersionKey, current).apply();
    } else {
      Log.i("GunSafe", "Already loaded default data for current version");
    }

    if (tableExists("default_guns", db)) {
      db.delete("default_guns", null, null);
    } else {
      db.execSQL("CREATE TABLE default_guns (_id TEXT PRIMARY KEY , manufacturer TEXT,type TEXT,action TEXT,caliber TEXT,secondary_caliber TEXT,value TEXT,model TEXT,finish TEXT, barrel_length REAL,units INTEGER);");
    }

    Collection<Gun> devices = readDefaults(context);
    for (Gun gun : devices) {
      ContentValues v = new ContentValues();
      v.clear();
      v.put("_id", gun.getId());
      v.put("model", gun.getModel());
      v.put("manufacturer", gun.getManufacturer());
      v.put("action", gun.getAction());
      v.put("caliber", gun.getCaliber());
      v.put("secondary_caliber", gun.getSecondaryCaliber());
      v.put("type", gun.getType());
      v.put("value", gun.getValue());
      v.put("barrel_length", gun.getBarrelLength());
      v.put("units", gun.getUnit().ordinal());
      v.put("finish", gun.getFinish());
      db.insert("default_guns", null, v);
    }
  }

  public Gun findGun(String manufacturer, String model) {
    // LIKE without wildcards matches the whole string ignoring ASCII case, so "glock" finds
    // "Glock"; only the first match is used, and its id is reloaded through loadGun to fill every
    // field.
    Cursor c = GunDatabase.getInstance().openReadable().query(
        "default_guns",
        null,
        "manufacturer like ? AND model like ?",
        new String[]{manufacturer, model}, null, null, null, null);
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

  String[] modelsFor(String manufacturer) {
    // Returns one entry per matching row, sorted by model, so duplicate models appear more than
    // once; an unknown manufacturer yields an empty array.
    Cursor c = GunDatabase.getInstance().openReadable().query(
        "default_guns",
        null,
        "manufacturer like ?",
        new String[]{manufacturer},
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
    // No fixed extras are merged, so only distinct non-empty actions stored in the table come
    // back, in natural order.
    return DistinctQueries.distinctWithExtra(new String[0], "default_guns", "action");
  }

}
