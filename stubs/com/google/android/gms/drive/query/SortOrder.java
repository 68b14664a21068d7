/*
 * Stand-in for the Google Play services Drive API's SortOrder (not served; Drive is a server
 * behind sign-in). Orders stand-in Drive files by each added field in turn.
 */
package com.google.android.gms.drive.query;

import java.util.Comparator;
import com.google.android.gms.drive.Metadata;

public class SortOrder {
    public final Comparator<Metadata> order;

    SortOrder(Comparator<Metadata> order) {
        this.order = order;
    }

    @SuppressWarnings("unchecked")
    private static Comparator<Metadata> by(String field) {
        return (a, b) -> ((Comparable<Object>) a.value(field)).compareTo(b.value(field));
    }

    public static class Builder {
        private Comparator<Metadata> order = (a, b) -> 0;

        public Builder addSortAscending(String field) {
            order = order.thenComparing(by(field));
            return this;
        }

        public Builder addSortDescending(String field) {
            order = order.thenComparing(by(field).reversed());
            return this;
        }

        public SortOrder build() {
            return new SortOrder(order);
        }
    }
}
