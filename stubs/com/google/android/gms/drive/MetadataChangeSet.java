/*
 * Stand-in for the Google Play services Drive API's MetadataChangeSet (not served; Drive is a
 * server behind sign-in). The title and mime type to store with a stand-in Drive file.
 */
package com.google.android.gms.drive;

import java.util.Properties;
import com.google.android.gms.drive.query.SearchableField;

public class MetadataChangeSet {
    final Properties values;

    MetadataChangeSet(Properties values) {
        this.values = values;
    }

    public static class Builder {
        private final Properties values = new Properties();

        public Builder setTitle(String title) {
            values.setProperty(SearchableField.TITLE, title);
            return this;
        }

        public Builder setMimeType(String mimeType) {
            values.setProperty("mimeType", mimeType);
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(values);
        }
    }
}
