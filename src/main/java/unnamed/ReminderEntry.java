package unnamed;

import java.util.Calendar;

public class ReminderEntry {
  /**
   * The period field stores a Period ordinal, so the constant order is persisted meaning.
   */
  public enum Category {Permit, Range, Organization , Other}
  public enum Period {Six_Months, Three_Months, One_Month, One_Week, One_Day, Custom}
  private String name;
  private long date;
  private String owner;
  private Category category;
  private String notes;
  private String serial;
  /**
   * Values of 0 or more index Period.values(); a negative value is a day offset.
   */
  private int period;
  private boolean notified;
  private long createdTime;
  private long modifiedTime;

  public String getName() {
    return name;
  }

  public void setPeriod(int period) {
    this.period = period;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public void setCategory(Category category) {
    this.category = category;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setNotified(boolean notified) {
    this.notified = notified;
  }

  public Category getCategory() {
    return category;
  }

  public void setNotes(String notes) {
    this.notes = notes;
  }

  public String getNotes() {
    return notes;
  }

  public void setSerial(String serial) {
    this.serial = serial;
  }

  public String getSerial() {
    return serial;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public long getDate() {
    return date;
  }

  public String getOwner() {
    return owner;
  }

  public int getPeriod() {
    return period;
  }

  public boolean isNotified() {
    return notified;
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
   * Returns a time before the date. With date 31 Aug and Six_Months, the result is 28 Feb (or 29
   * in a leap year), because Calendar clamps the day. With period -10, it is 10 days earlier.
   * Custom returns the date unchanged, and a period of 6 or more throws
   * ArrayIndexOutOfBoundsException.
   */
  public long computeReminderTime() {
    Calendar c = Calendar.getInstance();
    // move back from the date based on the period; a negative period is a day offset
    c.setTimeInMillis(getDate());
    int count = 0;
    Period p;
    if (period >= 0) {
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
      c.add(Calendar.DAY_OF_MONTH, count);
    }
    return c.getTimeInMillis();
  }

  /**
   * Every field takes part, including both timestamps, so entries that differ only in createdTime
   * are unequal.
   */
  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ReminderEntry that = (ReminderEntry) o;

    if (date != that.date) return false;
    if (period != that.period) return false;
    if (notified != that.notified) return false;
    if (createdTime != that.createdTime) return false;
    if (modifiedTime != that.modifiedTime) return false;
    if (name != null ? !name.equals(that.name) : that.name != null) return false;
    if (category != that.category) return false;
    if (owner != null ? !owner.equals(that.owner) : that.owner != null) return false;
    if (notes != null ? !notes.equals(that.notes) : that.notes != null) return false;
    return serial != null ? serial.equals(that.serial) : that.serial == null;

  }

  /**
   * Uses the same fields as equals, keeping equal entries at equal hashes.
   */
  @Override public int hashCode() {
    int result = name != null ? name.hashCode() : 0;
    result = 31 * result + (category != null ? category.hashCode() : 0);
    result = 31 * result + (owner != null ? owner.hashCode() : 0);
    result = 31 * result + (notes != null ? notes.hashCode() : 0);
    result = 31 * result + (serial != null ? serial.hashCode() : 0);
    // Folds the 64-bit value into an int, the same way Long.hashCode does.
    result = 31 * result + (int) (date ^ (date >>> 32));
    result = 31 * result + period;
    result = 31 * result + (notified ? 1 : 0);
    result = 31 * result + (int) (createdTime ^ (createdTime >>> 32));
    result = 31 * result + (int) (modifiedTime ^ (modifiedTime >>> 32));
    return result;
  }
}
