/*
 * Imports a CSV file into the app after the user confirms. The activity asks once on first resume;
 * Yes calls startImport, which takes one of three routes. With no URI in the launching intent it
 * opens a file chooser and gets the pick in onActivityResult. A URI whose path is an existing file
 * is opened directly. Any other URI goes to ImportFileTask, which copies the content into a cache
 * file off the UI thread and then imports that copy. Each route ends in openCsvFile, which checks
 * the extension and hands the path to CsvImporter.startImport.
 */
package com.taltedor.firearmenator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ipaulpro.afilechooser.FileChooserActivity;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import unnamed.CsvImporter;
import unnamed.StreamUtils;

/*
 * Manages the importing of a database provided in CSV file format
 */
public class ImportFromCsvActivity extends Activity {

    /**
     * Holds the copy task started for a URI that has no readable file path; it stays null on the
     * chooser and direct-file routes.
     */
    private AsyncTask<String,String,File> importTask;
    // The confirmation is asked once per screen, and never again once Yes started the import
    // (kept across a rotation).
    private boolean confirmationShown, importStarted;
    
    /**
     * Builds a Yes/No dialog. Yes starts the import. No, or cancelling with back or an outside
     * touch, closes the activity, so the screen never stays open without a decision.
     */
    private void showImportConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ImportFromCsvActivity.this);
        builder.setTitle("Import CSV File?");
        builder.setMessage("Data in app will be updated to match CSV File data.");
        
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startImport();                

            }
            
        });
        
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
            
        });
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
            
        });
        
        final AlertDialog.Builder theBuilder = builder;
        // The builder is handed to the UI thread through a final local so the anonymous Runnable
        // can reach it; create and show then run on the UI thread, as Android dialogs require.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                theBuilder.create().show();
            }
            
        });
    }
    
    /**
     * Forwards to openCsvFile with cleanDb set to false; used by the chooser route and by a
     * finished temp-file copy.
     */
    private void importFile(String filePath, boolean clean) {
        openCsvFile(filePath, clean, false);
    }
    
    //Runs the support specific to opening a csv file.
    private void openCsvFile(String filePath, boolean cleanupOnExit, boolean cleanDb) {
        // Only a non-null path must end in ".csv". For example, "guns.txt" shows the toast and
        // finishes, while a null path skips the check and still reaches CsvImporter.startImport.
        if(filePath != null && !filePath.endsWith(".csv")) {
            Toast.makeText(this, "Unable to import file type. Must have csv extension." , Toast.LENGTH_LONG).show();
            finish();
        }
        else {
            CsvImporter.startImport(ImportFromCsvActivity.this, filePath);
        }
    }
    
    private void startImport() {
        // Set before branching, so a rotation while the chooser or copy is running does not bring
        // the confirmation back on the next resume.
        importStarted = true;
        Intent intent = getIntent();
        Uri dataUri = intent.getData();
        // getData() gives null when the intent carries no URI, and that case takes the chooser
        // route.
        if(dataUri == null){
            Log.i("GunSafe", "Did not get any db URI");
            Intent chooserIntent = new Intent(this, FileChooserActivity.class);
            // Request code 1234 is the value onActivityResult checks to recognise the chooser's
            // answer.
            startActivityForResult(chooserIntent, 1234);
            
        }
        else {
            //Some phones give the uri with a path already available, so that can be used directly
            File csvFile = new File(dataUri.getPath());
            // The URI path is usable only if a real file exists there; content-style URIs fail
            // this check and fall through to the copy task.
            if(csvFile.exists()) {
                openCsvFile(csvFile.getAbsolutePath(), true, true);
            }
            else {
                //otherwise, the file contents will need to be copied to a new file for the intent
                //to be processed by the standard write access import path.
                importTask = new ImportFileTask(ImportFromCsvActivity.this, dataUri).execute(new String[0]);
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code goes straight to the superclass. A chooser result that is not
        // RESULT_OK, such as the user backing out, closes the activity.
        if(requestCode == 1234) {
            if(resultCode == Activity.RESULT_OK) {
                // Turns the chooser's URI into a File so its absolute path can go through the same
                // extension check as the other routes.
                File csvFile = FileUtils.getFile(this, data.getData());
                importFile(csvFile.getAbsolutePath(), true);
            }
            else {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.database_import);
        // Only importStarted survives recreation; confirmationShown starts false on every new
        // instance. If the screen rotates before Yes, the dialog is shown again on resume; once
        // Yes was pressed, it is not.
        importStarted = savedInstanceState != null && savedInstanceState.getBoolean("importStarted");
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the flag that onCreate reads back after recreation.
        outState.putBoolean("importStarted", importStarted);
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Both flags must be false. confirmationShown keeps the dialog from being shown again when
        // the same instance resumes after the chooser or the copy task.
        if (!confirmationShown && !importStarted) {
            confirmationShown = true;
            showImportConfirmation();
        }
    }
    
    /**
     * Only used if a URI can not be resolved directly
     */
    public class ImportFileTask extends AsyncTask {

        private Uri uri;
        private Activity activity;
        private ProgressDialog progressDialog;
        /**
         * Set by copyToTempFile when opening or writing the stream fails; onImportFinished adds it
         * to the failure dialog when it is not empty.
         */
        private String errorMessage;
        
        ImportFileTask(Activity act, Uri uri) {
            super();
            this.activity = act;
            this.uri = uri;
        }
        
        /**
         * Dismissing the progress dialog can throw if its window is already gone, so that
         * exception is ignored; the temporary file is deleted only if it exists.
         */
        protected void cleanUp(File toBeRemoved) {
            try { 
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                //Ignore
            }
            
            if(toBeRemoved.exists()) {
                toBeRemoved.delete();
            }
        }

        /**
         * Only the first message is shown; later ones in the same call are ignored.
         */
        protected void updateProgressMessage(String... msg) {
            progressDialog.setMessage(msg[0]);
        }
        
        /**
         * Runs on the background thread. It opens the URI through the content resolver and lets
         * StreamUtils write the stream into the external cache. On either exception it returns
         * null, and the message is kept for the error dialog.
         */
        protected File copyToTempFile(String...strings) {
            File csvFile = null;
            
            try {
                InputStream is = activity.getContentResolver().openInputStream(uri);
                csvFile = StreamUtils.writeToExternalCache(activity, is);
            } catch (FileNotFoundException e) {
                errorMessage = e.getMessage();
            } catch (IOException e) {
                errorMessage = e.getMessage();
            }
            
            return csvFile;
        }
        
        /**
         * Must be called on the UI thread
         */
        protected void onImportFinished(File importFile) {
            //Stop the progress
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            
            // A null result, or a file that is missing by this point, counts as failure. Otherwise
            // the copy's path is imported the same way as a chooser pick.
            if(importFile != null && importFile.exists()) {
                //Good path, simply start the local version of the import process
                importFile(importFile.getAbsolutePath(), true);
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Import Failed");
                // The extra detail is appended only when errorMessage holds text, so a failure
                // without an exception message shows just the base text.
                builder.setMessage("Could not retrieve the database file.  Please try again.  If the error persists try loading the file directly onto your device first."
                    + ((this.errorMessage != null && !this.errorMessage.isEmpty()) ? "\n\nAdditional Info:" + errorMessage : ""));
                
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                    
                });
                
                // The dialog cannot be cancelled, so OK is the only way out and it always closes
                // the activity.
                builder.setCancelable(false);
                
                try {
                    // Showing a dialog can throw when the activity's window is no longer valid;
                    // the toast uses the application context so the failure is still reported.
                    builder.show();
                } catch (Exception e) {
                    Toast.makeText(activity.getApplicationContext(), "Gun Safe Database Import Failed.", Toast.LENGTH_LONG).show();
                }
                
            }
        }
        
        /**
         * Will be executed on a background thread
         */
        @Override
        protected Object doInBackground(Object[] arg0) {
            // The execute arguments are passed on as a String array; copyToTempFile ignores them
            // and works only from the stored URI.
            return copyToTempFile((String[]) arg0);
        }
        
        @Override
        protected void onCancelled(Object result) {
            cleanUp((File) result);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            onImportFinished((File) result);
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // Shows a blocking, non-cancellable spinner before the background copy starts;
            // onImportFinished or cleanUp dismisses it.
            progressDialog = new ProgressDialog(this.activity);
            progressDialog.setTitle("Loading Import File");
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
        
        @Override
        protected void onProgressUpdate(Object[] msgs) {
            updateProgressMessage((String[]) msgs);
        }
        
    }
}
