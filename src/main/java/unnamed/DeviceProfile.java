package unnamed;

import java.util.Arrays;

/**
 * One row of the guns table (and of default_guns). Several properties are stored under columns
 * with other names; GunDatabase2.save and getGun hold the mapping, for example brand is the
 * name column, version the serial number, name the value and serialNumber the notes.
 */
public class DeviceProfile {

    /**
     * Barrel length units, stored by ordinal, so the order must not change.
     */
    public enum Unit {
        INCHES("inches"), CENTIMETERS("cm");

        private final String label;

        Unit(String label) {
            this.label = label;
        }

        /**
         * Accepts the constant name or the label in any case; anything else throws.
         */
        public static Unit fromString(String text) {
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

    private String deviceId;
    private String brand = "";
    private String manufacturer = "";
    private String model = "";
    private String codename = "";
    private String label = "";
    private String description = "";
    private String version = "";
    private String revision = "";
    private long capacity;
    private long width;
    private long height;
    private String category = "";
    private String name = "";
    private String serialNumber = "";
    private String region = "";
    private String notes = "";
    private String status = "";
    private long releaseDate;
    private boolean enabled;
    private String type = "";
    private long weight;
    private String comment = "";
    private String variant = "";
    private float scale;
    private Unit unit = Unit.INCHES;
    private long lastUpdated;
    private long timestamp;

    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getBrand() { return brand; }
    public void setBrand(String brand) { this.brand = brand; }
    public String getManufacturer() { return manufacturer; }
    public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getCodename() { return codename; }
    public void setCodename(String codename) { this.codename = codename; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getRevision() { return revision; }
    public void setRevision(String revision) { this.revision = revision; }
    public long getCapacity() { return capacity; }
    public void setCapacity(long capacity) { this.capacity = capacity; }
    public long getWidth() { return width; }
    public void setWidth(long width) { this.width = width; }
    public long getHeight() { return height; }
    public void setHeight(long height) { this.height = height; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public long getReleaseDate() { return releaseDate; }
    public void setReleaseDate(long releaseDate) { this.releaseDate = releaseDate; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public long getWeight() { return weight; }
    public void setWeight(long weight) { this.weight = weight; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public String getVariant() { return variant; }
    public void setVariant(String variant) { this.variant = variant; }
    public float getScale() { return scale; }
    public void setScale(float scale) { this.scale = scale; }
    public Unit getUnit() { return unit; }
    public void setUnit(Unit unit) { this.unit = unit; }
    public long getLastUpdated() { return lastUpdated; }
    public void setLastUpdated(long lastUpdated) { this.lastUpdated = lastUpdated; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    /**
     * Every field, in one array, for equals and hashCode.
     */
    private Object[] fields() {
        return new Object[]{deviceId, brand, manufacturer, model, codename, label, description,
                version, revision, capacity, width, height, category, name, serialNumber, region,
                notes, status, releaseDate, enabled, type, weight, comment, variant, scale, unit,
                lastUpdated, timestamp};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceProfile && Arrays.equals(fields(), ((DeviceProfile) o).fields());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fields());
    }
}
