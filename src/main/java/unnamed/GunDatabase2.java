package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.taltedor.firearmenator.data.MediaManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

public class GunDatabase2 {

    private static GunDatabase2 instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized GunDatabase2 getInstance() {
        if (instance == null) {
            instance = new GunDatabase2();
        }

        return instance;
    }

    private GunDatabase2() {

    }

    private Cursor queryGuns(SortOrder sort, boolean single) {
        final SQLiteDatabase db = GunDatabase.getInstance().openReadable();
        // In SQL a NULL is_sold makes "is_sold != 1" not true, so only rows holding a value other
        // than 1 are returned when single is set.
        final String selection = single ? "is_sold != 1" : null;
        final Cursor cursor = db.query("guns", null, selection, null,
                null,
                null, sort.orderClause, null);
        return cursor;
    }

    public static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE guns (_id TEXT PRIMARY KEY , manufacturer TEXT,"
                + "name TEXT,"
                + "serialNumber TEXT,"
                + "type TEXT,"
                + "action TEXT,"
                + "caliber TEXT,"
                + "secondary_caliber TEXT,"
                + "date INTEGER,"
                + "cleaningdate INTEGER,"
                + "roundsFired INTEGER,"
                + "cost TEXT,"
                + "value TEXT,"
                + "notes TEXT,"
                + "model TEXT,"
                + "seller_id TEXT,"
                + "buyer_id TEXT,"
                + "sold_price TEXT,"
                + "sold_date INTEGER,"
                + "is_sold INTEGER,"
                + "selling_notes TEXT, "
                + "year INTEGER,"
                + "country TEXT, "
                + "finish TEXT, "
                + "barrel_length REAL,"
                + "units INTEGER,"
                + "last_update INTEGER,"
                + "initial_create INTEGER);");

