/*
 * Tracks whether the user session is locked, by inactivity timeout, a pending finish request or a
 * missing lock-database password, and finishes activities while it is locked. It also keeps small
 * values in app-private files encrypted with AES under a key built from two embedded byte arrays.
 * These are the per-install credential in random.bin, used as salt, and the password hint in
 * hint.bin; older stores (a SharedPreferences entry, hint.txt) are moved into those files. The
 * timeout, last-activity time and disabled flag are static and shared by all callers, while locked
 * and finishPending live on the lazily created singleton.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.taltedor.firearmenator.LoginActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class SessionLock {
    private static SessionLock instance;
    /**
     * Default is 15 minutes, which is 900000 ms.
     */
    private static long timeoutMillis = 15 * 60 * 1000;
    private boolean locked;
    public static boolean suspended = false;
    private boolean finishPending;
    public static long lastActivityTime;
    private static boolean disabled;

    private SessionLock() {
    }

    public static SessionLock getInstance() {
        if (instance == null) {
            instance = new SessionLock();
        }
        return instance;
    }

    /**
     * Returns only the first line of the decrypted text, or null when anything fails, such as a
     * missing file or a decryption error.
     */
    private String readEncryptedFile(Context context, String filename) {
        String line = null;
         try {
                   FileInputStream in = context.openFileInput(filename);
                   Cipher cipher = Cipher.getInstance("AES");
                   cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKey(), "AES"));
                   CipherInputStream cin = new CipherInputStream(in, cipher);
                   InputStreamReader inputStreamReader = new InputStreamReader(cin);
                   BufferedReader reader = new BufferedReader(inputStreamReader);
                   line = reader.readLine();
                   reader.close();
                   cin.close();
                   in.close();
            } catch (Exception e) {
            Log.e("", e.getMessage(), e);
        }
        return line;
    }

    private String readStoredCredential(LoginActivity activity, String filename) {
        return readEncryptedFile(activity, filename);
    }

    /**
     * Seconds are converted to milliseconds: 300 gives 300000.
     */
    public static void setTimeoutSeconds(long seconds) { timeoutMillis = seconds * 1000; }

    private void storeCredential(Activity activity, String data) {
        writeEncryptedFile(activity, data, "random.bin");
    }

    private void writeEncryptedFile(Context context, String text, String filename) {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(deriveKey(), "AES"));
            OutputStream out = new CipherOutputStream(context.openFileOutput(
                    filename, Context.MODE_PRIVATE), cipher);
            out.write(text.getBytes());
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("", e.getMessage(), e);
        }
    }

    /**
     * A disabled lock or the inactivity preference being off both return false before any time
     * check. The elapsed time must strictly exceed the timeout: with 900000 ms, 900001 ms since
     * the last activity times out. If recordActivity was never called, lastActivityTime is 0, so
     * the elapsed time is the whole epoch time and the check times out.
     */
    public static boolean isTimedOut(Context context) {
        boolean timedOut = false;
        if (disabled) {
            return false;
        }

        if (!AppPreferences.isInactivityLockEnabled(context)) {
            return false;
        }

        long millisSinceLastActivity = System.currentTimeMillis() - lastActivityTime;
        if (millisSinceLastActivity > timeoutMillis) {
            timedOut = true;

        }
        return timedOut;
    }

    public static boolean isSuspended() {
        return suspended;
    }

    public static void recordActivity() {
        lastActivityTime = System.currentTimeMillis();
    }

    public static void disable() {
        disabled = true;
    }

    public static void enable() {
        disabled = false;
    }

    /**
     * createNewFile ensures openFileInput finds a file; readLine on an empty file gives null,
     * which replaces the "none" default.
     */
    private String readHintText(Context context) {
        String hintText = "none";
        try {
            File hintFile = new File(context.getFilesDir(), "hint.txt");
            hintFile.createNewFile();
            FileInputStream fis = context
                    .openFileInput("hint.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    fis));
            hintText = reader.readLine();
            fis.close();
        } catch (Exception e) {
            Log.e("", e.getMessage(), e);
        }
        return hintText;
    }

    /**
     * The file is created after the read so getHint takes the hint.bin branch on later calls; a
     * failed or empty read returns "none".
     */
    private String readHintBin(Context context) {
        String data = readEncryptedFile(context, "hint.bin");
        try {
            File hintFile = new File(context.getFilesDir(), "hint.bin");
            hintFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data == null ? "none" : data;
    }


    public static boolean isDisabled() {
        return disabled;
    }

    private static final byte[] keyPartA = new byte[]{
            117, -47, -68, -70, -3, -23, -44, -20, -7, 125, 99, -36, -121, 93, 72, 23,
            -91, -116, -21, -47, 121, -96, -102, 114, 51, 105, 33, -126, 51, 89, 10, 45,
            89, -94, -85, 72, 6, 70, -85, 64, 127, 112, 15, 2, 31, -75, 18, -126,
            -55, -39, -54, 25, 111, 85, -113, 38, 37, -11, 27, 15, -95, -71, 72, -94,
            -65, 77, 5, 116, 111, -82, -120, 62, 125, -10, -121, -35, -105, 64, 64, 68,
            8, -15, -64, 80, 73, -27, 6, -26, -80, -67, 43, -89, 38, -3, -10, 0,
            79};
    private static final byte[] keyPartB = new byte[]{
            -12, 69, -92, 124, -4, 86, -126, -126, -37, -65, -21, -1, -2, -12, -15, -62,
            69, -96, -67, -16, -7, -25, 48, 101, 27, -23, 77, 117, -7, -17, 42, 10,
            17, -68, -32, -98, 27, -46, -59, 117, 100, -48, 52, -26, 97, 30, 25, -38,
            -126, -88, 1, -105, -39, 7, 89, -8, -18, 61, -68, -13, -73, -9, 79, -12,
            -12, -96, -16, 0, 36, -119, -127, -24, 59, 14, 30, -32, -70, -115, -44, 13,
            -122, -97, 23, -42, 84, 102, -9, -30, 44, -63, -31, -44, -3, -84, 4, 7,
            115, -103, -91, 64, 73, -27, 52, 56, 44, -47, -61, -1, 59, -77, -74, 121,
            -37, 26, 120, -83, 57, -54, 32, 47, -40, -35, -61, 39, -96, 87, -22, -53,
            94, 117, 116, -54, 13, -110, 100, 49, -32, 6, 17, 120, -19, 75, 125, 85,
            -53, -13, -115, 56, -37, 48, 66, -51, -32, -98, -51, 30, 28, -34, 39, 106,
            -82, -11, 66, 50, 94, 18, 48, 43, -126, 58, -126, 75, 26, -115, 68, -100,
            94, -116, -69, -34, -16, -13, -77, 5, -115, -61, 81, -8, -112, 27, -69, -23,
            -75, 105, -95, 101, 103, 12, 83, -105, -63, 28, 56, -65, -6, 16, 2, -90,
            21, -95, 19, -14, -16, -13, 50, -9, -12, 91, 13, 6, 125, 95, 15, -18,
            -100, 75, -83, -107, -10};

    public static long getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Builds a 32-byte AES key index by index. Indices divisible by 7 (0, 7, 14, 21, 28) add
     * keyPartA[i+32] and keyPartB[i+200], other multiples of 3 add 7 to keyPartA[i+66], and the
     * rest copy keyPartB[i+6]; for example, i = 9 uses keyPartA[75] + 7. Reads and writes must use
     * this same rule to agree.
     */
    private byte[] deriveKey() {
        byte[] key = new byte[32];
        for (int i = 0; i < key.length; i++) {
            if (i % 7 == 0) {
                key[i] = (byte) (keyPartA[i + 32] + keyPartB[i + 200]);
            } else if (i % 3 == 0) {
                key[i] = (byte) (keyPartA[i + 66] + 7);
            } else {
                key[i] = (byte) (keyPartB[i + 6]);
            }
        }
        return key;
    }

    /**
     * The random UUID string is written to random.bin and returned; changePassword uses it as the
     * salt appended to the password.
     */
    public String createCredential(Activity activity) {
        String secret = UUID.randomUUID().toString();
        storeCredential(activity, secret);
        return secret;
    }

    /**
     * When random.bin is missing or unreadable, the legacy LOGINVALID preference is read, written
     * into random.bin and removed, so later calls read the file.
     */
    public String loadCredential(LoginActivity activity) {
        String secret = readStoredCredential(activity, "random.bin");
        if (secret == null) {
            SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("RANDOM", Context.MODE_MULTI_PROCESS);
            secret = prefs.getString("LOGINVALID", "");
            if (secret != null) {
                storeCredential(activity, secret);
                SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("RANDOM", Context.MODE_MULTI_PROCESS).edit();
                editor.remove("LOGINVALID");
                editor.commit();
            } else {
                storeCredential(activity, "");
                Toast.makeText(activity, "Upgraded password security", Toast.LENGTH_SHORT).show();
            }
        }
        return secret;
    }

    public void saveHint(String hintString, Context context) {
        writeEncryptedFile(context, hintString, "hint.bin");

    }

    /**
     * An empty salt causes a new credential to be created and stored first. The new lock-database
     * key is password followed by salt: password "ab" with salt "xy" gives key "abxy". Afterwards
     * the session is marked locked, so the user must unlock with the new key.
     */
    public void changePassword(String password, String hint, Activity activity) {
        String salt = LockDatabase.getInstance().getSalt().isEmpty() ? createCredential(activity) : LockDatabase.getInstance().getSalt();
        LockDatabase.getInstance().openWritable().beginTransaction();
        // Quotes are doubled so the key stays a single SQL string literal
        LockDatabase.getInstance().openWritable().rawExecSQL("PRAGMA rekey = '" + (password + salt).replace("'", "''") + "'");
        LockDatabase.getInstance().openWritable().setTransactionSuccessful();
        LockDatabase.getInstance().openWritable().endTransaction();
        locked = true;
        saveHint(hint, activity);
    }



    /**
     * The lock database is closed so that the open is retried with the candidate key. Any
     * exception, such as a wrong key, returns false and leaves locked unchanged. This method does
     * not store the credential in LockDatabase.
     */
    public boolean unlock(String credential) {
        boolean unlocked = false;
        try {
            LockDatabase.getInstance().close();

            LockDatabase.getInstance().openReadable(credential.toString());
            locked = false;
            unlocked = true;
        } catch (Exception e) {
        }
        return unlocked;
    }

    /**
     * Posting finish() through a Handler defers it until the current callback returns; the Handler
     * binds to the calling thread's looper, so this must be called on a looper thread. The return
     * value tells the caller whether it may proceed.
     */
    public boolean enforceLock(final Activity activity) {
        if (isTimedOut(activity) || LockDatabase.getInstance().getPassword() == null || finishPending) {
            locked = true;
        }
        if (locked) {
            new Handler().post(new Runnable() {
                public void run() {
                    activity.finish();
                }
            });
        }
        return !locked;
    }

    /**
     * Checks only for the legacy plaintext hint file.
     */
    public boolean hasHintText(Context context) {
        return new File(context.getFilesDir(), "hint.txt").exists();
    }

    /**
     * Without hint.bin, the old hint.txt is first moved into an encrypted hint.bin.
     */
    public String getHint(Context context) {
        if (new File(context.getFilesDir(), "hint.bin").exists()) {
            return readHintBin(context);
        } else {
            migrateHint(context);
            return readHintBin(context);
        }
    }

    public boolean checkUnlocked(Activity activity) {
        if (isTimedOut(activity) || LockDatabase.getInstance().getPassword() == null || finishPending) {
            locked = true;
        }
        return !locked;
    }

    /**
     * Both databases are closed only when the session is locked or finishing, so their keyed
     * handles must be reopened afterwards.
     */
    public void lockDatabases(Activity thisActivity) {
        if (locked || finishPending) {
            LockDatabase.getInstance().close();
            GunDatabase.getInstance().close();
        }
    }

    public void migrateHint(Context context) {
        Toast.makeText(context, "Securing Hint Text", Toast.LENGTH_SHORT).show();
        String oldHint = readHintText(context);
        new File(context.getFilesDir(), "hint.txt").delete();
        saveHint(oldHint, context);
    }

    public void requestFinish() {
        finishPending = true;
        locked = true;
    }

    /**
     * Reading clears the flag, so only the first caller after requestFinish sees true.
     */
    public boolean consumeFinishPending() {
        boolean current = finishPending;
        finishPending = false;
        return current;
    }

    public boolean isLocked() {
        return locked;
    }
}
