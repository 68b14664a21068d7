/*
 * Holds one NFA record: its row id, stamp id and a date stored as a long, as NfaStore reads and
 * writes them.
 */
package unnamed;

public class NfaItem {
  private long date;
  private String id;
  private String stampId;

  public long getDate() {
    return date;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public void setStampId(String stampId) {
    this.stampId = stampId;
  }

  public String getStampId() {
    return stampId;
  }
}
