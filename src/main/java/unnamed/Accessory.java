/*
 * Keeps one accessory record: a value per AccessoryField, a separate unit string per field, and a
 * set of related gun ids. Each AccessoryField carries a set of FieldFlags, and setValue uses them
 * to decide how a value is stored. Fields flagged DATE, INTEGER or FLOAT must be given a Number;
 * every other field is stored as a string. AccessoryCategory gives each category its display
 * labels and the extra fields it supports beyond the COMMON ones. equals and hashCode both compare
 * the three collections, so two records match only when values, units and related ids all agree.
 */
package unnamed;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One record: typed values per AccessoryField, separate display strings, and ids of related records.
 */
public class Accessory
{

    /**
     * Traits a field can carry. DATE, INTEGER and FLOAT make setValue require a Number, and isText
     * treats them as non-text. COMMON is what isCommon and AccessoryCategory.supportsField check.
     */
    public enum FieldFlag
    {
        MORE_DATA,
        COMMON,
        DATE,
        INTEGER,
        FLOAT,
        HIDDEN,
        PRIMARY,
        UNITS_LINEAR,
        UNITS_VOLUME,
        UNITS_MASS
    }

    /**
     * Each constant gets its own flag set when it is constructed, and that set is read through the
     * methods below.
     */
    public enum AccessoryField
    {
        /**
         * The id field has no numeric flag, so setValue stores it as text. It is not COMMON, and
         * no category lists it, so supportsField returns false for it in every category.
         */
        _id(EnumSet.of(FieldFlag.HIDDEN, FieldFlag.PRIMARY)),
        Type(EnumSet.of(FieldFlag.COMMON)),
        Name(EnumSet.of(FieldFlag.COMMON)),
        Manufacturer(EnumSet.of(FieldFlag.COMMON, FieldFlag.MORE_DATA)),
        Model(EnumSet.of(FieldFlag.COMMON, FieldFlag.MORE_DATA)),
        Notes(EnumSet.of(FieldFlag.COMMON)),
        Purchase_Price(EnumSet.of(FieldFlag.COMMON)),
        /**
         * DATE makes this a numeric field: setValue throws IllegalArgumentException for anything
         * but a Number.
         */
        Date_Acquired(EnumSet.of(FieldFlag.COMMON, FieldFlag.DATE)),
        Magnification(EnumSet.of(FieldFlag.MORE_DATA)),
        Length(EnumSet.of(FieldFlag.FLOAT, FieldFlag.UNITS_LINEAR)),
        Finish(EnumSet.of(FieldFlag.MORE_DATA)),
        Capacity(EnumSet.of(FieldFlag.INTEGER, FieldFlag.MORE_DATA)),
        Caliber(EnumSet.of(FieldFlag.MORE_DATA)),
        Decibel_Reduction(EnumSet.of(FieldFlag.INTEGER)),
        Color(EnumSet.of(FieldFlag.MORE_DATA)),
        Battery_Type(EnumSet.of(FieldFlag.MORE_DATA)),
        Brightness(EnumSet.of(FieldFlag.INTEGER)),
        Weight(EnumSet.of(FieldFlag.FLOAT, FieldFlag.UNITS_MASS)),
        Diameter(EnumSet.of(FieldFlag.FLOAT, FieldFlag.UNITS_LINEAR)),
        /**
         * An empty flag set makes this a text field that is not common. Among the categories, only
         * AR_Upper lists it and so supports it.
         */
        Serial_Number(EnumSet.noneOf(FieldFlag.class)),
        Quantity(EnumSet.of(FieldFlag.FLOAT, FieldFlag.UNITS_VOLUME)),
        Number(EnumSet.of(FieldFlag.INTEGER)),
        Material(EnumSet.of(FieldFlag.MORE_DATA)),
        CarryPosition(EnumSet.of(FieldFlag.MORE_DATA)),
        /**
         * Both timestamp fields are DATE and HIDDEN but not COMMON, and no category lists them, so
         * supportsField is false for them everywhere.
         */
        LastUpdate(EnumSet.of(FieldFlag.DATE, FieldFlag.HIDDEN)),
        InitialCreate(EnumSet.of(FieldFlag.DATE, FieldFlag.HIDDEN));

        private EnumSet<FieldFlag> flags;

        AccessoryField(EnumSet<FieldFlag> flags)
        {
            this.flags = flags;
        }

        /**
         * True only when none of DATE, INTEGER or FLOAT is set. For example, Manufacturer (COMMON,
         * MORE_DATA) is text, while Capacity (INTEGER, MORE_DATA) is not.
         */
        public boolean isText()
        {
            return Collections.disjoint(flags, EnumSet.of(FieldFlag.DATE, FieldFlag.INTEGER, FieldFlag.FLOAT));
        }

        public boolean hasFlag(FieldFlag flag)
        {
            return flags.contains(flag);
        }

