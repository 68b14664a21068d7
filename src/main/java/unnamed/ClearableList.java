/*
 * Lets a caller delete every entry a list shows in one call.
 */
package unnamed;

public interface ClearableList {
    void deleteAll();
}
