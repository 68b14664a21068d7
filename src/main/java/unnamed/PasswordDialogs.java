/*
 * Lets the user change, or remove, the password that protects the app, and then does the change in
 * the background. A shared watcher enables OK only while the new and confirm fields match. It also
 * shows a warning when the hint equals the password. OK starts PasswordChangeTask with the hint
 * and password, and "Disable Password Protection" starts it with two empty strings.
 * PasswordChangeTask disables SessionLock and shows a progress dialog first. In the background it
 * backs up the data files, changes the password, turns off fingerprint login and clears its seed.
 * At the end it re-enables the lock, shows a result toast, closes the progress dialog and finishes
 * the activity.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltedor.firearmenator.R;

public class PasswordDialogs {
    public static void showChangePasswordDialog(final Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Change Password");
        builder.setMessage("Choose a new password for Gun Safe");

        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText newPassword = new EditText(activity);
        newPassword.setInputType(
                InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPassword.setHint("Enter New Password");
        final EditText confirmPassword = new EditText(activity);
        confirmPassword.setInputType(
                InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPassword.setHint("Confirm New Password");
        final EditText hint = new EditText(activity);
        hint.setHint("Enter Password Hint");
        final TextView errorMessage = new TextView(activity);

        layout.addView(newPassword);
        layout.addView(confirmPassword);
        layout.addView(hint);
        layout.addView(errorMessage);
        builder.setView(layout);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The watcher already keeps OK disabled on a mismatch, so this branch repeats that
                // check when the button is clicked.
                if(newPassword.getText().toString().equals(confirmPassword.getText().toString())){
                    new PasswordChangeTask(activity, hint.getText().toString(), newPassword.getText().toString()).execute();
                }else{
                    Toast.makeText(activity.getApplicationContext(),"Password and Confirm Password must match",Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {}
        });
        builder.setNeutralButton("Disable Password Protection", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty password together with an empty hint is the pair that showResult
                // reports as protection disabled.
                PasswordChangeTask task = new PasswordChangeTask(activity, "", "");
                task.execute();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The button can only be looked up once the dialog is shown. Two empty fields count as
        // matching, so typing only in the hint field enables OK.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        newPassword.requestFocus();
        TextWatcher checkPasswordMatchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // There are three outcomes. If the fields match and the hint differs, the error
                // text is cleared. If they match and the hint equals the password, a warning shows
                // but OK stays enabled. If they differ, "Passwords must match." is shown.
                boolean passwordsMatch =
                        newPassword.getText().toString().equals(confirmPassword.getText().toString());
                String errorText = "Sure you want hint to be password?";
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(passwordsMatch);
                if(passwordsMatch){
                    errorMessage.setText("");
                    if(!newPassword.getText().toString().equals(hint.getText().toString()) ){
                        return;
                    }
                }else{
                    errorText = "Passwords must match.";
                }
                errorMessage.setText(errorText);
            }
        };
        newPassword.addTextChangedListener(checkPasswordMatchWatcher);
        confirmPassword.addTextChangedListener(checkPasswordMatchWatcher);
        // The same watcher is attached to all three fields, so an edit to any of them re-runs the
        // check.
        hint.addTextChangedListener(checkPasswordMatchWatcher);
    }

    /**
     * Holds the activity, password and hint for one change, plus the progress dialog it opens in
     * onPreExecute and closes in showResult.
     */
    public static class PasswordChangeTask extends AsyncTask<String, Void, Boolean>{
        private ProgressDialog progressDialog;
        private Activity activity;
        private String password;
        private String hint;
        public PasswordChangeTask(Activity activity, String hint, String password){
            this.activity = activity;
            this.password = password;
            this.hint = hint;
        }
        @Override
        protected Boolean doInBackground(String... strings) {
            // The data files are backed up before changePassword runs.
            DatabaseExportHelper.backupFiles(DatabaseExportHelper.getDataFiles(activity));
            SessionLock lock = SessionLock.getInstance();
            lock.changePassword(password, hint, activity);
            // Fingerprint login is switched off and its seed cleared after every change, including
            // when protection is disabled.
            AppPreferences.setFingerprintLoginEnabled(activity, false);
            FingerprintAuth.clearRandomSeed(activity);
            // Reports success once all the steps above have returned.
            return true;
        }

        protected void showResult(Boolean result){
            // Re-enables the lock that onPreExecute disabled, before any other step that could
            // throw.
            SessionLock.enable();
            try {
                Toast toast;
                // Picks the message. A null or false result means failure, and an empty password
                // with an empty hint means protection was disabled.
                if(result == null || !result ){
                    toast = Toast.makeText(activity,"Password was not successfully changed.", Toast.LENGTH_LONG);
                }else if(password != null &&
                        password.isEmpty() &&
                        hint != null &&
                        hint.isEmpty()){
                    toast = Toast.makeText(activity,"Password protection has been disabled.", Toast.LENGTH_LONG);
                }else{
                    toast = Toast.makeText(activity,"Password has been changed.", Toast.LENGTH_LONG);
                }
                toast.show();
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            }catch (Exception e){
                progressDialog = null;
                Log.w("GunSafe", "Could not cancel dialog.", e);
            }
            // The calling activity is finished whatever the result was.
            activity.finish();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // SessionLock stays disabled from here until showResult re-enables it.
            SessionLock.disable();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle("Encrypting Database with New Password");
            // The progress dialog can't be dismissed by the user. It stays up until showResult
            // cancels it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }
}
