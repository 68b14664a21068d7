/*
 * Uploads a local export of the app database to the root of the user's Drive as a new GunSafe.gsdb
 * file, then prunes older copies with the same title. onCreate shows a progress dialog and starts
 * a DatabaseExportHelper export into exportDbPath. Once connected, the chain runs
 * newDriveContents, then createContentsCallback to create the file, then createFileCallback, which
 * starts WriteDatabaseTask and a title query whose results queryResultCallback trims.
 * WriteDatabaseTask opens the new file, writes the exported bytes and commits them; on success it
 * dismisses the dialog and finishes the activity.
 */
package com.taltedor.firearmenator.drive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveId;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import unnamed.DatabaseExportHelper;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.query.Filters;
import unnamed.GoogleClientTask;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;

public class ExportDatabaseToDriveHelper extends AbstractDriveHelperActivity {
    //region Fields
    private ProgressDialog progressDialog;
    /**
     * Local path of the exported database, set in onCreate and read by WriteDatabaseTask as the
     * upload source.
     */
    private String exportDbPath;
    /**
     * Only logs the outcome of each delete issued by removeBackup; a failure leaves that backup in
     * place and nothing retries it.
     */
    private ResultCallback<? super Status> deleteCallback = new ResultCallback<Status>() {
        @Override
        public void onResult(final Status status) {
            if (status.isSuccess()) {
                Log.i("GunSafe", "Successfully cleaned Drive.");
                return;
            }

            Log.w("GunSafe", "Unable to delete stored db.");
        }
    };

    // Keeps the five newest backups and deletes the rest
    private ResultCallback<? super DriveApi.MetadataBufferResult> queryResultCallback =
            new ResultCallback<DriveApi.MetadataBufferResult>() {
                @Override
                public void onResult(final DriveApi.MetadataBufferResult metadataResult) {
                    // A failed query has no buffer: nothing is pruned this time.
                    if (!metadataResult.getStatus().isSuccess()) {
                        Log.w("GunSafe", "Unable to query stored dbs.");
                        return;
                    }
                    // Results arrive newest first (one title, then modified date descending), so
                    // seven matches remove indexes 5 and 6 and keep 0 to 4; five or fewer matches
                    // remove nothing.
                    if (metadataResult.getMetadataBuffer().getCount() > 5) {
                        for (int i = 0; i < metadataResult.getMetadataBuffer().getCount(); i++) {
                            final Metadata metadata = metadataResult.getMetadataBuffer().get(i);
                            // Every entry in this loop is logged, whether it is kept or removed.
                            if (i >= 5) {
                                removeBackup(metadata);
                            }
                            Log.i("GunSafe",
                                    "Title: " + metadata.getTitle() + " Time: "
                                            + metadata.getModifiedDate() + "Size: "
                                            + metadata.getFileSize() +
                                            " Drive Id: " + metadata.getDriveId());
                        }
                    }
                    // On the success path the buffer is released whether or not anything was
                    // pruned.
                    metadataResult.release();
                }
            };

    /**
     * Receives fresh, empty contents and creates the file from them in the root folder, with a
     * fixed title and a generic binary MIME type; the bytes are written later by
     * WriteDatabaseTask.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> createContentsCallback =
            new ResultCallback<DriveApi.DriveContentsResult>() {
                @Override
                public void onResult(final DriveApi.DriveContentsResult result) {
                    if (!result.getStatus().isSuccess()) {
                        showToast("Error while trying to create new file contents");
                        return;
                    }
                    final MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle("GunSafe.gsdb")
                            .setMimeType("application/octet-stream")
                            .build();
                    Drive.DriveApi.getRootFolder(getGoogleApiClient()).createFile(
                            getGoogleApiClient(), changeSet, result.getDriveContents())
                            .setResultCallback(createFileCallback);
                }
            };

    /**
     * Once the file exists, the upload task is started and the pruning query is issued right after
     * it, without waiting for the task's result.
     */
    private final ResultCallback<DriveFolder.DriveFileResult> createFileCallback =
            new ResultCallback<DriveFolder.DriveFileResult>() {
                @Override
                public void onResult(final DriveFolder.DriveFileResult result) {
                    if (!result.getStatus().isSuccess()) {
                        showToast("Error while trying to create the file");
                        return;
                    }
                    final DriveFile driveFile = result.getDriveFile();
                    Log.i("GunSafe", "Created drive id for file: "
                            + driveFile.getDriveId());
                    new WriteDatabaseTask(ExportDatabaseToDriveHelper.this).execute(driveFile);

                    final SortOrder sortOrder = new SortOrder.Builder()
                            .addSortAscending(SortableField.TITLE)
                            .addSortDescending(SortableField.MODIFIED_DATE)
                            .build();
                    // Uses the same title filter and sort as the import helper, so the newest copy
                    // comes first.
                    final Query query = new Query.Builder()
                            .addFilter(Filters.eq(SearchableField.TITLE, "GunSafe.gsdb"))
                            .setSortOrder(sortOrder)
                            .build();
                    Drive.DriveApi.getRootFolder(getGoogleApiClient()).queryChildren(
                            getGoogleApiClient(), query).setResultCallback(queryResultCallback);
                }
            };
    //endregion

