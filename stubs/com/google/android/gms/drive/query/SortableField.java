/*
 * Stand-in for the Google Play services Drive API's SortableField (not served; Drive is a server
 * behind sign-in): the field names a stand-in query can sort by.
 */
package com.google.android.gms.drive.query;

public class SortableField {
    public static final String TITLE = SearchableField.TITLE;
    public static final String MODIFIED_DATE = "modifiedDate";
}
