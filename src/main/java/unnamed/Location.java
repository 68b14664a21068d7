/*
 * Carries one location's text fields and coordinates between LocationStore and its callers, with
 * plain getters and setters that check nothing. Absence of a coordinate is NaN rather than 0, so a
 * missing value can't be mistaken for the real point 0,0; LocationStore writes NaN as a NULL
 * column and turns NULL back into NaN. A shared instance, NONE, offers the "no parent" choice.
 */
package unnamed;

/**
 * Holder for one locations row. Text fields start as "" and coordinates as NaN (no coordinate).
 */
public class Location {

    /**
     * The "no parent" entry: its id "" as a parent id means the location is contained in nothing.
     */
    public static final Location NONE = new Location();

    static {
        // Runs once when the class loads, after NONE's constructor has given it the "" and NaN
        // defaults, so the name is the only field that differs.
        NONE.setName("None");
    }

    private String id = "";
    private String parentId = "";
    private String name = "";
    private String description = "";
    private String addressLine1 = "";
    private String addressLine2 = "";
    private String city = "";
    private String state = "";
    private String country = "";
    /**
     * NaN is never equal to anything, even itself, so test for it with Float.isNaN, as
     * LocationStore.save does, never with ==.
     */
    private float latitude = Float.NaN;
    private float longitude = Float.NaN;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }
}
