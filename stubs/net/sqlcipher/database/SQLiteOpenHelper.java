/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper (see SQLiteDatabase: no encryption, real key
 * check). Both getters return the one open handle; a closed one is opened again with the key given.
 */
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {

    private final Context context;
    private final String name;
    private final int version;
    private final SQLiteDatabaseHook hook;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                            SQLiteDatabaseHook hook) {
        this.context = context;
        this.name = name;
        this.version = version;
        this.hook = hook;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return open(password);
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return open(password);
    }

    private SQLiteDatabase open(String password) {
        if (database != null && database.isOpen()) {
            return database;
        }
        File path = context.getDatabasePath(name);
        path.getParentFile().mkdirs();
        // SQLCipher's SQLite starts a new file with auto_vacuum off, Android's with FULL (fixed at once by its
        // android_metadata table), under which a later "PRAGMA auto_vacuum = 2" takes effect and makes
        // "PRAGMA incremental_vacuum" return rows. So no android_metadata, and SQLCipher's default first.
        android.database.sqlite.SQLiteDatabase raw = android.database.sqlite.SQLiteDatabase.openDatabase(path.getPath(), null,
                android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY | android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        raw.execSQL("PRAGMA auto_vacuum = 0");
        raw.disableWriteAheadLogging();
        SQLiteDatabase db = new SQLiteDatabase(raw);
        try {
            if (hook != null) {
                hook.preKey(db);
            }
            db.key(password);
            if (hook != null) {
                hook.postKey(db);
            }
            int current = db.getVersion();
            if (current != version) {
                db.beginTransaction();
                try {
                    if (current == 0) {
                        onCreate(db);
                    } else if (current < version) {
                        onUpgrade(db, current, version);
                    }
                    db.setVersion(version);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            onOpen(db);
        } catch (RuntimeException e) {
            raw.close();
            throw e;
        }
        database = db;
        return db;
    }

    public synchronized void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }
}
