/*
 * Gathers support details for a feedback email and runs hidden debug commands. sendFeedbackEmail
 * builds an email intent whose body comes from buildDeviceInfo, which draws on getAppVersion,
 * getStorageLocation and the export helper's paths and free-space figures. handleDebugCommand
 * matches a typed command string and then does one of four things: writes Integer.MIN_VALUE to a
 * stored preference, throws on purpose, changes the SessionLock timeout, or starts a delayed
 * background database integrity check that logs its results.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taltedor.firearmenator.R;

import java.io.File;

import net.sqlcipher.Cursor;

public class FeedbackHelper
{
    /**
     * Opens a chooser to send a feedback email with basic device information attached.
     * @param activity current activity
     */
    public static void sendFeedbackEmail(Activity activity)
    {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The body is plain text from buildDeviceInfo, even though the type is set to text/html.
        emailIntent.putExtra(Intent.EXTRA_TEXT, buildDeviceInfo(activity));
        emailIntent.setType("text/html");
        activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_via)));
    }

    /**
     * command must not be null, because the first test calls equals on it; an unmatched command
     * does nothing.
     */
    public static void handleDebugCommand(String command, Context context)
    {
        if (command.equals("debugX"))
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // commit writes synchronously, so the value is saved before the method returns.
            prefs.edit()
                 .putInt("LOADED_GUN_DEFAULTS_FILE_FOR_VERSION", Integer.MIN_VALUE)
                 .commit();
        } else if ("debugCrashX".equals(command)) {
            // Throws on purpose with the command as its message, crashing the calling thread
            // unless something up the stack catches it.
            throw new RuntimeException(command);
        } else if (command.startsWith("debugTimeoutX")) {
            final int DEFAULT = 5;
            int seconds = DEFAULT;
            // The number is read after the last space: "debugTimeoutX 30" gives 30, while no space
            // or text like "debugTimeoutX abc" keeps the default of 5.
            int index = command.lastIndexOf(" ");
            if (index > -1) {
                try {
                    seconds = Integer.parseInt(command.substring(index + 1));
                } catch (Exception e) {
                    Log.i("GunSafe", "Couldn't parse", e);
                    seconds = DEFAULT;
                }
            }
            SessionLock.setTimeoutSeconds(seconds);
            Log.i("GunSafe", "Set timeout to " + seconds + " seconds");
        } else if (command.startsWith("dbIntegrityX")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i("GunSafe", "Running DB Diagnostics in 15 seconds.");

                    try {
                        // Waits 15 seconds before querying; an interrupt is only logged, and the
                        // check then runs at once.
                        Thread.sleep(15000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.i("GunSafe", "AmmoCount: " + AmmoStore.getInstance().getAll().size());
                    Log.i("GunSafe", "GunCount: " + GunRepository.getInstance().getAll().size());
                    Log.i("GunSafe", "Running IntegrityCheck");

                    // SQLite's integrity_check returns one row per problem found, or a single row
                    // reading ok.
                    Cursor cursor = GunDatabase.getInstance().openReadable().rawQuery("PRAGMA main.integrity_check", null);
                    String label = "IntegrityCheck Results:";

                    // Each pass logs the previous label before advancing, so the heading is logged
                    // first, then each result row, and the loop ends when rows run out.
                    while (true) {
                        Log.i("GunSafe", label);
                        if (!cursor.moveToNext()) break;
                        label = cursor.getString(0);
                    }
                    Log.i("GunSafe", "End of Results:");

                    cursor.close();
                }
            }).start();
        }
    }

    /**
     * An APK path under /data/ reports Internal and any other path reports SD Card. A null
     * sourceDir returns null, and a failed lookup returns "Unknown Storage".
     */
    public static CharSequence getStorageLocation(Context context)
    {
        PackageManager packageManager = context.getPackageManager();

        String apkPath = "Unknown Storage";

        try
        {
            ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), 0);
            apkPath = info.sourceDir;
            if (apkPath != null && apkPath.startsWith("/data/"))
                return "Internal";
            if (apkPath != null)
                return "SD Card";
        } catch(PackageManager.NameNotFoundException ex) {
            Log.e("GunSafe", ex.getMessage(), ex);
        }
        return apkPath;
    }

    public static CharSequence getAppVersion(Context context)
    {
        try{
            // Formats as versionName, a colon, then versionCode; the package info is fetched once
            // for each field.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + ":" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("GunSafe", e.getMessage(), e);
        }
        return " - Undetermined Version";
    }

    /**
     * Free-space figures are whole MB from integer division of bytes. The export file may not
     * exist yet, and File.getFreeSpace returns 0 for a path that does not exist. hasDbExport and
     * getExportDbPath both go through getExportDirectory, so building this text can request
     * storage permission and create the export folder.
     */
    private static String buildDeviceInfo(Activity activity)
    {
        String deviceInfo = "Please ask question or describe problem here: ";
        deviceInfo += "\n\n\n\n\n" + "=======================";
        deviceInfo += "\n" + "Basic Device Information";
        deviceInfo += "\n" + "=======================";
        deviceInfo += "\n" + "OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
        deviceInfo += "\n" + "API Level: " + android.os.Build.VERSION.SDK_INT;
        deviceInfo += "\n" + "Device: " + Build.DEVICE;
        deviceInfo += "\n" + "Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
        deviceInfo += "\n" + "Storage Path: " + activity.getFilesDir().getAbsolutePath();
        deviceInfo += "\n" + "Gun Safe Version: " + getAppVersion(activity);
        deviceInfo += "\n" + "Is Free: " + SessionLock.isSuspended();
        deviceInfo += "\n" + "DB Exported: " + DatabaseExportHelper.hasDbExport(activity);
        deviceInfo += "\n" + "Free Space DB Storage: " + new File(DatabaseExportHelper.getExportDbPath(activity)).getFreeSpace() / 1024 / 1024 + "MB";
        deviceInfo += "\n" + "Database Storage Free Space: " + DatabaseExportHelper.getGunsDbFile(activity).getFreeSpace() / 1024 / 1024 + "MB";
        deviceInfo += "\n" + "Free Space External Storage: " + Environment.getExternalStorageDirectory().getFreeSpace() / 1024 / 1024 + "MB";
        deviceInfo += "\n" + "Storage Location: " + getStorageLocation(activity);

        return deviceInfo;
    }
}
