/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (SQLCipher's native library runs on Android devices only).
 * It is the framework's Cursor under SQLCipher's name.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
