/*
 * Keeps a small SQLCipher database, opened with the user's password string held in memory, whose
 * single locktable row stores the random credential that GunDatabase uses as its own key. Access
 * goes through the init/getInstance singleton. The password and salt fields are only set from
 * outside: SessionLock.changePassword rekeys this file with password plus salt, and
 * SessionLock.unlock reopens it with a candidate key.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class LockDatabase extends SQLiteOpenHelper {

    private static LockDatabase instance;
    private String password;
    private String salt;


    private LockDatabase(Context context) {
        // Version 1 with an empty onUpgrade, so the schema comes only from onCreate.
        super(context, "lock_db_encrypted", null, 1, new GunDatabase.CipherMigrationHook(context));
    }

    public static synchronized void init(Context context) {
        if (instance != null)
            throw new IllegalStateException("Already initialized");
        instance = new LockDatabase(context);
    }

    public static synchronized LockDatabase getInstance() {
        if (instance == null)
            throw new IllegalStateException("Application did not initialize! Epic Fail!");
        return instance;
    }

    public String readCredential() {
        return readCredentialWithKey(password);
    }

    /**
     * A wrong key makes getReadableDatabase throw before the query runs; an empty locktable ends
     * in the IllegalStateException below.
     */
    public String readCredentialWithKey(String key) {
        SQLiteDatabase db = getReadableDatabase(key);
        Cursor c = db.query("locktable", null, null, null, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getString(c.getColumnIndex("credential"));
            } else {
                Log.i("", "");
            }
        } finally {
            c.close();
        }
        throw new IllegalStateException("Could not get true password");
    }

    //Always wipes locked database
    public void destroy(Activity activity) {
        wipeLockDatabase(activity);
    }

    /**
     * Rekeying happens first so the old password no longer opens the file. The later openWritable
     * calls get the helper's already-open handle, which now uses the new random key, rather than
     * reopening with the stale password.
     */
    private void wipeLockDatabase(Activity activity) {
        openWritable().rawExecSQL("PRAGMA rekey = '" + RandomStrings.randomString(64) + "'");
        openWritable().beginTransaction();
        openWritable().execSQL("DELETE FROM locktable");
        openWritable().endTransaction();
        openWritable().close();
        activity.getApplicationContext().deleteDatabase("lock_db_encrypted");
        activity.getApplicationContext().getDatabasePath("lock_db_encrypted").delete();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    /**
     * Uses the in-memory password field, which is null until setPassword is called.
     */
    public SQLiteDatabase openWritable() {
        return super.getWritableDatabase(password);
    }

    public SQLiteDatabase openReadable(String password) {
        return super.getReadableDatabase(password);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("", "Creating a Lock Database");
        db.execSQL("CREATE TABLE locktable (credential TEXT PRIMARY KEY);");
        ContentValues values = new ContentValues();
        // Created once, with the file; because GunDatabase is keyed with this value, losing this
        // file loses access to the main database.
        values.put("credential", RandomStrings.randomString(128));
        db.insert("locktable", null, values);
        values.clear();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        return;
    }
}
