package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.taltedor.firearmenator.MainActivity;

import java.io.FileReader;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import au.com.bytecode.opencsv.CSVReader;

/**
 * Imports guns from a CSV in the gun format CsvExporter writes (a header row, then 27 cells a
 * gun). A row whose name and serial number match a stored gun updates it, any other row adds a
 * gun. Runs on a background task and then reports how many guns were added and updated.
 */
public class CsvImporter {

    public static void startImport(Activity activity, String filePath) {
        new ImportTask(activity).execute(filePath);
    }

    static class ImportTask extends AsyncTask<String, Void, int[]> {
        private Activity activity;

        ImportTask(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns {added, updated}, or null when the file cannot be read.
         */
        @Override
        protected int[] doInBackground(String... params) {
            int[] counts = new int[2];
            try {
                // Comma separator, double-quote quoting, and the header line skipped.
                CSVReader reader = new CSVReader(new FileReader(params[0]), ',', '"', 1);
                List<String[]> rows = reader.readAll();
                reader.close();

                List<Gun> guns = GunRepository.getInstance().getAll();
                for (String[] row : rows) {
                    Gun gun = findGun(guns, cell(row, 0), cell(row, 3));
                    boolean isNew = gun == null;
                    if (isNew) {
                        gun = new Gun();
                        gun.setId(UUID.randomUUID().toString());
                        gun.setCountryOfManufacture("");
                        guns.add(gun);
                    }
                    readRow(activity, row, gun);
                    // An unchanged row counts as neither; save skips it too.
                    if (isNew || !gun.equals(GunRepository.getInstance().getGun(gun.getId()))) {
                        counts[isNew ? 0 : 1]++;
                        GunRepository.getInstance().save(gun);
                    }
                }
            } catch (Exception e) {
                Log.e("GunSafe", "CSV import failed", e);
                return null;
            }
            return counts;
        }

        @Override
        protected void onPostExecute(int[] counts) {
            if (counts == null) {
                Toast.makeText(activity.getApplicationContext(), "Import Failed", Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(activity.getApplicationContext(), "CSV Import Completed: " + counts[0]
                    + " guns added, " + counts[1] + " guns updated.", Toast.LENGTH_LONG).show();
            if (activity instanceof MainActivity) {
                // Redraws the gun list (the hide-sold setting stays as it is).
                ((MainActivity) activity).setHideSoldGuns(AppPreferences.isHideSoldGuns(activity));
            }
        }
    }

    /**
     * The stored gun with this name and serial number, ignoring case and surrounding blanks; null
     * when both are empty.
     */
    private static Gun findGun(List<Gun> guns, String name, String serial) {
        if (name.trim().isEmpty() && serial.trim().isEmpty()) {
            return null;
        }
        for (Gun gun : guns) {
            if (gun.getName().trim().equalsIgnoreCase(name.trim())
                    && gun.getSerialNumber().trim().equalsIgnoreCase(serial.trim())) {
                return gun;
            }
        }
        return null;
    }

    private static String cell(String[] row, int index) {
        return index < row.length && row[index] != null ? row[index] : "";
    }

    /**
     * Sets the gun's fields from the cells, in CsvExporter's column order.
     */
    private static void readRow(Context context, String[] row, Gun gun) {
        gun.setName(cell(row, 0));
        gun.setManufacturer(cell(row, 1));
        gun.setModel(cell(row, 2));
        gun.setSerialNumber(cell(row, 3));
        gun.setType(cell(row, 4));
        gun.setAction(cell(row, 5));
        try {
            gun.setBarrelLength(Float.parseFloat(cell(row, 6)));
        } catch (NumberFormatException e) {
            gun.setBarrelLength(0f);
        }
        gun.setUnit(cell(row, 7).isEmpty() ? Gun.Unit.INCHES : Gun.Unit.fromString(cell(row, 7)));
        gun.setFinish(cell(row, 8));
        gun.setCaliber(cell(row, 9));
        gun.setSecondaryCaliber(cell(row, 10));
        gun.setDateAcquired(parseDate(context, cell(row, 11), gun.getDateAcquired()));
        gun.setDateCleaned(parseDate(context, cell(row, 12), gun.getDateCleaned()));
        gun.setCost(cell(row, 13));
        gun.setValue(cell(row, 14));
        try {
            gun.setRoundsFired(Long.parseLong(cell(row, 15)));
        } catch (NumberFormatException e) {
            gun.setRoundsFired(0);
        }
        gun.setNotes(cell(row, 16));
        gun.setSold("Yes".equals(cell(row, 17)));
        if (!cell(row, 18).isEmpty()) {
            gun.setSellerId(IdentificationStore.saveIdentification(
                    identification(row, 18), gun.getId(), IdentificationStore.Role.SELLER));
        }
        // The export leaves the sale date empty for a gun that is not sold: that keeps the stored one.
        if (gun.isSold()) {
            gun.setSaleDate(parseDate(context, cell(row, 21), gun.getSaleDate()));
        }
        gun.setSalePrice(cell(row, 22));
        if (!cell(row, 23).isEmpty()) {
            gun.setBuyerId(IdentificationStore.saveIdentification(
                    identification(row, 23), gun.getId(), IdentificationStore.Role.BUYER));
        }
        gun.setSaleNotes(cell(row, 26));
    }

    private static Identification identification(String[] row, int first) {
        Identification i = new Identification();
        i.setName(cell(row, first));
        i.setIdKind(cell(row, first + 1));
        i.setIdValue(cell(row, first + 2));
        return i;
    }

    /**
     * A cell that shows the current date keeps it (the export drops the time of day); otherwise the
     * medium date format, then DateParser's formats; an empty or unreadable cell is no date.
     */
    private static long parseDate(Context context, String text, long current) {
        java.text.DateFormat format = DateFormat.getMediumDateFormat(context);
        if (current > Long.MIN_VALUE && text.equals(format.format(new Date(current)))) {
            return current;
        }
        try {
            return format.parse(text).getTime();
        } catch (Exception e) {
            Date date = DateParser.parseDate(text);
            return date != null ? date.getTime() : Long.MIN_VALUE;
        }
    }
}
