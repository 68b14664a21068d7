/*
 * Imports a database file taken from the launching intent's data URI, from its first clip-data
 * URI, or from a file chooser when neither is present. handleIntent runs only on the first
 * onResume. A URI path that exists on disk is imported directly; otherwise FileCopyTask first
 * copies the content into the external cache. Every route ends in validateAndImport, which rejects
 * files StreamUtils doesn't detect as a database. It asks before overwriting an existing local
 * database, then hands off to DatabaseImporter.startImport. Declining or cancelling the prompt or
 * the chooser finishes the activity.
 */
package com.taltedor.firearmenator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ipaulpro.afilechooser.FileChooserActivity;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.sqlcipher.database.SQLiteDatabase;

import unnamed.DatabaseImporter;
import unnamed.StreamUtils;
import unnamed.PermissionHelper;

/**
 * Handles import of an encrypted database.
 * 
 */
public class ImportActivity extends Activity {
    /**
     * Keeps later resumes, such as returning from the chooser or a permission prompt, from running
     * handleIntent again.
     */
    private boolean importStarted = false;
    private AsyncTask<String, String, File> loadTask;
    private AsyncTask<String, String, Boolean> importTask;

    /**
     * Validates and imports the given file.
     *
     * @param fileLocation Where the import file is located.
     * @param finishWhenDone Whether to finish this activity after a successful import.
     */
    private void importFile(String fileLocation, boolean finishWhenDone) {
        // Chosen files and copied cache files go through here and never start login afterwards. A
        // file read straight from the intent path does.
        validateAndImport(fileLocation, finishWhenDone, false);
    }