    //region Private Methods
    private void removeBackup(final Metadata metadata) {
        Log.i("GunSafe", "Removing instanceof of backup: " + metadata.getTitle());
        // Fetches the file by its DriveId, passed through its encoded string form, then deletes
        // it, with the outcome going to deleteCallback.
        Drive.DriveApi.getFile(getGoogleApiClient(), DriveId.decodeFromString(metadata.getDriveId().encodeToString()))
                .delete(getGoogleApiClient()).setResultCallback(deleteCallback);
    }

    private void dismissProgressDialog() {
        // The dismissal is posted to the UI thread from a short-lived thread; the null and
        // isShowing check makes a repeated call do nothing.
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        });
        t.start();
    }
    //endregion

    //region Overridden Methods
    @Override
    public void onConnected(final Bundle connectionHint) {
        // Runs on each successful connection, and onResume connects on every resume, so each
        // connection starts one new upload chain.
        super.onConnected(connectionHint);
        Drive.DriveApi.newDriveContents(getGoogleApiClient())
                .setResultCallback(createContentsCallback);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The dialog appears before the export starts, and exportDbPath is set here before any
        // connection callback can read it.
        progressDialog = ProgressDialog.show(this,
                "Exporting Data to Google Drive",
                "Uploading to Google Drive...", true);
        exportDbPath = DatabaseExportHelper.getExportDbPath(this);
        new DatabaseExportHelper.ExportTask(this, exportDbPath, false)
                .execute(new String[0]);

        super.onCreate(savedInstanceState);
    }
    //endregion

    class WriteDatabaseTask extends GoogleClientTask<DriveFile, Void, Boolean> {

        WriteDatabaseTask(final Activity activity) {
            super(activity);
        }

        @Override
        protected Boolean doInBackgroundConnected(final DriveFile... driveFiles) {
            // Only the first file passed to execute is written.
            final DriveFile file = driveFiles[0];
            try {
                Log.i("GunSafe", "Attempting to open file: " + file.getDriveId());
                final DriveApi.DriveContentsResult contentsResult =
                        file.open(getClient(), DriveFile.MODE_WRITE_ONLY, null).await();
                if (!contentsResult.getStatus().isSuccess()) {
                    return false;
                }
                final DriveContents driveContents = contentsResult.getDriveContents();
                final OutputStream outputStream = driveContents.getOutputStream();
                final File exportFile = new File(exportDbPath);
                progressDialog.setProgress(25);

                // The buffer is sized to the export file's length, cast to int, and written to
                // Drive in a single call.
                final byte[] bytes = new byte[(int) exportFile.length()];
                try (BufferedInputStream in = new BufferedInputStream(
                            new FileInputStream(exportFile))) {

                    in.read(bytes, 0, bytes.length);
                } catch (IOException ex) {
                    // Nothing was read: the new Drive file is removed rather than kept empty.
                    Log.w("GunSafe", "Could not read from stream.", ex);
                    file.delete(getClient()).await();
                    return false;
                }
                outputStream.write(bytes);

                // Commit publishes the written bytes, and its status becomes the task's result.
                final com.google.android.gms.common.api.Status status =
                        driveContents.commit(getClient(), null).await();
                return status.getStatus().isSuccess();
            } catch (final IOException e) {
                Log.e("GunSafe", "IOException while appending to the output stream", e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // On failure only a toast appears; the dialog stays and the activity is not finished.
            if (!result) {
                showToast("Error while editing contents");
                return;
            }
            showToast("Successfully exported Gun Safe data to Drive");
            dismissProgressDialog();
            finish();
        }
    }
}
