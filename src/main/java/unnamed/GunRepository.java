/*
 * Keeps firearm records in an encrypted SQLite "guns" table and turns rows into Gun objects and
 * back. It also builds the schema on a fresh install and steps older schemas forward. Every query
 * asks GunDatabase for a database, and most list and lookup methods only use their query for row
 * ids, then load each gun in full through getGun, so getGun and save must agree on the same column
 * mapping. save compares with the stored copy, stamps update and creation times, and then inserts
 * or updates inside a transaction. Pick-list getters hand built-in arrays to DistinctQueries along
 * with a table and column.
 */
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

public class GunRepository {

    /**
     * Lazily created single instance. The repository holds no other state, so all callers share
     * it.
     */
    private static GunRepository instance;

    /**
     * Synchronized, so threads that race on the first call still get one instance.
     */
    public static synchronized GunRepository getInstance() {
        if (instance == null) {
            instance = new GunRepository();
        }

        return instance;
    }

    private GunRepository() {

    }

    /**
     * Returns an open cursor over all columns, ordered by the chosen SortOrder's clause. The
     * caller must close it.
     */
    private Cursor queryGuns(SortOrder sort, boolean unsoldOnly) {
        final SQLiteDatabase db = GunDatabase.getInstance().openReadable();
        // In SQL a NULL is_sold makes "is_sold != 1" not true, so only rows holding a value other
        // than 1 are returned when unsoldOnly is set.
        final String selection = unsoldOnly ? "is_sold != 1" : null;
        return db.query("guns", null, selection, null,
                null,
                null, sort.orderClause, null);
    }

    /**
     * Builds the schema for a new database. Its column list must stay in step with upgradeTables,
     * save and getGun; a column left out here would make getColumnIndex fail in getGun.
     */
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

