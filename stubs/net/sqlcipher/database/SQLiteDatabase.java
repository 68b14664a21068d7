/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase. SQLCipher's native library runs on Android
 * devices only, so this hands every statement on to android.database.sqlite and DOES NOT ENCRYPT. It keeps the
 * key's SHA-256 hash in a table of the same file and refuses to open a database with another key, so the key
 * check that the login rests on stays real. "PRAGMA rekey = '...'" sets a new key at once (it outlives a
 * transaction that rolls back, as SQLCipher's does); "PRAGMA cipher_migrate" and loadLibs do nothing.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteException;

import net.sqlcipher.Cursor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps an Android SQLiteDatabase and passes almost every call straight through. The key logic is
 * its own: key either inserts the key's SHA-256 hash as the first row or checks it against the
 * stored one. A rekey issued inside a transaction waits in pendingKey until endTransaction leaves
 * the outermost transaction.
 */
public class SQLiteDatabase {

    public interface CursorFactory {
    }

    /**
     * The key hash lives in an ordinary table of the same file, so the schema lists it and queries
     * can read it; SQLCipher keeps no such table.
     */
    private static final String KEY_TABLE = "sqlcipher_stub_key";
    private static final Pattern REKEY = Pattern.compile("\\s*PRAGMA\\s+rekey\\s*=\\s*'(.*)'\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CIPHER_PRAGMA = Pattern.compile("\\s*PRAGMA\\s+cipher_\\w+.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final android.database.sqlite.SQLiteDatabase db;
    private String pendingKey;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static void loadLibs(Context context) {
    }

    /** Checks the key against the one stored in the file; a file with no key yet takes this one. */
    void key(String key) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + KEY_TABLE + " (key_hash TEXT)");
        android.database.Cursor c = db.rawQuery("SELECT key_hash FROM " + KEY_TABLE, null);
        try {
            if (!c.moveToFirst()) {
                db.execSQL("INSERT INTO " + KEY_TABLE + " (key_hash) VALUES (?)", new Object[]{hash(key)});
            } else if (!hash(key).equals(c.getString(0))) {
                throw new SQLiteException("file is not a database (wrong key)");
            }
        } finally {
            c.close();
        }
    }

    private void storeKey(String key) {
        db.execSQL("UPDATE " + KEY_TABLE + " SET key_hash = ?", new Object[]{hash(key)});
    }

    private static String hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    int getVersion() {
        return db.getVersion();
    }

    void setVersion(int version) {
        db.setVersion(version);
    }

    boolean isOpen() {
        return db.isOpen();
    }

    public void rawExecSQL(String sql) {
        Matcher rekey = REKEY.matcher(sql);
        if (rekey.matches()) {
            String key = rekey.group(1).replace("''", "'");
            if (db.inTransaction()) {
                pendingKey = key;
            } else {
                storeKey(key);
            }
        } else if (!CIPHER_PRAGMA.matcher(sql).matches()) {
            db.execSQL(sql);
        }
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new SQLCipherCursor(db.rawQuery(sql, selectionArgs));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return new SQLCipherCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return new SQLCipherCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return new SQLCipherCursor(db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
        if (pendingKey != null && !db.inTransaction()) {
            storeKey(pendingKey);
            pendingKey = null;
        }
    }

    public boolean isReadOnly() {
        return db.isReadOnly();
    }

    public void close() {
        db.close();
    }

    private static final class SQLCipherCursor extends CursorWrapper implements Cursor {
        SQLCipherCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
