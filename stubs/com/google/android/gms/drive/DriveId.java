/*
 * Stand-in for the Google Play services Drive API's DriveId (not served; Drive is a server behind
 * sign-in). Names a stand-in Drive file by the path of its contents in the app's own storage.
 */
package com.google.android.gms.drive;

import java.io.File;


public class DriveId {
    private static final String PREFIX = "DriveId:";
    private final File file;

    public DriveId(File file) {
        this.file = file;
    }

    public static DriveId decodeFromString(String s) {
        if (!s.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Invalid DriveId: " + s);
        }
        return new DriveId(new File(s.substring(PREFIX.length())));
    }

    public String encodeToString() {
        return PREFIX + file.getPath();
    }

    public DriveFile asDriveFile() {
        return new DriveFile(file);
    }

    @Override
    public String toString() {
        return encodeToString();
    }
}
