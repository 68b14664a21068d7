/*
 * Stores accessory records in three SQLite tables through the sqlcipher SQLiteDatabase API. The
 * tables are one row per accessory with a column per AccessoryField, a link table pairing
 * accessory ids with gun ids, and a table recording the unit of measure chosen for a field.
 * createTables or upgradeTables must build the schema before the instance methods run. save and
 * delete wrap their table writes in one transaction, and getById rebuilds an Accessory from the
 * main row and then from the unit and link rows for the same id. The suggestion arrays feed the
 * lookup methods, which hand them to DistinctQueries together with the column to read.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.taltedor.firearmenator.data.MediaManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;
import unnamed.Accessory.FieldFlag;
import unnamed.Accessory.AccessoryField;
import unnamed.Accessory.AccessoryCategory;

public class AccessoryRepository {

    /**
     * Created lazily by getInstance; instances carry no state besides the fixed suggestion arrays,
     * so one shared object serves all callers.
     */
    private static AccessoryRepository instance;

    /**
     * Built-in suggestion values, each passed to DistinctQueries by its lookup method along with
     * the matching column; models is empty, so getModels contributes no built-in entries.
     */
    private final String[] manufacturers = new String[]{"Black Hills", "Blazer", "Brenneke", "CCI", "Cor-Bon", "Federal Premium",
            "Fiocchi", "FN Herstal", "Hornady", "Magtech", "Nosler", "Remington", "Sellier & Bellot", "Tula", "Winchester", "Wolf"};
    private final String[] models = new String[]{};
    private final String[] magnifications = new String[]{"2x", "4x", "8x", "10x", "16x"};
    private final String[] finishes = new String[]{"Brass", "Nickel", "Gun Metal", "Steel", "Gold"};
    private final String[] capacities = new String[]{"7", "8", "17", "30"};
    private final String[] colors = new String[]{"Blue", "Green", "Red", "Infrared"};
    private final String[] batteryTypes = new String[]{"CR123A", "AG-14 / LR44", "377", "AA", "AAA"};
    private final String[] linearUnits = new String[]{"cm", "mm", "m", "inches", "feet"};
    private final String[] massUnits = new String[]{"mg", "g", "kg", "oz", "lbs"};
    private final String[] volumeUnits = new String[]{"ml", "l", "oz", "gal"};
    private final String[] materials = new String[]{"Leather", "Kydex", "Hybrid", "Cloth"};
    private final String[] carryPositions = new String[]{"OWB", "IWB", "Shoulder", "Ankle", "Belly", "Purse", "Briefcase"};
    /**
     * Built once when the class loads, so a field added to AccessoryField reaches new installs here but
     * existing databases only through upgradeTables.
     */
    public static final String TABLE_SQL = buildTableSql();

    private AccessoryRepository() {
        GunDatabase.getInstance();
    }

    /**
     * synchronized so two threads arriving together cannot each build an instance.
     */
    public static synchronized AccessoryRepository getInstance() {
        if (instance == null) {
            instance = new AccessoryRepository();
        }
        return instance;
    }
    /**
     * Takes Name when it has text, else the category label when Manufacturer and Model are both
     * blank, else whichever of Manufacturer and Model have text, joined by one space only when
     * both do. For example Manufacturer "Alpha" alone gives "Alpha", and Manufacturer "Alpha" with
     * Model "B2" gives "Alpha B2". A null accessory gives an empty string.
     */
    public static CharSequence getDisplayName(Accessory accessory) {
        if (accessory != null) {
            if (hasText(accessory.getValue(AccessoryField.Name))) {
                return accessory.getValue(AccessoryField.Name).toString();
            }

            if (!hasText(accessory.getValue(AccessoryField.Manufacturer)) && !hasText(accessory.getValue(AccessoryField.Model))) {
                // Reached only when Manufacturer and Model are both empty, so Type must then hold
                // the name of an AccessoryCategory constant or valueOf throws.
                return AccessoryCategory.valueOf(accessory.getValue(AccessoryField.Type).toString()).getLabel();
            }

            Object mfr = accessory.getValue(AccessoryField.Manufacturer);
            Object model = accessory.getValue(AccessoryField.Model);
            
            StringBuilder builder = new StringBuilder();
            if (hasText(mfr)) {
                builder.append(mfr);
            }
            if (hasText(model) && hasText(mfr)) {
                builder.append(" ");
            }
            if (hasText(model)) {
                builder.append(model);
            }
            return builder.toString();
        }
        return "";
    }
    /**
     * One column per AccessoryField, in enum order. PRIMARY is checked first, then INTEGER or DATE, then
     * FLOAT, so a field with several flags gets the first match. A primary field followed by a
     * plain one gives "CREATE TABLE accessories (<first> TEXT PRIMARY KEY, <second> TEXT);".
     */
    static String buildTableSql() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append("accessories").append(" (");
        for (AccessoryField field : AccessoryField.values()) {
            builder.append(field.name());
            if (field.hasFlag(FieldFlag.PRIMARY)) {
                builder.append(" TEXT PRIMARY KEY");
            } else if (field.hasFlag(FieldFlag.INTEGER) || field.hasFlag(FieldFlag.DATE)) {
                builder.append(" INTEGER");
            } else if (field.hasFlag(FieldFlag.FLOAT)){
                builder.append(" REAL");
            } else {
                builder.append(" TEXT");
            }
            builder.append(", ");
        }
        // replace the trailing ", " with the closing parenthesis
        builder.replace(builder.length() - 2, builder.length(), ");");
        return builder.toString();
    }

    /**
     * Builds the full current schema for a new database. The three tables are tied only by the
     * accessoryId text, with no FOREIGN KEY clause, so delete must clear the link and unit rows
     * itself.
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL(TABLE_SQL);
        db.execSQL("CREATE TABLE guns_to_accessories (gunId TEXT, accessoryId TEXT);");
        db.execSQL("CREATE TABLE value_to_unit_of_measure (accessoryId TEXT, field TEXT, field_feature TEXT, unit_of_measure TEXT);");
    }

    /**
     * Each step is keyed off oldVersion alone and the steps add up. Below 18, the accessories
     * table comes straight from TABLE_SQL, which already has every current column, so each ALTER
     * is guarded to run only from 18 upward. Traced from 20: the units table already exists,
     * Material and CarryPosition are added, then LastUpdate and InitialCreate. From 25 only the
     * last two are added.
     */
    public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 18) {
            db.execSQL(TABLE_SQL);
            db.execSQL("CREATE TABLE guns_to_accessories (gunId TEXT, accessoryId TEXT);");
        }
        if (oldVersion == 18) {
            // Databases older than 18 get these columns from TABLE_SQL above, so only version 18
            // adds them here.
            db.rawExecSQL("ALTER TABLE accessories ADD COLUMN " + AccessoryField.Serial_Number.name() + " TEXT ");
            db.rawExecSQL("ALTER TABLE accessories ADD COLUMN " + AccessoryField.Quantity.name() + " REAL ");
            db.rawExecSQL("ALTER TABLE accessories ADD COLUMN " + AccessoryField.Number.name() + " INTEGER ");
        }
        if (oldVersion < 19) {
            db.execSQL("CREATE TABLE value_to_unit_of_measure (accessoryId TEXT, field TEXT, field_feature TEXT, unit_of_measure TEXT);");
        }
        if (oldVersion >= 18 && oldVersion < 21) {
            db.rawExecSQL("ALTER TABLE accessories ADD COLUMN " + AccessoryField.Material.name() + " TEXT ");
            db.rawExecSQL("ALTER TABLE accessories ADD COLUMN " + AccessoryField.CarryPosition.name() + " TEXT ");
        }
        if (oldVersion >= 18 && oldVersion < 27) {
            // DEFAULT 0 gives rows saved before these columns existed a time of 0, so they come
            // first under LAST_UPDATE and last under CREATE.
            db.rawExecSQL("ALTER TABLE accessories ADD COLUMN " + AccessoryField.LastUpdate.name() + " INTEGER DEFAULT 0 ");
            db.rawExecSQL("ALTER TABLE accessories ADD COLUMN " + AccessoryField.InitialCreate.name() + " INTEGER DEFAULT 0 ");
        }
    }

    /**
     * Treats null and any value whose toString is empty as missing; whitespace-only text still
     * counts as text.
     */
    private static boolean hasText(Object object) {
        return object != null && !object.toString().isEmpty();
    }
    /**
     * A null type returns every row, otherwise only rows whose Type equals type, passed as a bound
     * argument. sort must not be null, because its orderBy string is read directly.
     */
    private Cursor queryAccessories(SortOrder sort, String type) {
        String selection = null;
        String[] selectionArgs = null;
        if (type != null) {
            selection = AccessoryField.Type + " = ?";
            selectionArgs = new String[]{type};
        }
        return GunDatabase.getInstance().openReadable().query("accessories", null, selection, selectionArgs, null, null, sort.orderBy);
    }
    private Cursor queryAll() {
        return GunDatabase.getInstance().openReadable().query("accessories", null, null, null, null, null, null);
    }

    /**
     * With reverse set, each id is inserted at the front, so cursor rows A, B, C come back as C,
     * B, A. This flips the chosen sort without a second query.
     */
    public List<String> listIds(SortOrder sort, String type, boolean reverse) {
        List<String> ids = new ArrayList<>();
        Cursor cursor = queryAccessories(sort, type);
        while (cursor.moveToNext()) {
            if(reverse) {
                ids.add(0, cursor.getString(cursor.getColumnIndex(AccessoryField._id.name())));
            } else {
                ids.add(cursor.getString(cursor.getColumnIndex(AccessoryField._id.name())));
            }
        }
        cursor.close();
        return ids;
    }

    /**
     * Inserts when getById finds no row for the record's id and updates otherwise, writing every
     * field from getFields with absent values as NULL. It then rewrites the gun links and upserts
     * one unit row per field in getUnits. If any step throws, endTransaction runs without
     * setTransactionSuccessful, and none of the writes are kept.
     */
    public void save(Accessory record) {
        boolean update = getById(record.getId()) != null;
        ContentValues values = new ContentValues();
        GunDatabase.getInstance().openWritable().beginTransaction();
        try {
            values.clear();
            for (AccessoryField field : record.getFields()) {
                if (!record.hasValue(field)) {
                    values.putNull(field.name());
                } else {
                    //date should be a long
                    if (field.hasFlag(FieldFlag.DATE)) {
                        // DATE is tested before INTEGER, so a field with both flags keeps its full
                        // long value instead of being narrowed to int.
                        values.put(field.name(), ((Number) record.getValue(field)).longValue());
                    } else if (field.hasFlag(FieldFlag.INTEGER)) {
                        // intValue drops any fraction, so a Double of 3.7 is stored as 3.
                        values.put(field.name(), ((Number) record.getValue(field)).intValue());
                    } else if(field.hasFlag(FieldFlag.FLOAT)) {
                        values.put(field.name(), ((Number) record.getValue(field)).floatValue());
                    } else{
                        // Any field without a numeric flag is stored as its toString text.
                        values.put(field.name(), record.getValue(field).toString());
                    }
                }
            }
            // Put after the field loop, so it overrides any LastUpdate the record carried;
            // InitialCreate is likewise overridden, but on insert only.
            values.put(AccessoryField.LastUpdate.name(), System.currentTimeMillis());

            if (!update) {
                values.put(AccessoryField.InitialCreate.name(), System.currentTimeMillis());
                GunDatabase.getInstance().openWritable().insert("accessories", null, values);
            } else {
                GunDatabase.getInstance().openWritable().update("accessories", values, AccessoryField._id.name() + " = ?", new String[]{record.getId()});
            }

            // Links are replaced wholesale: every row for this accessory is deleted and one row is
            // inserted per related gun, so a gun dropped from the record loses its link.
            GunDatabase.getInstance().openWritable().delete("guns_to_accessories", "accessoryId = ?", new String[]{record.getId()});
            for (String gunId : record.getRelatedGuns()) {
                values.clear();
                values.put("gunId", gunId);
                values.put("accessoryId", record.getId());
                GunDatabase.getInstance().openWritable().insert("guns_to_accessories", null, values);
            }
            for (AccessoryField field : record.getUnits().keySet()) {
                values.clear();
                values.put("accessoryId", record.getId());
                values.put("field", field.name());
                // The first units flag found is stored as field_feature, which the three units
                // lookup methods use as their filter value. A field with none of these flags gets
                // no field_feature, since values was cleared above.
                if (field.hasFlag(FieldFlag.UNITS_LINEAR)) {
                    values.put("field_feature", FieldFlag.UNITS_LINEAR.name());
                } else if (field.hasFlag(FieldFlag.UNITS_MASS)) {
                    values.put("field_feature", FieldFlag.UNITS_MASS.name());
                } else if (field.hasFlag(FieldFlag.UNITS_VOLUME)) {
                    values.put("field_feature", FieldFlag.UNITS_VOLUME.name());
                }
                values.put("unit_of_measure", record.getUnits().get(field));
                // Upsert keyed by accessoryId and field: update returns the number of rows
                // changed, and a row is inserted only when that is 0, so saving twice still leaves
                // one row per field.
                int count = GunDatabase.getInstance().openWritable().update("value_to_unit_of_measure", values, "accessoryId = ? AND field = ?",
                        new String[]{record.getId(), field.name()});
                if (count < 1) {
                    GunDatabase.getInstance().openWritable().insert("value_to_unit_of_measure", null, values);
                }
            }

            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }
    }

    /**
     * The three deletes share one transaction. Images are removed only after that block finishes
     * without throwing; if a delete throws, the method exits before deleteImagesFor runs.
     */
    public void delete(String id) {
        try {
            GunDatabase.getInstance().openWritable().beginTransaction();
            GunDatabase.getInstance().openWritable().delete("accessories", AccessoryField._id.name() + " =?", new String[]{id});
            GunDatabase.getInstance().openWritable().delete("guns_to_accessories", "accessoryId = ?", new String[]{id});
            GunDatabase.getInstance().openWritable().delete("value_to_unit_of_measure", "accessoryId = ?", new String[]{id});
            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }

        MediaManager.getInstance().deleteImagesFor("accessories", id);
    }

    /**
     * accessory stays null when no accessories row matches. Otherwise it is built from the first
     * row, reading each non-NULL column by its flags. Fields with a units flag also take their
     * unit row, and every linked gunId is added afterwards.
     */
    public Accessory getById(String id) {
        Accessory accessory = null;
        Cursor cursor = GunDatabase.getInstance().openReadable().query("accessories", null, AccessoryField._id.name() + " = ?", new String[]{id}, null, null, AccessoryField._id.name(), null);
        if (cursor.moveToFirst()) {
            accessory = new Accessory();
            for (AccessoryField field : AccessoryField.values()) {
                int index = cursor.getColumnIndex(field.name());
                if (!cursor.isNull(index)) {
                    // isText is checked first, so a field it accepts is read as a String whatever
                    // its other flags; INTEGER and DATE columns both come back as Long, and FLOAT
                    // as Float.
                    if (field.isText()) {
                        accessory.setValue(field, cursor.getString(index));
                    } else if (field.hasFlag(FieldFlag.INTEGER)) {
                        accessory.setValue(field, cursor.getLong(index));
                    } else if (field.hasFlag(FieldFlag.FLOAT)) {
                        accessory.setValue(field, cursor.getFloat(index));
                    } else if (field.hasFlag(FieldFlag.DATE)) {
                        accessory.setValue(field, cursor.getLong(index));
                    }

                    // Units are looked up only for fields whose column is non-NULL, so a unit
                    // stored for an empty field is not loaded back.
                    if (field.hasAnyFlag(FieldFlag.UNITS_LINEAR, FieldFlag.UNITS_MASS, FieldFlag.UNITS_VOLUME)) {
                        Cursor unitsCursor = GunDatabase.getInstance().openReadable().query("value_to_unit_of_measure", null,
                                "accessoryId = ? AND field = ?", new String[]{id, field.name()}, null, null, null);

                        if (unitsCursor.moveToFirst()) {
                            // The unit query is already limited to field.name(), so the field read
                            // back from the row is the same field.
                            accessory.setUnit(AccessoryField.valueOf(unitsCursor.getString(unitsCursor.getColumnIndex("field"))),
                                    unitsCursor.getString(unitsCursor.getColumnIndex("unit_of_measure")));
                        }
                        unitsCursor.close();
                    }
                }
            }
        }
        cursor.close();
        cursor = GunDatabase.getInstance().openReadable().query("guns_to_accessories", null, "accessoryId = ?", new String[]{id}, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                accessory.addRelatedGun(cursor.getString(cursor.getColumnIndex("gunId")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return accessory;
    }

    /**
     * Runs one getById per link row, so each linked accessory costs its own set of queries; the
     * list follows cursor order.
     */
    public List<Accessory> getByGunId(String gunId) {
        List<Accessory> accessories = new ArrayList<>();
        Cursor cursor = GunDatabase.getInstance().openReadable().query("guns_to_accessories", null, "gunId = ?", new String[]{gunId}, null, null, null);
        while (cursor.moveToNext()) {
            accessories.add(getById(cursor.getString(cursor.getColumnIndex("accessoryId"))));
        }
        cursor.close();
        return accessories;
    }

    public String[] getManufacturers() {
        return DistinctQueries.distinctWithExtra(manufacturers, "accessories", AccessoryField.Manufacturer.name());
    }
    
    /**
     * Name gets a prefix, so "Scope" becomes "Copy of Scope", and the record gets a fresh random
     * id. No row has that id yet, so save inserts a new row, copies the loaded gun links and units
     * under the new id, and stamps new LastUpdate and InitialCreate times.
     */
    public void duplicate(String id) {
        Accessory record = getById(id);
        if (record.hasValue(AccessoryField.Name)) {
            record.setValue(AccessoryField.Name, "Copy of " + record.getValue(AccessoryField.Name));
        }
        record.setId(UUID.randomUUID().toString());
        save(record);
    }

    public String[] getModels() {
        return DistinctQueries.distinctWithExtra(models, "accessories", AccessoryField.Model.name());
    }

    /**
     * Reads ids with no filter or ordering, then loads each full record through getById.
     */
    public List<Accessory> getAll() {
        List<Accessory> accessories = new ArrayList<>();
        Cursor cursor = queryAll();
        while (cursor.moveToNext()) {
            accessories.add(getById(cursor.getString(cursor.getColumnIndex(AccessoryField._id.name()))));
        }
        cursor.close();
        return accessories;
    }

    public String[] getMagnifications() {
        return DistinctQueries.distinctWithExtra(magnifications, "accessories", AccessoryField.Magnification.name());
    }

    public String[] getFinishes() {
        return DistinctQueries.distinctWithExtra(finishes, "accessories", AccessoryField.Finish.name());
    }

    public String[] getCapacities() {
        return DistinctQueries.distinctWithExtra(capacities, "accessories", AccessoryField.Capacity.name());
    }

    public String[] getColors() {
        return DistinctQueries.distinctWithExtra(colors, "accessories", AccessoryField.Color.name());
    }

    public String[] getBatteryTypes() {
        return DistinctQueries.distinctWithExtra(batteryTypes, "accessories", AccessoryField.Battery_Type.name());
    }

    /**
     * Passes field_feature with the UNITS_LINEAR name, the same value save writes for linear-unit
     * fields; the mass and volume lookups below do the same with their own flags.
     */
    public String[] getLinearUnits() {
        return DistinctQueries.distinctLike(linearUnits, "value_to_unit_of_measure", "unit_of_measure", "field_feature", FieldFlag.UNITS_LINEAR.name());
    }

    public String[] getMassUnits() {
        return DistinctQueries.distinctLike(massUnits, "value_to_unit_of_measure", "unit_of_measure", "field_feature", FieldFlag.UNITS_MASS.name());
    }

    public String[] getVolumeUnits() {
        return DistinctQueries.distinctLike(volumeUnits, "value_to_unit_of_measure", "unit_of_measure", "field_feature", FieldFlag.UNITS_VOLUME.name());
    }

    public String[] getMaterials() {
        return DistinctQueries.distinctWithExtra(materials, "accessories", AccessoryField.Material.name());
    }

    public String[] getCarryPositions() {
        return DistinctQueries.distinctWithExtra(carryPositions, "accessories", AccessoryField.CarryPosition.name());
    }

    /**
     * Each constant holds the ORDER BY text that queryAccessories passes to the query, and later
     * keys break ties: under TYPE, rows of one type are ordered by Name and then Manufacturer,
     * ignoring case. DATE and CREATE list the largest values first. LAST_UPDATE names no
     * direction, so SQL sorts it ascending. DB_ORDER carries an empty string.
     */
    public enum SortOrder implements SortOption {
        DB_ORDER,
        TYPE(
                AccessoryField.Type + " COLLATE NOCASE ASC ," +
                        AccessoryField.Name + " COLLATE NOCASE ASC ," +
                        AccessoryField.Manufacturer + " COLLATE NOCASE ASC"
        ),
        MANUFACTURER(
                AccessoryField.Manufacturer + " COLLATE NOCASE ASC ," +
                        AccessoryField.Type + " COLLATE NOCASE ASC ," +
                        AccessoryField.Name + " COLLATE NOCASE ASC"
        ),
        NAME(
                AccessoryField.Name + " COLLATE NOCASE ASC ," +
                        AccessoryField.Type + " COLLATE NOCASE ASC ," +
                        AccessoryField.Manufacturer + " COLLATE NOCASE ASC"
        ),
        DATE(
                AccessoryField.Date_Acquired + " COLLATE NOCASE DESC ," +
                        AccessoryField.Type + " COLLATE NOCASE ASC ," +
                        AccessoryField.Name + " COLLATE NOCASE ASC ," +
                        AccessoryField.Manufacturer + " COLLATE NOCASE ASC"
        ),
        LAST_UPDATE(
                AccessoryField.LastUpdate + " ," +
                        AccessoryField.Name + " COLLATE NOCASE ASC ," +
                        AccessoryField.Type + " COLLATE NOCASE ASC ," +
                        AccessoryField.Manufacturer + " COLLATE NOCASE ASC"
        ),
        CREATE(
                AccessoryField.InitialCreate + " DESC ," +
                        AccessoryField.Name + " COLLATE NOCASE ASC ," +
                        AccessoryField.Type + " COLLATE NOCASE ASC ," +
                        AccessoryField.Manufacturer + " COLLATE NOCASE ASC"
        );


        private String orderBy;

        SortOrder() {
            orderBy = "";
        }

        SortOrder(String sort) {
            orderBy = sort;
        }
    }
}
