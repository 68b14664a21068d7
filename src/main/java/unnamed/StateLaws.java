/*
 * Finds a state's law PDF in the app cache, downloads it when it is missing or stale, and hands it
 * to a PDF viewer. chooseState lists the states from a string array and passes the one picked to
 * showStateLaws, which in turn calls chooseState when given a blank state. A fresh cached file
 * opens at once; otherwise an AsyncTask runs the download and opens the file when it finishes.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.taltedor.firearmenator.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows a state's gun laws as a PDF. The PDF is kept in the app's cache and downloaded again only
 * when it is older than the handgunlaw_cache_pdf_days preference allows.
 */
public class StateLaws {

    public static void chooseState(final Activity activity) {
        final String[] states = activity.getResources().getStringArray(R.array.states);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Choose a State");
        builder.setItems(states, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the tapped row in states.
                showStateLaws(activity, states[which]);
            }
        });
        builder.show();
    }

    public static void showStateLaws(final Activity activity, final String state) {
        if (state == null || state.trim().isEmpty()) {
            chooseState(activity);
            return;
        }
        // Example: " New York " becomes New_York.pdf. Only spaces are replaced, and the same name
        // serves as the cache file and as the end of the URL.
        final String fileName = state.trim().replace(' ', '_') + ".pdf";
        File dir = new File(activity.getCacheDir(), "state_laws");
        dir.mkdirs();
        final File file = new File(dir, fileName);

        // A fresh cached copy opens without any network access.
        if (file.exists() && !isExpired(activity, file)) {
            openPdf(activity, file);
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A value in the state_laws_base_url preference overrides the string resource; the URL is
        // the base followed directly by the file name.
        final String baseUrl = prefs.getString("state_laws_base_url",
                activity.getString(R.string.state_laws_base_url));

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs off the main thread; onPostExecute then runs on it, where the Toast and
                // startActivity are made.
                return download(baseUrl + fileName, file);
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                if (ok) {
                    openPdf(activity, file);
                } else {
                    Toast.makeText(activity, "Unable to download the laws for " + state,
                            Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * The preference holds a number of days; its last value (a negative number) means the cached
     * file is never downloaded again.
     */
    private static boolean isExpired(Activity activity, File file) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The preference is stored as a string; text that is not an integer makes parseInt throw
        // NumberFormatException.
        int days = Integer.parseInt(prefs.getString("handgunlaw_cache_pdf_days", "7"));
        if (days < 0) {
            return false;
        }
        // DAY_IN_MILLIS is a long, so the product is a long: 7 days gives 604800000 ms, and a file
        // last modified 8 days ago counts as expired.
        long maxAge = days * DateUtils.DAY_IN_MILLIS;
        return System.currentTimeMillis() - file.lastModified() > maxAge;
    }

    /**
     * Writes to a temporary file first, so a failed download leaves any older copy in place.
     */
    private static boolean download(String address, File file) {
        // Example: Ohio.pdf downloads into Ohio.pdf.part in the same directory.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            // Any status other than 200 gives false before anything is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            try {
                StreamUtils.copyStream(in, new FileOutputStream(part));
            } finally {
                in.close();
            }
            // Success is the result of the rename, so the PDF name only appears once the copy has
            // finished.
            return part.renameTo(file);
        } catch (IOException e) {
            Log.e("GunSafe", "State laws download failed: " + address, e);
            part.delete();
            return false;
        } finally {
            // Runs on every exit, the early false return included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void openPdf(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(DatabaseExportHelper.getShareableUri(activity, file), "application/pdf");
        // Lets the viewer read the app-private cache file through the shareable uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            BillOfSaleHelper.showNoPdfViewerDialog(activity);
        }
    }
}
