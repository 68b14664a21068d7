/*
 * Shows a dialog that adds boxes of ammunition to an existing Ammo record. The form is built in
 * code: a read-only name, a box count, rounds per box and price per box. On "Add" it adds the new
 * rounds to the stored quantity and blends the new per-round price into the old one through
 * AmmoStore.weightedAverage. It then saves the record and calls the listener.
 * PositiveButtonWatcher keeps "Add" disabled until the price field parses as a non-negative
 * number. The watcher has to be attached after show(), because the dialog's buttons can only be
 * looked up once it is shown.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.IllegalFormatException;

public class AmmoUpdateDialogs {

    public static void showUpdateAmmoDialog(Activity activity, final Ammo ammo, final DataChangeListener dataChangeListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("Update Ammunition");
        builder.setMessage("Enter count and cost information");

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView ammoLabel = new TextView(activity);
        ammoLabel.setText("Ammunition");

        final EditText ammoName = new EditText(activity);
        // The name field only displays the record and can't be edited. When ammo is null it shows
        // a hint and the dialog changes nothing.
        ammoName.setEnabled(false);
        ammoName.setInputType(InputType.TYPE_CLASS_TEXT);

        if (ammo != null) {
            ammoName.setText(AmmoStore.getDisplayName(ammo));
        } else {
            ammoName.setHint("No Ammunition Found");
        }

        TextView numberLabel = new TextView(activity);
        numberLabel.setText("Number Of Boxes");

        final EditText numberOfBoxes = new EditText(activity);
        numberOfBoxes.setInputType(InputType.TYPE_CLASS_NUMBER);
        numberOfBoxes.setHint("Number Of Boxes");
        // The box count defaults to one, and select-all-on-focus lets typing replace it.
        numberOfBoxes.setText("1");
        numberOfBoxes.setSelectAllOnFocus(true);

        TextView roundsInBoxLabel = new TextView(activity);
        roundsInBoxLabel.setText("Quantity Per Box");

        final EditText roundsPerBox = new EditText(activity);
        roundsPerBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        roundsPerBox.setHint("Quantity Per Box");
        if (ammo != null) {
            roundsPerBox.setText(String.valueOf(ammo.getRoundsPerBox()));
        }
        roundsPerBox.setSelectAllOnFocus(true);

        TextView priceLabel = new TextView(activity);
        priceLabel.setText("Price Per Box");

        final EditText pricePerBox = new EditText(activity);
        pricePerBox.setInputType(InputType.TYPE_CLASS_NUMBER |
                InputType.TYPE_NUMBER_FLAG_DECIMAL);
        pricePerBox.setHint("Price Per Box");
        // The price starts empty, so "Add" stays disabled until a price is typed.
        pricePerBox.setText("");
        pricePerBox.setSelectAllOnFocus(true);

        layout.addView(ammoLabel);
        layout.addView(ammoName);

        layout.addView(numberLabel);
        layout.addView(numberOfBoxes);

        layout.addView(roundsInBoxLabel);
        layout.addView(roundsPerBox);

        layout.addView(priceLabel);
        layout.addView(pricePerBox);

        builder.setView(layout);

        builder.setPositiveButton("Add",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A field that fails to parse, including an empty one, leaves its default
                        // of 0 in place.
                        int boxCount = 0;
                        int roundsInBox = 0;
                        float priceInput = 0;
                        try{
                            boxCount = Integer.parseInt(numberOfBoxes.getText().toString());
                        }catch(NumberFormatException e){
                            e.printStackTrace();
                        }
                        try{
                            roundsInBox = Integer.parseInt(roundsPerBox.getText().toString());
                        }catch(NumberFormatException e){
                            e.printStackTrace();
                        }
                        try{
                            // Converts price per box to price per round. For example, "20" with 50
                            // rounds per box gives 0.4. Float division by a zero roundsInBox
                            // throws nothing and gives Infinity, or NaN when the price is also 0.
                            priceInput = Float.parseFloat(pricePerBox.getText().toString()) / roundsInBox;// convert price per box to price per round
                        }catch(NumberFormatException e){
                            e.printStackTrace();
                        }
                        if(ammo != null){
                            int totalRounds = boxCount * roundsInBox;
                            // The old quantity and price are read before setQuantity changes the
                            // record. This way weightedAverage gets the old figures. For example,
                            // with 100 rounds at 0.30 and 2 boxes of 50 at 0.40, it receives (100,
                            // 0.30, 100, 0.40) and the quantity becomes 200.
                            int existingRounds = ammo.getQuantity();
                            float existingPrice = ammo.getCostPerRound();
                            int newRoundCount = ammo.getQuantity() + totalRounds;
                            ammo.setQuantity(newRoundCount);
                            // Rounds per box is replaced by the value just entered.
                            ammo.setRoundsPerBox(roundsInBox);
                            float newPrice = AmmoStore.getInstance().weightedAverage(existingRounds, existingPrice, totalRounds, priceInput);
                            ammo.setCostPerRound(newPrice);
                            AmmoStore.getInstance().save(ammo);
                            // Listeners are told only after the record is saved.
                            dataChangeListener.onDataChanged();
                        }
                    }
                });

        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        // The button can only be looked up after show(). Disabling it here matches the empty price
        // field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        // Only the price field is watched, so the box and round fields never change whether "Add"
        // is enabled.
        pricePerBox.addTextChangedListener(new PositiveButtonWatcher(dialog));
    }

    /**
     * Enables the dialog's positive button only while the watched text parses as a float of 0 or
     * more.
     */
    public static class PositiveButtonWatcher implements TextWatcher {
        private AlertDialog dialog;

        public PositiveButtonWatcher(AlertDialog alertDialog) {
            this.dialog = alertDialog;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String priceText = editable.toString();
            // The negative starting value stays if parsing fails, which disables the button. For
            // example, "" or "abc" disables it, while "0" or "12.5" enables it.
            float price = -.1f;
            try {
                price = Float.parseFloat(priceText);
            } catch (IllegalFormatException | NumberFormatException ignored) {
            }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(price >= 0);
        }
    }
}
