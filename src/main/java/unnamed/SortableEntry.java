/*
 * Pairs a Gun key with two Identification values and a list of names. Entries sort by the key's
 * display name from GunRepository, and for hashing and equality they compare by key, parent and
 * extra together.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

class SortableEntry implements Comparable {
    Gun key;
    Identification parent;
    Identification extra;
    List<String> names = new ArrayList();

    @Override
    public int compareTo(Object another) {
        if (another instanceof SortableEntry) {
            return GunRepository.getDisplayName(this.key).compareTo(GunRepository.getDisplayName(((SortableEntry) another).key));
        }
        return 0;
    }

    @Override
    public int hashCode() {
        // Combines parent, key and extra with factor 31, counting null as 0. Example: a null
        // parent, key hash 5 and a null extra give ((0+31)*31+5)*31 = 29946.
        return (((((this.parent == null ? 0 : this.parent.hashCode()) + 31) * 31) + (this.key == null ? 0 : this.key.hashCode())) * 31) + (this.extra != null ? this.extra.hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SortableEntry other = (SortableEntry) obj;
        if (this.parent == null) {
            if (other.parent != null) {
                return false;
            }
        } else if (!this.parent.equals(other.parent)) {
            return false;
        }
        if (this.key == null) {
            if (other.key != null) {
                return false;
            }
        } else if (!this.key.equals(other.key)) {
            return false;
        }
        if (this.extra == null) {
            if (other.extra != null) {
                return false;
            }
        } else if (!this.extra.equals(other.extra)) {
            return false;
        }
        return true;
    }
}