        // Holds named extra data per gun, keyed by foriegn_id. This is the same statement
        // upgradeTables runs for schemas older than version 3.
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
                        + "," + GunRepository.SortOrder.MANUFACTURER + " COLLATE NOCASE ASC"),
        CALIBER("caliber COLLATE NOCASE ASC " + "," + "name COLLATE NOCASE ASC "
                        + "," + GunRepository.SortOrder.MANUFACTURER + " COLLATE NOCASE ASC"), COUNTRY(
                "country COLLATE NOCASE ASC " + "," + "name COLLATE NOCASE ASC "
                        + "," + "manufacturer COLLATE NOCASE ASC " + "," + "type COLLATE NOCASE ASC "
                        + "," + GunRepository.SortOrder.CALIBER + " COLLATE NOCASE ASC"), PURCHASED(
                "date DESC " + "," + "name COLLATE NOCASE ASC "
                        + "," + "manufacturer COLLATE NOCASE ASC " + "," + "type COLLATE NOCASE ASC "
                        + "," + GunRepository.SortOrder.CALIBER + " COLLATE NOCASE ASC"),
        /**
         * is_sold ascending puts unsold rows (0) ahead of sold ones (1). Within each group the
         * most recent sale date comes first.
         */
        SOLD("is_sold COLLATE NOCASE ASC "
                + ",sold_date DESC "
                + ",name COLLATE NOCASE ASC "
                + ",manufacturer COLLATE NOCASE ASC "
                + ",type COLLATE NOCASE ASC "
                + ",caliber COLLATE NOCASE ASC"),
        /**
         * last_update has no direction, so it sorts ascending and the least recently changed gun
         * comes first. CREATED below sorts newest first instead.
         */
        LAST_UPDATE("last_update ,name COLLATE NOCASE ASC "
                + ",manufacturer COLLATE NOCASE ASC "
                + ",type COLLATE NOCASE ASC "
                + "," + GunRepository.SortOrder.CALIBER + " COLLATE NOCASE ASC"),
        CREATED("initial_create DESC ,name COLLATE NOCASE ASC "
                + ",manufacturer COLLATE NOCASE ASC "
                + ",type COLLATE NOCASE ASC "
                + "," + GunRepository.SortOrder.CALIBER + " COLLATE NOCASE ASC");

        /**
         * Empty by default, which is what DB_ORDER keeps through the no-argument constructor.
         */
        private String orderClause = "";

        SortOrder() {
        }

        SortOrder(String order) {
            orderClause = order;
        }

    }

    /**
     * Chooses how search matches text: an "=" comparison for Exact, or a LIKE pattern with % added
     * at the start, end or both.
     */
    public enum MatchMode {
        Exact, Contains, Starts_with, Ends_with
    }

    /**
     * Each step runs when the stored version is below its threshold, and the steps run in
     * ascending order. For example, upgrading from version 10 runs the <11, <12, <14, <15, <24 and
     * <27 steps, in that order, and skips the earlier ones. A new step must go at the end with a
     * higher threshold and match the column added in createTables.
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
            // DEFAULT 0 makes existing rows read as unsold once the column is added.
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
            // Existing rows get 0 for both timestamps, so they sort as the oldest under
            // LAST_UPDATE and last under CREATED.
            db.execSQL("ALTER TABLE guns ADD COLUMN last_update INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE guns ADD COLUMN initial_create INTEGER DEFAULT 0;");
        }
    }

    /**
     * Removes every row from both tables but leaves the schema in place.
     */
    public static void clearTables(SQLiteDatabase db) {
        db.execSQL("DELETE FROM guns");
        db.execSQL("DELETE FROM guns_extra");
    }

    /**
     * Builds one condition per column, joined with OR, and binds the same argument to each. For
     * example, columns {"name","model"} with Contains and "glock" give "name LIKE ? COLLATE NOCASE
     * OR model LIKE ? COLLATE NOCASE" with args ["%glock%","%glock%"]. A null order falls back to
     * NAME.
     */
    public List<Gun> search(SortOrder order, String name,
                                      MatchMode mode, String... columns) {
        if (order == null) {
            order = SortOrder.NAME;
        }
        final StringBuilder sb = new StringBuilder();
        for (int idx = 0; idx < columns.length; ++idx) {
            if (idx > 0) {
                sb.append(" OR ");
            }
            // Column names go into the SQL text as they are given; only the search value is bound
            // as an argument.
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
        // There is one argument per column, since each condition has its own placeholder.
        final String[] args = new String[columns.length];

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

        final List<Gun> list = new ArrayList<Gun>();
        // Only the id is read from each row; every gun is then loaded again through getGun, which
        // costs one extra query per match.
        while (cursor.moveToNext()) {
            list.add(getGun(cursor.getString(cursor
                    .getColumnIndex("_id"))));
        }
        cursor.close();
        return list;
    }

    public List<String> listIds(SortOrder order, boolean unsoldOnly, boolean reverse) {
        final List<String> list = new ArrayList<String>();
        final Cursor cursor = queryGuns(order, unsoldOnly);
        // Looked up once, outside the loop, because every row shares the same column layout.
        final int columnIndex = cursor.getColumnIndex("_id");
        while (cursor.moveToNext()) {
            // With reverse set, each id goes to the front, so the list comes out in the reverse of
            // the sort order.
            if (reverse) {
                list.add(0, cursor.getString(columnIndex));
            } else {
                list.add(cursor.getString(columnIndex));
            }
        }

        cursor.close();
        return list;
    }

    /**
     * Writes the gun's fields to the guns row for its id. Returns without writing when the
     * stored copy equals the gun, so last_update only moves when something differs.
     */
    public void save(Gun gun) {
        // Returns null when no row has this id, and that null decides below between insert and
        // update.
        final Gun original = getGun(gun.getId());
        final boolean exists = original != null;
        if (gun.equals(original)) {
            return;
        }

        // Sets the stamp on the caller's object before the values are built, so the stored
        // last_update equals the gun's own value after the call.
        gun.setLastUpdated(System.currentTimeMillis());

        final ContentValues values = new ContentValues();
        // If anything throws before setTransactionSuccessful, the endTransaction in the finally
        // block rolls the write back.
        GunDatabase.getInstance().openWritable().beginTransaction();
        try {

            // The column mapping here must mirror the one in getGun exactly.
            values.clear();
            values.put("_id", gun.getId());
            values.put("model", gun.getModel());
            values.put("manufacturer", gun.getManufacturer());
            values.put("name", gun.getName());
            values.put("action", gun.getAction());
            values.put("caliber", gun.getCaliber());
            values.put("secondary_caliber", gun.getSecondaryCaliber());
            values.put("serialNumber", gun.getSerialNumber());
            values.put("type", gun.getType());
            values.put("date", gun.getDateAcquired());
            values.put("cleaningdate", gun.getDateCleaned());
            values.put("cost", gun.getCost());
            values.put("value", gun.getValue());
            values.put("notes", gun.getNotes());
            values.put("roundsFired", gun.getRoundsFired());
            values.put("seller_id", gun.getSellerId());
            values.put("buyer_id", gun.getBuyerId());
            values.put("sold_date", gun.getSaleDate());
            values.put("sold_price", gun.getSalePrice());
            // Stored as 1 or 0; getGun reads only 1 as sold.
            values.put("is_sold", gun.isSold() ? 1 : 0);
            values.put("selling_notes", gun.getSaleNotes());
            values.put("barrel_length", gun.getBarrelLength());
            // Stored as the enum's position, and getGun turns it back with Gun.Unit.values()[n].
            // Reordering or inserting Unit constants would change the meaning of rows already
            // stored.
            values.put("units", gun.getUnit().ordinal());
            values.put("finish", gun.getFinish());
            values.put("year", gun.getYearOfManufacture());
            values.put("country", gun.getCountryOfManufacture());
            values.put("last_update", gun.getLastUpdated());
            values.put("initial_create", gun.getInitialCreate());

            // When no stored row exists for this id the row is inserted and initial_create is set
            // to now. Otherwise the existing row is updated in place and keeps the initial_create
            // value taken from the gun.
            if (!exists) {
                // This replaces the initial_create put above, so a new row always records the time
                // of its first save. duplicate relies on this, because it saves a copy under a
                // fresh id.
                values.put("initial_create", System.currentTimeMillis());
                GunDatabase.getInstance().openWritable()
                        .insert("guns", null, values);
            } else {
                GunDatabase.getInstance()
                        .openWritable()
                        .update("guns", values,
                                "_id = ?", new String[]{gun.getId()});
            }
            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }

    }

    /**
     * The row deletion and the identification-log cleanup happen between beginTransaction and
     * setTransactionSuccessful. Image removal runs only after the transaction ends.
     */
    public void delete(String gunId) {
        try {
            GunDatabase.getInstance().openWritable().beginTransaction();

            GunDatabase.getInstance().openWritable()
                    .delete("guns", "_id =?", new String[]{gunId});
            // Called inside the open transaction, after the gun row is deleted.
            IdentificationStore.deleteLogsForGun(gunId);

            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }

        // Runs after the transaction has ended, so it runs even when the database work was rolled
        // back, as long as no exception escaped.
        MediaManager.getInstance().deleteImagesFor("guns", gunId);
    }

    public List<Gun> findBySerialNumber(String serialNumber) {
        final List<Gun> list = new ArrayList<Gun>();
        Cursor cursor = null;
        try {
            // Uses plain "=" on a column with no declared collation, so the match is exact and
            // case-sensitive.
            cursor = GunDatabase.getInstance().openReadable().query("guns",
                    new String[]{"_id", "serialNumber"}, "serialNumber = ?",
                    new String[]{serialNumber}, null, null, null, null);
            // Collects every gun that has this serial number.
            while (cursor.moveToNext()) {
                // Several guns may share a serial number, so every match is collected rather than
                // only the first.
                final String id = cursor.getString(cursor
                        .getColumnIndex("_id"));
                final Gun gun = getGun(id);

                list.add(gun);
            }
        } catch (Exception ex) {
            // Any failure is logged and swallowed, and the list gathered so far, which may be
            // empty, is returned.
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

    /**
     * Passes the built-in manufacturer names together with the guns.manufacturer column to
     * DistinctQueries.distinctWithExtra.
     */
    public String[] getManufacturers() {
        return DistinctQueries.distinctWithExtra(MANUFACTURERS, "guns", "manufacturer");

    }

    /**
     * Returns null when the query throws or no row has this id. Otherwise every column is copied
     * into a new Gun, mirroring the mapping in save.
     */
    public Gun getGun(String gunId) {
        Cursor cursor = null;
        Gun result = null;
        try {
            cursor = GunDatabase.getInstance().openReadable().query("guns", null, "_id = ?",
                    new String[]{gunId}, null, null, "_id", null);
        } catch (Exception ex) {
            Log.d("GunSafe", "Could not query readable database.", ex);
            return null;
        }
        // _id is the primary key, so at most one row can match; moveToFirst is enough.
        if (cursor.moveToFirst()) {
            result = new Gun();
            result.setId(cursor.getString(cursor.getColumnIndex("_id")));
            result.setName(cursor.getString(cursor.getColumnIndex("name")));
            result.setManufacturer(cursor.getString(cursor
                    .getColumnIndex("manufacturer")));
            result.setModel(cursor.getString(cursor
                    .getColumnIndex("model")));
            result.setAction(cursor.getString(cursor
                    .getColumnIndex("action")));
            result.setCaliber(cursor.getString(cursor
                    .getColumnIndex("caliber")));
            result.setSecondaryCaliber(cursor.getString(cursor
                    .getColumnIndex("secondary_caliber")));
            result.setSerialNumber(cursor.getString(cursor
                    .getColumnIndex("serialNumber")));
            result.setType(cursor.getString(cursor
                    .getColumnIndex("type")));
            result.setDateAcquired(cursor.getLong(cursor.getColumnIndex("date")));
            result.setDateCleaned(cursor.getLong(cursor
                    .getColumnIndex("cleaningdate")));
            result.setCost(cursor.getString(cursor.getColumnIndex("cost")));
            result.setValue(cursor.getString(cursor
                    .getColumnIndex("value")));
            result.setNotes(cursor.getString(cursor
                    .getColumnIndex("notes")));
            result.setRoundsFired(cursor.getLong(cursor
                    .getColumnIndex("roundsFired")));
            result.setSellerId(cursor.getString(cursor
                    .getColumnIndex("seller_id")));
            result.setBuyerId(cursor.getString(cursor
                    .getColumnIndex("buyer_id")));
            result.setSalePrice(cursor.getString(cursor
                    .getColumnIndex("sold_price")));
            result.setSaleDate(cursor.getLong(cursor
                    .getColumnIndex("sold_date")));
            // Any stored value other than 1 reads as unsold.
            result.setSold(cursor.getInt(cursor
                    .getColumnIndex("is_sold")) == 1);
            result.setSaleNotes(cursor.getString(cursor
                    .getColumnIndex("selling_notes")));
            result.setFinish(cursor.getString(cursor
                    .getColumnIndex("finish")));
            result.setBarrelLength(cursor.getFloat(cursor
                    .getColumnIndex("barrel_length")));
            // The stored integer is used directly as an index into Gun.Unit.values(), the reverse
            // of the ordinal that save writes.
            result.setUnit(Gun.Unit.values()[cursor.getInt(cursor
                    .getColumnIndex("units"))]);
            result.setCountryOfManufacture(cursor.getString(cursor
                    .getColumnIndex("country")));
            result.setYearOfManufacture(cursor.getLong(cursor
                    .getColumnIndex("year")));
            result.setLastUpdated(cursor.getLong(cursor
                    .getColumnIndex("last_update")));
            result.setInitialCreate(cursor.getLong(cursor
                    .getColumnIndex("initial_create")));
        }
        // Reached both when a row was found and when none was, so the cursor is closed either way.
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

    /**
     * Passes the built-in country names together with the guns.country column to
     * DistinctQueries.distinctWithExtra.
     */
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

    /**
     * Passes the built-in types together with the guns.type column to
     * DistinctQueries.distinctWithExtra.
     */
    public String[] getTypes() {
        return DistinctQueries.distinctWithExtra(TYPES, "guns", "type");

    }

    private static final Map<String, String> MODELS = new HashMap<String, String>();

    /**
     * A non-empty manufacturer picks that maker's defaults from DefaultGunStore and narrows stored
     * models by the manufacturer column. A null or empty one falls through to the values of MODELS
     * with every stored model.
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
     * The name is bound as it is, with no % added, so LIKE matches the whole name without regard
     * to ASCII case; "glock 19" finds "Glock 19". A % or _ inside the name still acts as a
     * wildcard. With no ORDER BY, which of several matches is returned is not fixed.
     */
    public Gun findByName(String name) {
        final Gun result;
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
     * Two passes: the inner call pairs AmmoStore.CALIBERS with guns.caliber, and its result is
     * then paired with ammo_count.caliber.
     */
    public String[] getCalibers() {
        return DistinctQueries
                .distinctWithExtra(
                        DistinctQueries.distinctWithExtra(AmmoStore.CALIBERS, "guns", "caliber"),
                        "ammo_count", "caliber");
    }

    /**
     * The copy gets a fresh random id, so save finds no stored row, inserts it and stamps a new
     * initial_create. A name such as "Model 70" becomes "Copy of Model 70"; an empty name stays
     * empty.
     */
    public void duplicate(String gunId) {
        final Gun gun = getGun(gunId);
        if (!gun.getName().isEmpty()) {
            gun.setName("Copy of " + gun.getName());
        }
        gun.setId(UUID.randomUUID().toString());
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
     * Returns an open cursor over every gun in storage order. The caller must close it, as getAll
     * does. Aliasing _id to itself keeps that exact column name in the result.
     */
    public Cursor getSummaryCursor() {
        return GunDatabase.getInstance().openReadable().rawQuery("SELECT _id as _id, manufacturer, model, name, is_sold FROM guns", null);
    }

    /**
     * Prefers the name, then manufacturer, model and serial together, then the serial alone.
     * Returns "" for a null gun or when none apply. For example, "Ruger", "10/22" and "A1"
     * give "Ruger 10/22 A1".
     */
    public static String getDisplayName(Gun gun) {
        String name = "";

        if (gun != null) {
            if (gun.getName() != null && !gun.getName().isEmpty()) {
                name = gun.getName();
            } else if (!gun.getManufacturer().isEmpty() && !gun.getModel().isEmpty()) {
                name = gun.getManufacturer() + " " + gun.getModel() + " "
                        + gun.getSerialNumber();
            } else if (!gun.getSerialNumber().isEmpty()) {
                name = gun.getSerialNumber();
            }
        }

        return name;
    }

    /**
     * "date > 0" leaves out guns with no purchase date stored as 0. With the limit of "1" and date
     * DESC, only the most recently purchased gun is loaded, or null when there is none.
     */
    public Gun getLastPurchased() {
        final Gun result;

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

    /**
     * Picks the gun with the oldest non-zero cleaning date among those not marked sold, or null if
     * none qualify. The is_sold filter follows the same NULL rule as queryGuns.
     */
    public Gun getNextToClean() {
        final Gun result;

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
     * Ids of unsold guns by name, in forward order.
     */
    public List<String> getUnsoldIds() {
        return listIds(GunRepository.SortOrder.NAME, true, false);
    }

    /**
     * Loads every gun, sold or not, in the order the summary cursor gives, with one getGun query
     * per row.
     */
    public List<Gun> getAll() {
        final List<Gun> list = new ArrayList<Gun>();
        final Cursor cursor = getSummaryCursor();
        while (cursor.moveToNext()) {
            list.add(getGun(cursor.getString(cursor
                    .getColumnIndex("_id"))));
        }
        cursor.close();
        return list;
    }

    /**
     * Like getAll but only unsold guns, ordered by name through queryGuns.
     */
    public List<Gun> getUnsold() {
        final List<Gun> list = new ArrayList<Gun>();
        final Cursor cursor = queryGuns(GunRepository.SortOrder.NAME, true);
        while (cursor.moveToNext()) {
            list.add(getGun(cursor.getString(cursor
                    .getColumnIndex("_id"))));
        }
        cursor.close();
        return list;
    }

}
