/*
 * Stand-in for the Google Play services Drive API's Filters (not served; Drive is a server behind
 * sign-in). eq keeps the stand-in Drive files whose field equals the value.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public class Filters {
    public static class Filter {
        private final String field;
        private final Object value;

        Filter(String field, Object value) {
            this.field = field;
            this.value = value;
        }

        boolean matches(Metadata m) {
            return value.equals(m.value(field));
        }
    }

    public static Filter eq(String field, String value) {
        return new Filter(field, value);
    }
}
