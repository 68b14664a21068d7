/*
 * Holds one gun's fields as plain values: id starts null, text fields start as empty strings, and
 * numbers, dates and the sold flag start at zero or false. equals and hashCode both go through
 * fields(), so two guns are equal only when every field matches, including id and both timestamps.
 * CsvImporter relies on this to skip rows that leave a stored gun unchanged.
 */
package unnamed;

import java.util.Arrays;

/**
 * One row of the guns table (and of default_guns).
 */
public class Gun {

    /**
     * Barrel length units, stored by ordinal, so the order must not change.
     */
    public enum Unit {
        /**
         * The label is what toString returns, and fromString accepts it too: both "cm" and
         * "CENTIMETERS" give CENTIMETERS.
         */
        INCHES("inches"), CENTIMETERS("cm");

        private final String label;

        Unit(String label) {
            this.label = label;
        }

        /**
         * Accepts the constant name or the label in any case; anything else throws.
         */
        public static Unit fromString(String text) {
            // A null text matches no unit because equalsIgnoreCase(null) is false, so it reaches
            // the throw as "Unknown unit: null".
            for (Unit unit : values()) {
                if (unit.name().equalsIgnoreCase(text) || unit.label.equalsIgnoreCase(text)) {
                    return unit;
                }
            }
            throw new IllegalArgumentException("Unknown unit: " + text);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * There is no default id, so a new Gun's id stays null until setId is called; CsvImporter
     * gives each new row a random UUID.
     */
    private String id;
    /**
     * Text fields start as empty strings, but the setters store whatever they receive, including
     * null.
     */
    private String name = "";
    private String manufacturer = "";
    private String model = "";
    private String action = "";
    private String caliber = "";
    private String secondaryCaliber = "";
    private String serialNumber = "";
    private String type = "";
    /**
     * Dates are millisecond timestamps that stay 0 until set; CsvImporter stores Long.MIN_VALUE
     * for an empty or unreadable date cell.
     */
    private long dateAcquired;
    private long dateCleaned;
    private long roundsFired;
    /**
     * Cost and value are kept as the text entered, with no number parsing.
     */
    private String cost = "";
    private String value = "";
    private String notes = "";
    /**
     * CsvImporter fills sellerId and buyerId with the results of
     * IdentificationStore.saveIdentification.
     */
    private String sellerId = "";
    private String buyerId = "";
    private String salePrice = "";
    private long saleDate;
    private boolean sold;
    private String saleNotes = "";
    private long yearOfManufacture;
    private String countryOfManufacture = "";
    private String finish = "";
    /**
     * The barrel length is a bare number whose meaning depends on unit.
     */
    private float barrelLength;
    /**
     * INCHES is the default; CsvImporter also uses it when the unit cell is empty.
     */
    private Unit unit = Unit.INCHES;
    private long lastUpdated;
    private long initialCreate;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getManufacturer() { return manufacturer; }
    public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public String getCaliber() { return caliber; }
    public void setCaliber(String caliber) { this.caliber = caliber; }
    public String getSecondaryCaliber() { return secondaryCaliber; }
    public void setSecondaryCaliber(String secondaryCaliber) { this.secondaryCaliber = secondaryCaliber; }
    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public long getDateAcquired() { return dateAcquired; }
    public void setDateAcquired(long dateAcquired) { this.dateAcquired = dateAcquired; }
    public long getDateCleaned() { return dateCleaned; }
    public void setDateCleaned(long dateCleaned) { this.dateCleaned = dateCleaned; }
    public long getRoundsFired() { return roundsFired; }
    public void setRoundsFired(long roundsFired) { this.roundsFired = roundsFired; }
    public String getCost() { return cost; }
    public void setCost(String cost) { this.cost = cost; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public String getSellerId() { return sellerId; }
    public void setSellerId(String sellerId) { this.sellerId = sellerId; }
    public String getBuyerId() { return buyerId; }
    public void setBuyerId(String buyerId) { this.buyerId = buyerId; }
    public String getSalePrice() { return salePrice; }
    public void setSalePrice(String salePrice) { this.salePrice = salePrice; }
    public long getSaleDate() { return saleDate; }
    public void setSaleDate(long saleDate) { this.saleDate = saleDate; }
    public boolean isSold() { return sold; }
    public void setSold(boolean sold) { this.sold = sold; }
    public String getSaleNotes() { return saleNotes; }
    public void setSaleNotes(String saleNotes) { this.saleNotes = saleNotes; }
    public long getYearOfManufacture() { return yearOfManufacture; }
    public void setYearOfManufacture(long yearOfManufacture) { this.yearOfManufacture = yearOfManufacture; }
    public String getCountryOfManufacture() { return countryOfManufacture; }
    public void setCountryOfManufacture(String countryOfManufacture) { this.countryOfManufacture = countryOfManufacture; }
    public String getFinish() { return finish; }
    public void setFinish(String finish) { this.finish = finish; }
    public float getBarrelLength() { return barrelLength; }
    public void setBarrelLength(float barrelLength) { this.barrelLength = barrelLength; }
    public Unit getUnit() { return unit; }
    public void setUnit(Unit unit) { this.unit = unit; }
    public long getLastUpdated() { return lastUpdated; }
    public void setLastUpdated(long lastUpdated) { this.lastUpdated = lastUpdated; }
    public long getInitialCreate() { return initialCreate; }
    public void setInitialCreate(long initialCreate) { this.initialCreate = initialCreate; }

    /**
     * Every field, in one array, for equals and hashCode.
     */
    private Object[] fields() {
        // Primitives are boxed here, so Arrays.equals compares them with equals. For barrelLength,
        // Float.equals compares bit patterns, so NaN equals NaN and 0.0f differs from -0.0f. A new
        // field left out of this array is ignored by equals and hashCode.
        return new Object[]{id, name, manufacturer, model, action, caliber, secondaryCaliber,
                serialNumber, type, dateAcquired, dateCleaned, roundsFired, cost, value, notes, sellerId,
                buyerId, salePrice, saleDate, sold, saleNotes, yearOfManufacture, countryOfManufacture, finish, barrelLength, unit,
                lastUpdated, initialCreate};
    }

    @Override
    public boolean equals(Object o) {
        // Because this uses instanceof, subclasses can compare equal, and null gives false.
        return o instanceof Gun && Arrays.equals(fields(), ((Gun) o).fields());
    }

    @Override
    public int hashCode() {
        // Built from the same array as equals, so equal guns get equal hash codes.
        return Arrays.hashCode(fields());
    }
}
