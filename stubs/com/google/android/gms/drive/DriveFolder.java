/*
 * Stand-in for the Google Play services Drive API's DriveFolder (not served; Drive is a server
 * behind sign-in). The folder is a directory of the app's own storage: createFile adds a file to
 * it, queryChildren lists the files that match a query, in its sort order.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

public class DriveFolder {
    public static class DriveFileResult {
        private final Status status;
        private final DriveFile file;

        DriveFileResult(Status status, DriveFile file) {
            this.status = status;
            this.file = file;
        }

        public Status getStatus() {
            return status;
        }

        public DriveFile getDriveFile() {
            return file;
        }
    }

    private final File dir;

    DriveFolder(File dir) {
        this.dir = dir;
    }

    public ResultCallback.PendingResult<DriveFileResult> createFile(GoogleApiClient client,
            MetadataChangeSet changes, DriveContents contents) {
        try {
            File file = File.createTempFile("drive", "", dir);
            contents.write(file, changes);
            return new ResultCallback.PendingResult<>(
                    new DriveFileResult(DriveApi.SUCCESS, new DriveFile(file)));
        } catch (IOException e) {
            return new ResultCallback.PendingResult<>(new DriveFileResult(DriveApi.ERROR, null));
        }
    }

    public ResultCallback.PendingResult<DriveApi.MetadataBufferResult> queryChildren(
            GoogleApiClient client, Query query) {
        DriveApi.MetadataBuffer buffer = new DriveApi.MetadataBuffer();
        for (File meta : dir.listFiles()) {
            String path = meta.getPath();
            if (!path.endsWith(Metadata.SUFFIX)) {
                continue;
            }
            try {
                Metadata m = new Metadata(new File(path.substring(0, path.length() - Metadata.SUFFIX.length())));
                if (query.matches(m)) {
                    buffer.add(m);
                }
            } catch (IOException e) {
                // deleted meanwhile: not a child any more
            }
        }
        Collections.sort(buffer, query.sortOrder.order);
        return new ResultCallback.PendingResult<>(new DriveApi.MetadataBufferResult(buffer));
    }
}
