package unnamed;

import java.util.List;

/**
 * Manages the sort order of a list.
 */
public interface SortableList<E extends SortOption> {
    /**
     * Returns the string resource id of the order's label.
     */
    int getSortLabelRes(E order);

    void setSortOrder(E order, boolean descending);

    E getSortOrder();

    boolean isSortReversed();

    List<E> getSortOptions();
}
