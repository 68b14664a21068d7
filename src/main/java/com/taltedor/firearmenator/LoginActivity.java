/*
 * Checks the safe password and unlocks the encrypted gun database, then opens MainActivity. A
 * login comes from the password field, from a stored credential on resume, or from a fingerprint.
 * Each path ends in attemptLogin, whose worker thread calls SessionLock.unlock and records the
 * password and salt in LockDatabase. onResume sets needsRekey and needsUpgrade. When they are set,
 * RekeyTask runs before the login thread starts, and CipherUpgradeTask runs after a successful
 * unlock but before MainActivity opens. refreshMenuState switches the menu between Open and a
 * Create New Safe item, depending on whether the gun database exists and whether a login is
 * running. The activity also imports a database picked through a document URI, or starts the Drive
 * and file import screens.
 */
package com.taltedor.firearmenator;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.taltedor.firearmenator.drive.ImportDatabaseFromDriveHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;

import unnamed.DatabaseExportHelper;
import unnamed.DatabaseImporter;
import unnamed.FeedbackHelper;
import unnamed.FingerprintAuth;
import unnamed.FingerprintCallback;
import unnamed.GunDatabase;
import unnamed.GunRepository;
import unnamed.GunSafeLoginDialogs;
import unnamed.HelpDialogs;
import unnamed.KeyStoreCrypto;
import unnamed.LockDatabase;
import unnamed.AppPreferences;
import unnamed.SessionLock;

/**
 * This is where the password is checked and the login happens.
 */
public class LoginActivity extends Activity {

    /**
     * Bound in onCreate; onResume clears it. Its text is combined with the stored credential by
     * openSafe.
     */
    EditText passwordField;
    /**
     * Holds the startup dialog shown when no gun database exists, so it can be dismissed on pause
     * or before a new one is shown.
     */
    private AlertDialog dialog;
    /**
     * Null until onCreateOptionsMenu runs, so refreshMenuState changes only the password field
     * before that.
     */
    private Menu optionsMenu;
    /**
     * True while a login is under way. It disables the password field and hides the Open item, and
     * it blocks the GO_TO_ACTIVITY jump in onResume.
     */
    private boolean loginInProgress;
    /**
     * Set by onResume when the gun database exists without a lock database; cleared only after a
     * successful RekeyTask.
     */
    private boolean needsRekey;
    /**
     * Set by onResume when GunSafeLoginDialogs reports the cipher needs upgrading; cleared only
     * when CipherUpgradeTask succeeds.
     */
    private boolean needsUpgrade;
    
