/*
 * Stand-in for the Google Play services Drive API's SearchableField (not served; Drive is a server
 * behind sign-in): the field names a stand-in query can filter by.
 */
package com.google.android.gms.drive.query;

public class SearchableField {
    public static final String TITLE = "title";
}
