package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Class to handle identification persistence, including complexity around gun buyers/sellers.
 */
public class IdentificationStore {

  /**
   * Stored in the log's role column via name(), so renaming a constant orphans the rows already
   * saved under the old name.
   */
  public enum Role {BUYER, SELLER}

  private static String[] NONE = new String[0];
  /**
   * kindsWith binary-searches this list case-insensitively, so these entries must stay sorted in
   * that order.
   */
  private static String[] KINDS = new String[]{
      "City, State, Zip",
      "Driver's License Number",
      "Permit Number"
  };

  /**
   * Load identification for a particular gun and role
   */
  public static Identification findByGunAndRole(String gunId, Role role) {
    // Null when no log row matches; if several rows match, only the first is used. The name comes
    // from the identification table via id_id, while kind and value come from this gun's own log
    // row.
    Cursor c = GunDatabase.getInstance().openReadable().query(
        "identification_log",
        null,
        "gun_id = ? AND role = ?",
        new String[]{gunId, role.name()},
        null,
        null,
        null,
        null);
    Identification i = null;
    if (c.moveToFirst()) {
      i = new Identification();
      String id = c.getString(c.getColumnIndex("id_id"));
      // fill in name in Identification object from the identification table
      i.setName(loadById(id).getName());
      i.setIdKind(c.getString(c.getColumnIndex("kind")));
      i.setIdValue(c.getString(c.getColumnIndex("value")));
    }
    c.close();
    return i;
  }

  /**
   * See if there's an identification id in the database that's associated with the buyer/seller and
   * matches the given name for this role
   */
  public static Identification resolveIdentification(String buyerSellerName, String gunId,
      Role role) {
    Identification i = null;
    // Exact match first, then a LIKE match, which ignores ASCII case and treats % and _ in the
    // name as wildcards.
    String identificationId = findIdByExactName(buyerSellerName);
    if (identificationId == null) {
      identificationId = findIdByName(buyerSellerName);
    }

    if (identificationId != null) {
      // found something. see if we should bother reporting
      Identification item = findByGunAndRole(gunId, role);
      // If nothing is logged for this gun and role, or it names someone else, the matched person's
      // stored record is returned; otherwise the gun-specific kind and value are kept.
      if (item == null || !item.getName().equalsIgnoreCase(buyerSellerName)) {
        // give this guy a try
        i = loadById(identificationId);
      } else {
        i = item;
      }
    }

    return i;
  }

  /**
   * Save the given identification into the database and associate it with the given gun and
   * role.
   */
  public static String saveIdentification(Identification i, String gunId, Role role) {
    // Reuses the row whose name matches exactly, case-sensitively; otherwise a random UUID key is
    // inserted, so "Smith" and "smith" become two identification rows.
    String identificationId = findIdByExactName(i.getName());
    boolean insert = false;
    if (identificationId == null) {
      identificationId = UUID.randomUUID().toString();
      insert = true;
    }
    ContentValues v = new ContentValues();
    // Both tables change in one transaction; if an exception skips setTransactionSuccessful,
    // endTransaction rolls both writes back.
    GunDatabase.getInstance().openWritable().beginTransaction();
    try {
      // sub values for the identification table
      v.clear();
      v.put("_id", identificationId);
      v.put("name", i.getName());
      v.put("kind", i.getIdKind());
      v.put("value", i.getIdValue());

      if (insert) {
        GunDatabase.getInstance().openWritable().insert("identification", null, v);
      } else {
        GunDatabase.getInstance().openWritable().update(
            "identification",
            v,
            "_id = ?",
            new String[]{identificationId});
      }

      // sub values for id_log
      v.clear();
      v.put("id_id", identificationId);
      v.put("gun_id", gunId);
      v.put("role", role.name());
      v.put("kind", i.getIdKind());
      v.put("value", i.getIdValue());
      // At most one log row per gun and role is kept here: it is updated when present, inserted
      // otherwise.
      if (findByGunAndRole(gunId, role) == null) {
        GunDatabase.getInstance().openWritable().insert("identification_log", null, v);
      } else {
        GunDatabase.getInstance().openWritable().update(
            "identification_log",
            v,
            "gun_id = ? AND role = ?",
            new String[]{gunId, role.name()});
      }
      GunDatabase.getInstance().openWritable().setTransactionSuccessful();
    } finally {
      GunDatabase.getInstance().openWritable().endTransaction();
    }
    // Returns the identification key, whether new or reused.
    return identificationId;
  }

  /**
   * Get a reference to the identification associated with the given name
   */
  public static String findIdByName(String name) {
    String result = null;
    // The name is used as the LIKE pattern; without wildcards it matches ignoring ASCII case. Null
    // when nothing matches; the first row otherwise.
    Cursor c = GunDatabase.getInstance().openReadable().query(
        "identification",
        new String[]{"_id", "name"},
        "name like ?",
        new String[]{name},
        null,
        null,
        null,
        null);
    try {
      if (c.moveToNext()) {
        result = c.getString(c.getColumnIndex("_id"));
      }
    } finally {
      c.close();
    }
    return result;
  }

