/*
 * Stand-in for the Google Play services Drive API's entry point (not served; Drive is a server
 * behind sign-in). Its DriveApi keeps the "Drive" files in filesDir/drive/ of the app's own
 * storage; the API and scopes are names only.
 */
package com.google.android.gms.drive;

public final class Drive {
    public static final Object API = "drive";
    public static final Object SCOPE_FILE = "drive.file";
    public static final Object SCOPE_APPFOLDER = "drive.appfolder";
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