        // This is the same statement as the version 3 upgrade step. Keep both identical so fresh
        // and upgraded databases match.
        db.execSQL("CREATE TABLE guns_extra (_id TEXT PRIMARY KEY, foriegn_id TEXT, data_name TEXT, data TEXT);");
    }

    // Where another constant is concatenated, its name (e.g. "MANUFACTURER") is used as the column name.
    public enum SortOrder implements SortOption {
        DB_ORDER, NAME("name COLLATE NOCASE ASC "
                + ",manufacturer COLLATE NOCASE ASC "
                + ",type COLLATE NOCASE ASC "
                + ",caliber COLLATE NOCASE ASC"), MANUFACTURER(
                "manufacturer COLLATE NOCASE ASC "
                        + ",name COLLATE NOCASE ASC "
                        + ",type COLLATE NOCASE ASC "
                        + ",caliber COLLATE NOCASE ASC"), MODEL(
                "model COLLATE NOCASE ASC "
                        + ",manufacturer COLLATE NOCASE ASC "
                        + ",name COLLATE NOCASE ASC "
                        + ",type COLLATE NOCASE ASC "
                        + ",caliber COLLATE NOCASE ASC"), TYPE(
                "type COLLATE NOCASE ASC " + "," + "name COLLATE NOCASE ASC "
                        + "," + GunDatabase2.SortOrder.MANUFACTURER + " COLLATE NOCASE ASC"),
        CALIBER("caliber COLLATE NOCASE ASC " + "," + "name COLLATE NOCASE ASC "
                        + "," + GunDatabase2.SortOrder.MANUFACTURER + " COLLATE NOCASE ASC"), COUNTRY(
                "country COLLATE NOCASE ASC " + "," + "name COLLATE NOCASE ASC "
                        + "," + "manufacturer COLLATE NOCASE ASC " + "," + "type COLLATE NOCASE ASC "
                        + "," + GunDatabase2.SortOrder.CALIBER + " COLLATE NOCASE ASC"), PURCHASED(
                "date DESC " + "," + "name COLLATE NOCASE ASC "
                        + "," + "manufacturer COLLATE NOCASE ASC " + "," + "type COLLATE NOCASE ASC "
                        + "," + GunDatabase2.SortOrder.CALIBER + " COLLATE NOCASE ASC"),
        /**
         * Puts unsold guns before sold ones, then sold guns by most recent sale date.
         */
        SOLD("is_sold COLLATE NOCASE ASC "
                + ",sold_date DESC "
                + ",name COLLATE NOCASE ASC "
                + ",manufacturer COLLATE NOCASE ASC "
                + ",type COLLATE NOCASE ASC "
                + ",caliber COLLATE NOCASE ASC"),
        /**
         * last_update has no direction, so it sorts ascending and the oldest update comes first.
         */
        LAST_UPDATE("last_update ,name COLLATE NOCASE ASC "
                + ",manufacturer COLLATE NOCASE ASC "
                + ",type COLLATE NOCASE ASC "
                + "," + GunDatabase2.SortOrder.CALIBER + " COLLATE NOCASE ASC"),
        /**
         * The newest created gun comes first.
         */
        CREATED("initial_create DESC ,name COLLATE NOCASE ASC "
                + ",manufacturer COLLATE NOCASE ASC "
                + ",type COLLATE NOCASE ASC "
                + "," + GunDatabase2.SortOrder.CALIBER + " COLLATE NOCASE ASC");

        /**
         * DB_ORDER uses the no-argument constructor and keeps this empty clause.
         */
        private String orderClause = "";

        SortOrder() {
        }

        SortOrder(String order) {
            orderClause = order;
        }

    }

    /**
     * Exact compares with "=". The other modes use LIKE with "%" placed as their names say.
     */
    public enum MatchMode {
        Exact, Contains, Starts_with, Ends_with
    }

    /**
     * Steps are cumulative. A database at version 2 runs every block below in order. A new column
     * must be added both to createTables and to a new block guarded by the version that introduces
     * it.
     */
    public static void upgradeTables(SQLiteDatabase db, int oldVersion,
                                     int newVersion) {
        if (oldVersion < 3) {
            db.execSQL("CREATE TABLE guns_extra (_id TEXT PRIMARY KEY, foriegn_id TEXT, data_name TEXT, data TEXT);");
        }

        if (oldVersion < 8) {
            db.execSQL("ALTER TABLE guns ADD COLUMN value;");
        }

        if (oldVersion < 10) {
            db.execSQL("ALTER TABLE guns ADD COLUMN roundsFired;");
        }

        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE guns ADD COLUMN seller_id TEXT");
            db.execSQL("ALTER TABLE guns ADD COLUMN buyer_id TEXT");
            db.execSQL("ALTER TABLE guns ADD COLUMN sold_price TEXT");
            db.execSQL("ALTER TABLE guns ADD COLUMN sold_date INTEGER");
            // DEFAULT 0 gives existing rows is_sold 0, so they still pass the "is_sold != 1"
            // filters.
            db.execSQL("ALTER TABLE guns ADD COLUMN is_sold INTEGER DEFAULT 0");
        }

        if (oldVersion < 12) {
            db.execSQL("ALTER TABLE guns ADD COLUMN selling_notes TEXT");
        }

        if (oldVersion < 14) {
            db.execSQL("ALTER TABLE guns ADD COLUMN secondary_caliber;");
        }

        if (oldVersion < 15) {
            db.execSQL("ALTER TABLE guns ADD COLUMN finish;");
            db.execSQL("ALTER TABLE guns ADD COLUMN barrel_length;");
            db.execSQL("ALTER TABLE guns ADD COLUMN units;");
        }

        if (oldVersion < 24) {
            db.execSQL("ALTER TABLE guns ADD COLUMN year;");
            db.execSQL("ALTER TABLE guns ADD COLUMN country;");
        }

        if (oldVersion < 27) {
            db.execSQL("ALTER TABLE guns ADD COLUMN last_update INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE guns ADD COLUMN initial_create INTEGER DEFAULT 0;");
        }
    }

    /**
     * Empties both tables but keeps their schema.
     */
    public static void clearTables(SQLiteDatabase db) {
        db.execSQL("DELETE FROM guns");
        db.execSQL("DELETE FROM guns_extra");
    }

    /**
     * Builds one placeholder per column, and every placeholder is bound to the same pattern. A
     * null order falls back to NAME. Each matching id is then reloaded through getGun.
     */
    public List<DeviceProfile> search(SortOrder order, String name,
                                      MatchMode mode, String... columns) {
        if (order == null) {
            order = SortOrder.NAME;
        }
        final StringBuilder sb = new StringBuilder();
        for (int idx = 0; idx < columns.length; ++idx) {
            if (idx > 0) {
                sb.append(" OR ");
            }
            sb.append(columns[idx]).append(" ");
            switch (mode) {
                case Contains:
                case Starts_with:
                case Ends_with:
                    sb.append("LIKE ? ");
                    break;
                case Exact:
                    sb.append("= ? ");
                    break;

                default:
                    break;
            }
            sb.append("COLLATE NOCASE");
        }
        final String where = sb.toString();
        final String[] args = new String[columns.length];

        // For example, with name "10", Contains binds "%10%", Starts_with binds "10%" and
        // Ends_with binds "%10".
        switch (mode) {
            case Contains:
                Arrays.fill(args, "%" + name + "%");
                break;
            case Starts_with:
                Arrays.fill(args, name + "%");
                break;
            case Ends_with:
                Arrays.fill(args, "%" + name);
                break;
            case Exact:
                Arrays.fill(args, name);
                break;

            default:
                break;
        }

        final Cursor cursor = GunDatabase.getInstance().openReadable()
                .query("guns", null, where,
                        args, null,
                        null, order.orderClause, null);

        final List<DeviceProfile> list = new ArrayList<DeviceProfile>();
        while (cursor.moveToNext()) {
            list.add(getGun(cursor.getString(cursor
                    .getColumnIndex("_id"))));
        }
        cursor.close();
        return list;
    }

    public List<String> listIds(SortOrder order, boolean single, boolean inverse) {
        final List<String> list = new ArrayList<String>();
        final Cursor cursor = queryGuns(order, single);
        final int columnIndex = cursor.getColumnIndex("_id");
        while (cursor.moveToNext()) {
            // With inverse set, each id goes to the front, so the list comes out in the reverse of
            // the sort order.
            if (inverse) {
                list.add(0, cursor.getString(columnIndex));
            } else {
                list.add(cursor.getString(columnIndex));
            }
        }

        cursor.close();
        return list;
    }

    /**
     * Writes the profile's fields to the guns row for its id. Returns without writing when the
     * stored copy equals the profile, so last_update only moves when something differs.
     */
    public void save(DeviceProfile profile) {
        final DeviceProfile original = getGun(profile.getDeviceId());
        final boolean newGun = original != null;
        if (profile.equals(original)) {
            return;
        }

        profile.setLastUpdated(System.currentTimeMillis());

        final ContentValues values = new ContentValues();
        GunDatabase.getInstance().openWritable().beginTransaction();
        try {

            // The column mapping here must mirror the one in getGun exactly, since several profile
            // properties are stored under differently named columns.
            values.clear();
            values.put("_id", profile.getDeviceId());
            values.put("model", profile.getModel());
            values.put("manufacturer", profile.getManufacturer());
            values.put("name", profile.getBrand());
            values.put("action", profile.getCodename());
            values.put("caliber", profile.getLabel());
            values.put("secondary_caliber", profile.getDescription());
            values.put("serialNumber", profile.getVersion());
            values.put("type", profile.getRevision());
            values.put("date", profile.getCapacity());
            values.put("cleaningdate", profile.getWidth());
            values.put("cost", profile.getCategory());
            values.put("value", profile.getName());
            values.put("notes", profile.getSerialNumber());
            values.put("roundsFired", profile.getHeight());
            values.put("seller_id", profile.getRegion());
            values.put("buyer_id", profile.getNotes());
            values.put("sold_date", profile.getReleaseDate());
            values.put("sold_price", profile.getStatus());
            values.put("is_sold", profile.isEnabled() ? 1 : 0);
            values.put("selling_notes", profile.getType());
            values.put("barrel_length", profile.getScale());
            values.put("units", profile.getUnit().ordinal());
            values.put("finish", profile.getVariant());
            values.put("year", profile.getWeight());
            values.put("country", profile.getComment());
            values.put("last_update", profile.getLastUpdated());
            values.put("initial_create", profile.getTimestamp());

            // When no stored row exists for this id the row is inserted and initial_create is set
            // to now. Otherwise the existing row is updated in place and keeps the initial_create
            // value taken from the profile.
            if (!newGun) {
                values.put("initial_create", System.currentTimeMillis());
                GunDatabase.getInstance().openWritable()
                        .insert("guns", null, values);
            } else {
                GunDatabase.getInstance()
                        .openWritable()
                        .update("guns", values,
                                "_id = ?", new String[]{profile.getDeviceId()});
            }
            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }

    }

    /**
     * The gun row and its logs are removed in one transaction. Images are deleted only after the
     * transaction ends without an exception.
     */
    public void delete2(String deviceId) {
        try {
            GunDatabase.getInstance().openWritable().beginTransaction();

            GunDatabase.getInstance().openWritable()
                    .delete("guns", "_id =?", new String[]{deviceId});
            IdentificationStore.deleteLogsForGun(deviceId);

            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }

        MediaManager.getInstance().deleteImagesFor("guns", deviceId);
    }

    public List<DeviceProfile> findBySerialNumber(String serialNumber) {
        final List<DeviceProfile> list = new ArrayList<DeviceProfile>();
        Cursor cursor = null;
        try {
            cursor = GunDatabase.getInstance().openReadable().query("guns",
                    new String[]{"_id", "serialNumber"}, "serialNumber = ?",
                    new String[]{serialNumber}, null, null, null, null);
            // Collects every gun that has this serial number.
            while (cursor.moveToNext()) {
                final String id = cursor.getString(cursor
                        .getColumnIndex("_id"));
                final DeviceProfile gun = getGun(id);

                list.add(gun);
            }
        } catch (Exception ex) {
            Log.d("GunSafe", "Could not query readable database.", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    private static final String[] MANUFACTURERS = new String[]{"ArmaLite",
            "Auto-Ordnance", "Barrett",
            "Benelli", "Beretta", "Bersa",
            "Blaser", "Browning",
            "Bushmaster",
            "Century Arms",
            "CMMG",
            "Colt",
            "CZ Firearms",
            "Dan Wesson",
            "DPMS Rifles",
            "Galil",
            "GLOCK",
            "H&R Firearms",
            "Heckler and Koch",
            "Henry Firearms",
            "Hi-Point Firearms",
            "Kahr",
            "Kel-Tec",
            "Kimber",
            "Knights Armament",
            "Makarov",
            "Marlin",
            "Mauser",
            "Mossberg",
            "New England Firearms",
            "Norinco",
            "Perazzi",
            "Phoenix Arms",
            "Puma Firearms",
            "Remington",
            "Rock Island Armory",
            "Rock River Arms",
            "Rossi",
            "Ruger",
            "Saiga", "Sako", "Savage Arms",
            "Sig Sauer",
            "SKS", "Smith & Wesson",
            "Springfield Armory",
            "Stag Rifles", "Stevens Firearms",
            "Steyr Rifle",
            "Taurus Firearms",
            "Thompson/Center Firearms",
            "Uzi",
            "Walther",
            "Weatherby",
            "Wilson Combat", "Winchester"};

    public String[] getManufacturers() {
        return DistinctQueries.distinctWithExtra(MANUFACTURERS, "guns", "manufacturer");

    }

    /**
     * Returns null when the query throws or when no row has this id.
     */
    public DeviceProfile getGun(String deviceId) {
        Cursor cursor = null;
        DeviceProfile result = null;
        try {
            cursor = GunDatabase.getInstance().openReadable().query("guns", null, "_id = ?",
                    new String[]{deviceId}, null, null, "_id", null);
        } catch (Exception ex) {
            Log.d("GunSafe", "Could not query readable database.", ex);
            return null;
        }
        if (cursor.moveToFirst()) {
            result = new DeviceProfile();
            result.setDeviceId(cursor.getString(cursor.getColumnIndex("_id")));
            result.setBrand(cursor.getString(cursor.getColumnIndex("name")));
            result.setManufacturer(cursor.getString(cursor
                    .getColumnIndex("manufacturer")));
            result.setModel(cursor.getString(cursor
                    .getColumnIndex("model")));
            result.setCodename(cursor.getString(cursor
                    .getColumnIndex("action")));
            result.setLabel(cursor.getString(cursor
                    .getColumnIndex("caliber")));
            result.setDescription(cursor.getString(cursor
                    .getColumnIndex("secondary_caliber")));
            result.setVersion(cursor.getString(cursor
                    .getColumnIndex("serialNumber")));
            result.setRevision(cursor.getString(cursor
                    .getColumnIndex("type")));
            result.setCapacity(cursor.getLong(cursor.getColumnIndex("date")));
            result.setWidth(cursor.getLong(cursor
                    .getColumnIndex("cleaningdate")));
            result.setCategory(cursor.getString(cursor.getColumnIndex("cost")));
            result.setName(cursor.getString(cursor
                    .getColumnIndex("value")));
            result.setSerialNumber(cursor.getString(cursor
                    .getColumnIndex("notes")));
            result.setHeight(cursor.getLong(cursor
                    .getColumnIndex("roundsFired")));
            result.setRegion(cursor.getString(cursor
                    .getColumnIndex("seller_id")));
            result.setNotes(cursor.getString(cursor
                    .getColumnIndex("buyer_id")));
            result.setStatus(cursor.getString(cursor
                    .getColumnIndex("sold_price")));
            result.setReleaseDate(cursor.getLong(cursor
                    .getColumnIndex("sold_date")));
            // Only a stored 1 counts as sold. Any other value reads as unsold.
            result.setEnabled(cursor.getInt(cursor
                    .getColumnIndex("is_sold")) == 1 ? true : false);
            result.setType(cursor.getString(cursor
                    .getColumnIndex("selling_notes")));
            result.setVariant(cursor.getString(cursor
                    .getColumnIndex("finish")));
            result.setScale(cursor.getFloat(cursor
                    .getColumnIndex("barrel_length")));
            // Units are stored as an ordinal, so the order of the Unit constants must never
            // change, and the stored value must be a valid index into Unit.values().
            result.setUnit(DeviceProfile.Unit.values()[cursor.getInt(cursor
                    .getColumnIndex("units"))]);
            result.setComment(cursor.getString(cursor
                    .getColumnIndex("country")));
            result.setWeight(cursor.getLong(cursor
                    .getColumnIndex("year")));
            result.setLastUpdated(cursor.getLong(cursor
                    .getColumnIndex("last_update")));
            result.setTimestamp(cursor.getLong(cursor
                    .getColumnIndex("initial_create")));
        }
        cursor.close();

        return result;
    }

    private static final String[] COUNTRIES = new String[]{"United States",
            "Russia", "China", "Germany", "France", "Italy", "United Kingdom",
            "Spain", "Ukraine", "Israel", "Sweden", "Netherlands",
            "South Korea", "Switzerland", "Canada"
    , "Belarus"
    , "Norway"
    , "South Africa"
    , "Uzbekistan"
    , "Australia"
    };

    public String[] getCountries() {
        return DistinctQueries.distinctWithExtra(COUNTRIES, "guns", "country");

    }

    private static final String[] TYPES = new String[]{
            "Pistol",
            "Revolver",
            "Rifle",
            "Shotgun",
            "Machine Gun",
            "Short Barreled Rifle",
            "Short Barreled Shotgun"};

    public String[] getTypes() {
        return DistinctQueries.distinctWithExtra(TYPES, "guns", "type");

    }

    private static final Map<String, String> MODELS = new HashMap<String, String>();

    /**
     * With a manufacturer given, model suggestions come from the default store for that
     * manufacturer, filtered on the manufacturer column.
     */
    public String[] getModels(String manufacturer) {
        if (manufacturer != null && !manufacturer.isEmpty()) {
            return DistinctQueries.distinctLike(DefaultGunStore.getInstance().modelsFor(manufacturer),
                    "guns", "model", "manufacturer", manufacturer);
        }

        return DistinctQueries.distinctWithExtra(
                MODELS.values().toArray(new String[0]), "guns", "model");
    }

    /**
     * The name is used as the pattern without added wildcards. Only the first match is returned,
     * and no ORDER BY is given.
     */
    public DeviceProfile findByName(String name) {
        final DeviceProfile result;
        final Cursor cursor = GunDatabase.getInstance().openReadable()
                .query("guns", null, "name like ?", new String[]{name}, null, null, null, null);
        try {
            if (cursor.moveToNext()) {
                result = getGun(cursor.getString(cursor
                        .getColumnIndex("_id")));
            } else {
                result = null;
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * The result for the guns table becomes the base list of a second lookup on ammo_count, so
     * both tables feed the caliber list.
     */
    public String[] getCalibers() {
        return DistinctQueries
                .distinctWithExtra(
                        DistinctQueries.distinctWithExtra(AmmoStore.CALIBERS, "guns", "caliber"),
                        "ammo_count", "caliber");
    }

    /**
     * The new random id means save finds no stored row and inserts a copy with initial_create set
     * to now. A non-empty name gets a prefix, so "Model 10" becomes "Copy of Model 10".
     */
    public void duplicate(String deviceId) {
        final DeviceProfile gun = getGun(deviceId);
        if (!gun.getBrand().isEmpty()) {
            gun.setBrand("Copy of " + gun.getBrand());
        }
        gun.setDeviceId(UUID.randomUUID().toString());
        save(gun);
    }

    private static final String[] FINISHES = new String[]{"Stainless",
            "Blued",
            "Tenifer",
            "Melonite",
            "Parkerized",
            "Nitron",
            "Cerakote"};

    public String[] getFinishes() {
        return DistinctQueries.distinctWithExtra(FINISHES, "guns", "finish");
    }

    public String[] getActions() {
        return DistinctQueries.distinctWithExtra(DefaultGunStore.getInstance().actions(), "guns", "action");
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getSummaryCursor() {
        return GunDatabase.getInstance().openReadable().rawQuery("SELECT _id as _id, manufacturer, model, name, is_sold FROM guns", null);
    }

    /**
     * Prefers the name, then manufacturer, model and serial together, then the serial alone.
     * Returns "" for a null profile or when none apply. For example, "Ruger", "10/22" and "A1"
     * give "Ruger 10/22 A1".
     */
    public static String getDisplayName(DeviceProfile profile) {
        String name = "";

        if (profile != null) {
            if (profile.getBrand() != null && !profile.getBrand().isEmpty()) {
                name = profile.getBrand();
            } else if (!profile.getManufacturer().isEmpty() && !profile.getModel().isEmpty()) {
                name = profile.getManufacturer() + " " + profile.getModel() + " "
                        + profile.getVersion();
            } else if (!profile.getVersion().isEmpty()) {
                name = profile.getVersion();
            }
        }

        return name;
    }

    public DeviceProfile getLastPurchased() {
        final DeviceProfile result;

        // "date > 0" skips guns without a purchase date. The newest purchase wins, and LIMIT 1
        // fetches only that row.
        final Cursor cursor = GunDatabase.getInstance().openReadable()
                .query("guns",
                        new String[]{
                                "_id", "date"
                        },
                        "date > 0", null, null, null, "date DESC", "1");
        try {
            result = cursor.moveToNext() ? getGun(cursor.getString(cursor
                    .getColumnIndex("_id"))) : null;
        } finally {
            cursor.close();
        }
        return result;

    }

    public DeviceProfile getNextToClean() {
        final DeviceProfile result;

        // Picks the unsold gun with the oldest non-zero cleaning date.
        final Cursor cursor = GunDatabase.getInstance().openReadable()
                .query("guns",
                        new String[]{
                                "_id", "cleaningdate"
                        },
                        "cleaningdate > 0 AND is_sold != 1", null, null, null, "cleaningdate ASC", "1");
        try {
            result = cursor.moveToNext() ? getGun(cursor.getString(cursor
                    .getColumnIndex("_id"))) : null;
        } finally {
            cursor.close();
        }
        return result;

    }

    /**
     * Returns only unsold ids, sorted by NAME.
     */
    public List<String> getAllIds() {
        return listIds(GunDatabase2.SortOrder.NAME, true, false);
    }

    /**
     * Includes sold guns. The summary query has no ORDER BY, so the order is whatever the database
     * returns.
     */
    public List<DeviceProfile> getAll() {
        final List<DeviceProfile> list = new ArrayList<DeviceProfile>();
        final Cursor cursor = getSummaryCursor();
        while (cursor.moveToNext()) {
            list.add(getGun(cursor.getString(cursor
                    .getColumnIndex("_id"))));
        }
        cursor.close();
        return list;
    }

    /**
     * Only unsold guns, loaded one getGun query per row.
     */
    public List<DeviceProfile> getUnsold() {
        final List<DeviceProfile> list = new ArrayList<DeviceProfile>();
        final Cursor cursor = queryGuns(GunDatabase2.SortOrder.NAME, true);
        while (cursor.moveToNext()) {
            list.add(getGun(cursor.getString(cursor
                    .getColumnIndex("_id"))));
        }
        cursor.close();
        return list;
    }

}
