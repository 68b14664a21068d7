/*
 * Writes a fresh export of the database into a folder under the app's files directory. It hands
 * that file back to the caller as a FileProvider content URI in the activity result, then finishes
 * at once. The export runs as a task that onCreate waits on with get(), so the result is set only
 * after it completes. An interrupt or a failure inside the task yields RESULT_CANCELED.
 */
package com.taltedor.firearmenator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.concurrent.ExecutionException;

import unnamed.DatabaseExportHelper;

/**
 * Exports the database to an internal file and returns it to the caller as a content URI.
 */
public class ContentActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File exportDir = new File(this.getFilesDir(), "internal_export");
        exportDir.mkdirs();

        File exportFile = new File(exportDir, "gunsafeinternal.gsdb");
        // Any earlier export at the same path is removed before the task writes it again.
        if(exportFile.exists()) {
            exportFile.delete();
        }

        DatabaseExportHelper.ExportTask exportTask = new DatabaseExportHelper.ExportTask(this, exportFile.getAbsolutePath(), false);
        exportTask.execute(new String[0]);
        try {
            exportTask.get();

            Uri fileUri = FileProvider.getUriForFile(this, "com.taltedor.firearmenator.tempimageprovider", exportFile);
            String mimeType = this.getContentResolver().getType(fileUri);
            this.grantUriPermission("com.taltedor.firearmenator.fileprovider", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The launching intent is reused as the result. It carries the URI both as data and as
            // EXTRA_STREAM, with read access granted through the flag.
            Intent i = this.getIntent();
            i.setDataAndType(fileUri, mimeType);
            i.putExtra(Intent.EXTRA_STREAM, fileUri);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.setResult(Activity.RESULT_OK, i);
        } catch (InterruptedException e) {
            this.setResult(Activity.RESULT_CANCELED);
            e.printStackTrace();
        } catch (ExecutionException e) {
            this.setResult(Activity.RESULT_CANCELED);
            e.printStackTrace();
        }
        finish();
    }
}
