/*
 * Exports one section of the app's records (guns, ammunition, range sessions with their targets,
 * permits or accessories) to a comma-separated file, then offers to share that file. exportCsv is
 * the entry point: it writes at once if a stored preference says the user already accepted the
 * unencrypted-export warning, and otherwise shows that warning first. writeCsvFile builds the path
 * from the export directory and the section, and calls one per-section writer. Each writer emits a
 * header row, then one row per record from the matching singleton repository. On success, a prompt
 * can send the same path through a share chooser; an I/O failure ends in an error dialog instead.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import au.com.bytecode.opencsv.CSVWriter;

import com.taltedor.firearmenator.MainActivity;
import com.taltedor.firearmenator.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Every member is static and the class keeps no fields; the only state carried between calls is
 * the acknowledgement flag in the default shared preferences.
 */
public class CsvExporter {

    // Long.MIN_VALUE marks an unset date and is exported as an empty cell
    private static String formatDate(Context context, long date) {
        Date dateFormatted = new Date(date);
        // Any value above Long.MIN_VALUE is formatted in the device locale's medium date style, so
        // an epoch value of 0 still yields a real date rather than an empty cell.
        return (date > Long.MIN_VALUE) ? DateFormat.getMediumDateFormat(context).format(dateFormatted) : "";
    }

    /**
     * Output goes to a fixed prefix, then the section's toString, then ".csv", so each section has
     * one file that a repeat export overwrites. The directory string is joined directly, with no
     * separator added, so it must already end with one for the file to land inside that directory.
     */
    private static String buildCsvPath(MainActivity.Section exportType, Activity activity) {
        return DatabaseExportHelper.getExportDirectory(activity) + "GunSafe" + exportType.toString() + ".csv";
    }

    /**
     * Writes a header of seven columns, then one row of seven cells per accessory, in the same
     * column order.
     */
    private static void writeAccessories(Activity activity, CSVWriter dataOut) {
        dataOut.writeNext(
            activity.getString(R.string.accessory_type_label), activity.getString(R.string.name_label),
            activity.getString(R.string.manufacturer_label), activity.getString(R.string.model_label),
            activity.getString(R.string.cost_label), activity.getString(R.string.date_acquired_label),
            activity.getString(R.string.permit_notes));

		for (Accessory record : AccessoryRepository.getInstance().getAll()) {
			// An empty (null) field is written as an empty cell. Date_Acquired must hold a Long or
			// the cast throws ClassCastException.
			dataOut.writeNext(
                text(record.getValue(Accessory.AccessoryField.Type)), text(record.getValue(Accessory.AccessoryField.Name)),
                text(record.getValue(Accessory.AccessoryField.Manufacturer)), text(record.getValue(Accessory.AccessoryField.Model)),
                text(record.getValue(Accessory.AccessoryField.Purchase_Price)), record.hasValue(Accessory.AccessoryField.Date_Acquired) ? formatDate(activity, (Long) record.getValue(Accessory.AccessoryField.Date_Acquired)) : "",
                text(record.getValue(Accessory.AccessoryField.Notes)));
		}
	}

