/*
 * Deletes all stored data behind two confirmation dialogs. Yes in the first dialog opens the
 * second, and only Purge in the second runs the deletion; No or Cancel in either dialog closes it
 * with nothing changed. The purge clears permit alerts, resets the continue-where-left-off
 * category, destroys the lock database, purges the gun database, clears the password and resets
 * the export timestamps to 0.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.taltedor.firearmenator.R;

public class PurgeDialog {
    public static void showPurgeDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                activity);


        builder.setTitle("Purge All Data?");
        builder.setMessage("Do you want to permanently delete all data?  \nThis operation cannot be undone!");

        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The first Yes deletes nothing; it only opens the second, final
                        // confirmation.
                        PurgeDialog.showPurgeConfirmation(activity);
                    }
                });


        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });


        builder.show();
    }

    private static void showPurgeConfirmation(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                activity);

        builder.setTitle("Confirm Purge of All Data");

        builder.setMessage("Select Purge to irrevocably remove all data from Gun Safe"
                + ".  \n\nCAUTION: ALL DATA WILL BE LOST!");

        builder.setPositiveButton(R.string.purge,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // destroy the database
                        PermitAlerts.clearAll(activity);
                        AppPreferences.setContinueWhereLeftOffCategory(activity, AppPreferences.ContinueCategory.None);
                        // The credential is read before the lock database is destroyed, so that it
                        // can still be passed to the gun database purge.
                        String pwd = LockDatabase.getInstance().readCredential();
                        LockDatabase.getInstance().destroy(activity);
                        GunDatabase.getInstance().purge(activity, pwd);
                        // The password is cleared only after the purge, which needed the old
                        // credential.
                        LockDatabase.getInstance().setPassword(null);
                        DatabaseExportHelper.saveExportTimestamps(activity, 0);
                        // onPurgeComplete is posted to the UI thread after every purge step above
                        // has run.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onPurgeComplete(activity);
                            }
                        });
                    }
                });


        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });


        builder.show();
    }

    private static void onPurgeComplete(Activity activity) {
        // nothing further to do once the purge has finished
    }
}
