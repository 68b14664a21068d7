package unnamed;

import java.util.List;

/**
 * Manages the sort order of a list.
 */
public interface SortableList<E extends SortOption> {
    /**
     * Implementations may return a label resource id rather than a list position.
     */
    int sortIndexOf(E order);

    void setSortOrder(E order, boolean descending);

    E getSortOrder();

    boolean isSortReversed();

    List<E> getSortOptions();
}
