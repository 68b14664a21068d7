/*
 * Keeps the ammunition inventory in a SQLCipher database and serves it to the app through a lazily
 * created singleton. Each entry is a row in ammo_count keyed by a text id, and ammo_to_upc links
 * each id to a scanned product code. save writes the row and then replaces the code link, and
 * findById rebuilds an Ammo from the row plus its first linked code. Listing, totals and lookups
 * gather ids from a query and load each one through findById. The option lists merge built-in
 * arrays with values already stored, using DistinctQueries.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.taltedor.firearmenator.data.MediaManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

public class AmmoStore {
    private static AmmoStore instance;

    /**
     * Box sizes offered for count_by; getCountOptions may add customCount to this list.
     */
    private final String[] COUNT_BY_OPTIONS = {"1","5","10","12","20","25","30","50","100","500","Custom"};
    private final String[] MANUFACTURERS = {"Armscor","Black Hills","Blazer","Brenneke","CCI","Cor-Bon","Federal Premium","Fiocchi","FN Herstal", "Hornady", "Magtech","Nosler","Remington","Sellier & Bellot","Tula","Winchester","Wolf",};
    /**
     * Left package-visible and static; getCalibers merges it with calibers stored for both ammo
     * and guns.
     */
    static final String[] CALIBERS={".17 HMR", ".17 WSM", ".22 Hornet", ".22 Long", ".22 LR", ".22 Magnum", ".22 Short", ".22 WMR", ".223", ".243", ".30 Carbine", ".30-06", ".300 AAC Blackout", ".308", ".357 Magnum", ".357 SIG",".38 Special", ".38 Super", ".380", ".38 S&W", ".40 S&W", ".410", ".44 Magnum", ".44 Special", ".45-70", ".45 ACP", ".45 GAP", ".45 LC", ".454 Casull", ".460 S&W", ".50 AE", ".50 Beowulf", ".50 BMG", ".500 S&W", "5.45×39mm", "5.56×45mm", "7.62×25 Tokarev", "7.62×39mm", "7.62×54mmR", "7mm Rem Mag", "9mm", "9×18 Makarov", "10mm", "10 Gauge", "12 Gauge", "16 Gauge", "20 Gauge", "28 Gauge"};
    /**
     * Empty arrays, so getModels and getPowders add no built-in entries of their own.
     */
    private final String[] MODELS = {};
    private final String[] POWDERS = {};

    private static final String[] BULLET_TYPES = {"FMJ - Full Metal Jacket","JHP - Jacketed Hollow Point","LRN - Lead Round Nose","SJHP - Semi-Jacketed Hollow Point","Semiwadcutter","TMJ - Total Metal Jacket","Wadcutter"};
    /**
     * Zero means no custom size; any other value is offered by getCountOptions unless it already
     * appears in COUNT_BY_OPTIONS.
     */
    private int customCount;

    private static final String[] POWDER_MANUFACTURERS = {"Accurate", "Alliant Powder", "GOEX Black Powder", "Hodgdon Powder", "IMR Smokeless Powders", "Ramshot", "Vihta Vuori", "Winchester Ammunition"};
    private final String[] PRIMER_TYPES = {"Small Pistol", "Small Pistol Magnum", "Large Pistol", "Large Pistol Magnum", "Small Rifle", "Small Rifle Magnum", "Large Rifle", "Large Rifle Magnum"};
    private static final String[] PRIMER_MANUFACTURERS = {"CCI", "Federal", "Remington", "Winchester", "RWS"};

    /**
     * Lists the ammo_count columns with _id first, leaving out last_update and initial_create.
     */
    public static final String[] COLUMN_NAMES = {"_id","manufacturer", "model","caliber",
            "weight", "bullet_type", "date", "count", "count_by", "notes", "powder_mfg", "powder", "primer_mfg", "primer_type", "bullet_dia", "trim_length", "co_length", "chg_wgt", "cost_per_round"};

    /**
     * Synchronized so that two threads calling this for the first time still share one instance.
     */
    public static synchronized AmmoStore getInstance() {
        if (instance == null) {
            instance = new AmmoStore();
        }
        return instance;
    }

    private AmmoStore() {
        // initializes the database singleton
        GunDatabase.getInstance();
    }

    /**
     * Builds the full current schema on a fresh database, so every column added in upgradeTables
     * must also appear here. ammo_to_upc has no key and could hold several rows per ammoId, which
     * is why associateUPC deletes before it inserts.
     */
    public static void createTables(final SQLiteDatabase db) {
        String create = "CREATE TABLE ammo_count (_id TEXT PRIMARY KEY , caliber TEXT, manufacturer TEXT, notes TEXT, count_by INTEGER, count INTEGER, model TEXT, weight INTEGER, bullet_type TEXT, powder_mfg TEXT, powder TEXT, primer_mfg TEXT, primer_type TEXT, bullet_dia TEXT, trim_length TEXT, co_length TEXT, chg_wgt TEXT, cost_per_round FLOAT,last_update INTEGER,initial_create INTEGER);";
        db.execSQL(create);
        String upcTable = "CREATE TABLE ammo_to_upc (ammoId TEXT, upc TEXT);";
        db.execSQL(upcTable);
    }

    /**
     * The checks are independent and run in order, so a database still at version 5 passes through
     * every block. A database at version 24 only gets cost_per_round and the two timestamp
     * columns.
     */
    public static void upgradeTables(final SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 6) {
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN weight INTEGER ");
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN bullet_type TEXT ");
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN model TEXT ");
        }
        if (oldVersion < 16) {
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN powder_mfg TEXT ");
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN powder TEXT ");
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN bullet_dia TEXT ");
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN trim_length TEXT ");
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN co_length TEXT ");
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN chg_wgt TEXT ");
        }
        if (oldVersion < 22) {
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN primer_mfg TEXT ");
            db.rawExecSQL("ALTER TABLE ammo_count ADD COLUMN primer_type TEXT ");
        }
        if (oldVersion < 23) {
            String upcTable = "CREATE TABLE ammo_to_upc (ammoId TEXT, upc TEXT);";
            db.execSQL(upcTable);
        }
        if (oldVersion < 26) {
            db.execSQL("ALTER TABLE ammo_count ADD COLUMN cost_per_round FLOAT ");
        }
        if (oldVersion < 27) {
            // Existing rows get 0 here, so they sort first under LAST_UPDATE and last under
            // CREATED.
            db.execSQL("ALTER TABLE ammo_count ADD COLUMN last_update INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE ammo_count ADD COLUMN initial_create INTEGER DEFAULT 0;");
        }
    }

    /**
     * Joins the caliber with the manufacturer and model, each added after a space only when it is
     * non-empty. For example, caliber "9mm" with an empty manufacturer and model "Match" gives
     * "9mm Match". A null ammo gives "".
     */
    public static String getDisplayName(Ammo ammo) {
        String displayName = "";
        if (ammo != null) {
            displayName = ammo.getCaliber();
            if (ammo.getManufacturer() != null && !ammo.getManufacturer().isEmpty()) {
                displayName = displayName + " " + ammo.getManufacturer();
            }
            if (ammo.getModel() != null && !ammo.getModel().isEmpty()) {
                displayName = displayName + " " + ammo.getModel();
            }
        }
        return displayName;
    }

    /**
     * Each constant carries the ORDER BY text passed straight to the query. Later keys break ties,
     * and COLLATE NOCASE compares text without regard to case. COUNT and LAST_UPDATE sort
     * ascending, while COUNT_REVERSE and CREATED sort descending.
     */
    public enum SortOrder implements SortOption {
        DB_ORDER(),//natural database order
        CALIBER("caliber COLLATE NOCASE ASC ,manufacturer COLLATE NOCASE ASC ,model COLLATE NOCASE ASC"),
        MANUFACTURER("manufacturer COLLATE NOCASE ASC ,caliber COLLATE NOCASE ASC ,model COLLATE NOCASE ASC"),
        COUNT("count ,manufacturer COLLATE NOCASE ASC ,model COLLATE NOCASE ASC"),
        COUNT_REVERSE("count DESC ,manufacturer COLLATE NOCASE ASC ,model COLLATE NOCASE ASC"),
        BULLET_TYPE("bullet_type COLLATE NOCASE ASC ,caliber COLLATE NOCASE ASC ,manufacturer COLLATE NOCASE ASC ,model COLLATE NOCASE ASC"),
        LAST_UPDATE("last_update ,caliber COLLATE NOCASE ASC ,manufacturer COLLATE NOCASE ASC ,model COLLATE NOCASE ASC"),
        CREATED("initial_create DESC ,caliber COLLATE NOCASE ASC ,manufacturer COLLATE NOCASE ASC ,model COLLATE NOCASE ASC");

        /**
         * Left as "" for DB_ORDER, which applies no sort keys.
         */
        private String orderClause = "";

        SortOrder() {
        }

        SortOrder(String orderClause) {
            this.orderClause = orderClause;
        }
    }

    /**
     * Returns an open cursor over every ammo row, and the caller must close it.
     */
    private Cursor queryAll(SortOrder sortOrder) {
        final SQLiteDatabase db = GunDatabase.getInstance()
                .openReadable();
        return db.query("ammo_count", null,
                null,
                null,
                null,
                null,
                sortOrder.orderClause);
    }

    /**
     * A null caliber drops the filter, so the cursor covers all rows. The caller closes the
     * cursor.
     */
    private Cursor queryByCaliber(SortOrder sortOrder, String caliber) {
        final SQLiteDatabase db = GunDatabase.getInstance()
                .openReadable();
        String where = null;
        String whereArgs[] = null;
        if (caliber != null) {
            where="caliber = ?";
            whereArgs = new String[]{caliber};
        }
        return db.query("ammo_count", null,
                where,
                whereArgs,
                null,
                null,
                sortOrder.orderClause);
    }

    /**
     * Collects every code linked to the id; findById keeps only the first.
     */
    private List<String> findUpcs(String ammoId) {
        List<String> upcs = new ArrayList<>();
        final SQLiteDatabase db = GunDatabase.getInstance()
                .openReadable();
        Cursor c = db.query("ammo_to_upc", null,
                "ammoId = ?",
                new String[]{ammoId},
                null,
                null,
                null);
        while (c.moveToNext()) {
            upcs.add(c.getString(c.getColumnIndex("upc")));
        }
        c.close();
        return upcs;
    }

    /**
     * Blends two per-round costs by count. For example, 100 rounds at 0.30 and 50 at 0.36 give (30
     * + 18) / 150 = 0.32. When the first group has no rounds or no cost, avgB is returned
     * unchanged, and a total count of zero or less returns 0.
     */
    public float weightedAverage(int countA, float avgA, int countB, float avgB) {
        int totalCount = countA + countB;
        if (totalCount <= 0) {
            return 0;
        } else {
            if (countA > 0 && avgA > 0) {
                return (avgA * countA + avgB * countB) / totalCount;//total cost / total count
            } else {
                return avgB;
            }
        }
    }

    /**
     * Adds up the count column over every row of the caliber. Here a null caliber returns 0,
     * whereas in totalRounds it means all calibers.
     */
    public long countByCaliber(String caliber) {
        long count = 0;
        if (caliber != null) {
            final SQLiteDatabase db = GunDatabase.getInstance()
                    .openReadable();
            Cursor c = db.query("ammo_count", null,
                    "caliber = ?",
                    new String[]{caliber},
                    null,
                    null,
                    null);
            while (c.moveToNext()) {
                count += c.getInt(c.getColumnIndex("count"));
            }
            c.close();
        }
        return count;
    }

    /**
     * Formats with two decimals in the default locale after the preference's currency symbol, so
     * 12.5 becomes the symbol followed by "12.50".
     */
    public String formatPrice(float price, Context context) {
        return AppPreferences.getCurrencySymbol(context) + String.format("%.2f", price);
    }

    /**
     * With reverse set, each id is put at the front, which gives the sortOrder result backwards.
     * Each front insert shifts the whole ArrayList.
     */
    public List<String> listIds(AmmoStore.SortOrder sortOrder, String caliber, boolean reverse) {
        Cursor c = queryByCaliber(sortOrder, caliber);
        int idIndex = c.getColumnIndex("_id");
        List<String> list = new ArrayList<>();
        while (c.moveToNext()) {
            if (reverse)
                list.add(0, c.getString(idIndex));
            else
                list.add(c.getString(idIndex));
        }
        c.close();
        return list;
    }

    /**
     * Entries for the first caliber come before those for the second, each group sorted by caliber
     * order. Passing the same caliber twice lists its entries twice. When neither caliber yields a
     * row, every entry is returned instead.
     */
    public List<Ammo> findByCalibers(String firstCaliber, String secondCaliber) {
        List<Ammo> list = new ArrayList<>();
        if (firstCaliber != null && !firstCaliber.isEmpty()) {
            Cursor c = queryByCaliber(AmmoStore.SortOrder.CALIBER, firstCaliber);
            while (c.moveToNext()) {
                list.add(findById(c.getString(c.getColumnIndex("_id"))));
            }
            c.close();
        }
        if (secondCaliber != null && !secondCaliber.isEmpty()) {
            Cursor c = queryByCaliber(AmmoStore.SortOrder.CALIBER, secondCaliber);
            while (c.moveToNext()) {
                list.add(findById(c.getString(c.getColumnIndex("_id"))));
            }
            c.close();
        }
        if (list.isEmpty()) {
            return getAll();
        } else {
            return list;
        }
    }

    public void setCustomCount(int customCount) {
        this.customCount = customCount;
    }

    /**
     * The stored copy decides between insert and update. initial_create is written only on insert,
     * so the first creation time is kept, while last_update changes on every write.
     */
    public void save(Ammo ammo) {
        Ammo previous = findById(ammo.getId());
        boolean exists = previous != null;
        // Returning here also skips associateUPC, so an unchanged entry keeps its current code
        // links.
        if (ammo.equals(previous)) {
            return;
        }
        ContentValues values = new ContentValues();
        GunDatabase.getInstance().openWritable().beginTransaction();
        try {
            values.clear();
            values.put("_id", ammo.getId());
            values.put("caliber", ammo.getCaliber());
            values.put("manufacturer", ammo.getManufacturer());
            values.put("count", ammo.getQuantity());
            values.put("count_by", ammo.getRoundsPerBox());
            values.put("notes", ammo.getNotes());
            values.put("bullet_type", ammo.getBulletType());
            values.put("model", ammo.getModel());
            values.put("weight", ammo.getGrainWeight());
            values.put("powder_mfg", ammo.getPowderMfg());
            values.put("powder", ammo.getPowder());
            values.put("primer_mfg", ammo.getPrimerMfg());
            values.put("primer_type", ammo.getPrimer());
            values.put("bullet_dia", ammo.getBulletDia());
            values.put("trim_length", ammo.getTrimLength());
            values.put("co_length", ammo.getCoLength());
            values.put("chg_wgt", ammo.getChgWgt());

            values.put("cost_per_round", ammo.getCostPerRound());
            values.put("last_update", System.currentTimeMillis());
            if (!exists) {
                values.put("initial_create", System.currentTimeMillis());
                GunDatabase.getInstance().openWritable().insert("ammo_count", null, values);

            } else {
                GunDatabase.getInstance().openWritable().update("ammo_count", values, "_id = ?", new String[]{ammo.getId()});
            }
            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }
        //associate upc to ammo
        associateUPC(ammo.getId(), ammo.getUpc());
    }

    /**
     * Unknown ids are ignored. The quantity never drops below zero: 20 rounds minus 30 leaves 0.
     */
    void removeRounds(String ammoId, int removeCount) {
        Ammo ammo = findById(ammoId);
        if (ammo != null) {
            int totalCount = ammo.getQuantity() - removeCount;
            ammo.setQuantity(totalCount < 0 ? 0 : totalCount);
            save(ammo);
        }
    }

    /**
     * Replaces all links for the id with a single row holding code. The delete commits in its own
     * transaction before the insert begins, so a failed insert leaves the id with no code.
     */
    public void associateUPC(String ammoId, String code) {
        ContentValues values = new ContentValues();
        GunDatabase.getInstance().openWritable().beginTransaction();
        try {
            GunDatabase.getInstance().openWritable().delete("ammo_to_upc", "ammoId = ?", new String[]{ammoId});
            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }
        GunDatabase.getInstance().openWritable().beginTransaction();
        try {
            values.put("ammoId", ammoId);
            values.put("upc", code);
            GunDatabase.getInstance().openWritable().insert("ammo_to_upc", null, values);
            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }
    }

    /**
     * The row and its code links are removed in one transaction, so neither can remain without the
     * other. The images are deleted only after that commits.
     */
    public void deleteAmmo(String ammoId) {
        try {
            GunDatabase.getInstance().openWritable().beginTransaction();
            GunDatabase.getInstance().openWritable().delete("ammo_count", "_id =?", new String[]{ammoId});
            GunDatabase.getInstance().openWritable().delete("ammo_to_upc", "ammoId = ?", new String[]{ammoId});
            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }
        MediaManager.getInstance().deleteImagesFor("ammo_count", ammoId);
    }

    /**
     * With customCount 24, "24" is appended after "Custom". With 25 the list stays as it is,
     * because "25" is already present. The result is then merged with the count_by values stored.
     */
    public String[] getCountOptions() {
        String[] countByOptions = COUNT_BY_OPTIONS;
        if (customCount != 0 && !Arrays.asList(countByOptions).contains(String.valueOf(customCount))) {
            String[] intermediate = new String[countByOptions.length + 1];
            System.arraycopy(COUNT_BY_OPTIONS, 0, intermediate, 0, COUNT_BY_OPTIONS.length);
            intermediate[intermediate.length-1] = String.valueOf(customCount);
            countByOptions = intermediate;
        }
        return DistinctQueries.distinctWithExtra(countByOptions, "ammo_count", "count_by");
    }

    /**
     * Returns null when no row has the id. Grouping by the primary key still yields at most one
     * row. count and count_by are read as strings and parsed into ints.
     */
    public Ammo findById(String ammoId) {
        Ammo ammo = null;
        final SQLiteDatabase db = GunDatabase.getInstance().openReadable();
        Cursor c = db.query("ammo_count", null,
                "_id = ?",
                new String[]{ammoId},
                null,
                null,
                "_id",
                null);
        if (c.moveToFirst()) {
            ammo = new Ammo();
            ammo.setId(c.getString(c.getColumnIndex("_id")));
            ammo.setManufacturer(c.getString(c.getColumnIndex("manufacturer")));
            ammo.setCaliber(c.getString(c.getColumnIndex("caliber")));
            ammo.setQuantity(Integer.parseInt(c.getString(c.getColumnIndex("count"))));
            ammo.setRoundsPerBox(Integer.parseInt(c.getString(c.getColumnIndex("count_by"))));
            ammo.setNotes(c.getString(c.getColumnIndex("notes")));
            ammo.setModel(c.getString(c.getColumnIndex("model")));
            ammo.setBulletType(c.getString(c.getColumnIndex("bullet_type")));
            ammo.setCostPerRound(c.getFloat(c.getColumnIndex("cost_per_round")));
            List<String> upcs = findUpcs(ammoId);
            // An entry with no linked code gets "" rather than null.
            ammo.setUpc(upcs.size() > 0 && upcs.get(0) != null ? upcs.get(0) : "");
            ammo.setGrainWeight(c.getInt(c.getColumnIndex("weight")));
            ammo.setPowderMfg(c.getString(c.getColumnIndex("powder_mfg")));
            ammo.setPowder(c.getString(c.getColumnIndex("powder")));
            ammo.setPrimerMfg(c.getString(c.getColumnIndex("primer_mfg")));
            ammo.setPrimer(c.getString(c.getColumnIndex("primer_type")));
            ammo.setBulletDia(c.getString(c.getColumnIndex("bullet_dia")));
            ammo.setTrimLength(c.getString(c.getColumnIndex("trim_length")));
            ammo.setCoLength(c.getString(c.getColumnIndex("co_length")));
            ammo.setChgWgt(c.getString(c.getColumnIndex("chg_wgt")));
        }
        c.close();
        return ammo;
    }

    public String[] getManufacturers() {
        return DistinctQueries.distinctWithExtra(MANUFACTURERS, "ammo_count", "manufacturer");
    }

    /**
     * Every matching link is loaded in turn, so when several entries share a code the last one in
     * cursor order is returned. No match returns null.
     */
    public Ammo findByUpc(String scanCode) {
        Ammo ammo = null;
        final SQLiteDatabase db = GunDatabase.getInstance()
                .openReadable();
        Cursor c = db.query("ammo_to_upc", null,
                "upc = ?",
                new String[]{scanCode},
                null,
                null,
                null);
        while (c.moveToNext()) {
            ammo = findById(c.getString(c.getColumnIndex("ammoId")));
        }
        c.close();
        return ammo;
    }

    /**
     * Adds calibers stored for firearms as well, so a caliber entered only for a gun is still
     * offered for ammo.
     */
    public String[] getCalibers() {
        String[] calibers = DistinctQueries.distinctWithExtra(CALIBERS, "ammo_count", "caliber");
        return DistinctQueries.distinctWithExtra(calibers, "guns", "caliber");
    }

    /**
     * A null caliber counts every entry. The sum is kept in an int and then widened to long on
     * return. getAll runs one lookup per row.
     */
    public long totalRounds(String caliber) {
        int count = 0;
        List<Ammo> list = getAll();
        for (Ammo ammo : list) {
            if(ammo==null){
                Log.w("GunSafe","Ammo null somehow.");
                continue;
            }
            if (caliber == null || caliber.equals(ammo.getCaliber())) {
                count += ammo.getQuantity();
            }
        }
        return count;
    }

    /**
     * Keeps a list sorted by NaturalOrderComparator and inserts each non-empty value only if it is
     * not already there. binarySearch returns -(insertion point) - 1 for a missing value, so
     * ~index recovers the insertion point: a result of -3 means position 2. The trimmed value is
     * what gets searched, but the raw value is what gets stored.
     */
    public String[] getDistinctCalibers() {
        Cursor c = DistinctQueries.distinctColumn("ammo_count", "caliber");
        List<String> list = new ArrayList<>();
        while (c.moveToNext()) {
            String value = c.getString(0);
            if (value != null && !value.isEmpty()) {
                int index = Collections.binarySearch(list, value.trim(), NaturalOrderComparator.INSTANCE);
                if (index < 0){
                    list.add(~index, value);
                }
            }
        }
        c.close();
        return list.toArray(new String[0]);
    }

    /**
     * Sums cost per round times quantity. For example, 200 rounds at 0.25 add 50. A null caliber
     * covers every entry.
     */
    public float totalValue(String caliber) {
        float totalValue = 0;
        List<Ammo> list = getAll();
        for (Ammo ammo : list) {
            if(ammo==null){
                Log.w("GunSafe","Ammo null somehow.");
                continue;
            }
            if (caliber == null || caliber.equals(ammo.getCaliber())) {
                totalValue += ammo.getCostPerRound() * ammo.getQuantity();
            }
        }
        return totalValue;
    }

    /**
     * No built-in weights, so every option comes from the weight column stored.
     */
    public String[] getWeights() {
        return DistinctQueries.distinctWithExtra(new String[0], "ammo_count", "weight");
    }

    /**
     * The copy gets a fresh UUID, so save finds no stored row and inserts a new one with a new
     * initial_create. The same code is then linked to both entries, and findByUpc returns only one
     * of them.
     */
    public void cloneAmmo(String itemId) {
        Ammo ammo = findById(itemId);
        ammo.setId(UUID.randomUUID().toString());
        save(ammo);
    }

    public String[] getBulletTypes() {
        return DistinctQueries.distinctWithExtra(BULLET_TYPES, "ammo_count", "bullet_type");
    }

    public String[] getModels() {
        return DistinctQueries.distinctWithExtra(MODELS, "ammo_count", "model");
    }

    public String[] getPowderManufacturers() {
        return DistinctQueries.distinctWithExtra(POWDER_MANUFACTURERS, "ammo_count", "powder_mfg");
    }

    public String[] getPowders() {
        return DistinctQueries.distinctWithExtra(POWDERS, "ammo_count", "powder");
    }

    public String[] getPrimerManufacturers() {
        return DistinctQueries.distinctWithExtra(PRIMER_MANUFACTURERS, "ammo_count", "primer_mfg");
    }

    public String[] getPrimerTypes() {
        return DistinctQueries.distinctWithExtra(PRIMER_TYPES, "ammo_count", "primer_type");
    }

    /**
     * Sorted by caliber, then manufacturer, then model, with each row loaded again through
     * findById.
     */
    public List<Ammo> getAll() {
        List<Ammo> ammoList = new ArrayList<>();
        Cursor c = queryAll(AmmoStore.SortOrder.CALIBER);
        while (c.moveToNext()) {
            ammoList.add(findById(c.getString(c.getColumnIndex("_id"))));
        }
        c.close();
        return ammoList;
    }
}
