/*
 * Drives barcode scanning of ammunition boxes and the dialogs that follow a scan.
 * confirmExternalScan asks for consent unless the user has chosen not to be asked again, then
 * starts the ZXing IntentIntegrator scan. The result comes back to the calling activity, where
 * handleScanResult or parseScanResult reads its SCAN_RESULT extra. handleScanResult looks the UPC
 * up in AmmoStore: a match goes straight to showUpdateAmmoDialog, otherwise chooseAmmo lets the
 * user link the UPC to an existing item or start NewEditAmmoActivity to create one. The update
 * dialog adds or removes boxes, saves through AmmoStore and refreshes the given ItemListFragment
 * on the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.taltedor.firearmenator.NewEditAmmoActivity;
import com.taltedor.firearmenator.R;

import java.util.List;

/**
 * All members are static and the class keeps no fields; the only value it persists is the trust
 * flag in default shared preferences.
 */
public class AmmoScanner {

    /**
     * Returns the scanned UPC only when the scan activity answered RESULT_OK. On RESULT_CANCELED
     * it shows a toast and, like any other result code, returns null, so callers must handle null.
     */
    public static String parseScanResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        String upc = null;
        if (resultCode == Activity.RESULT_OK) {
            upc = intent.getStringExtra("SCAN_RESULT");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(activity, "UPC Scan Canceled", Toast.LENGTH_LONG).show();
        }
        return upc;
    }

    /**
     * initiateScan starts the external scanner for a result, so the scanned value arrives later in
     * the activity's onActivityResult, not here.
     */
    private static void launchScanner(Activity activity) {
        IntentIntegrator launcher = new IntentIntegrator(activity);
        launcher.initiateScan();
    }

    public static void confirmExternalScan(final Activity activity) {
        // A stored true skips the disclaimer dialog and starts the scan at once.
        if(isScannerTrusted(activity)) {
            launchScanner(activity);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Use External Scan Tool");
        builder.setMessage("You are about to use an external scan tool.  No Gun Safe data is passed to this app, but any scanned items are subject to the terms of use of the third party app.  Continue?");
        // The layout is inflated with no parent because the builder takes it as the dialog's
        // custom view.
        View checkButton = View.inflate(activity, R.layout.alert_checkbox, null);

        // Add check box to the alert dialog
        final CheckBox checkbox = (CheckBox) checkButton.findViewById(R.id.checkbox);
        builder.setView(checkButton);
        checkbox.setText("Don't ask again.");


        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The checkbox state is stored either way, so OK with the box unchecked
                        // writes false and the dialog appears again next time. The flag is written
                        // before the scan starts.
                        setScannerTrusted(activity, checkbox.isChecked());
                        launchScanner(activity);
                    }
                });


        // Cancel only dismisses the dialog: no scan is started and the stored flag keeps its
        // value.
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private static boolean isScannerTrusted(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Reads the same key that setScannerTrusted writes; a missing key means false, so the
        // dialog shows on first use.
        return prefs.getBoolean("trust_scanner_acked_forever", false);
    }

    private static void setScannerTrusted(Context context, boolean value) {
        // commit writes synchronously, so the next isScannerTrusted call already sees the new
        // value.
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("trust_scanner_acked_forever", value)
                .commit();
    }

    public static void handleScanResult(final Activity activity, int requestCode, int resultCode, Intent intent,
                                        final ItemListFragment itemList) {
        if (resultCode == Activity.RESULT_OK) {
            String upc = intent.getStringExtra("SCAN_RESULT");
            // A known UPC goes straight to the update dialog; an unknown one goes to chooseAmmo so
            // it can be linked to an item first.
            final Ammo ammo = AmmoStore.getInstance().findByUpc(upc);
            if(ammo != null) {
                showUpdateAmmoDialog(activity, ammo, itemList);
            } else {
                AmmoScanner.chooseAmmo(activity, itemList, upc);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Handle cancel
            Toast.makeText(activity, "Scan was canceled.", Toast.LENGTH_LONG).show();
        }
    }

    public static void chooseAmmo(final Activity activity, final ItemListFragment itemList, final String upc) {
        final List<Ammo> ammoList = AmmoStore.getInstance().getAll();
        // Names are filled in the same order as ammoList, so the row index a tap reports maps back
        // to the matching Ammo. An empty store gives an empty list, which leaves only Cancel and
        // Create New Ammo Item.
        CharSequence[] ammoNames = new CharSequence[ammoList.size()];
        for(int i=0; i < ammoList.size(); i++) {
            ammoNames[i] = AmmoStore.getDisplayName(ammoList.get(i));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Choose Ammunition");
        builder.setItems(ammoNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's index into ammoList. associateUPC stores the link, and
                // setUpc copies it onto this object so the update dialog that follows works on the
                // linked item.
                Ammo ammo = ammoList.get(which);
                // associate the UPC with this ammo
                AmmoStore.getInstance().associateUPC(ammo.getId(), upc);
                ammo.setUpc(upc); // update in memory
                AmmoScanner.showUpdateAmmoDialog(activity, ammo, itemList);
            }
        });

        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("Create New Ammo Item", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // create a new ammo item if the selected item does not exist
                Intent intent = new Intent(activity, NewEditAmmoActivity.class);
                // The new item screen receives the scanned UPC. Request code 3 identifies its
                // answer in the activity's onActivityResult.
                intent.putExtra("UPC", upc);
                intent.putExtra("CHARACTER", "");
                activity.startActivityForResult(intent, 3);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds a form with the item's name, a box count, rounds per box and, when price prompting is
     * on, price per box. Add and Remove both compute rounds as boxes times rounds per box, write
     * the entered rounds per box back onto the item, save it and refresh the list on the UI
     * thread.
     */
    private static void showUpdateAmmoDialog(final Activity activity, final Ammo ammo, final ItemListFragment itemList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Update Ammunition");
        builder.setMessage("Enter count information and then select Add or Remove");
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // caliber text only box
        TextView caliberText = new TextView(activity);
        caliberText.setText("Ammunition");
        final EditText caliberField = new EditText(activity);
        // Disabled, so the name is shown for reference only and cannot be edited here.
        caliberField.setEnabled(false);
        caliberField.setInputType(InputType.TYPE_CLASS_TEXT);
        if(ammo != null)
            caliberField.setText(AmmoStore.getDisplayName(ammo));
        else
            caliberField.setHint("No Ammunition Found");
        // rounds text box and entry box
        TextView qtyText = new TextView(activity);
        qtyText.setText("Number Of Boxes");
        final EditText quantityField = new EditText(activity);
        quantityField.setInputType(InputType.TYPE_CLASS_NUMBER);
        quantityField.setHint("Number Of Boxes");
        // One box is the default, and select-all on focus lets the first keystroke replace it.
        quantityField.setText("1");
        quantityField.setSelectAllOnFocus(true);
        // quantity per box text box and entry box
        TextView roundsPerBoxLabel = new TextView(activity);
        roundsPerBoxLabel.setText("Quantity Per Box");
        final EditText roundsPerBoxField = new EditText(activity);
        roundsPerBoxField.setInputType(InputType.TYPE_CLASS_NUMBER);
        roundsPerBoxField.setHint("Quantity Per Box");
        // Prefilled from the item, so a field left unchanged keeps the stored rounds per box when
        // Add or Remove writes it back.
        roundsPerBoxField.setText(String.valueOf(ammo.getRoundsPerBox()));
        roundsPerBoxField.setSelectAllOnFocus(true);
        // stack them in the layout
        layout.addView(caliberText);
        layout.addView(caliberField);
        layout.addView(qtyText);
        layout.addView(quantityField);
        layout.addView(roundsPerBoxLabel);
        layout.addView(roundsPerBoxField);
        // price entry box and label ... only if we are recording prices
        final EditText priceField = new EditText(activity);
        if(AppPreferences.isPromptForAmmoPrice(activity)) {
            TextView priceText = new TextView(activity);
            priceText.setText("Price Per Box");
            priceField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            priceField.setHint("Price Per Box");
            priceField.setText("");
            priceField.setSelectAllOnFocus(true);
            layout.addView(priceText);
            layout.addView(priceField);
        }

        builder.setView(layout);
        // add button
        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty or non-integer text falls back to 0, here and for rounds per box, which
                // makes the computed round count 0.
                int boxes = 0;
                try {
                    boxes = Integer.parseInt(quantityField.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                int roundsPerBox = 0;
                try {
                    roundsPerBox = Integer.parseInt(roundsPerBoxField.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                float price = 0;
                try {
                    // Example: 25.00 per box with 50 rounds per box gives 0.5 per round. An empty
                    // or invalid price throws before the division, so price stays 0.
                    price = Float.parseFloat(priceField.getText().toString());
                    // calculate price per round
                    price /= roundsPerBox;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (ammo != null) {
                    // Example: 2 boxes of 50 add 100 rounds to the stock.
                    int qty = boxes * roundsPerBox;
                    // The old count and cost are captured before the quantity changes, so
                    // weightedAverage gets the stock as it stood before this addition.
                    int oldCount = ammo.getQuantity();
                    float oldPrice = ammo.getCostPerRound();
                    // ammo found by UPC ... just add to inventory
                    ammo.setQuantity(ammo.getQuantity() + qty);
                    ammo.setRoundsPerBox(roundsPerBox);
                    // Cost per round is recomputed only while prices are prompted for; otherwise
                    // the stored cost is left unchanged.
                    if (AppPreferences.isPromptForAmmoPrice(activity)) {
                        // caluculate weighted price
                        float weightedPrice = AmmoStore.getInstance().weightedAverage(oldCount, oldPrice, qty, price);
                        ammo.setCostPerRound(weightedPrice);
                    }
                    AmmoStore.getInstance().save(ammo);
                    // The list refresh is posted through runOnUiThread after the save has run.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            itemList.refresh();
                        }
                    });
                }
            }
        });
        // cancel button
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // remove button
        builder.setNegativeButton("Remove", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int boxes = 0;
                try {
                    boxes = Integer.parseInt(quantityField.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                int roundsPerBox = 0;
                try {
                    roundsPerBox = Integer.parseInt(roundsPerBoxField.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                int qty = boxes * roundsPerBox;
                if (ammo != null) {
                    int oldQty = ammo.getQuantity();
                    // Removal is clamped at zero: 30 rounds in stock minus 1 box of 50 leaves 0,
                    // never a negative count.
                    if (qty <= ammo.getQuantity()) {
                        ammo.setQuantity(ammo.getQuantity() - qty);
                    } else {
                        ammo.setQuantity(0);
                    }
                    // Rounds per box is overwritten with the entered value on removal too.
                    ammo.setRoundsPerBox(roundsPerBox);
                    AmmoStore.getInstance().save(ammo);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            itemList.refresh();
                        }
                    });
                }
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        // This block must follow show(), because AlertDialog.getButton gives no button until the
        // dialog has been shown, so Add could not be disabled earlier.
        if(AppPreferences.isPromptForAmmoPrice(activity)) {
            // Add stays disabled until a price is entered
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            priceField.addTextChangedListener(new AmmoUpdateDialogs.PositiveButtonWatcher(dialog));
        }
    }
}
