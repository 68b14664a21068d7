/*
 * Downloads the newest GunSafe.gsdb from the root of the user's Drive into the app cache, and
 * after the user confirms, hands that cached file to DatabaseImporter.startImport. onConnected
 * issues a title query sorted newest first. queryCallback takes the first match, shows a progress
 * dialog and starts DownloadDatabaseTask; with no match it shows a no-database dialog that
 * finishes the activity. The task copies the file's contents into getCacheDir()/GunSafe.gsdb, and
 * onPostExecute dismisses the progress dialog, then either reports an error or asks for
 * confirmation. The download and the import share that one cache path.
 */
package com.taltedor.firearmenator.drive;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.drive.DriveId;
import com.taltedor.firearmenator.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.DatabaseImporter;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.query.Filters;
import unnamed.GoogleClientTask;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;

public class ImportDatabaseFromDriveHelper extends AbstractDriveHelperActivity {
    //region Fields
    private ProgressDialog progressDialog;
    /**
     * Picks the first result of the query; with one title filtered and modified date descending,
     * that is the most recently modified copy.
     */
    private ResultCallback<? super DriveApi.MetadataBufferResult> queryCallback =
            new ResultCallback<DriveApi.MetadataBufferResult>() {
                @Override
                public void onResult(final DriveApi.MetadataBufferResult result) {
                    // A failed query has no buffer to look through.
                    if (!result.getStatus().isSuccess()) {
                        showToast("Error while querying Google Drive");
                        return;
                    }
                    Metadata metadata = null;
                    for (final Metadata candidate : result.getMetadataBuffer()) {
                        Log.i("GunSafe",
                                "Query = Title: " + candidate.getTitle() + " Time: "
                                        + candidate.getModifiedDate() + "Size: "
                                        + candidate.getFileSize() +
                                        " Drive Id: " + candidate.getDriveId());
                        // The loop stops at the first non-null entry, so only one file is
                        // downloaded per query.
                        if (candidate != null) {
                            metadata = candidate;
                            break;
                        }
                    }
                    // The DriveId is read before the finally block releases the buffer, and the
                    // release happens whether the download starts or the no-database dialog is
                    // shown.
                    try {
                        if (metadata != null) {
                            // This is the progress dialog that DownloadDatabaseTask updates and
                            // onPostExecute dismisses.
                            progressDialog = ProgressDialog.show(
                                    ImportDatabaseFromDriveHelper.this, "Retrieving from Drive",
                                    "Download from your Google Drive...", true);
                            new DownloadDatabaseTask(ImportDatabaseFromDriveHelper.this)
                                    .execute(metadata.getDriveId());
                        } else {
                            showNoDatabaseDialog();
                        }
                    } finally {
                        result.release();
                    }
                }
            };
    //endregion