    /**
     * Yes runs the import with the same flags. No, or dismissing the dialog, finishes without
     * importing.
     */
    private void confirmImport(final String fileLocation, final boolean finishWhenDone, final boolean startLoginAfter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Import Database");
        builder.setMessage("Import this database and overwrite any existing data?");
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runImport(fileLocation, finishWhenDone, startLoginAfter);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ImportActivity.this.finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ImportActivity.this.finish();
            }
        });
        // runOnUiThread runs the show at once when already on the UI thread, as every caller shown
        // here is.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    private boolean hasExistingDatabase() {
        // An existing database is detected only by a file named guns_db_encrypted in the app's
        // database directory.
        return getDatabasePath("guns_db_encrypted").exists();
    }

    @SuppressLint("NewApi")
    private void handleIntent() {
        //Check if we got a URI to load from
        Intent data = getIntent();
        Uri dataURI = data.getData();
        // Clip data is consulted only when getData is null and only above JELLY_BEAN.
        if (dataURI == null && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            // fall back to the first URI in the clip data
            ClipData clipdata = data.getClipData();
            if (clipdata != null) {
                boolean found = false;
                // Stops at the first item with a URI. If no item has one, dataURI ends as the last
                // item's null.
                for (int i = 0; i < clipdata.getItemCount() && !found; i++) {
                    Uri itemUri = clipdata.getItemAt(i).getUri();
                    if (itemUri != null) found = true;
                    dataURI = itemUri;
                }
            }
        }
        if (dataURI == null) {
            Log.i("GunSafe", "Did not get any db URI" + (dataURI != null ? dataURI.getClass().getName() : "") + " " + String.valueOf(dataURI));
            Intent intent = new Intent(this, FileChooserActivity.class);
            // Request code 1234 is matched in onActivityResult.
            startActivityForResult(intent, 1234);
            return;
        }
        //Check if we are able to get the file directly
        File importFile = new File(dataURI.getPath());
        if (importFile.exists()) {
            validateAndImport(importFile.getAbsolutePath(), true, true);
        } else if (!PermissionHelper.requestStoragePermission(this)) {
            Toast.makeText(this, "You must enable Storage Permissions then try again.", Toast.LENGTH_LONG).show();
            return;
        } else {
            loadTask = new FileCopyTask(this, dataURI).execute(new String[0]);
        }
    }

    /**
     * Starts the import task for the given file.
     *
     * @param fileLocation The location of the file to import
     */
    private void runImport(String fileLocation, boolean finishWhenDone, boolean startLoginAfter) {
        // The finish and login flags pass to DatabaseImporter unchanged.
        importTask = DatabaseImporter.startImport(this, fileLocation, finishWhenDone, startLoginAfter);
    }

    private void validateAndImport(String fileLocation, boolean finishWhenDone, boolean startLoginAfter) {
        StreamUtils.FileType fileType = StreamUtils.detectFileType(fileLocation);
        // Anything not classified as DATABASE is rejected and the activity finishes before any
        // prompt.
        if (StreamUtils.FileType.DATABASE != fileType) {
            Toast.makeText(this, "Unable to import file type. It is not a Gun Safe Database.", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        // Confirmation is asked only when a database already exists; otherwise the import starts
        // at once.
        if (hasExistingDatabase()) {
            confirmImport(fileLocation, finishWhenDone, startLoginAfter);
        } else {
            runImport(fileLocation, finishWhenDone, startLoginAfter);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234) {
            if (resultCode == RESULT_OK) {
                // FileUtils resolves the chooser's URI to a local file. The import then finishes
                // the activity but does not start login.
                importFile(FileUtils.getFile(this, data.getData()).getAbsolutePath(), true);
            } else {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads SQLCipher's native libraries before any import can open the database.
        SQLiteDatabase.loadLibs(getApplicationContext());
        setContentView(R.layout.database_import);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!importStarted) {
            importStarted = true;
            handleIntent();
        }
    }

    /**
     * Used to copy files from the file provider to local storage for import.
     */
    public class FileCopyTask extends AsyncTask {
        /**
         * Source content URI, read through the activity's ContentResolver in the background.
         */
        private Uri uri;
        private Activity activity;
        private ProgressDialog progressDialog;
        /**
         * Set by copyUriToFile when the open or copy fails, and appended to the failure dialog
         * when non-empty.
         */
        private String errorMessage;

        FileCopyTask(Activity activity, Uri uri) {
            this.activity = activity;
            this.uri = uri;
        }

        /**
         * Runs from onCancelled with the background result. It dismisses the dialog and removes
         * the copied file.
         */
        protected void deleteTempFile(File file) {
            try {
                if (progressDialog != null
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            }
            if (file.exists()) file.delete();
        }

        protected void updateProgress(String... msg) {
            progressDialog.setMessage(msg[0]);
        }

        /**
         * Copies the URI's stream into the external cache. A missing file, an I/O error or a
         * denied permission leaves the result null and records the message.
         */
        protected File copyUriToFile(String... details) {
            File outputFile = null;
            try {
                InputStream inputStream = this.activity.getContentResolver().openInputStream(uri);
                outputFile = StreamUtils.writeToExternalCache(activity, inputStream);
            } catch (FileNotFoundException e) {
                errorMessage = e.getMessage();
            } catch (IOException e) {
                errorMessage = e.getMessage();
            } catch (SecurityException e) {
                errorMessage = e.getMessage();
            }
            return outputFile;
        }

        protected void showResult(File result) {
            try {
                if (progressDialog != null
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            }
            // A null or missing file means the copy failed. A good copy goes through importFile,
            // so it is validated and possibly confirmed like a chosen file.
            if (result != null
                    && result.exists()) {

                importFile(result.getAbsolutePath(), true);
            } else {
                // Write generic error to user screen
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        activity);
                builder.setTitle("Import Failed");
                // With errorMessage "Permission denied", the text ends in "\n\nAdditional
                // Info:Permission denied", with no space after the colon.
                builder.setMessage("Could not retrieve the database file.  Please try again.  If the error persists try loading the file directly onto your device first."
                        + (((errorMessage != null) && !errorMessage.isEmpty()) ? "\n\nAdditional Info:" + errorMessage : ""));
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        });
                // Not cancelable, so the OK button is the only way out, and it finishes the
                // activity.
                builder.setCancelable(false);
                // If the dialog cannot be shown, a toast reports the failure instead and the
                // activity stays open.
                try {
                    builder.show();
                } catch (Exception e) {
                    Toast.makeText(activity.getApplicationContext(),
                            "Gun Safe Database Import Failed.",
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] details) {
            return copyUriToFile((String[]) details);
        }

        @Override
        protected void onCancelled(Object result) {
            deleteTempFile((File) result);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((File) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle("Loading Import File");
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] message) {
            updateProgress((String[]) message);
        }

    }
}