        /**
         * Returns true at the first flag that matches; a call with no arguments returns false.
         */
        public boolean hasAnyFlag(FieldFlag... flags)
        {
            for (FieldFlag f : flags)
            {
                if (this.flags.contains(f))
                    return true;
            }
            return false;
        }

        public boolean isCommon()
        {
            return flags.contains(FieldFlag.COMMON);
        }

    }

    /**
     * Each constant has an optional singular and plural label plus the fields it supports on top
     * of the COMMON ones.
     */
    public enum AccessoryCategory
    {
        Ammo_Box("Ammo Box", "Ammo Boxes", EnumSet.of(AccessoryField.Number)),
        AR_Lower("AR Lower", "AR Lowers", EnumSet.of(AccessoryField.Finish, AccessoryField.Weight, AccessoryField.Caliber)),
        AR_Upper("AR Upper", "AR Uppers", EnumSet.of(AccessoryField.Finish, AccessoryField.Weight, AccessoryField.Caliber, AccessoryField.Serial_Number)),
        Bags("Bag", "Bags"),
        Bayonet(EnumSet.of(AccessoryField.Length, AccessoryField.Finish)),
        Barrel(EnumSet.of(AccessoryField.Length, AccessoryField.Finish, AccessoryField.Weight)),
        Binoculars("Binoculars", "Binoculars", EnumSet.of(AccessoryField.Weight, AccessoryField.Magnification)),
        Cleaning_Supplies("Cleaning", "Cleaning Supplies", EnumSet.of(AccessoryField.Quantity, AccessoryField.Number)),
        Ears("Hearing Safety", "Hearing Safety", EnumSet.of(AccessoryField.Decibel_Reduction, AccessoryField.Number)),
        Eyes("Eye Safety", "Eye Safety", EnumSet.of(AccessoryField.Number)),
        Flashlight(EnumSet.of(AccessoryField.Battery_Type, AccessoryField.Brightness)),
        /**
         * The no-argument constructor leaves both labels null and the field set empty, so the
         * labels come from the name: "Flash Hider" and "Flash Hiders".
         */
        Flash_Hider,
        Grip,
        Gun_Case("Gun Case", "Gun Cases", EnumSet.of(AccessoryField.Number)),
        Holster("Holster", "Holsters", EnumSet.of(AccessoryField.Material, AccessoryField.CarryPosition)),
        Laser(EnumSet.of(AccessoryField.Battery_Type, AccessoryField.Color)),
        Muzzle_Break,
        Magazine(EnumSet.of(AccessoryField.Caliber, AccessoryField.Capacity, AccessoryField.Number)),
        /**
         * Explicit labels but no extra fields, so only COMMON fields are supported.
         */
        Reloading("Reloading", "Reloading Supplies & Equipment"),
        Scope(EnumSet.of(AccessoryField.Magnification)),
        Sight,
        Silencer(EnumSet.of(AccessoryField.Decibel_Reduction, AccessoryField.Finish, AccessoryField.Weight, AccessoryField.Diameter, AccessoryField.Length, AccessoryField.Caliber)),
        Sling,
        Speed_Loader("Speed Loader", "Revolver Speed Loaders", EnumSet.of(AccessoryField.Caliber, AccessoryField.Capacity, AccessoryField.Number)),
        Stock(EnumSet.of(AccessoryField.Finish)),
        Stripper_Clip("Stripper Clip", "Stripper Clip Loaders", EnumSet.of(AccessoryField.Caliber, AccessoryField.Capacity, AccessoryField.Number)),
        Other(EnumSet.of(AccessoryField.Number));

        private String label;
        private String pluralLabel;
        private EnumSet<AccessoryField> defaultFields;

        /**
         * All four constructors end in the three-argument one; a null label means getLabel and
         * getPluralLabel build the text from the constant's name.
         */
        AccessoryCategory()
        {
            this(EnumSet.noneOf(AccessoryField.class));
        }

        AccessoryCategory(String singular, String plural)
        {
            this(singular, plural, EnumSet.noneOf(AccessoryField.class));
        }

        AccessoryCategory(String singular, String plural, EnumSet<AccessoryField> fields)
        {
            label = singular;
            pluralLabel = plural;
            defaultFields = fields;
        }

        AccessoryCategory(EnumSet<AccessoryField> fields)
        {
            this(null, null, fields);
        }

        /**
         * Returns only the category-specific fields, not the COMMON ones, as a read-only view.
         */
        public Set<AccessoryField> getFields()
        {
            return Collections.unmodifiableSet(defaultFields);
        }

        /**
         * For example, Magazine supports Name (COMMON) and Capacity (listed), but not Weight.
         */
        public boolean supportsField(AccessoryField field)
        {
            return field.isCommon() || defaultFields.contains(field);
        }

        public String getLabel()
        {
            // Replaces underscores with spaces, so Muzzle_Break becomes "Muzzle Break".
            return label == null ? name().replaceAll("_", " ") : label;
        }

