/*
 * Opens the app's main SQLCipher-encrypted database as a process-wide singleton and builds or
 * upgrades its schema by handing each group of tables to its store class. The key is not the
 * user's password: openReadable and openWritable fetch the random credential held in LockDatabase.
 * So LockDatabase must be initialized and its password set before either call, and init must run
 * before getInstance. purge runs PurgeTask off the UI thread. It rekeys the file with a random
 * key, empties the tables, vacuums, deletes the file and blanks the hint, then requests a session
 * finish and closes the calling activity.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.taltedor.firearmenator.data.MediaManager;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class GunDatabase extends SQLiteOpenHelper {

    private Context appContext;
    private static GunDatabase instance;

    private GunDatabase(Context context) {
        // Version 28 is compared with the version stored in the file, so raising it makes existing
        // installs run onUpgrade. The hook's postKey runs each time a file is opened and keyed.
        super(context, "guns_db_encrypted", null, 28,
                new CipherMigrationHook(context)
        );
        appContext = context;
    }

    /**
     * There is no reset, so a second call throws even after close(); getInstance throws until this
     * has run.
     */
    public static synchronized void init(Context context) {
        if (instance != null)
            throw new IllegalStateException("Already initialized");
        instance = new GunDatabase(context);
    }

    public static synchronized GunDatabase getInstance() {
        if (instance == null)
            throw new IllegalStateException("Application did not initialize! Epic Fail!");
        return instance;
    }

    /**
     * Measures the file at the database path in bytes; File.length gives 0 when the file does not
     * exist, for example after a purge.
     */
    public long getDatabaseSize(Activity activity) {
        return activity.getApplicationContext().getDatabasePath("guns_db_encrypted").length();
    }

    /**
     * readCredential reads the key from locktable and throws IllegalStateException if that table
     * has no row.
     */
    public SQLiteDatabase openWritable() {
        return super.getWritableDatabase(LockDatabase.getInstance().readCredential());
    }

    public void purge(Activity activity, String password) {
        startPurge(activity, password);
    }


    /**
     * Raw AsyncTask: execute passes a String[] and doInBackground returns a String, which the
     * overrides below cast back to those types.
     */
    public class PurgeTask extends AsyncTask {

        private Activity activity;
        private ProgressDialog progressDialog;
        private String password;

        PurgeTask(Activity activity, String password) {
            this.activity = activity;
            this.password = password;
        }

        /**
         * Reached from the raw onProgressUpdate(Object[]) override, which casts and forwards here;
         * the message changes only while the dialog from onPreExecute is showing.
         */
        protected void onProgressUpdate(String... progress) {
            if (progressDialog != null && progressDialog.isShowing())
                try {
                    progressDialog.setMessage(progress[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        protected String purgeDatabase(String... urls) {
            publishProgress(new String[]{"Destroying Password"});
            // Opens with the password passed to purge rather than through LockDatabase, so the
            // caller must supply the key that currently opens this file.
            SQLiteDatabase db = getWritableDatabase(password);
            // Rekeying comes first, so the file stops opening under its old key even if the
            // deletes below fail.
            db.rawExecSQL("PRAGMA rekey = '" + RandomStrings.randomString(64) + "'");
            publishProgress(new String[]{"Removing All Data"});

            // A failing delete is logged and the remaining steps are skipped, but VACUUM, close
            // and file deletion still run.
            try {
                GunRepository.clearTables(db);
                db.execSQL("DELETE FROM ammo_count");
                MediaManager.clearMediaTables(db);
                db.execSQL("DELETE FROM target_table");
                db.execSQL("DELETE FROM permits");
                db.execSQL("DELETE FROM range_table");
                db.execSQL("DELETE FROM accessories");
            } catch (Throwable t) {
                Log.e("", t.getMessage(), t);
            }
            publishProgress(new String[]{"Scrubbing Database"});
            // VACUUM rebuilds the file so pages freed by the deletes no longer hold the old rows.
            db.execSQL("VACUUM;");
            db.close();
            // Closes the helper's own cached handle as well, so nothing holds the file open when
            // it is deleted.
            GunDatabase.this.close();
            publishProgress(new String[]{"Shutting Down"});
            activity.getApplicationContext().deleteDatabase("guns_db_encrypted");
            activity.getApplicationContext().getDatabasePath("guns_db_encrypted").delete();
            // Overwrites hint.bin with an empty hint, so the old hint does not outlive the data.
            SessionLock.getInstance().saveHint("", activity);
            return "Purge Done";
        }

        @Override
        protected Object doInBackground(Object[] urls) {
            return purgeDatabase((String[]) urls);
        }

        @Override
        protected void onPostExecute(Object purgeResult) {
            onPurgeFinished((String) purgeResult);
        }

        /**
         * Runs on the UI thread after doInBackground. requestFinish sets locked and finishPending,
         * so later enforceLock and checkUnlocked calls report the session as locked.
         */
        protected void onPurgeFinished(String result) {
            SessionLock.enable();
            SessionLock.getInstance().requestFinish();
            if (progressDialog != null && progressDialog.isShowing())
                try {
                    progressDialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            activity.finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SessionLock.disable();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle("Purging Database");
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            onProgressUpdate((String[]) progress);
        }
    }

    private void startPurge(Activity activity, String password) {
        new PurgeTask(activity, password).execute(new String[0]);
    }


    public SQLiteDatabase openReadable() {
        return super.getReadableDatabase(LockDatabase.getInstance().readCredential());
    }

    /**
     * The ids of the table's rows that match the selection, in orderBy's order or, with
     * descending set, in its reverse.
     */
    public List<String> listIds(String table, String selection, String[] selectionArgs, String orderBy, boolean descending) {
        final List<String> list = new ArrayList<String>();
        final Cursor c = openReadable().query(table, new String[]{"_id"}, selection, selectionArgs, null, null, orderBy, null);
        try {
            while (c.moveToNext()) {
                // Inserting at index 0 reverses the cursor order: rows A, B, C give [C, B, A];
                // otherwise each id is appended at list.size().
                list.add(descending ? 0 : list.size(), c.getString(0));
            }
        } finally {
            c.close();
        }
        return list;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Mode 2 is incremental auto-vacuum; SQLite honours it only if it is set before the first
        // table is created, so it must stay first.
        db.execSQL("PRAGMA auto_vacuum = 2;");
        GunRepository.createTables(db);
        AmmoStore.createTables(db);
        MediaManager.createMediaTables(db);
        NfaStore.createTable(db);
        LocationStore.createTable(db);
        DefaultGunStore.createTable(appContext, db);
        db.execSQL("CREATE TABLE target_table (_id TEXT PRIMARY KEY , range_id TEXT, gun TEXT, date INTEGER, target_id TEXT, ammo_used_id TEXT, distance INTEGER, units INTEGER, analysis INTEGER, hand INTEGER, rounds_fired INTEGER, max_score INTEGER, notes TEXT,score INTEGER);");
        db.execSQL("CREATE TABLE permits (_id TEXT PRIMARY KEY , state TEXT, description TEXT, expiration INTEGER, type TEXT, notes TEXT, alert_date INTEGER, alert_enabled INTEGER,last_update INTEGER,initial_create INTEGER);");
        db.execSQL("CREATE TABLE range_table (_id TEXT PRIMARY KEY , date INTEGER, range_name TEXT, notes TEXT);");
        IdentificationStore.createTables(db);
        AccessoryRepository.createTables(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // foreign_keys is a per-connection setting, so it is set on every writable open; the
        // defaults are also reloaded on each writable open.
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
            Log.e("", "Opening DB");
            DefaultGunStore.reloadDefaults(appContext,
                    db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        GunRepository.upgradeTables(db, oldVersion, newVersion);
        PermitRepository.upgradeTable(db, oldVersion, newVersion);
        LocationStore.upgradeTable(db, oldVersion, newVersion);
        AmmoStore.upgradeTables(db, oldVersion, newVersion);
        MediaManager.upgradeMediaTables(db, oldVersion, newVersion);
        IdentificationStore.upgradeTables(db, oldVersion, newVersion);
        NfaStore.upgradeTable(db, oldVersion, newVersion);
        AccessoryRepository.upgradeTables(db, oldVersion, newVersion);
        DefaultGunStore.upgradeTable(appContext, db, oldVersion, newVersion);
    }

    /**
     * Shared by GunDatabase and LockDatabase so both files get the same migration check after
     * keying.
     */
    static class CipherMigrationHook implements SQLiteDatabaseHook {

        private Context context;

        public CipherMigrationHook(Context context) {
            this.context = context;
        }

        @Override
        public void preKey(SQLiteDatabase sqLiteDatabase) {

        }

        @Override
        public void postKey(SQLiteDatabase sqLiteDatabase) {
            // A null context migrates unconditionally. cipher_migrate upgrades a file written in
            // an older SQLCipher format to the current one.
            if (context == null || GunSafeLoginDialogs.needsReciphering(context)) {
                Log.i("", "Performing Cipher Migration");
                sqLiteDatabase.rawExecSQL("PRAGMA cipher_migrate;");
            }
        }
    }
}
