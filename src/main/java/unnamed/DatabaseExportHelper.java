/*
 * Backs up, zips and writes the app's encrypted databases, binary files and preferences to a
 * folder on external storage, and schedules reminders to export again. startExportIfRoomAvailable
 * checks free space and then runs ExportTask: onPreExecute disables SessionLock and shows
 * progress, doExport copies each data file to a .bkup sibling and zips the originals in the
 * background, and handleResult re-enables SessionLock, records the time and offers to share the
 * file. The same getDataFiles list drives backupFiles, restoreBackups and hasAllBackups, which
 * share the name-plus-.bkup naming rule. Reminder scheduling combines the last export time saved
 * by saveExportTimestamps with the interval preference to set a one-shot alarm.
 */
package unnamed;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.taltedor.firearmenator.R;
import com.taltedor.firearmenator.alert.AlarmReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class DatabaseExportHelper
{

    /**
     * Multiplies block size by available blocks as longs, then divides by 1024*1024 as a float:
     * 262,144 free blocks of 4096 bytes give 1,073,741,824 bytes, or 1024.0 MB.
     */
    public static float getFreeSpaceMb(File path){
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return (blockSize * availableBlocks) / (1024 * 1024.f);
    }

    /**
     * Each month counts as a flat 30 days, so 3 months give 90 × 86,400,000 = 7,776,000,000 ms.
     */
    public static long monthsToMillis(long months)
    {
        // INTERVAL_DAY is a long, which keeps the product out of int arithmetic; one month alone
        // already exceeds Integer.MAX_VALUE.
        return months*30*AlarmManager.INTERVAL_DAY;
    }


    /**
     * The authority depends on SessionLock.isSuspended: when suspended the first string is kept,
     * otherwise the second is used. FileProvider.getUriForFile throws IllegalArgumentException if
     * no provider matches the authority or the file lies outside that provider's configured paths.
     */
    public static Uri getShareableUri(Context context, File file) {
        String authority = "com.taltedor.firearmenator.free.tempimageprovider";
        if (!SessionLock.isSuspended())
            authority = "com.taltedor.firearmenator.tempimageprovider";

        return FileProvider.getUriForFile(context, authority, file);
    }

    public static String getTempPreferencesName()
    {
        return "temp_preferences";
    }

    static String getFreePreferencesFileName(Context context)
    {
        return "com.taltedor.firearmenator.free_preferences.xml";
    }

    /**
     * When space is short, hasRoomForExport shows a toast and nothing starts; otherwise an
     * ExportTask runs with its progress dialog.
     */
    public static void startExportIfRoomAvailable(Activity activity)
    {
        if (!hasRoomForExport(activity))
            return;

        startExportTask(activity);
    }


    /**
     * Writes one time to two stores. The default-preferences value is what getLastExportTime, and
     * through it the next reminder, reads; the second goes to the export_db_prefs file. apply
     * commits both writes asynchronously.
     */
    public static void saveExportTimestamps(Context context, long timeMillis)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences reminderPrefs = context.getSharedPreferences("export_db_prefs", Activity.MODE_PRIVATE);
        prefs.edit().putLong("time_of_last_db_export", timeMillis).apply();
        reminderPrefs.edit().putLong("export_db_reminder_date", timeMillis).apply();
    }

    /**
     * Make a copy of these files in preparation for the operations involved with Export and possible Import
     * @param files the files to make backups of
     */
    public static void backupFiles(File... files)
    {
        for (File file : files) {
            // Each copy sits beside its original under name.bkup, so random.bin becomes
            // random.bin.bkup; restoreBackups and hasAllBackups look for that same name.
            File copy = new File(file.getParentFile(), file.getName() + ".bkup");

            // A failed copy is logged and the loop goes on, so one unreadable file does not stop
            // the others from being backed up.
            try {
                StreamUtils.copyStream(new FileInputStream(file), new FileOutputStream(copy));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A size mismatch is only logged; the caller gets no signal.
            if (copy.length() != file.length())
                Log.d("ExportHelper", "Backup file discrepency.");
        }
    }

    /**
     * Six files in a fixed order: both encrypted databases, two binary files in the files
     * directory, the marker file and the default preferences XML. Backup, zipping, restore and the
     * backup check all take this list, so a file added here joins all four.
     */
    static File[] getDataFiles(Context context)
    {
        return new File[] {getGunsDbFile(context), getLockDbFile(context), getHintBinFile(context), getRandomBinFile(context), getRecipherMarkerFile(context), getSharedPrefsFile(context)};
    }

    /**
     * Raw AsyncTask whose parameters, progress values and result all travel as Object; the
     * overrides cast them back to String[] and Boolean.
     */
    public static class ExportTask extends AsyncTask
    {
        /**
         * Set by doExport on failure and shown by handleResult in the failure dialog; it stays
         * null on any path that never sets it.
         */
        String errorMessage;
        private Activity activity;
        private String filePath;
        /**
         * When true, onPreExecute creates progressDialog and a successful export offers to share
         * the file; when false, progressDialog stays null and updateProgress does nothing.
         */
        boolean showProgress;
        private ProgressDialog progressDialog;

        public ExportTask(Activity activity, String filePath, boolean showProgress)
        {
            super();
            this.activity = activity;
            this.filePath = filePath;
            this.showProgress = showProgress;
        }



        private void recordExportTime()
        {
            saveExportTimestamps(activity, Calendar.getInstance().getTimeInMillis());
        }

        /**
         * Runs on the UI thread from onPostExecute. A successful export records its time even
         * while the session is locked; only the dialogs wait on checkUnlocked.
         */
        protected void handleResult(Boolean result) {

            // Any exception from cancelling is logged and the reference dropped, so the result
            // handling and the SessionLock re-enable below still run.
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            }catch (Exception e) {
                progressDialog = null;
                Log.w("GunSafe", "Could not cancel dialog.", e);
            }

            if (result)
            {
                if (showProgress && SessionLock.getInstance().checkUnlocked(activity))
                    showExternalExportDialog(activity);
                recordExportTime();
            }else {
                if (SessionLock.getInstance().checkUnlocked(activity))
                    showExportFailedDialog(activity, errorMessage);
            }

            // Indicate we are done
            SessionLock.enable();
        }

        /**
         * message[0] is the first string given to publishProgress; the showProgress check mirrors
         * onPreExecute, the only place progressDialog is created.
         */
        protected void updateProgress(String... message)
        {
            if (showProgress)
                progressDialog.setMessage(message[0]);
        }

        /**
         * Writes to filePath and returns true only when the zip completes; every failure returns
         * false with errorMessage set.
         */
        protected Boolean doExport(String... dbPath)
        {
            // Make an entry for the exported file.
            File exportedFile = new File(filePath);
            File dir = exportedFile.getParentFile();
            // No folder in the path: getExportDirectory could not make the export folder.
            if (dir == null) {
                errorMessage = "Unable to access directory. Please check app permissions for storage.";
                return false;
            }
            dir.mkdirs();
            publishProgress(new String[]{"Preparing Database"});

            // Backups are taken before zipping, so rollBackToBackups has a copy of each data file
            // as it stood just before this export.
            backupFiles(getDataFiles(activity));
            publishProgress(new String[]{"Please Be Patient. Do not shutdown device or app during this process."});
            try {
                // getDataFiles builds a fresh list of the same six files, and the output stream
                // replaces any earlier export at filePath.
                StreamUtils.zipFiles(new FileOutputStream(exportedFile), getDataFiles(activity));
                return true;
            } catch (FileNotFoundException e) {
                Log.e("GunSafe", e.getMessage(), e);
                errorMessage = e.getMessage();
            } catch (IOException e) {
                Log.e("GunSafe", e.getMessage(), e);
                errorMessage = e.getMessage();
            }
            return false;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast succeeds because startExportTask passes a String[] as the varargs array
            // itself, so params keeps String[] as its runtime type.
            return doExport((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Boolean)result);
        }


        /**
         * Runs on the UI thread before doInBackground.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PermissionHelper.requestStoragePermission(activity);
            // Matched by SessionLock.enable at the end of handleResult, which is reached on both
            // the success and the failure path.
            SessionLock.disable();

            if (showProgress) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setTitle("Exporting Database");
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Please Be Patient. Do not shutdown device or app during this process.");
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // As in doInBackground, the cast holds because doExport hands String[] arrays to
            // publishProgress.
            updateProgress((String[])values);
        }
    }

    private static boolean hasRoomForExport(Activity activity)
    {
        // Needed space is the database size in whole MB plus 5. A 12,582,912-byte database needs
        // 12 + 5 = 17 MB, and integer division drops partial megabytes, so 1.9 MB counts as 1.
        long roomNeeded = GunDatabase.getInstance().getDatabaseSize(activity) / 1024 / 1024 + 5;
        // Free space is read from the external storage root, which holds the export folder.
        float roomAvailable = getFreeSpaceMb(Environment.getExternalStorageDirectory().getAbsoluteFile());
        if (roomNeeded > roomAvailable){
            Toast.makeText(activity, "Not enough room on External Storage for export. Need " + roomNeeded + ". Found " + roomAvailable, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private static void startExportTask(Activity activity)
    {
        String path = getExportDbPath(activity);

        ExportTask exportTask = new ExportTask(activity, path, true);
        // An empty String[] is passed so that the cast in doInBackground holds.
        exportTask.execute(new String[0]);
    }

    /**
     * Shown only after a successful export with progress on. The positive button passes the file
     * to the share chooser; the negative one leaves it where it was written.
     */
    private static void showExternalExportDialog(final Activity activity)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Export Database Externally?");
        builder.setMessage(R.string.export_external_message);

        builder.setPositiveButton(R.string.export_externally, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
             shareDatabaseFile(activity);
            }
        });

        builder.setNegativeButton(R.string.export_keep_internal, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
              //No-op
            }
        });

        builder.show();
    }

    private static void showExportFailedDialog(Activity activity, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Export Failed");
        // A null message shows up as the text null in the dialog.
        builder.setMessage("Could not export the database. \n\nAdditional Info: " + message);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                //no-op
            }
        });

        // Showing through runOnUiThread lets this method be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    /**
     * Returns the export folder path with a trailing slash so callers can append a file name, or
     * null when the folder cannot be created. It also calls requestStoragePermission and may
     * create the folder and a .nomedia file, so callers that only read, such as hasDbExport,
     * trigger these side effects too.
     */
    public static String getExportDirectory(Activity activity)
    {
        PermissionHelper.requestStoragePermission(activity);

        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gunsafe/";
        File dirFile = new File(dir);
        if (!dirFile.exists())
        {
           if (!dirFile.mkdirs())
           {
               Log.e("GunSafe", "Could not create export directory.");
               return null;
           }
        }

        // An empty .nomedia file tells Android's media scanner to skip the folder. A failure to
        // create it is logged, and the directory is still returned.
        File noMediaFile = new File(dir + File.separator + ".nomedia");
        if (!noMediaFile.exists())
        {
            try {
                if (!noMediaFile.createNewFile())
                    Log.e("GunSafe", "Could not create .nomedia.");
            } catch (IOException e) {
                Log.e("GunSafe", "Could not create .nomedia.", e);
                return dir;
            }
        }
        return dir;
    }

    public static String getExportDbPath(Activity activity)
    {
        // When getExportDirectory returns null, concatenation produces the text null followed by
        // the file name, a path with no parent folder.
        return getExportDirectory(activity) + "GunSafe.gsdb";
    }

    public static String getFromFreeExportPath(Activity activity)
    {
        return DatabaseExportHelper.getExportDirectory(activity) + "GunSafeFromFree.gsdb";
    }

    /**
     * getFileStreamPath resolves the name inside the app's private files directory.
     */
    public static File getRecipherMarkerFile(Context context)
    {
        return context.getApplicationContext().getFileStreamPath("CUF1.mt");
    }

    public static boolean hasDbExport(Activity activity)
    {
        File dbFile = new File(getExportDbPath(activity));
        // Checks only that the file exists, not its contents or size.
        return dbFile.exists();
    }

    public static File getRandomBinFile(Context context) {
        File directory = context.getApplicationContext().getFilesDir();
        return new File(directory, "random.bin");
    }






    /**
     * Restore the files from their backup copies
     * @param files To restore from their backup copies
     */
    private static void restoreBackups(File... files)
    {
        for (File file : files) {
            File copy = new File(file.getParentFile(), file.getName() + ".bkup");
            if (copy.exists()) {
                // A backup is copied back only when it exists and the original has been deleted
                // first; if the deletion fails, the original stays as it was.
                if (file.delete()) {
                    try {
                        StreamUtils.copyStream(new FileInputStream(copy), new FileOutputStream(file));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static File getHintBinFile(Context context){
        File directory = context.getApplicationContext().getFilesDir();
        return new File(directory, "hint.bin");
    }

    public static File getGunsDbFile(Context context)
    {
        Context appContext = context.getApplicationContext();
        return appContext.getDatabasePath("guns_db_encrypted");
    }

    public static File getLockDbFile(Context context)
    {
        Context appContext = context.getApplicationContext();
        return appContext.getDatabasePath("lock_db_encrypted");
    }

    static File getTempPrefsFile(Context context)
    {
        // Built under the shared_prefs folder of the app's data directory, where Android keeps
        // SharedPreferences XML files.
        return new File(context.getApplicationInfo().dataDir + File.separator + "shared_prefs", getTempPreferencesName() + ".xml");
    }

    static File getSharedPrefsFile(Context context)
    {
        // packageName_preferences.xml is the file behind
        // PreferenceManager.getDefaultSharedPreferences, so backups and exports carry the app's
        // default settings.
        return new File(context.getApplicationInfo().dataDir + File.separator + "shared_prefs", context.getApplicationInfo().packageName + "_preferences.xml");
    }

    /**
     * Copies every data file back from its .bkup first, then clears the lock database's password
     * and salt and closes both database singletons.
     */
    public static void rollBackToBackups(Activity activity)
    {
        restoreBackups(getDataFiles(activity));
        LockDatabase.getInstance().setPassword(null);
        LockDatabase.getInstance().setSalt("");
        LockDatabase.getInstance().close();
        GunDatabase.getInstance().close();
    }


    /**
     * True only when every data file has a .bkup sibling; once one is missing, allPresent stays
     * false for the rest of the loop.
     */
    public static boolean hasAllBackups(Activity activity)
    {
        File[] files = DatabaseExportHelper.getDataFiles(activity);
        boolean allPresent = true;
        for (File file : files){
            File copy = new File(file.getParent(), file.getName() + ".bkup");
            if (!allPresent || !copy.exists())
                allPresent = false;
        }

        return allPresent;
    }

    /**
     * Cancelling always comes first, so turning reminders off removes any pending alarm and any
     * shown notification. The request code 0x7fffffdf also serves as the notification ID and is
     * used in cancelExportReminder; a PendingIntent matches for cancelling only when its request
     * code, action and target class are all the same.
     */
    public static void scheduleExportReminder(Context context)
    {
        // Cancel existing
        cancelExportReminder(context);

        // Skip if disabled
        if (!isExportRemindersEnabled(context))
            return;

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.setAction("ExportDatabaseAlert");
        alarmManager.cancel(PendingIntent.getBroadcast(context, 0x7fffffdf, alarmIntent, PendingIntent.FLAG_ONE_SHOT));
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(0x7fffffdf);
        // FLAG_ONE_SHOT lets the PendingIntent be sent only once. RTC is wall-clock time and does
        // not wake a sleeping device, so the alarm fires at its next wake; a time of
        // Long.MAX_VALUE leaves it set far in the future.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0x7fffffdf, alarmIntent, PendingIntent.FLAG_ONE_SHOT);
        long timeMillis = getNextReminderTime(context);

        alarmManager.set(AlarmManager.RTC, timeMillis, pendingIntent);

    }

    private static void cancelExportReminder(Context context)
    {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.setAction("ExportDatabaseAlert");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0x7fffffdf, alarmIntent, PendingIntent.FLAG_ONE_SHOT);
        alarmManager.cancel(pendingIntent);
        notificationManager.cancel(0x7fffffdf);
    }

    public static boolean isExportRemindersEnabled(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("use_export_reminders_alerts_preference", false);
    }

    /**
     * Maps the stored code to months, with "3" as the default when unset; "6" gives 6 × 30 days =
     * 15,552,000,000 ms. Any other code returns Long.MAX_VALUE, which getNextReminderTime treats
     * as never.
     */
    public static long getReminderIntervalMillis(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String frequencyCode = prefs.getString("export_reminder_months", "3");
        long months = -1;

        if ("1".equals(frequencyCode))
            months = 1;
        else if ("3".equals(frequencyCode))
            months = 3;
        else if ("6".equals(frequencyCode))
            months = 6;
        else if ("9".equals(frequencyCode))
            months = 9;
        else if ("12".equals(frequencyCode))
            months = 12;
        else {
            return Long.MAX_VALUE;
        }
        return DatabaseExportHelper.monthsToMillis(months);
    }

    public static long getLastExportTime(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no export has been recorded, so the next reminder falls at the epoch plus
        // the interval, a time already past, and AlarmManager fires past times right away.
        return prefs.getLong("time_of_last_db_export", 0L);
    }

    private static long getNextReminderTime(Context context)
    {
        // A last export at 1,000,000,000,000 ms with a 1-month interval gives 1,000,000,000,000 +
        // 2,592,000,000 = 1,002,592,000,000 ms.
        long lastExportTimeMillis = getLastExportTime(context);
        long interval = getReminderIntervalMillis(context);
        // Long.MAX_VALUE means never; added to the time it would wrap round to a past time.
        return interval == Long.MAX_VALUE ? Long.MAX_VALUE : lastExportTimeMillis + interval;
    }

    /**
     * Sends the export file as a binary stream through the system chooser. The URI comes from
     * getShareableUri, so the file has to lie inside that provider's configured paths.
     */
    private static void shareDatabaseFile(Activity activity)
    {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                getShareableUri(activity, new File(getExportDbPath(activity))));
        shareIntent.setType("application/octet-stream");
        activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getText(R.string.send_to)));
    }
}
