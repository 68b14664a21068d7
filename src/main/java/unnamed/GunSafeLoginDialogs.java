/*
 * Builds the chain of first-run and recovery dialogs for the login activity, plus the file checks
 * that decide among them. showStartupDialog picks the welcome dialog from three facts: whether the
 * free edition is installed, whether an exported database exists, and whether SessionLock reports
 * a suspension. The dialogs hand off to each other and end in either showPasswordDialog or
 * fillPasswordAndOpen, and both paths first store a credential through saveNewPassword. The static
 * freeTransferBlocked flag is shared across calls: once a transfer request to the free edition
 * fails, later dialogs stop offering it for as long as the class stays loaded.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltedor.firearmenator.LoginActivity;
import com.taltedor.firearmenator.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class GunSafeLoginDialogs {
    /**
     * Set by requestTransferFromFree when launching the free edition throws, and never reset here.
     * While true, showFreeVersionDialog hides its load button and showStartupDialog skips that
     * dialog altogether.
     */
    private static boolean freeTransferBlocked;

    /**
     * hasExport switches both the message text and whether an Import Database button appears;
     * showStartupDialog passes the result of isExportedDatabaseAvailable.
     */
    protected static AlertDialog showFreeVersionDialog(final LoginActivity activity, boolean hasExport) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Welcome to Gun Safe");
        StringBuilder append = new StringBuilder().append(hasExport ? "We noticed you have Gun Safe Free, and found a previously exported Gun Safe database. You can use data from Gun Safe Free, import the previously exported database, or Start Fresh." : "Would you like to use the information you previously entered in Gun Safe Free or start fresh?");
        alert.setMessage(append.toString());
        // The load button is offered only if some activity resolves the free-edition intent and no
        // earlier transfer attempt failed. Otherwise the user sees only Start Fresh, plus Import
        // Database when an export exists.
        boolean canSelectFreeData = canHandleIntent(activity, createFreeAppIntent());
        if (!freeTransferBlocked && canSelectFreeData) {
            alert.setPositiveButton("Load from Gun Safe Free", new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    GunSafeLoginDialogs.requestTransferFromFree(activity);
                }
            });
        }
        alert.setNegativeButton("Start Fresh", new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                GunSafeLoginDialogs.showFirstRunDialog(activity);
            }
        });
        if (hasExport) {
            alert.setNeutralButton("Import Database", new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.showImportChoice();
                }
            });
        }
        // Not cancelable, so back or an outside tap cannot dismiss it; one of the buttons is the
        // only way out, and each continues the setup chain.
        alert.setCancelable(false);
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Targets an explicit component in the free edition's package with a custom MIME type. The
     * same intent is built for the probe in canHandleIntent and for the launch in
     * requestTransferFromFree, so the probe checks exactly what will be started.
     */
    protected static Intent createFreeAppIntent() {
        Intent intent = new Intent();
        ComponentName comp = new ComponentName("com.taltedor.firearmenator.free", "com.taltedor.firearmenator.ContentActivity");
        intent.setComponent(comp);
        intent.setType("gunsafedata/gunsafedb");
        return intent;
    }

    /**
     * Collects a new password, its confirmation and a hint. The create button and an error line
     * track, as the user types, whether the two password fields match.
     */
    public static void showPasswordDialog(final LoginActivity activity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Password");
        alert.setMessage("Choose a password for your Gun Safe.  You may use an empty password if you prefer.");
        LinearLayout container = new LinearLayout(activity);
        // Vertical, so the fields stack under each other.
        container.setOrientation(LinearLayout.VERTICAL);
        final EditText passwordField = new EditText(activity);
        // A masked password text input. The hint field below is left visible.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setHint("Enter Password");
        final EditText confirmField = new EditText(activity);
        confirmField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmField.setHint("Confirm Password");
        final EditText hintField = new EditText(activity);
        hintField.setSingleLine();
        hintField.setHint("Enter Password Hint");
        final TextView errorView = new TextView(activity);
        container.addView(passwordField);
        container.addView(confirmField);
        container.addView(hintField);
        container.addView(errorView);
        alert.setView(container);
        alert.setPositiveButton(R.string.create_new_gunsafe, new OnClickListener() {
            public void onClick(final DialogInterface dialog, int whichButton) {
                // The match is checked again on click as well as in the watcher. On a mismatch
                // only a toast is shown; the button was set on the builder, so the dialog still
                // closes after onClick.
                if (passwordField.getText().toString().equals(confirmField.getText().toString())) {
                    // The credential and hint are stored before the activity opens the safe with
                    // the typed password.
                    GunSafeLoginDialogs.saveNewPassword(activity, passwordField.getText().toString(), hintField.getText().toString());
                    activity.fillPasswordAndOpen(passwordField.getText());
                    return;
                }
                Toast.makeText(activity.getApplicationContext(), "Password and Confirm Password must match", Toast.LENGTH_LONG).show();
            }
        });
        final AlertDialog alertDialog = alert.create();
        alertDialog.show();
        // The positive button only exists after show(). It starts enabled because
        // both password fields start empty and therefore match.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        passwordField.requestFocus();
        // One watcher is shared by all three fields, so editing the hint also reruns the match
        // check; only afterTextChanged does any work.
        TextWatcher matchWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: with password abc and confirm ab the fields differ, so the button is
                // disabled and the error line reads Passwords must match. Typing c into confirm
                // enables the button and clears the line.
                boolean isEqual = passwordField.getText().toString().equals(confirmField.getText().toString());
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isEqual);
                if (isEqual) {
                    errorView.setText("");
                    // With matching passwords, the hint is compared to the password. Equal values
                    // only produce a warning, and the button stays enabled.
                    if (passwordField.getText().toString().equals(hintField.getText().toString())) {
                        errorView.setText("Sure you want hint to be password?");
                        return;
                    }
                    return;
                }
                errorView.setText("Passwords must match.");
            }
        };
        passwordField.addTextChangedListener(matchWatcher);
        confirmField.addTextChangedListener(matchWatcher);
        hintField.addTextChangedListener(matchWatcher);
        passwordField.requestFocus();
    }

    /**
     * Returns true as soon as the encrypted guns database file is found. On a miss it runs the
     * directory step before returning false: mkdirs creates the path, including a directory at the
     * file's own name, and delete then removes only that last entry.
     */
    public static boolean gunsDatabaseExists(Activity activity) {
        File db = activity.getApplicationContext().getDatabasePath("guns_db_encrypted");
        if (db.exists()) {
            return true;
        }
        // Make sure the databases directory exists without leaving a file behind
        db.mkdirs();
        db.delete();
        return false;
    }

    // The CUF1.mt marker file is written once the data has been reciphered
    public static boolean needsReciphering(Context context) {
        // True while the marker file is absent, so a fresh install reports that reciphering is
        // needed until markReciphered has run.
        return !context.getApplicationContext().getFileStreamPath("CUF1.mt").exists();
    }

    private static boolean canHandleIntent(Context context, Intent intent) {
        // True when at least one activity matches the intent under the given query flags.
        return context.getPackageManager().queryIntentActivities(intent, 65536).size() > 0;
    }

    private static void saveNewPassword(Activity activity, String password, String hint) {
        // Creates a credential through the SessionLock singleton and then stores the hint; both
        // calls take the activity as their context.
        SessionLock.getInstance().createCredential(activity);
        SessionLock.getInstance().saveHint(hint, activity);
    }

    /**
     * Creates the empty marker file that needsReciphering looks for. If the file already exists,
     * createNewFile just returns false. An IO failure is only logged, so needsReciphering keeps
     * returning true and the caller is not told.
     */
    public static void markReciphered(Context context) {
        File f = context.getApplicationContext().getFileStreamPath("CUF1.mt");
        try {
            f.createNewFile();
        } catch (IOException e) {
            Log.w("GunSafe", "Failed to mark as reciphered!", e);
        }
    }

    /**
     * Offers two ways out when the password is lost: restoring from backups, shown only when
     * DatabaseExportHelper reports all of them present, and creating a new safe. Each goes through
     * a second confirmation dialog before it acts.
     */
    public static void showForgottenPasswordDialog(final LoginActivity activity) {
        String message;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Forgotten Password");
        StringBuilder text = new StringBuilder().append("Because of the security of the Gun Safe it is not possible to restore a forgotten password. You can create a new Gun Safe and permanently delete the existing data by proceeding. ");
        // Without backups the appended sentence is empty and no restore button is added, leaving
        // only the create option.
        if (DatabaseExportHelper.hasAllBackups(activity)) {
            message = "(Beta) Since you have previously exported your database, you have the option of attempting to restore from that point.";
        } else {
            message = "";
        }
        builder.setMessage(text.append(message).toString());
        if (DatabaseExportHelper.hasAllBackups(activity)) {
            builder.setNeutralButton(R.string.action_restore_db, new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Confirm Restore");
                    builder.setMessage("Restore from Last Stable Exported Database? Any previously entered data will be permanently deleted.");
                    builder.setPositiveButton(R.string.action_restore_db, new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DatabaseExportHelper.rollBackToBackups(activity);
                        }
                    });
                    builder.create().show();
                }
            });
        }
        builder.setPositiveButton(R.string.create_new_gunsafe, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Confirm New Gun Safe");
                builder.setMessage("Create a new Gun Safe? Any previously entered data will be permanently deleted.");
                builder.setPositiveButton(R.string.create_new_gunsafe, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Permit alerts are cleared first, then both database files are deleted
                        // and checked again. If either file survives, the activity finishes
                        // instead of opening a password dialog over the old data.
                        PermitAlerts.clearAll(activity);
                        activity.getDatabasePath("guns_db_encrypted").delete();
                        activity.getDatabasePath("lock_db_encrypted").delete();
                        if (activity.getDatabasePath("guns_db_encrypted").exists() || activity.getDatabasePath("lock_db_encrypted").exists()) {
                            Log.i("GunSafe", "Could not delete Databases!");
                            activity.finish();
                            return;
                        }
                        // With both files gone, the flow continues into choosing a new password,
                        // as on a first run.
                        GunSafeLoginDialogs.showPasswordDialog(activity);
                    }
                });
                builder.create().show();
            }
        });
        builder.create().show();
    }

    /**
     * Same check and directory step as gunsDatabaseExists, applied to the lock database file.
     */
    public static boolean lockDatabaseExists(Activity activity) {
        File db = activity.getApplicationContext().getDatabasePath("lock_db_encrypted");
        if (db.exists()) {
            return true;
        }
        db.mkdirs();
        db.delete();
        return false;
    }

    /**
     * Example: free edition installed, no suspension and transfer not blocked gives the
     * free-version dialog, whether or not an export exists. Otherwise, an export with no
     * suspension gives the import dialog, and every other case gives the first-run dialog. A
     * suspension therefore always leads to the first-run dialog.
     */
    public static AlertDialog showStartupDialog(LoginActivity activity) {
        if (isFreeAppInstalled(activity) && !SessionLock.isSuspended() && !freeTransferBlocked) {
            Log.i("GunSafe", "Free version found.");
            return showFreeVersionDialog(activity, isExportedDatabaseAvailable(activity));
        } else if (!isExportedDatabaseAvailable(activity) || SessionLock.isSuspended()) {
            return showFirstRunDialog(activity);
        } else {
            return showImportDialog(activity);
        }
    }

    /**
     * Asks the package manager for the free edition's package info; NameNotFoundException is the
     * not-installed answer.
     */
    public static boolean isFreeAppInstalled(Activity activity) {
        try {
            activity.getPackageManager().getPackageInfo("com.taltedor.firearmenator.free", 128);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    protected static AlertDialog showImportDialog(final LoginActivity activity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Welcome to Gun Safe");
        alert.setMessage("We found a previously exported Gun Safe database.  Would you like to import that database?");
        alert.setPositiveButton(R.string.action_import, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // result.get() waits on a thread of its own until the import finishes, so the
                // screen stays responsive. recreate then restarts the activity with the imported data.
                final AsyncTask<String, String, Boolean> result = DatabaseImporter.startImport(activity, DatabaseExportHelper.getExportDbPath(activity), false, false);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Only a true result restarts the activity. A false result or a caught
                            // exception leaves the dialog closed and the activity as it was, with
                            // the exception only printed.
                            if (result.get().booleanValue()) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        activity.recreate();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        // Declining the import falls back to the first-run dialog instead of closing the chain.
        alert.setNegativeButton("No", new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                GunSafeLoginDialogs.showFirstRunDialog(activity);
            }
        });
        alert.setCancelable(false);
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Same probe as isFreeAppInstalled, applied to the full edition's package name.
     */
    public static boolean isFullAppInstalled(Activity activity) {
        try {
            activity.getPackageManager().getPackageInfo("com.taltedor.firearmenator", 128);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Offers three choices: setting a password, opening at once with an empty password, or
     * importing. The import button is left out while SessionLock reports a suspension.
     */
    protected static AlertDialog showFirstRunDialog(final LoginActivity activity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Welcome to Gun Safe");
        alert.setMessage("Do you want to password protect the app? \n\n(Your data is always encrypted in Gun Safe, and you can always add or change password later.)");
        alert.setPositiveButton("Protect with Password", new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                GunSafeLoginDialogs.showPasswordDialog(activity);
            }
        });
        alert.setNeutralButton("Open the Safe Now", new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opening now goes through the same credential step as the password path, with an
                // empty password and an empty hint.
                GunSafeLoginDialogs.saveNewPassword(activity, "", "");
                activity.fillPasswordAndOpen("");
            }
        });
        if (!SessionLock.isSuspended()) {
            alert.setNegativeButton("Import Database", new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.showImportChoice();
                }
            });
        }
        alert.setCancelable(false);
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Launches the free edition for a result with request code 4445, which the activity's result
     * handling receives. Either caught exception sets freeTransferBlocked and shows a toast, so
     * the load option is missing from the next welcome dialog. The returned flag says whether the
     * launch started; the caller here ignores it.
     */
    private static boolean requestTransferFromFree(LoginActivity activity) {
        Intent intent = createFreeAppIntent();
        try {
            activity.startActivityForResult(intent, 4445);
            return true;
        } catch (SecurityException sec) {
            freeTransferBlocked = true;
            Toast.makeText(activity, "Device/Android Version unable to support transfer.", Toast.LENGTH_LONG).show();
            return false;
        } catch (ActivityNotFoundException ae) {
            Toast.makeText(activity, "Unable to access Gun Safe Free. Please contact support@vendor.example", Toast.LENGTH_LONG).show();
            freeTransferBlocked = true;
            return false;
        }
    }

    /**
     * Delegates to DatabaseExportHelper.hasDbExport; showStartupDialog may call it twice while
     * making one decision.
     */
    private static boolean isExportedDatabaseAvailable(LoginActivity activity) {
        return DatabaseExportHelper.hasDbExport(activity);
    }
}
