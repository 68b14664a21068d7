/*
 * Stand-in for the Google Play services Drive API's DriveContents (not served; Drive is a server
 * behind sign-in). Read-only contents stream the stored file; otherwise what is written to the
 * output stream replaces the file's bytes on commit (or on createFile), with a new modified time.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    private final File file;
    private final InputStream in;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    DriveContents(File file, InputStream in) {
        this.file = file;
        this.in = in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public InputStream getInputStream() {
        return in;
    }

    public ResultCallback.PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changes) {
        try {
            if (in != null) {
                throw new IOException("Opened read-only");
            }
            write(file, changes);
            return new ResultCallback.PendingResult<>(DriveApi.SUCCESS);
        } catch (IOException e) {
            return new ResultCallback.PendingResult<>(DriveApi.ERROR);
        }
    }

    public void discard(GoogleApiClient client) {
        out.reset();
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    void write(File target, MetadataChangeSet changes) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(target)) {
            out.writeTo(stream);
        }
        Metadata.write(target, changes);
    }
}
