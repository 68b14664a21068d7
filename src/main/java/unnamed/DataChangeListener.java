package unnamed;

/**
 * Single callback. Implementers reapply their lock policy when it is invoked.
 */
public interface DataChangeListener {
    void applyLockPolicy();
}
