package unnamed;

/**
 * Marker for the sort-order enums of the lists (guns, ammo, accessories, permits, ranges,
 * targets).
 */
public interface SortOption {
}
