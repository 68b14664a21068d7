/*
 * Holds one permit or membership record with an expiration date and an optional reminder, and
 * computes when that reminder falls. The period field is either an index into Period or, when
 * negative, a count of days before expiration, and computeReminderTime turns it into a time by
 * stepping a Calendar back from the expiration date. equals and hashCode compare the same ten
 * fields, so equal permits hash alike.
 */
package unnamed;

import java.util.Calendar;

public class Permit {
  public enum Category {Permit, Range, Organization , Other}
  public enum Period {Six_Months, Three_Months, One_Month, One_Week, One_Day, Custom}
  private String id;
  /**
   * Milliseconds since the epoch, as passed to Calendar.setTimeInMillis.
   */
  private long expirationDate;
  private String description;
  private Category category;
  private String state;
  private String notes;
  /**
   * Either a Period ordinal (0 for Six_Months up to 5 for Custom) or a negative day offset; for
   * example 3 means One_Week and -14 means fourteen days.
   */
  private int period;
  private boolean alertEnabled;
  private long createdTime;
  private long modifiedTime;

  public String getId() {
    return id;
  }

  public void setPeriod(int period) {
    this.period = period;
  }

  public void setExpirationDate(long expirationDate) {
    this.expirationDate = expirationDate;
  }

  public void setCategory(Category category) {
    this.category = category;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setAlertEnabled(boolean alertEnabled) {
    this.alertEnabled = alertEnabled;
  }

  public Category getCategory() {
    return category;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getState() {
    return state;
  }

  public void setNotes(String notes) {
    this.notes = notes;
  }

  public String getNotes() {
    return notes;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public long getExpirationDate() {
    return expirationDate;
  }

  public String getDescription() {
    return description;
  }

  public int getPeriod() {
    return period;
  }

  public boolean isAlertEnabled() {
    return alertEnabled;
  }

  public long getCreatedTime() {
    return createdTime;
  }

  public void setCreatedTime(long createdTime) {
    this.createdTime = createdTime;
  }

  public long getModifiedTime() {
    return modifiedTime;
  }

  public void setModifiedTime(long modifiedTime) {
    this.modifiedTime = modifiedTime;
  }

  /**
   * Returns a time before the expiration date. With expiration date 31 Aug and Six_Months, the
   * result is 28 Feb (or 29 in a leap year), because Calendar clamps the day. With period -10, it
   * is 10 days earlier.
   * Custom returns the expiration date unchanged, and a period of 6 or more throws
   * ArrayIndexOutOfBoundsException.
   */
  public long computeReminderTime() {
    // Calendar.getInstance uses the default time zone and locale, so month steps follow local
    // calendar dates.
    Calendar c = Calendar.getInstance();
    // move back from the expiration date based on the period; a negative period is a day offset
    c.setTimeInMillis(getExpirationDate());
    int count = 0;
    Period p;
    if (period >= 0) {
        // period is a Period ordinal here; with period 3 the switch picks One_Week and the result
        // is seven calendar days earlier.
        p = Period.values()[period];
      switch (p) {
        case Six_Months:
          c.add(Calendar.MONTH, -6);
          break;
        case Three_Months:
          c.add(Calendar.MONTH, -3);
          break;
        case One_Month:
          c.add(Calendar.MONTH, -1);
          break;
        case One_Week:
          c.add(Calendar.DAY_OF_MONTH, -7);
          break;
        case One_Day:
          c.add(Calendar.DAY_OF_MONTH, -1);
          break;
        case Custom:
          break;
      }

    } else {
      count = period;
      // Adding the negative value moves back that many days, rolling across month and year
      // boundaries as Calendar does.
      c.add(Calendar.DAY_OF_MONTH, count);
    }
    return c.getTimeInMillis();
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass rather than using instanceof keeps subclasses from equalling a plain
    // Permit, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) return false;

    Permit that = (Permit) o;

    if (expirationDate != that.expirationDate) return false;
    if (period != that.period) return false;
    if (alertEnabled != that.alertEnabled) return false;
    if (createdTime != that.createdTime) return false;
    if (modifiedTime != that.modifiedTime) return false;
    if (id != null ? !id.equals(that.id) : that.id != null) return false;
    if (category != that.category) return false;
    if (description != null ? !description.equals(that.description) : that.description != null) return false;
    if (state != null ? !state.equals(that.state) : that.state != null) return false;
    return notes != null ? notes.equals(that.notes) : that.notes == null;

  }

  @Override public int hashCode() {
    int result = id != null ? id.hashCode() : 0;
    result = 31 * result + (category != null ? category.hashCode() : 0);
    result = 31 * result + (description != null ? description.hashCode() : 0);
    result = 31 * result + (state != null ? state.hashCode() : 0);
    result = 31 * result + (notes != null ? notes.hashCode() : 0);
    // Folds each 64-bit long into an int by XORing its high and low halves, the same scheme
    // Long.hashCode uses.
    result = 31 * result + (int) (expirationDate ^ (expirationDate >>> 32));
    result = 31 * result + period;
    result = 31 * result + (alertEnabled ? 1 : 0);
    result = 31 * result + (int) (createdTime ^ (createdTime >>> 32));
    result = 31 * result + (int) (modifiedTime ^ (modifiedTime >>> 32));
    return result;
  }
}