  /**
   * Loads the last known information for this one particular buyer or seller.
   */
  public static String lookupValue(String buyerSellerName, String idKind, String id, Role role) {
    String value = "";
    // Empty kind or name gives "" rather than null; a null argument throws.
    if (idKind.isEmpty()) {
      // shortcut. no use to lookup if we don't know the kind
      return "";
    }
    if (buyerSellerName.isEmpty()) {
      return "";
    }

    // first load from id_log
    Identification i = findByGunAndRole(id, role);
    // The gun's own log row is used only when both name and kind match, ignoring case.
    if (i != null && i.getName().equalsIgnoreCase(buyerSellerName) && i.getIdKind()
        .equalsIgnoreCase(idKind)) {
      // handy -- use this
      return i.getIdValue();
    }

    // didn't find it that way. find the id and use that to look up the logged values
    String identificationId = findIdByName(buyerSellerName);
    if (identificationId != null) {
      // query the id_log
      Cursor c = GunDatabase.getInstance().openReadable().query(
          "identification_log",
          null,
          "kind = ? AND id_id = ?",
          new String[]{idKind, identificationId},
          null,
          null,
          null,
          null);
      try {
        // Every log row for this person and kind is scanned, and later qualifying rows overwrite
        // earlier ones. The query has no ORDER BY, so which row wins follows SQLite's return
        // order; "" when none qualifies.
        while (c.moveToNext()) {
          String gunId = c.getString(c.getColumnIndex("gun_id"));
          Gun g = GunRepository.getInstance().getGun(gunId);
          // Any release date above Long.MIN_VALUE counts as set.
          if (g.getSaleDate() > Long.MIN_VALUE) {
            // keep the value of the last logged gun that has a date set
            value = c.getString(c.getColumnIndex("value"));
          }
        }
      } finally {
        c.close();
      }
    }

    return value;
  }

  /**
   * Fresh-install schema; upgradeTables must end with the same tables.
   */
  public static void createTables(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE identification (_id TEXT PRIMARY KEY , name TEXT,kind TEXT,value TEXT);");
    db.execSQL("CREATE TABLE identification_log (id_id TEXT,gun_id TEXT,role TEXT,kind TEXT,value TEXT);");
  }

  public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Each step is keyed to the version that introduced its table, so an upgrade from any older
    // version creates only what is missing.
    if (oldVersion < 11) {
      db.execSQL("CREATE TABLE identification (_id TEXT PRIMARY KEY , name TEXT,kind TEXT,value TEXT);");
    }
    if (oldVersion < 13) {
      db.execSQL(
          "CREATE TABLE identification_log (id_id TEXT,gun_id TEXT,role TEXT,kind TEXT,value TEXT);");
    }
  }

  /**
   * Distinct stored names, sorted, with no built-in extras.
   */
  public static String[] names() {
    return DistinctQueries.distinctWithExtra(
        NONE,
        "identification",
        "name");
  }

  /**
   * Load a specific identification. This call does not consider the context of any particular gun
   */
  public static Identification loadById(String id) {
    // just look it up by id
    Cursor c = GunDatabase.getInstance().openReadable().query("identification",
        null,
        "_id = ?",
        new String[]{id},
        null,
        null,
        "_id",
        null);
    // Stays null when no row has this key; findByGunAndRole dereferences the result, so a logged
    // id_id must exist here.
    Identification i = null;
    if (c.moveToFirst()) {
      i = new Identification();
      i.setName(c.getString(c.getColumnIndex("name")));
      i.setIdKind(c.getString(c.getColumnIndex("kind")));
      i.setIdValue(c.getString(c.getColumnIndex("value")));
    }
    c.close();
    return i;
  }

  public static String[] kinds() {
    // Built-in kinds merged with every kind ever logged.
    return DistinctQueries.distinctWithExtra(KINDS, "identification_log", "kind");
  }

  /**
   * Deletes all logged identification for a gun.
   */
  public static int deleteLogsForGun(String gunId) {
    // Returns the number of log rows deleted; the identification rows themselves are kept.
    return GunDatabase.getInstance().openWritable().delete(
        "identification_log",
        "gun_id =?",
        new String[]{gunId});
  }

  /**
   * Fetch the Seller identification associated with a the latest known Gun.
   */
  public static Identification getSeller() {
    return loadLatestParty("seller_id");

  }

  /**
   * Fetch the Buyer identification associated with a the latest known Gun.
   */
  public static Identification getBuyer() {
    return loadLatestParty("buyer_id");
  }

  public static String[] kindsWith(String current) {
    List<String> idKinds = new ArrayList<>(Arrays.asList(KINDS));
    // A negative result encodes the insertion point, and ~ins recovers it. For example, "Other"
    // gives -3 and is inserted at index 2, before "Permit Number", so an unlogged current kind
    // still appears.
    int ins = Collections.binarySearch(idKinds, current, String.CASE_INSENSITIVE_ORDER);
    if (ins < 0) {
      idKinds.add(~ins, current);
    }

    return DistinctQueries.distinctWithExtra(
        idKinds.toArray(new String[idKinds.size()]),
        "identification_log",
        "kind");
  }

  /**
   * Case-sensitive equality; null when nothing matches.
   */
  private static String findIdByExactName(String name) {
    Cursor c = GunDatabase.getInstance().openReadable().query(
        "identification",
        new String[]{"_id", "name"},
        "name = ?",
        new String[]{name},
        null,
        null,
        null,
        null);
    try {
      if (c.moveToNext()) {
        return c.getString(c.getColumnIndex("_id"));
      }
    } finally {
      c.close();
    }
    return null;
  }

  /**
   * Loading the last known information for the given seller or buyer.
   */
  private static Identification loadLatestParty(String column) {
    // Only the gun with the latest sold_date is considered (SQLite sorts NULL last under DESC). If
    // that gun's column is null, the result is null even when older guns have a party.
    Cursor c = GunDatabase.getInstance().openReadable().query(
        "guns",
        null,
        null,
        null,
        null,
        null,
        "sold_date DESC", "1");
    String id = null;
    if (c.moveToNext()) {
      id = c.getString(c.getColumnIndex(column));
    }
    Identification i = null;
    if (id != null) {
      // found them. load up the identification
      i = loadById(id);
    }
    c.close();
    return i;
  }

}
