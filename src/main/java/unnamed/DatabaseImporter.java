/*
 * Restores the app's data from a zip the user picked, on a background task behind a progress
 * dialog that can't be cancelled. startImport builds an ImportTask and executes it: onPreExecute
 * shows the dialog, doInBackground runs doImport, and onPostExecute passes the Boolean result to
 * onImportFinished. doImport closes both databases and backs up the current data files. It then
 * clears the old lock database, key files and login flag, and copies the zip's entries into the
 * app's database and files directories. On success the lock database credentials are reset and the
 * user can be sent to log in again; on failure an alert shows errorMessage or a default text.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.taltedor.firearmenator.LoginActivity;
import com.taltedor.firearmenator.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DatabaseImporter {
    /**
     * Returns the running task so a caller can keep or cancel it. finishActivityWhenDone and
     * startLoginAfter are read only on the success path of onImportFinished.
     */
    public static AsyncTask<String, String, Boolean> startImport(Activity activity, String zipPath, boolean finishActivityWhenDone, boolean startLoginAfter){
        return new ImportTask(activity, zipPath, finishActivityWhenDone, startLoginAfter).execute();
    }

    public static class ImportTask extends AsyncTask<String, String, Boolean> {
        /**
         * The activity supplies the database paths, files directory and preferences used by
         * doImport, and hosts the dialogs, toasts and login intent; the task holds it for its
         * whole run.
         */
        private Activity activity;
        private ProgressDialog progressDialog;
        private String zipPath;
        private boolean finishActivityWhenDone;
        private boolean startLoginAfter;
        /**
         * Set in doImport's catch blocks from the exception message and read by onImportFinished
         * after the task ends. It stays null when the zip simply lacks the database entry, and may
         * also be null for an exception without a message.
         */
        String errorMessage;

        ImportTask(Activity activity, String zipPath, boolean finishActivityWhenDone, boolean startLoginAfter) {
            this.activity = activity;
            this.zipPath = zipPath;
            this.finishActivityWhenDone = finishActivityWhenDone;
            this.startLoginAfter = startLoginAfter;
        }

        /**
         * An unopenable zip throws and ends up in doImport's catch. A zip without the main
         * database entry (an empty one too) gives false without an error message.
         */
        private boolean zipHasGunsDatabase() throws IOException {
            ZipFile zip = null;
            try {
                zip = new ZipFile(zipPath);
                return zip.getEntry("guns_db_encrypted") != null;
            } finally {
                if (zip != null)
                    zip.close();
            }
        }

        /**
         * Called from onCancelled, so a cancelled task only drops the dialog and shows neither the
         * success toast nor the failure alert. Any exception thrown while dismissing is swallowed,
         * and result is not read.
         */
        protected void dismissProgress(Boolean result) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            }
        }

        /**
         * Runs on the UI thread through onProgressUpdate and shows only the first value.
         * progressDialog is created in onPreExecute, so this depends on that having run first.
         */
        protected void setProgressMessage(String... values) {
            progressDialog.setMessage(values[0]);
        }

        protected Boolean doImport(String... params) {
            // close locked databases if any are open
            LockDatabase.getInstance().close();
            // Both singletons are closed before the files behind them are deleted or overwritten
            // below, so neither holds a database open while it is replaced.
            GunDatabase.getInstance().close();
            File gunsDbFile = activity.getDatabasePath("guns_db_encrypted");
            File destLockFile = activity.getDatabasePath("lock_db_encrypted");
            ZipFile innerZip = null;

            try {
                // Nothing is touched unless the zip has the main database entry. Without it the
                // import returns false, and the failure dialog shows the default text.
                if (zipHasGunsDatabase()) {
                    // backupFiles runs before any deletion or copy, so the current data files are
                    // handed to it while they are still intact.
                    DatabaseExportHelper.backupFiles(DatabaseExportHelper.getDataFiles(activity));
                    // The lock database is removed outright and comes back only if the zip carries
                    // lock_db_encrypted; a failed delete is logged and the import goes on.
                    destLockFile.delete();
                    if (destLockFile.exists())
                        Log.i("GunSafe", "Did not Delete Lock DB!");

                    // Delete the stored cipher suite value
                    activity.getFileStreamPath("CUF1.mt").delete();

                    // Delete the stored random seed value
                    File saltFile = new File(activity.getApplicationContext().getFilesDir(), "random.bin");
                    saltFile.delete();

                    // Clear the stored login-validated flag
                    SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("RANDOM", Context.MODE_MULTI_PROCESS).edit();
                    editor.remove("LOGINVALID");
                    // commit writes synchronously, so the flag is gone before any file is copied.
                    editor.commit();

                    // clear current notifications
                    PermitAlerts.clearAll(activity);

                    // A second ZipFile is opened because zipHasGunsDatabase closes its own; this
                    // one is closed in the finally block on every path.
                    innerZip = new ZipFile(this.zipPath);
                    // guns_db_encrypted is present, as zipHasGunsDatabase checked; the entries
                    // below are optional.
                    ZipEntry entry = innerZip.getEntry("guns_db_encrypted");
                    InputStream is = innerZip.getInputStream(entry);

                    // FileOutputStream truncates gunsDbFile first. An IOException during this copy
                    // reaches the outer catch, so the import returns false after the old files
                    // were already deleted.
                    FileOutputStream os = new FileOutputStream(gunsDbFile);

                    StreamUtils.copyStream(is, os);

                    // A missing lock entry is skipped; since destLockFile was deleted above, the
                    // import then ends with no lock database on disk.
                    entry = innerZip.getEntry("lock_db_encrypted");
                    if (entry != null) {
                        StreamUtils.copyStream(innerZip.getInputStream(entry), new FileOutputStream(destLockFile));
                    }

                    // Each optional file has its own try, so one failed copy is only logged and
                    // the remaining entries are still copied; an absent entry is skipped with no
                    // log at all.
                    try {
                        entry = innerZip.getEntry("hint.txt");
                        if (entry != null) {
                            StreamUtils.copyStream(innerZip.getInputStream(entry), new FileOutputStream(new File(activity.getApplicationContext().getFilesDir(), "hint.txt")));
                        }
                    } catch (IOException e) {
                        Log.d("GunSafe", "No regular Hint in upgrade db: " + e.getMessage());
                    }

                    try {
                        entry = innerZip.getEntry("hint.bin");
                        if (entry != null) {
                            StreamUtils.copyStream(innerZip.getInputStream(entry), new FileOutputStream(new File(activity.getApplicationContext().getFilesDir(), "hint.bin")));
                        }
                    } catch (IOException e) {
                        Log.d("GunSafe", "No Secure Hint in upgrade db: " + e.getMessage());
                    }

                    // random.bin and CUF1.mt were deleted earlier, so after the import they exist
                    // only if the zip carries them.
                    try {
                        entry = innerZip.getEntry("random.bin");
                        if (entry != null) {
                            StreamUtils.copyStream(innerZip.getInputStream(entry), new FileOutputStream(new File(activity.getApplicationContext().getFilesDir(), "random.bin")));
                        }
                    } catch (IOException e) {
                        Log.d("GunSafe", "No Secure Random in upgrade db: " + e.getMessage());
                    }

                    try {
                        entry = innerZip.getEntry("CUF1.mt");
                        if (entry != null) {
                            StreamUtils.copyStream(innerZip.getInputStream(entry), new FileOutputStream(new File(activity.getApplicationContext().getFilesDir(), "CUF1.mt")));
                        }
                    } catch (IOException e) {
                        Log.d("GunSafe", "DB does not have upgraded cipher suite: " + e.getMessage());
                    }

                    // Preferences come from the entry named after the shared prefs file, or else
                    // from getFreePreferencesFileName. They are copied to a temp file for
                    // applyImportedPreferences, and the temp file is deleted afterwards. A failure
                    // here is only logged, and the import still succeeds.
                    try {
                        File temp = DatabaseExportHelper.getTempPrefsFile(activity);

                        entry = innerZip.getEntry(DatabaseExportHelper.getSharedPrefsFile(activity).getName());

                        if (entry != null) {
                            StreamUtils.copyStream(innerZip.getInputStream(entry), new FileOutputStream(temp));
                        } else {
                            Log.d("GunSafe", "Looking for free preferences.");
                            entry = innerZip.getEntry(DatabaseExportHelper.getFreePreferencesFileName(activity));
                            if (entry != null) {
                                StreamUtils.copyStream(innerZip.getInputStream(entry), new FileOutputStream(temp));
                            } else {
                                Log.w("GunSafe", "Could not load preferences.");
                            }
                        }

                        // Runs even when neither preference entry was found and nothing was
                        // written to temp.
                        AppPreferences.applyImportedPreferences(activity);

                        // An IOException earlier in this block skips the delete and leaves temp in
                        // place; other exceptions escape to the outer catch and make the import
                        // fail.
                        temp.delete();

                    } catch (IOException ex) {
                        Log.d("GunSafe", "DB does not have upgraded preferences: " + ex.getMessage());
                        Log.e("GunSafe", "Preferences Import Failed", ex);
                    }

                    // Reached once the main database copied without exception; failures in the
                    // optional files or the preferences do not change this result.
                    return true;
                }
            } catch (IOException e) {
                Log.e("GunSafe", e.getMessage(), e);
                errorMessage = e.getMessage();
            } catch (Exception ex) {
                // Any other exception, for example a runtime failure in the backup or preference
                // steps, also ends in false with its message kept for the alert.
                errorMessage = ex.getMessage();
                Log.e("GunSafe", ex.getMessage(), ex);
            } finally {
                try {
                    if (innerZip != null)
                        innerZip.close();
                } catch (IOException e) {
                }
            }
            // Reached after a caught exception or when the zip has no guns_db_encrypted entry.
            return false;
        }

        /**
         * Runs on the UI thread from onPostExecute, after doImport has returned.
         */
        protected void onImportFinished(Boolean result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            if(result) {
                // Pop up a message that the import was successful
                toastOnUiThread(activity, "Gun Safe Database Import Completed");
                // The lock database gets a null password and an empty salt, and both databases are
                // closed, so no handle opened before the import stays open; SessionLock is then
                // asked to finish the current session.
                LockDatabase.getInstance().setPassword(null);
                LockDatabase.getInstance().setSalt("");
                LockDatabase.getInstance().close();
                GunDatabase.getInstance().close();
                SessionLock.getInstance().requestFinish();

                // Fingerprint login is turned off and its random seed cleared, so it has to be set
                // up again against the imported data.
                AppPreferences.setFingerprintLoginEnabled(activity, false);
                FingerprintAuth.clearRandomSeed(activity);

                // Both first-run help screens are marked as shown for the imported install.
                HelpDialogs.markInitialHelpShown(activity);
                HelpDialogs.markInitialEditHelpShown(activity);

                // Start the login activity
                if (startLoginAfter){
                    Intent intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                }

                // finish runs after startActivity, so the login screen is launched before this
                // activity goes away.
                if (finishActivityWhenDone)
                    activity.finish();
            } else {
                // A null or empty errorMessage, as when the zip lacks the database entry, falls
                // back to "Database File could not be created".
                showImportFailure(activity, (errorMessage == null || errorMessage.isEmpty() ? "Database File could not be created" : errorMessage));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog can't be cancelled by the user while files are replaced; it is closed in
            // onImportFinished or dismissProgress.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle("Importing Database");
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return doImport(params);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            setProgressMessage(values);
        }

        @Override
        protected void onCancelled(Boolean result) {
            dismissProgress(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onImportFinished(result);
        }
    }

    /**
     * runOnUiThread lets the toast be shown from any thread; on the UI thread it runs at once.
     */
    private static void toastOnUiThread(final Activity activity, final String messageString) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, messageString, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The OK button finishes the activity regardless of finishActivityWhenDone. If building or
     * showing the dialog throws, a toast with a fixed failure text is shown instead.
     */
    private static void showImportFailure(final Activity activity, String detail){
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Import Failed");
        builder.setMessage("Could not import the database selected.  It may be the wrong file, corrupted, or not readable.\n\nAdditional Info: " + detail);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                activity.finish();
            }
        });
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception ex) {
                    Toast.makeText(activity.getApplicationContext(), "Gun Safe Database Import Failed", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