    private void attemptLogin(final String password) {
        // The flag is set and the menu refreshed before any thread starts, so the user cannot
        // trigger a second login while this one runs.
        loginInProgress = true;
        refreshMenuState();
        // The unlock runs off the UI thread. Any UI work it needs, such as the error toast or
        // starting the upgrade task, is posted back with runOnUiThread.
        final Thread loginThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (SessionLock.getInstance().unlock(password)) {
                        // The password and the salt from the stored credential go into
                        // LockDatabase before MainActivity or the cipher upgrade touches the
                        // database.
                        LockDatabase.getInstance().setPassword(password);
                        LockDatabase.getInstance().setSalt(SessionLock.getInstance().loadCredential(LoginActivity.this));
                        if(needsUpgrade){
                            // Wrapped in a thread that is not started yet; CipherUpgradeTask
                            // starts it only if the upgrade succeeds, and otherwise MainActivity
                            // is not opened.
                            final Thread mainActivityThread = new Thread(new Runnable(){
                                public void run() {
                                    goToMainActivity();
                                }
                            });
                            //Need to do the cipher upgrade before the other functionality goes
                            runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    new CipherUpgradeTask(mainActivityThread).execute(new String[0]);
                                }
                            });
                        }
                        else {
                            goToMainActivity();
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(getApplicationContext(), R.string.incorrect_password, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                // A wrong password clears the field, then refreshMenuState
                                // re-enables it and the Open item; loginInProgress is already
                                // false by then, because the finally block runs before the posted
                                // Runnable.
                                passwordField.setText("");
                                
                                refreshMenuState();
                            }
                        });
                    }
                } finally {
                    // Reset on every exit from the worker, including an exception, so the screen
                    // is not left stuck in the in-progress state.
                    loginInProgress = false;
                }
            }
        });
        
        // When a rekey is pending, the login thread is handed to RekeyTask and starts only after
        // the rekey succeeds. If the rekey fails, RekeyTask resets the login state itself.
        if (needsRekey) {
            // This is inherently a rekey, need to convert the database to the new rekey version
            RekeyTask reKeyTask = new RekeyTask(password, loginThread);
            reKeyTask.execute(new String[0]);
        } else {
            //All other login scenarios can simply be performed directly in this thread
            loginThread.start();
        }
    }

    private void tryStoredPassword() {

        // The password field is empty at this point if onResume called this, so a successful
        // unlock leads into openSafe, which then logs in with just the stored credential.
        if(SessionLock.getInstance().unlock(SessionLock.getInstance().loadCredential(this)))
        {
            openSafe();
        }
    }

    private void openSafe() {
        // Passes the typed text to FeedbackHelper before the login. The login password is the
        // typed text followed by the stored credential; for example, an empty field gives just the
        // credential.
        FeedbackHelper.handleDebugCommand(passwordField.getText().toString(), this);
        attemptLogin(passwordField.getText().toString() + SessionLock.getInstance().loadCredential(this));
    }

    private void showHint() {
        String hint = SessionLock.getInstance().getHint(this);
        String msg = hint;
        // With no stored hint the toast reads "Hint: No hint available."
        if (hint == null)
        {
            msg = "No hint available.";
        }
        
        Toast.makeText(getApplicationContext(), "Hint: " + msg, Toast.LENGTH_LONG).show();
    }

    private void refreshMenuState() {
        // With no gun database there is nothing to unlock, so the field is disabled and the menu
        // shows the Create New Safe item, id 42, in place of Open.
        if (GunSafeLoginDialogs.gunsDatabaseExists(this) == false) {
            passwordField.setEnabled(false);
            
            //If the options menu hasn't come up yet, refresh will be called again later
            if(optionsMenu != null) {
                optionsMenu.removeItem(R.id.action_open);
                // findItem guards against adding item 42 twice when this method runs more than
                // once.
                if(optionsMenu.findItem(42) == null)
                {
                    optionsMenu.add(Menu.NONE, 42, Menu.NONE, "Create New Safe").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
            
        } else {
            // With a database, the field and the Open item follow loginInProgress. Open is added
            // back if an earlier call removed it, so switching between the two states in either
            // direction leaves exactly one of them.
            passwordField.setEnabled(!loginInProgress);
            passwordField.requestFocus();
            
            //If the options menu hasn't come up yet, refresh will be called again later
            if(optionsMenu != null) {
                optionsMenu.removeItem(42);
                
                //If the open button doesn't exist, add it
                if(optionsMenu.findItem(R.id.action_open) == null){
                    optionsMenu.add(Menu.NONE, R.id.action_open, Menu.NONE, R.string.action_open).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                
                optionsMenu.findItem(R.id.action_open).setVisible(!loginInProgress);
            }
        }
        
    }
    
    public void importFromDrive(){
        Intent intent = new Intent(this, ImportDatabaseFromDriveHelper.class);
        startActivity(intent);
    }
    
    public void fillPasswordAndOpen(CharSequence text) {
        passwordField.setText(text);
        openSafe();
    }

    /**
     * Toggle visible (unmasked) password mask.
     */
    protected void setPasswordVisible(boolean visible) {
        EditText pwd = findViewById(R.id.password);
        // Both variants keep TYPE_CLASS_TEXT and change only the password variation, which decides
        // whether characters are masked.
        pwd.setInputType(visible ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
    

    public void showImportChoice() {
        showImportDialog();
    }
    
    /**
     * Not cancellable, so the user must pick Drive or file import; the created dialog is returned
     * to the caller.
     */
    protected AlertDialog showImportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setTitle("Import Database");
        builder.setMessage("Import Database from Google Drive or Import by using explorer to select database?");
        builder.setPositiveButton("Import From Google Drive", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                importFromDrive();
            }
        });
        builder.setNeutralButton("Import Database", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                importFromFile();
            }
        });
        builder.setCancelable(false);
        AlertDialog importDialog = builder.create();
        importDialog.show();
        return importDialog;
    }

    public void importFromFile() {
        Intent intent = new Intent(LoginActivity.this, ImportActivity.class);
        startActivity(intent);
    }
    
    protected void goToMainActivity() {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        // MainActivity gets a fixed first-time marker on every login.
        intent.putExtra("FIRST_TIME_MARKER", "FIRST_TIME_MARKER");
        // Only PERMIT (with its ID) and DATABASE_EXPORT are forwarded; any other value is dropped.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("GO_TO_ACTIVITY")) {
            if("PERMIT".equalsIgnoreCase(getIntent().getExtras().getString("GO_TO_ACTIVITY"))) {
                intent.putExtra("GO_TO_ACTIVITY", "PERMIT");
                //Transfer over the ID
                intent.putExtra("ID", getIntent().getExtras().getString("ID"));
            }
            else if("DATABASE_EXPORT".equalsIgnoreCase(getIntent().getExtras().getString("GO_TO_ACTIVITY"))) {
                intent.putExtra("GO_TO_ACTIVITY", "DATABASE_EXPORT");
            }
            // The extra is removed so a later onResume of this activity does not jump to
            // MainActivity again through its GO_TO_ACTIVITY check.
            getIntent().removeExtra("GO_TO_ACTIVITY");
        }
        
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Any result that is not RESULT_OK is ignored, whatever the request code.
        if (resultCode != Activity.RESULT_OK) {
            // Didn't work
            return;
        }
        
        // Copies the picked document to the path from DatabaseExportHelper.getFromFreeExportPath,
        // then imports that copy. A missing descriptor or a FileNotFoundException ends the import
        // without a message to the user.
        if(requestCode == 4445) {
            // The document selected by the user won't be returned in the intent.
            // Instead, a URI to that document will be contained in the return intent
            // provided to this method as a parameter.
            // Pull that URI using resultData.getData().

            ParcelFileDescriptor pfd = null;

            Uri dbFileUri = resultData.getData();
            try {
                pfd = getContentResolver().openFileDescriptor(dbFileUri, "r");
                if (pfd == null) {
                    Log.w("GunSafe","Could not find the file descriptor");
                    return;
                }
            } catch (FileNotFoundException e) {
                Log.e("MainActivity", "File not found.", e);
                return;
            }
            FileDescriptor fd = pfd.getFileDescriptor();
            FileInputStream fis = new FileInputStream(fd);
            BufferedInputStream bin = new BufferedInputStream(fis);
            String path = DatabaseExportHelper.getFromFreeExportPath(this);
            FileOutputStream fout = null;
            boolean copied = false;
            try {
                fout = new FileOutputStream(new File(path));
                // Reads in 2048-byte chunks. For example, a 5000-byte file is written as 2048,
                // 2048 and 904 bytes, and the loop ends when read returns -1.
                byte[] buff = new byte[2048];
                int bytesRead = 0;
                while ((bytesRead = bin.read(buff)) != -1) {
                    //Write out those bytes
                    Log.i("GunSafe","Bytes wrote: " + bytesRead);
                    fout.write(buff,0,bytesRead);
                    fout.flush();
                }
                // Reached only if every read and write succeeded; an IOException skips it, and no
                // import follows.
                copied = true;
            }
            catch (IOException e) {
                Log.e("GunSafe", "Exception reading free db.", e);
            }
            finally {
                // Closing runs whether or not the copy succeeded; a failure while closing is only
                // logged.
                try {
                    if(fout != null)
                        fout.close();
                    bin.close();
                }
                catch(IOException e) {
                    Log.e("GunSafe", "Ignore.", e);
                }
            }
            
            try {
                // The descriptor is closed separately from the streams built on its
                // FileDescriptor.
                pfd.close();
            }
            catch(IOException e) {
                Log.e("GunSafe", "Could not close file.", e);
            }
            
            // Only a whole copy is imported; a failed read or write leaves the safe as it is
            if (copied) {
                // Imports from the same export path the copy was just written to.
                DatabaseImporter.startImport(this, DatabaseExportHelper.getFromFreeExportPath(this), true, true);
            }
        }
             
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Make sure to call this early in the overall flow of the App
        getTheme().applyStyle(AppPreferences.getTextSize(this).getStyleResId(), true);
        
        //Load sqlcipher libraries
        SQLiteDatabase.loadLibs(getApplicationContext());

        setContentView(R.layout.login);
        passwordField = findViewById(R.id.password);
        passwordField.setImeActionLabel(getString(R.string.action_open), KeyEvent.KEYCODE_ENTER);
        // Every editor action, including the Enter key set as the action label above, submits the
        // password; returning true consumes the event.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                openSafe();
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        optionsMenu = menu;
        // The menu exists only now, so the Open or Create item is set up here as well as on each
        // resume.
        refreshMenuState();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_open:
            openSafe();
            return true;
        case R.id.action_show_hint:
            showHint();
            return true;
        case R.id.action_forgot_password:
            GunSafeLoginDialogs.showForgottenPasswordDialog(this);
            return true;
        case R.id.action_import:
            importFromFile();
            return true;
        case R.id.action_display_password:
            item.setChecked(!item.isChecked());
            setPasswordVisible(item.isChecked());
            return true;
        // Item 42 is the Create New Safe entry added by refreshMenuState.
        case 42:
            GunSafeLoginDialogs.showStartupDialog(this);
            return true;
        case R.id.menu_help:
            HelpDialogs.showActivityHelp(this);
            return true;
        case R.id.menu_about:
            Intent aboutIntent = new Intent(this, AboutActivity.class);
            startActivity(aboutIntent);
            return true;
        case R.id.action_import_from_drive:
            // The Drive case falls through to the shared return; every item, known or not, is
            // reported as handled.
            importFromDrive();
        }
        
        return true;
    }
    
    

    /**
     * 
     * Async task for updating the cipher to latest standard
     */
    public class CipherUpgradeTask extends AsyncTask{
        private ProgressDialog progressDialog;
        private Thread mainActivityThread;
        
        CipherUpgradeTask(Thread mainActivityThread) {
            super();
            this.mainActivityThread = mainActivityThread;
        }
        
        /**
         * On failure mainActivityThread is never started and needsUpgrade stays true, so the next
         * login attempt retries the upgrade.
         */
        protected void onUpgradeFinished(Boolean result) {

            // The dialog is dismissed before the result is handled, whether the upgrade succeeded
            // or failed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            
            if (!result) {
                Toast.makeText(LoginActivity.this, "Failed To Upgrade Cipher", Toast.LENGTH_LONG).show();
            } else {
                //Note the the upgrade completed, and start the login process now
                needsUpgrade = false;
                GunSafeLoginDialogs.markReciphered(LoginActivity.this);
                mainActivityThread.start();
            }
        }
        
        protected void updateProgressMessage(String... msg) {
            progressDialog.setMessage(msg[0]);
        }
        
        /**
         * Runs on the background thread. It asks the repository for a gun with a placeholder id
         * only to force the database to open, so the upgrade happens there. Any exception counts
         * as failure.
         */
        protected Boolean upgradeCipher(String...strings) {
            boolean success = false;
            
            try {
                //This will handle the upgrade.  It will throw an exception if it doesn't work
                GunRepository.getInstance().getGun("GARBAGE");
                success = true;
            } catch (Exception e) {
                Log.e("GunSafe", e.getMessage(), e);
            }

            return Boolean.valueOf(success);
        }
        
        /**
         * Will be executed on a background thread
         */
        @Override
        protected Object doInBackground(Object[] arg0) {
            return upgradeCipher((String[]) arg0);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            onUpgradeFinished((Boolean) result);
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // Non-cancellable spinner shown on the UI thread before the upgrade runs;
            // onUpgradeFinished dismisses it.
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setTitle("Upgrading Database Cipher Suite");
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please be patient while this one time operation is performed.");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
        
        @Override
        protected void onProgressUpdate(Object[] msgs) {
            updateProgressMessage((String[]) msgs);
        }
    }
    
    /**
     * 
     * Async task for re-keying the database
     */
    public class RekeyTask extends AsyncTask{
        String password;
        private ProgressDialog progressDialog;
        private Thread loginThread;
        
        RekeyTask(String password, Thread loginThread) {
            super();
            this.password = password;
            this.loginThread = loginThread;
        }
        
        /**
         * On failure the login state is reset and the menu refreshed, because the login thread
         * that would reset it never started. On success the pending flag is cleared before the
         * login thread runs.
         */
        protected void onRekeyFinished(Boolean result) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            
            if (!result) {
                // A failed rekey is reported as a wrong password, since the database is opened
                // with the typed password.
                Toast.makeText(LoginActivity.this, "Incorrect Password", Toast.LENGTH_LONG).show();
                loginInProgress = false;
                refreshMenuState();
            } else {
                //Note the the rekey completed, and start the login process now
                needsRekey = false;
                loginThread.start();
            }
        }
        
        protected void updateProgressMessage(String... msg) {
            progressDialog.setMessage(msg[0]);
        }
        
        /**
         * Opens the gun database with the entered password and changes its key to the credential
         * that LockDatabase reads with that password; any exception makes the result false.
         */
        protected Boolean rekeyDatabase(String...strings) {
            boolean success = false;
            
            try {
                SQLiteDatabase sqlDb = GunDatabase.getInstance().getWritableDatabase(password);
                sqlDb.beginTransaction();
                // Quotes in the key are doubled so the literal stays intact
                sqlDb.rawExecSQL("PRAGMA rekey = '" + LockDatabase.getInstance().readCredentialWithKey(password).replace("'", "''") + "'");
                sqlDb.setTransactionSuccessful();
                sqlDb.endTransaction();
                sqlDb.close();
                success = true;
            } catch (Exception e) {
                Log.e("GunSafe", "Failure during rekey process: " + e.getMessage(), e);
            }

            return Boolean.valueOf(success);
        }
        
        /**
         * Will be executed on a background thread
         */
        @Override
        protected Object doInBackground(Object[] arg0) {
            return rekeyDatabase((String[]) arg0);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            onRekeyFinished((Boolean) result);
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // Same blocking spinner as the cipher upgrade, shown before the rekey starts.
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setTitle("Upgrading Database to New Standard");
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please be patient for this one time operation to be complete");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
        
        @Override
        protected void onProgressUpdate(Object[] msgs) {
            updateProgressMessage((String[]) msgs);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // If we have a modal dialog showing, dismiss it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        // Records the pause with SessionLock before the fingerprint cipher is checked.
        SessionLock.recordActivity();
        
        if(AppPreferences.isFingerprintLoginEnabled(this)) {
            FingerprintAuth.verifyFingerprintCipher(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The databases are locked again on every resume, so returning to this screen always needs
        // a fresh login.
        SessionLock.getInstance().lockDatabases(this);

        // An old-style hint, if present, is migrated with SessionLock.migrateHint each time the
        // screen resumes.
        if(SessionLock.getInstance().hasHintText(this)){
            SessionLock.getInstance().migrateHint(this);
        }

        getTheme().applyStyle(AppPreferences.getTextSize(this).getStyleResId(), true);

        passwordField.setText("");

        //Hint that the password or a fingerprint can be used
        passwordField.setHint(AppPreferences.isFingerprintLoginEnabled(this) ? "Password or Fingerprint" : "Enter the Password");

        // A gun database without a lock database needs a rekey; the next attemptLogin runs
        // RekeyTask first.
        if (GunSafeLoginDialogs.gunsDatabaseExists(LoginActivity.this) &&
            !GunSafeLoginDialogs.lockDatabaseExists(LoginActivity.this)) {

            Log.i("GunSafe", "Need to build a Lock DB!");
            needsRekey = true;
        }

        if (GunSafeLoginDialogs.needsReciphering(this)) {
            Log.i("GunSafe", "Need to Upgrade DB to latest standard.");
            needsUpgrade = true;
        }

        // Short-circuit order matters: consumeFinishPending is called only when no rekey is
        // pending, and the stored-password login runs only if it returns false and a gun database
        // exists.
        if (!needsRekey && !SessionLock.getInstance().consumeFinishPending() &&
             GunSafeLoginDialogs.gunsDatabaseExists(LoginActivity.this)) {
            tryStoredPassword();
        }
        // There's no gun safe to open!
        else if (!GunSafeLoginDialogs.gunsDatabaseExists(LoginActivity.this)) {
            //Dismiss the dialog if it is showing
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Any open dialog is dismissed first so only one startup dialog is showing.
            dialog = GunSafeLoginDialogs.showStartupDialog(this);
        }

        refreshMenuState();

        //If we've done all appropriate "unlocking", and we've been sent to where we need to go, go there
        // (unless the login started above goes there itself)
        if(!loginInProgress && SessionLock.getInstance().checkUnlocked(this) && getIntent().getExtras() != null &&
           getIntent().getExtras().containsKey("GO_TO_ACTIVITY")) {
            goToMainActivity();
        }
        
        //Only if it is configured to use fingerprint, do we check it
        if(AppPreferences.isFingerprintLoginEnabled(this)) {
            // If the device cannot do fingerprints right now, the option is turned off. The
            // preferences the callback uses are reset, and the stored seed is set to "", which the
            // callback's length check treats as no stored password.
            if(FingerprintAuth.checkFingerprintAvailable(this, false)){
                FingerprintAuth.authenticateFingerprint(this, new LoginFingerprintCallback(this));
            } else {
                //Disable and remove the encrypted key
                AppPreferences.setFingerprintLoginEnabled(this, false);
                AppPreferences.setPhotographyIndices(this, null);
                AppPreferences.setRandomSeedForAds(this, "");

                Toast.makeText(this, "Device does not support fingerprint capability currently. Disabling in app.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fingerprint callback for API 23 and up, where FingerprintManager exists.
     */
    @TargetApi(23)
    class LoginFingerprintCallback extends FingerprintCallback {

        public LoginFingerprintCallback(Context context) {
            super(context);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult authResult) {

            authResult.getCryptoObject();

            // Stored encrypted password
            String randomSeed = AppPreferences.getRandomSeedForAds(LoginActivity.this);

            // A missing or empty stored value means no password was saved for fingerprint login,
            // so the user is told and no login is attempted.
            if (randomSeed!=null && randomSeed.length() > 0) {
                Toast.makeText(LoginActivity.this, "Successful Fingerprint Authentication", Toast.LENGTH_LONG).show();

                // The password is decrypted through KeyStoreCrypto and passed to attemptLogin as
                // it is, without the stored credential that openSafe appends.
                String pass = KeyStoreCrypto.decrypt(randomSeed, LoginActivity.this);
                attemptLogin(pass);
            } else {
                Toast.makeText(LoginActivity.this, "Unable to determine password.", Toast.LENGTH_LONG).show();
            }
        }
    }

    //Handler for the show password toggle
    public void onShowPasswordClicked(View v) {
        // The toggle's new checked state sets masking directly, separately from the checkable menu
        // item.
        ToggleButton toggle = (ToggleButton) v;
        setPasswordVisible(toggle.isChecked());
    }
    
}
