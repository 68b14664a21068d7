/*
 * Requires two confirmations before a ClearableList is emptied: showDeleteAllDialog asks first,
 * and its Yes opens confirmRemoveAll, whose Delete is the only path to deleteAll. A No at the
 * first step ends the flow at once.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.taltedor.firearmenator.R;

public class RemoveAllDialogs
{
    /**
     * The activity and list are captured by the Yes listener and used only when it is pressed,
     * after this method has returned; the first dialog itself changes nothing.
     */
    public static void showDeleteAllDialog(final Activity activity, final ClearableList list)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Delete All Items from this list?");
        alert.setMessage("Do you want to remove all the items in the list?");
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                confirmRemoveAll(activity, list);
            }
        });
        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //no action needed
            }
        });
        alert.show();
    }

    /**
     * Second confirmation; only its Delete button calls deleteAll, and either Cancel leaves the
     * list untouched.
     */
    private static void confirmRemoveAll(final Activity activity, final ClearableList list)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Confirm Remove All items");
        alert.setMessage("All items in the list will be deleted, continue?");
        alert.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                list.deleteAll();
            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //no action needed
            }
        });
        alert.show();
    }
}