    /**
     * Turns a field value into cell text: null becomes "" and anything else uses toString, so an
     * Integer 5 becomes "5".
     */
    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }
    /**
     * A null section returns before any dialog or file work happens. If the warning is shown,
     * choosing Cancel writes nothing and leaves the stored flag unchanged.
     */
    public static void exportCsv(final Activity activity, final MainActivity.Section exportType) {
        if (exportType == null) {
            return;
        }
        if (hasAckedNoEncryption(activity)) {
            writeCsvFile(activity, exportType);
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle("Export to CSV");
            alertDialogBuilder.setMessage(
                "Data exported to CSV file is not encrypted.  Also, not all exported CSV formats can be imported back into Gun Safe (See Database Utilities -> Export for complete backup/restore capability).  Continue?");
            View layout = View.inflate(activity, R.layout.alert_checkbox, null);
            final CheckBox checkbox = (CheckBox) layout.findViewById(R.id.checkbox);
            alertDialogBuilder.setView(layout);
            checkbox.setText("Don't ask again.");
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // OK stores whatever the checkbox shows, so confirming with it unchecked
                    // writes false, and the warning appears again on the next export.
                    CsvExporter.setAckedNoEncryption(activity, checkbox.isChecked());
                    writeCsvFile(activity, exportType);
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * The error is reported on the UI thread through runOnUiThread, so this method can be reached
     * from whichever thread ran the write. The OK button only closes the dialog.
     */
    private static void showExportError(final Activity activity, String message) {
        final AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(activity);
        errorDialogBuilder.setTitle("Export Failed");
        errorDialogBuilder.setMessage("Could not export the file. \n\nAdditional Info: " + message);
        errorDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        activity.runOnUiThread(new Runnable() {
            public void run() {
                errorDialogBuilder.create().show();
            }
        });
    }

    /**
     * Reads the same preference key that setAckedNoEncryption writes; it defaults to false, so the
     * warning shows until the user opts out.
     */
    private static boolean hasAckedNoEncryption(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("no_encryption_acked_forever", false);
    }


    /**
     * Five columns per permit. The expiration date passes through formatDate, so a Long.MIN_VALUE
     * expiration gives an empty cell.
     */
    private static void writePermits(Activity activity, CSVWriter dataOut) {
        dataOut.writeNext(
            activity.getString(R.string.permit_type),
            activity.getString(R.string.permit_description),
            activity.getString(R.string.permit_state),
            activity.getString(R.string.permit_expiration_date),
            activity.getString(R.string.permit_notes));

        for (Permit r : PermitRepository.getInstance().getPermits()) {
            dataOut.writeNext(
                r.getCategory().toString(),
                r.getDescription(),
                r.getState(),
                formatDate(activity, r.getExpirationDate()),
                r.getNotes());
        }
    }

    /**
     * apply() saves the flag asynchronously, and the export that follows does not wait for the
     * save to finish.
     */
    private static void setAckedNoEncryption(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("no_encryption_acked_forever", value).apply();
    }

    /**
     * The header has 15 columns: the first three describe the session and the remaining twelve
     * describe one target. Each session becomes one row per target, with the session cells
     * repeated on every row.
     */
    private static void writeRangeSessions(Activity activity, CSVWriter dataOut) {
        dataOut.writeNext(
            activity.getString(R.string.range_label),
            activity.getString(R.string.date_label),
            activity.getString(R.string.permit_notes),
            "Target Number",
            activity.getString(R.string.gun),
            activity.getString(R.string.ammunition_used_hint),
            activity.getString(R.string.hand_used),
            activity.getString(R.string.date_label),
            activity.getString(R.string.distance),
            "Units",
            activity.getString(R.string.score_label),
            activity.getString(R.string.score_label) + " out Of",
            activity.getString(R.string.analysis_result),
            activity.getString(R.string.rounds_fired_label),
            activity.getString(R.string.permit_notes));

        for (RangeSession range : RangeRepository.getInstance().getRanges()) {
            List<Target> targets = TargetRepository.getInstance().getTargetsForRange(range.getId());

            // A session with no targets, or a null target list, still gets a single row: its three
            // session cells plus twelve empty strings, so the row matches the 15-column header.
            if (targets == null || targets.size() == 0) {
                dataOut.writeNext(
                    range.getRangeName(),
                    formatDate(activity, range.getDate()),
                    range.getNotes(),
                    "", "", "", "", "", "", "", "", "", "", "", "");
            } else {
                // Target numbers restart at 1 for each session. A session with three targets gives
                // rows numbered 1, 2 and 3, each repeating the session's name, date and notes.
                int targetNumber = 1;
                for (Target target : targets) {
                    dataOut.writeNext(
                        range.getRangeName(),
                        formatDate(activity, range.getDate()),
                        range.getNotes(),
                        String.valueOf(targetNumber++),
                        GunRepository.getDisplayName(GunRepository.getInstance().getGun(target.getGunId())),
                        AmmoStore.getDisplayName(AmmoStore.getInstance().findById(target.getAmmoId())),
                        target.getHand().toString(),
                        formatDate(activity, target.getDate()),
                        String.valueOf(target.getDistance()),
                        target.getDistanceUnits().toString(),
                        String.valueOf(target.getScore()),
                        String.valueOf(target.getMaxScore()),
                        target.getFeedback().toString(),
                        String.valueOf(target.getRoundsFired()),
                        target.getNotes());
                }
            }
        }
    }

    /**
     * Seven columns per ammunition record; quantity and grain weight are numbers turned into text
     * with String.valueOf.
     */
    private static void writeAmmunition(Activity activity, CSVWriter dataOut) {
        dataOut.writeNext(activity.getString(R.string.caliber_label), activity.getString(R.string.manufacturer_label),
                activity.getString(R.string.model_label), activity.getString(R.string.rounds_label),
                activity.getString(R.string.weight_label), activity.getString(R.string.bullet_type_label),
                activity.getString(R.string.permit_notes));

        for (Ammo ammo : AmmoStore.getInstance().getAll()) {
            dataOut.writeNext(ammo.getCaliber(), ammo.getManufacturer(), ammo.getModel(),
                String.valueOf(ammo.getQuantity()), String.valueOf(ammo.getGrainWeight()), ammo.getBulletType(), ammo.getNotes());
        }
    }

    /**
     * Runs on the calling thread and does the file I/O there. The share prompt is reached only
     * when every step inside the try succeeds.
     */
    private static void writeCsvFile(final Activity activity, final MainActivity.Section exportType) {
        try {
            File exportFile = new File(buildCsvPath(exportType, activity));
            // A path with no parent directory cannot be created, so the method reports a
            // storage-permission problem and stops before opening any writer.
            if (exportFile.getParentFile() == null) {
                showExportError(activity, "Unable to access directory. Please check app permissions for storage.");
                return;
            }
            // The result of mkdirs is not checked. If the directory still cannot be created, the
            // FileWriter below throws and the catch block shows the error.
            exportFile.getParentFile().mkdirs();


            // FileWriter opens without append, so any earlier file for the same section is
            // replaced instead of extended.
            CSVWriter dataOut = new CSVWriter(new FileWriter(buildCsvPath(exportType, activity)), ',');
            // Exactly one writer runs for each known section. Any other section leaves the file
            // created but with no rows, and the share prompt still follows.
            if (MainActivity.Section.Gun == exportType) {
                writeGuns(activity, dataOut);
            } else if (MainActivity.Section.Ammunition == exportType) {
                writeAmmunition(activity, dataOut);
            } else if (MainActivity.Section.RangeSession == exportType) {
                writeRangeSessions(activity, dataOut);
            } else if (MainActivity.Section.Permit == exportType) {
                writePermits(activity, dataOut);
            } else if (MainActivity.Section.Accessory == exportType) {
                writeAccessories(activity, dataOut);
            }
            // The writer is closed only on the success path, which flushes the rows to the file
            // before the share prompt can offer it.
            dataOut.close();
        } catch (IOException e) {
            // The localized message goes to the dialog and the full exception goes to the log.
            // Returning here skips the share prompt.
            showExportError(activity, e.getLocalizedMessage());
            Log.e("GunSafe", e.getMessage(), e);
            return;
        }

        // Offers to share the file once it is written.
        promptExternalExport(activity, exportType);
    }

    /**
     * Header and data rows both have 27 columns, in matching order, so a change to one list needs
     * the same change at the same position in the other.
     */
    private static void writeGuns(Activity activity, CSVWriter dataOut) {
        dataOut.writeNext(activity.getString(R.string.name_label),
            activity.getString(R.string.manufacturer_label), activity.getString(R.string.model_label),
            activity.getString(R.string.serial_number_label), activity.getString(R.string.type_label),
            activity.getString(R.string.action_label),
            activity.getString(R.string.barrel_length_label), "Barrel Length Units",
            activity.getString(R.string.finish_label),
            activity.getString(R.string.caliber_label),
            activity.getString(R.string.secondary_caliber_label),
            activity.getString(R.string.date_acquired_label),
            activity.getString(R.string.date_cleaned_label),
            activity.getString(R.string.cost_label),
            activity.getString(R.string.value_label),
            activity.getString(R.string.rounds_fired_label),
            activity.getString(R.string.permit_notes),
            "Sold",
            activity.getString(R.string.seller_name_label),
            "Seller " + activity.getString(R.string.seller_id_kind_label),
            "Seller " + activity.getString(R.string.seller_id_value_label),
            activity.getString(R.string.date_sold_label),
            activity.getString(R.string.sold_price_label),
            activity.getString(R.string.buyer_name_label),
            "Buyer " + activity.getString(R.string.buyer_id_kind_label),
            "Buyer " + activity.getString(R.string.buyer_id_value_label),
            "Sale " + activity.getString(R.string.permit_notes));

        for (Gun gun : GunRepository.getInstance().getAll()) {
            // Buyer and seller records are looked up only for sold guns. An unsold gun, or a sold
            // gun with no stored identification for a role, gets "" in all three of that role's
            // cells.
            boolean sold = gun.isSold();

            Identification buyer = null;
            Identification seller = null;
            if (sold) {
                seller = IdentificationStore.findByGunAndRole(gun.getId(), IdentificationStore.Role.SELLER);
                buyer = IdentificationStore.findByGunAndRole(gun.getId(), IdentificationStore.Role.BUYER);
            }

            String sellerName = sold && null != seller ? seller.getName() : "";
            String sellerIdKind = sold && null != seller ? seller.getIdKind() : "";
            String sellerIdValue = sold && null != seller ? seller.getIdValue() : "";
            String buyerName = sold && null != buyer ? buyer.getName() : "";
            String buyerIdKind = sold && null != buyer ? buyer.getIdKind() : "";
            String buyerIdValue = sold && null != buyer ? buyer.getIdValue() : "";


            dataOut.writeNext(
                gun.getName(),
                gun.getManufacturer(),
                gun.getModel(),
                gun.getSerialNumber(),
                gun.getType(),
                gun.getAction(),
                String.valueOf(gun.getBarrelLength()),
                gun.getUnit().toString(),
                gun.getFinish(),
                gun.getCaliber(),
                gun.getSecondaryCaliber(),
                formatDate(activity, gun.getDateAcquired()),
                formatDate(activity, gun.getDateCleaned()),
                gun.getCost(),
                gun.getValue(),
                String.valueOf(gun.getRoundsFired()),
                gun.getNotes(),
                gun.isSold() ? "Yes" : "No",
                sellerName,
                sellerIdKind,
                sellerIdValue,
                sold ? formatDate(activity, gun.getSaleDate()) : "",
                gun.getSalePrice(),
                buyerName,
                buyerIdKind,
                buyerIdValue,
                gun.getSaleNotes());
        }
    }

    /**
     * Shown only after a successful write. Choosing to keep the file internal closes the dialog
     * and leaves the file where it was written.
     */
    private static void promptExternalExport(final Activity activity, final MainActivity.Section exportType) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle("Export CSV Externally?");
        alertDialogBuilder.setMessage(R.string.export_external_csv_message);
        alertDialogBuilder.setPositiveButton(R.string.export_externally, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                shareCsvFile(activity, exportType);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.export_keep_internal, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //nothing to do
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Rebuilds the same path that writeCsvFile used, so it shares the file just written. The URI
     * comes from DatabaseExportHelper, and the generic octet-stream type lets any app that accepts
     * a file stream appear in the chooser.
     */
    private static void shareCsvFile(final Activity activity, final MainActivity.Section exportType) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        Uri fileUri = DatabaseExportHelper.getShareableUri(activity, new File(buildCsvPath(exportType, activity)));
        share.putExtra(Intent.EXTRA_STREAM, fileUri);
        share.setType("application/octet-stream");
        activity.startActivity(Intent.createChooser(share, activity.getResources().getText(R.string.send_cvs_to)));

    }
}
