/*
 * Stand-in for the Google Play services DriveApi (not served; Drive is a server behind sign-in).
 * The root folder is filesDir/drive/ in the app's own storage: each file is its contents there plus
 * a ".meta" file with its title, mime type and modified time (see Metadata).
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveId;

import java.io.File;
import java.util.ArrayList;

public class DriveApi {
    static final Status SUCCESS = new Status(0);
    static final Status ERROR = new Status(8);

    public static class DriveContentsResult {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    public static class MetadataBuffer extends ArrayList<Metadata> {
        public int getCount() {
            return size();
        }
    }

    public static class MetadataBufferResult {
        private final MetadataBuffer buffer;

        MetadataBufferResult(MetadataBuffer buffer) {
            this.buffer = buffer;
        }

        /** The folder is local storage here, so a query always succeeds. */
        public Status getStatus() {
            return SUCCESS;
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }

        public void release() {
            buffer.clear();
        }
    }

    DriveApi() {
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        File dir = new File(client.context.getFilesDir(), "drive");
        dir.mkdirs();
        return new DriveFolder(dir);
    }

    /** Empty contents for createFile. */
    public ResultCallback.PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new ResultCallback.PendingResult<>(
                new DriveContentsResult(SUCCESS, new DriveContents(null, null)));
    }

    public DriveFile getFile(GoogleApiClient client, DriveId id) {
        return id.asDriveFile();
    }
}
