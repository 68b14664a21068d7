package unnamed;

/**
 * Single callback, invoked after the listener's data has been changed and saved.
 */
public interface DataChangeListener {
    void onDataChanged();
}
