/*
 * Reads and writes Location rows in the locations table through the shared GunDatabase.
 * createTable and upgradeTable are static and take the database directly, for schema setup; the
 * other methods run on the single shared instance and reach the database through
 * GunDatabase.getInstance(). Id lists come from GunDatabase.listIds with a SortField clause,
 * getLocation turns one row into a Location, and save first calls getLocation to choose between
 * update and insert.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The locations table. A coordinate of NaN is stored as NULL and read back as NaN.
 */
public class LocationStore {

    private static LocationStore instance;

    /**
     * Synchronized, so two threads calling at once can't each create an instance; the class keeps
     * no other state.
     */
    public static synchronized LocationStore getInstance() {
        if (instance == null) {
            instance = new LocationStore();
        }
        return instance;
    }

    private LocationStore() {
    }

    public static void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS makes a second call do nothing, which lets upgradeTable call it without
        // checking first; _id is the text key that save and getLocation match on.
        db.execSQL("CREATE TABLE IF NOT EXISTS locations (_id TEXT PRIMARY KEY , parent_id TEXT, name TEXT, description TEXT, address_line_1 TEXT, address_line_2 TEXT, city TEXT, state TEXT, country TEXT, latitude REAL, longitude REAL);");
    }

    /**
     * locations was introduced at schema version 28.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from version 27 to any version creates the table; from 28 or later nothing
        // runs.
        if (oldVersion < 28) {
            createTable(db);
        }
    }

    public enum SortField {
        /**
         * The clause is handed unchanged to GunDatabase.listIds; NOCASE sorts "attic" and "Attic"
         * together.
         */
        NAME("name COLLATE NOCASE ASC");

        private final String orderClause;

        SortField(String orderClause) {
            this.orderClause = orderClause;
        }
    }

    public List<String> getSortedIds(SortField field, boolean descending) {
        return getSortedIdsExcept(field, descending, null);
    }

    /**
     * All ids but excludeId (none left out when it is null), in the field's order or its reverse.
     */
    public List<String> getSortedIdsExcept(SortField field, boolean descending, String excludeId) {
        // With excludeId "a1" the selection is "_id != ?" with the argument "a1"; with null both
        // are null and every row is listed. Binding the id as an argument keeps it out of the SQL
        // text.
        return GunDatabase.getInstance().listIds("locations", excludeId == null ? null : "_id != ?",
                excludeId == null ? null : new String[]{excludeId}, field.orderClause, descending);
    }

    /**
     * Null when no row has this id.
     */
    public Location getLocation(String id) {
        Location location = null;
        final Cursor c = GunDatabase.getInstance().openReadable().query("locations", null,
                "_id = ?", new String[]{id}, null, null, null, null);
        try {
            // Only the first matching row is read.
            if (c.moveToFirst()) {
                location = new Location();
                location.setId(c.getString(c.getColumnIndex("_id")));
                location.setParentId(c.getString(c.getColumnIndex("parent_id")));
                location.setName(c.getString(c.getColumnIndex("name")));
                location.setDescription(c.getString(c.getColumnIndex("description")));
                location.setAddressLine1(c.getString(c.getColumnIndex("address_line_1")));
                location.setAddressLine2(c.getString(c.getColumnIndex("address_line_2")));
                location.setCity(c.getString(c.getColumnIndex("city")));
                location.setState(c.getString(c.getColumnIndex("state")));
                location.setCountry(c.getString(c.getColumnIndex("country")));
                location.setLatitude(readCoordinate(c, "latitude"));
                location.setLongitude(readCoordinate(c, "longitude"));
            }
        } finally {
            c.close();
        }
        return location;
    }

    private static float readCoordinate(Cursor c, String column) {
        final int index = c.getColumnIndex(column);
        // isNull is tested first, so a NULL column comes back as NaN, the value save wrote NULL
        // for, rather than whatever getFloat gives for NULL.
        return c.isNull(index) ? Float.NaN : c.getFloat(index);
    }

    /**
     * Inserts the location, or updates the row with its id.
     */
    public void save(Location location) {
        // A separate read, made before the transaction starts, decides between update and insert
        // below.
        final boolean exists = getLocation(location.getId()) != null;
        final ContentValues values = new ContentValues();
        values.put("_id", location.getId());
        values.put("parent_id", location.getParentId());
        values.put("name", location.getName());
        values.put("description", location.getDescription());
        values.put("address_line_1", location.getAddressLine1());
        values.put("address_line_2", location.getAddressLine2());
        values.put("city", location.getCity());
        values.put("state", location.getState());
        values.put("country", location.getCountry());
        // The conditional's type is Float, so null picks ContentValues.put(String, Float) and the
        // column is written as NULL; every other value, 0 included, is stored as a number.
        values.put("latitude", Float.isNaN(location.getLatitude()) ? null : location.getLatitude());
        values.put("longitude", Float.isNaN(location.getLongitude()) ? null : location.getLongitude());
        // The write and its success mark share one transaction; if the write throws,
        // endTransaction runs without the mark and nothing is committed.
        GunDatabase.getInstance().openWritable().beginTransaction();
        try {
            if (exists) {
                GunDatabase.getInstance().openWritable().update("locations", values, "_id = ?",
                        new String[]{location.getId()});
            } else {
                GunDatabase.getInstance().openWritable().insert("locations", null, values);
            }
            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }
    }
}
