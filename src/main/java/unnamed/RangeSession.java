/*
 * Carries one range session between RangeRepository and its callers; the fields start as null or 0
 * and the setters take any value without checks.
 */
package unnamed;

/**
 * Holder for one range_table row: _id = id, range_name = rangeName, date, notes.
 */
public class RangeSession {
    private String id;
    private String rangeName;
    /**
     * Written as is to the date column, which RangeSortOrder DATE and OLDEST sort by.
     */
    private long date;
    private String notes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRangeName() {
        return rangeName;
    }

    public void setRangeName(String rangeName) {
        this.rangeName = rangeName;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
