/*
 * Stand-in for the Google Play services Drive API's DriveFile (not served; Drive is a server
 * behind sign-in). A file kept in the app's own storage (see DriveApi): open gives its contents
 * to read, or empty contents whose commit replaces them; delete removes it.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class DriveFile {
    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    private final File file;

    public DriveFile(File file) {
        this.file = file;
    }

    public DriveId getDriveId() {
        return new DriveId(file);
    }

    /** Nothing is downloaded: a reader hears at once that all its bytes are there. */
    public ResultCallback.PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client,
            int mode, DownloadProgressListener listener) {
        try {
            if (!Metadata.metaFile(file).exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            InputStream in = mode == MODE_READ_ONLY ? new FileInputStream(file) : null;
            if (in != null && listener != null && file.length() > 0) {
                listener.onProgress(file.length(), file.length());
            }
            return new ResultCallback.PendingResult<>(
                    new DriveApi.DriveContentsResult(DriveApi.SUCCESS, new DriveContents(file, in)));
        } catch (FileNotFoundException e) {
            return new ResultCallback.PendingResult<>(
                    new DriveApi.DriveContentsResult(DriveApi.ERROR, null));
        }
    }

    public ResultCallback.PendingResult<Status> delete(GoogleApiClient client) {
        boolean deleted = Metadata.metaFile(file).delete() & file.delete();
        return new ResultCallback.PendingResult<>(deleted ? DriveApi.SUCCESS : DriveApi.ERROR);
    }
}
