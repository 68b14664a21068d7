/*
 * Asks the user for a custom ammo increment, saves it to the AmmoStore singleton and selects it on
 * the calling activity's spinner; every way out of the dialog except OK resets the selection to
 * "1".
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.taltedor.firearmenator.NewEditAmmoActivity;

public class AmmoValueDialog
{
    public static void showCustomValueDialog(final NewEditAmmoActivity activity)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Choose Value");
        builder.setMessage("Choose the custom value");

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final EditText input = new EditText(activity);
        // Number input allows digits only, so no sign or decimal point can be typed, but the text
        // can still be empty or too large for an int.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("Number");
        input.setText("1");
        input.setSelectAllOnFocus(true);

        linearLayout.addView(input);
        builder.setView(linearLayout);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                int value;
                // Empty text or digits past Integer.MAX_VALUE, such as 3000000000, raise
                // NumberFormatException and fall back to 1.
                try{value = Integer.parseInt(input.getText().toString());}
                catch (NumberFormatException e){e.printStackTrace(); value = 1;}
                // The value is stored and the spinner refreshed before it is selected by its text;
                // 25 selects "25".
                AmmoStore.getInstance().setCustomCount(value);
                activity.refreshIncrementSpinner();
                activity.selectIncrement(String.valueOf(value));
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                activity.selectIncrement("1");
            }
        });

        // The Cancel button dismisses the dialog without firing this listener, so a back press or
        // outside tap needs its own reset to "1".
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                activity.selectIncrement("1");
            }
        });

        builder.create().show();
    }
}
