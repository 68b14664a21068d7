/*
 * Stand-in for the Google Play services Drive API's Query (not served; Drive is a server behind
 * sign-in). A file matches when it passes every filter; matches come in the sort order.
 */
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;
import com.google.android.gms.drive.Metadata;

public class Query {
    private final List<Filters.Filter> filters;
    public final SortOrder sortOrder;

    Query(List<Filters.Filter> filters, SortOrder sortOrder) {
        this.filters = filters;
        this.sortOrder = sortOrder;
    }

    public boolean matches(Metadata m) {
        for (Filters.Filter filter : filters) {
            if (!filter.matches(m)) {
                return false;
            }
        }
        return true;
    }

    public static class Builder {
        private final List<Filters.Filter> filters = new ArrayList<>();
        private SortOrder sortOrder = new SortOrder.Builder().build();

        public Builder addFilter(Filters.Filter filter) {
            filters.add(filter);
            return this;
        }

        public Builder setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Query build() {
            return new Query(filters, sortOrder);
        }
    }
}