    //region Private Methods
    private void showNoDatabaseDialog() {
        // Both OK and cancelling the dialog finish the activity.
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("No Database Found");
        dialogBuilder.setMessage("There was no database found in the Google Drive for this account.");
        dialogBuilder.setNegativeButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        finish();
                    }
                });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                finish();
            }
        });
        // runOnUiThread shows the dialog at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogBuilder.create().show();
            }
        });
    }

    private void showImportConfirmDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Import Database");
        dialogBuilder.setMessage("Import this database and overwrite any existing data?");
        // Yes starts the import from the same cache path that writeStreamToFile wrote to; unlike
        // No and cancel, it does not finish the activity here.
        dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        DatabaseImporter.startImport(ImportDatabaseFromDriveHelper.this,
                                getCacheDir().getAbsolutePath()
                                        + File.separator
                                        + "GunSafe.gsdb",
                                true,
                                true);
                    }
                });
        dialogBuilder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        finish();
                    }
                });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                finish();
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogBuilder.create().show();
            }
        });
    }

    private void dismissProgressDialog() {
        // The dismissal is posted to the UI thread; the null and isShowing check makes a second
        // call do nothing.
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
        // Each connection, including every resume, runs the query again, so returning to the
        // activity can start another download.
        super.onConnected(connectionHint);

        final SortOrder sortOrder = new SortOrder.Builder()
                .addSortAscending(SortableField.TITLE)
                .addSortDescending(SortableField.MODIFIED_DATE)
                .build();
        // Matches the exact title among the root folder's children only; files in other folders or
        // with other titles are not found.
        final Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, "GunSafe.gsdb"))
                .setSortOrder(sortOrder)
                .build();
        Drive.DriveApi.getRootFolder(getGoogleApiClient()).queryChildren(getGoogleApiClient(), query)
                .setResultCallback(queryCallback);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    //endregion

    final class DownloadDatabaseTask extends GoogleClientTask<DriveId, Void, String> {

        DownloadDatabaseTask(final Context context) {
            super(context);
        }

        /**
         * Copies the download into the cache file, overwriting any earlier copy. The input is
         * always closed. Returns false when the copy failed, so the caller offers no import.
         */
        private boolean writeStreamToFile(final InputStream in) {
            try {
                final File tempDbFile = new File(getCacheDir(), "GunSafe.gsdb");
                OutputStream output = null;
                try {
                    // FileOutputStream truncates an existing file, so a shorter download leaves no
                    // stale tail bytes from the previous copy.
                    output = new FileOutputStream(tempDbFile);
                } catch (final FileNotFoundException e) {
                    Log.e("GunSafe", "Could not create output stream.", e);
                    // This runs on the task's thread, where a toast cannot be made.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("Unable to store the file on local storage.");
                        }
                    });
                    return false;
                }
                try {
                    try {
                        // Copies in 4 KiB chunks until read returns -1; for example, a 10,000-byte
                        // download may be written as 4096, 4096 and 1808 bytes.
                        final byte[] buffer = new byte[4 * 1024];
                        int read;

                        if (output != null) {
                            while ((read = in.read(buffer)) != -1) {
                                output.write(buffer, 0, read);
                            }

                            output.flush();
                        }
                    } finally {
                        // The output is closed even when the copy throws, before the catch below
                        // turns the failure into false.
                        if (output != null) {
                            output.close();
                        }
                    }
                } catch (final Exception e) {
                    Log.e("GunSafe", "Exception importing from Drive.", e);
                    return false;
                }
            } finally {
                try {
                    // A failed close is only logged and does not change the result.
                    in.close();
                } catch (final IOException e) {
                    Log.e("GunSafe", "Unable to close IO.", e);
                }
            }
            return true;
        }

        @Override
        protected String doInBackgroundConnected(final DriveId... driveIds) {
            final DriveId driveId = driveIds[0];
            // Only the first id passed to execute is used, and it is turned into a file handle
            // without another query.
            final DriveFile driveFile = driveId.asDriveFile();
            // Resets the bar before the open starts reporting progress.
            progressDialog.setProgress(0);
            final DriveFile.DownloadProgressListener listener = new DriveFile.DownloadProgressListener() {
                @Override
                public void onProgress(final long bytesDownloaded, final long bytesExpected) {
                    // Percentage by integer division: 512 of 2048 bytes gives 51200 / 2048 = 25,
                    // and multiplying first keeps small fractions from rounding to zero.
                    final int progress = (int) (bytesDownloaded * 100 / bytesExpected);
                    Log.d("ContentValues", String.format("Loading progress: %d percent", progress));
                    progressDialog.setProgress(progress);
                }
            };
            // 268435456: read-only mode
            final DriveApi.DriveContentsResult contentsResult =
                    driveFile.open(getClient(), DriveFile.MODE_READ_ONLY, listener).await();
            // A failed open returns null, which onPostExecute reports as a read error.
            if (!contentsResult.getStatus().isSuccess()) {
                return null;
            }
            final DriveContents driveContents = contentsResult.getDriveContents();
            final InputStream is = driveContents.getInputStream();
            final boolean written = writeStreamToFile(is);
            // The read-only contents are closed with discard once the copy is done, whether it
            // succeeded or not.
            driveContents.discard(getClient());
            // Any non-null result means success; null means the file could not be opened or copied.
            return written ? "Done" : null;
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // The progress dialog is dismissed on both outcomes, before the result is checked.
            dismissProgressDialog();
            if (result == null) {
                showToast("Error while reading from the file");
                return;
            }
            // The import is offered only after writeStreamToFile returned true.
            showImportConfirmDialog();
        }
    }
}
