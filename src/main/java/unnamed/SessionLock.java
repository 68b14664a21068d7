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
    private static long timeoutMillis = 15 * 60 * 1000;
    private boolean locked;
    public static boolean suspended = false;
    private boolean finishPending;
    public static long lastUnlockTime;
    private static boolean disabled;

    private SessionLock() {
    }

    public static SessionLock getInstance() {
        if (instance == null) {
            instance = new SessionLock();
        }
        return instance;
    }

    private String readEncryptedFile(Context context, String filename) {
        String string = null;
         try {
                   FileInputStream in = context.openFileInput(filename);
                   Cipher c = Cipher.getInstance("AES");
                   c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKey(), "AES"));
                   CipherInputStream cin = new CipherInputStream(in, c);
                   InputStreamReader inputStreamReader = new InputStreamReader(cin);
                   BufferedReader reader = new BufferedReader(inputStreamReader);
                   string = reader.readLine();
                   reader.close();
                   cin.close();
                   in.close();
            } catch (Exception e) {
            Log.e("", e.getMessage(), e);
        }
        return string;
    }

    private String readStoredCredential(LoginActivity activity, String filename) {
        String old = readEncryptedFile(activity, filename);
        if (old != null) {
            old = old.substring(2);
        }
        return old;
    }

    public static void setTimeoutSeconds(long seconds) { timeoutMillis = seconds * 1000; }

    private void storeCredential(Activity activity, String data) {
        writeEncryptedFile(activity, data + "", "random.bin");
    }

    private void writeEncryptedFile(Context activity, String hint, String filename) {
        try {
            Cipher c = Cipher.getInstance("AES");
            c.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(deriveKey(), "AES"));
            OutputStream out = new CipherOutputStream(activity.openFileOutput(
                    filename, Context.MODE_PRIVATE), c);
            out.write(hint.getBytes());
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("", e.getMessage(), e);
        }
    }

    public static boolean isTimedOut(Context context) {
        boolean timedOut = false;
        if (disabled) {
            return false;
        }

        if (!AppPreferences.isInactivityLockEnabled(context)) {
            return false;
        }

        long millisSinceLastUnlock = System.currentTimeMillis() - lastUnlockTime;
        // Fixed 15 minute window, independent of timeoutMillis
        if (millisSinceLastUnlock > 15 * 60 * 1000) {
            timedOut = true;

        }
        return timedOut;
    }

    public static boolean isSuspended() {
        return suspended;
    }

    public static void recordActivity() {
        lastUnlockTime = System.currentTimeMillis();
    }

    public static void disable() {
        disabled = true;
    }

    public static void enable() {
        disabled = false;
    }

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

    private static final byte[] keyPartA = new byte[]{};
    private static final byte[] keyPartB = new byte[]{};

    public static long getTimeoutMillis() {
        return timeoutMillis;
    }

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

    public String createCredential(Activity activity) {
        String secret = UUID.randomUUID().toString();
        storeCredential(activity, secret);
        return secret;
    }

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

    public boolean hasHintText(Context context) {
        return new File(context.getFilesDir(), "hint.txt").exists();
    }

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

    public boolean consumeFinishPending() {
        boolean current = finishPending;
        finishPending = false;
        return current;
    }

    public boolean isLocked() {
        return locked;
    }
}