        public String getPluralLabel()
        {
            // Appends "s" to the derived name, so Bayonet becomes "Bayonets"; constants that need
            // another plural, like Binoculars, pass one explicitly.
            return pluralLabel == null ? name().replaceAll("_", " ") + "s" : pluralLabel;
        }
    }

    /**
     * A key may map to null: setValue(field, null) keeps the key, so getFields still lists that
     * field while hasValue reports false.
     */
    private Map<AccessoryField, Object> values;
    /**
     * A HashSet, so adding the same id twice keeps a single entry.
     */
    private Set<String> relatedGuns;
    /**
     * Kept apart from values, so a unit can exist for a field that has no value.
     */
    private Map<AccessoryField, String> units;

    public Accessory()
    {
        this.values = new HashMap<AccessoryField, Object>();
        this.relatedGuns = new HashSet<String>();
        this.units = new HashMap<AccessoryField, String>();
    }

    /**
     * Null-tolerant equality: two nulls are equal, and a null never equals a non-null.
     */
    private static boolean objectsEqual(Object a, Object b)
    {
        return a == b || (a != null && a.equals(b));
    }

    public Object getValue(AccessoryField field)
    {
        return values.get(field);
    }

    /**
     * Convenience method for getValue(AccessoryField._id)
     *
     * @return the id or null is no id has been set
     */
    public String getId()
    {
        // Returns null whether the key is absent or mapped to null; otherwise it returns the
        // stored object's toString.
        return hasValue(AccessoryField._id) ? values.get(AccessoryField._id).toString() : null;
    }

    /**
     * Numbers are kept as the given object, so Integer 5 and Long 5 stored in the same field make
     * two records unequal. Text fields store toString, so Integer 5 put into Name becomes "5".
     */
    public void setValue(AccessoryField field, Object value)
    {
        if (value == null)
            values.put(field, null);
        else if (field.hasFlag(FieldFlag.FLOAT) || field.hasFlag(FieldFlag.INTEGER) || field.hasFlag(FieldFlag.DATE))
        {
            if (value instanceof Number)
                values.put(field, value);
            else
                throw new IllegalArgumentException("Field " + field + " only accepts Numbers");
        }
        else
            values.put(field, value.toString());
    }

    public void setUnit(AccessoryField field, String value)
    {
        units.put(field, value);
    }

    /**
     * Convenience method for setValue(AccessoryField._id, value)
     *
     * @param value the id to set
     */
    public void setId(String value)
    {
        // Goes straight into the map without setValue, so the string is stored as given, null
        // included.
        values.put(AccessoryField._id, value);
    }

    public void addRelatedGun(String id)
    {
        relatedGuns.add(id);
    }

    public void clearRelatedGuns()
    {
        relatedGuns.clear();
    }

    /**
     * Returns a set of fields that have been set for this Accessory.
     * <p/>
     * Note: This may or may not be all fields. Use each AccessoryField Type to see which fields are relevant.
     *
     * @return A set of GunFields
     */
    public Set<AccessoryField> getFields()
    {
        // This is the map's live key set: it includes fields set to null, and removing from it
        // removes from the record.
        return values.keySet();
    }

    boolean hasValue(AccessoryField field)
    {
        // Requires both that the key is present and that its value is non-null.
        return values.containsKey(field) && values.get(field) != null;
    }

    public String getUnit(AccessoryField field)
    {
        return units.get(field);
    }

    /**
     * Returns the IDs of gun records that are related to this gun
     * <p/>
     * Note: the returned set is an unmodifiable view of this record's related guns.
     *
     * @return an unmodifiable view of the set of related guns
     */
    public Set<String> getRelatedGuns()
    {
        // A view rather than a copy, so later addRelatedGun calls show up in it.
        return Collections.unmodifiableSet(relatedGuns);
    }

    Map<AccessoryField, String> getUnits()
    {
        return Collections.unmodifiableMap(units);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Accessory other = (Accessory) o;

        // Entries are only compared from this record's side, so the key-set
        // checks afterwards catch keys that exist in only one of the records
        // (fields set to null still keep their key).
        for (Map.Entry<AccessoryField, Object> entry : values.entrySet())
            if (!objectsEqual(other.values.get(entry.getKey()), entry.getValue()))
                return false;

        if (!values.keySet().equals(other.values.keySet()))
            return false;

        // Set equality, so the order in which ids were added does not matter.
        if (!relatedGuns.equals(other.relatedGuns))
            return false;


        // Same one-sided entry check plus key-set check as for values, here applied to units.
        for (Map.Entry<AccessoryField, String> entry : units.entrySet())
            if (!objectsEqual(other.units.get(entry.getKey()), entry.getValue()))
                return false;

        if (!units.keySet().equals(other.units.keySet()))
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Folds the same three collections that equals compares, with the usual multiplier of 31,
        // so equal records give equal hashes.
        int result = values != null ? values.hashCode() : 0;
        result = 31 * result + (relatedGuns != null ? relatedGuns.hashCode() : 0);
        result = 31 * result + (units != null ? units.hashCode() : 0);
        return result;
    }
}
