/*
 * Imports guns from a GunVault folder on external storage, where GunVaultGunsList names one gun
 * per line and each gun's data sits in files named by the gun's name plus a suffix. runImport logs
 * the folder, sets the upgraded_from_gunvault preference and builds the static pendingImports
 * list, marking names already in GunRepository as duplicates along with their new photos.
 * importNext then takes the entries one at a time: a new gun is imported and the chain goes on at
 * once, while a duplicate opens a dialog whose buttons and cancel call importNext again. The chain
 * stops when the list is empty or canImportMore refuses, then toasts the count and resets
 * importedCount.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.taltedor.firearmenator.R;
import com.taltedor.firearmenator.data.MediaManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class GunVaultImporter {
    /**
     * Shared across the dialog chain: each importNext call removes the head entry, and
     * canImportMore may clear the rest. Being static, it is replaced by the next runImport.
     */
    private static List<ImportEntry> pendingImports;
    /**
     * Counts importGun calls with any option but skip, photos_only included; reset to 0 after the
     * final toast.
     */
    private static int importedCount;

    public static void runImport(final Context ctx, final GunListFragment parent) {
        // Logs every entry under GunVault, recursively, before anything is changed.
        logDirectoryContents(gunVaultDir);

        // Set before any gun is imported and stays true even if none are.
        setUpgradedFlag(ctx, true);
        pendingImports = buildImportList();

        try {
            // SessionLock is enabled again as soon as importNext returns, which for a duplicate is
            // once its dialog is shown rather than when the user answers it.
            SessionLock.disable();
            importNext(ctx, parent);
        } finally {
            SessionLock.enable();
        }

    }

    /**
     * commit writes the flag synchronously.
     */
    private static void setUpgradedFlag(final Context ctx, boolean upgraded) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        preferences.edit()
                .putBoolean("upgraded_from_gunvault", upgraded)
                .commit();
    }


    /**
     * Offers Skip and Update for a gun whose name already exists. "Add Photos Only" appears only
     * when at least one photo is new. Every button, and cancelling, continues the chain with
     * importNext.
     */
    private static void showDuplicateDialog(final ImportEntry entry, final Context ctx, final GunListFragment parent) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("Duplicate Gun \"" + entry.name + "\"");

        StringBuilder msg = new StringBuilder();
        msg.append("There is already a gun called \"" + entry.name + "\" in the database.<br>");

        msg.append("<br>You can:<br> ");
        msg.append("&emsp;skip importing this gun,<br>");

        // The text depends on the photos: with no new photo it offers skip, "or" update, ending in
        // a period; with a new photo it adds a third line offering to import just the photos.
        msg.append((entry.firstPhotoNew || entry.secondPhotoNew) ? "&emsp;" : "&emsp;or ");

        msg.append("update the Gun Safe version with the data from Gun Vault");
        msg.append((entry.firstPhotoNew || entry.secondPhotoNew) ? ", <br>" : ".");
        msg.append((entry.firstPhotoNew || entry.secondPhotoNew) ? "&emsp;or import just the photos into Gun Safe." : "");

        builder.setMessage(Html.fromHtml(msg.toString()));

        View imageLayout = View.inflate(ctx, R.layout.image_layout, null);

        ImageView imageView = imageLayout.findViewById(R.id.imageView);
        ImageView secondImageView = imageLayout.findViewById(R.id.secondImageView);

        builder.setView(imageLayout);

        // Previews are sampled to a quarter of the original image size, e.g. 400 px when that size
        // is 1600. Each view is made visible only when its photo is new.
        int originalImageSize = ImageSizes.getOriginalSize(ctx);

        if (entry.firstPhotoNew) {
            imageView.setImageBitmap(MediaManager.loadSampledBitmap(entry.firstPhotoPath, originalImageSize / 4, originalImageSize / 4, true));
            imageView.setVisibility(View.VISIBLE);
        }

        if (entry.secondPhotoNew) {
            secondImageView.setImageBitmap(MediaManager.loadSampledBitmap(entry.secondPhotoPath, originalImageSize / 4, originalImageSize / 4, true));
            secondImageView.setVisibility(View.VISIBLE);
        }

        if (entry.firstPhotoNew || entry.secondPhotoNew) {
            // importGun looks the gun up by name again and adds both images unless a file carries
            // the header prefix checked by hasExifHeader.
            builder.setPositiveButton("Add Photos Only", (dialog, which) -> {
                importGun(gunVaultDir.getAbsolutePath() + "/", entry.name, ImportOption.photos_only);
                importNext(ctx, parent);
            });
        }
        builder.setNegativeButton("Skip", (dialog, which) -> importNext(ctx, parent));
        // merge rewrites the stored gun's fields from the GunVault files, saves it, then adds the
        // images the same way.
        builder.setNeutralButton("Update Gun Safe", (dialog, which) -> {
            importGun(gunVaultDir.getAbsolutePath() + "/", entry.name, ImportOption.merge);
            importNext(ctx, parent);
        });

        builder.setCancelable(true);
        // Back or a tap outside skips this gun, as Skip does, so the rest still import.
        builder.setOnCancelListener(dialog -> importNext(ctx, parent));

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * The first branch takes every entry that is not a directory, so the else-if sees only
     * folders. A .jpg is logged as its first 16 bytes in hex, any other file line by line, and
     * subfolders recursively.
     */
    private static void logDirectoryContents(File dir) {
        for (final File f : dir.listFiles()) {
            if (f.isFile() || !f.isDirectory()) {
                Log.i("GunSafe", "File: " + f.getName());
                if(f.getName().endsWith(".jpg")) {
                    Log.i("GunSafe", "Binary Data");
                    Log.i("GunSafe", readHexPrefix(f, 16));
                } else {
                    BufferedReader reader = null;
                    String line = "";
                    try {
                        reader = new BufferedReader(new FileReader(f));
                        while ((line = reader.readLine()) != null) {
                            Log.i("GunSafe", "Line: " + line);
                        }
                        reader.close();
                    } catch (IOException e) {
                        Log.e("GunSafe", e.getMessage(), e);
                    }
                }
                Log.i("GunSafe", "*************************************");
            } else if (f.isDirectory()) {
                Log.i("GunSafe", "A directory: " + f.getName());
                logDirectoryContents(f);
            }
        }

    }

    /**
     * True only when GunVault exists as a directory at the root of external storage.
     */
    public static boolean hasBackup() {
        return gunVaultDir.exists() && gunVaultDir.isDirectory();
    }

    /**
     * Resolved once when the class loads.
     */
    private static final File gunVaultDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/GunVault");

    /**
     * add creates a new gun, merge rewrites an existing gun's fields, photos_only only adds
     * images, and skip makes importGun return at once.
     */
    enum ImportOption {
        merge, photos_only, add, skip
    }

    /**
     * One name from GunVaultGunsList. New names get only name and option add; duplicates get
     * isDuplicate, the stored gun and, per photo, a path when the file lacks the header prefix,
     * while their option stays null.
     */
    static class ImportEntry {
        String name;

        /* True if overwriting a current database entry. */
        boolean isDuplicate;

        boolean firstPhotoNew;
        boolean secondPhotoNew;
        public String firstPhotoPath;
        public String secondPhotoPath;
        ImportOption option;
        Gun gun;

        @Override
        public String toString() {
            // Used for the log line in importNext.
            return "Name: " + name +
                    ", IsDuplicate?: " + isDuplicate +
                    ", Pic1New?: " + firstPhotoNew +
                    ", Pic2New?: " + secondPhotoNew +
                    ", ImportOption: " + option + ". ";
        }
    }

    /**
     * When SessionLock.isSuspended() and the repository already holds 5 or more guns, the
     * remaining entries are dropped so importNext ends the chain; e.g. with 5 guns stored, no
     * further entry is imported.
     */
    private static boolean canImportMore(Context ctx) {
        if (SessionLock.isSuspended() && GunRepository.getInstance().getAll().size() >= 5) {
            pendingImports.clear();
            return false;
        }

        return true;
    }

    /**
     * importRoot must end with a separator, since paths are built by plain concatenation, e.g.
     * ".../GunVault/" + name + "Caliber".
     */
    private static void importGun(String importRoot, String name, ImportOption option) {
        if (ImportOption.skip == option) {
            return;
        }

        importedCount++;

        Gun entry;

        // A new gun gets a random UUID as its id, which also keys its images. Long.MIN_VALUE
        // marks an absent date here and in the date fields below.
        if (ImportOption.add == option) {
            entry = new Gun();
            entry.setId(UUID.randomUUID().toString());
            entry.setName(name);
            entry.setModel("");
            entry.setManufacturer("");
            entry.setCost("");
            entry.setValue("");
            entry.setDateCleaned(Long.MIN_VALUE);
        } else {
            // For merge and photos_only the gun must still be stored under this name, as
            // buildImportList found it.
            entry = GunRepository.getInstance().findByName(name);
        }

        if (ImportOption.photos_only != option) {

            // Each field is the first line of its file; readFirstLine turns a missing or empty
            // file into "", so merge blanks fields that GunVault has no file for.
            entry.setType(readFirstLine(importRoot + name + "type"));
            entry.setCaliber(readFirstLine(importRoot + name + "Caliber"));
            entry.setNotes(readFirstLine(importRoot + name + "Notes"));
            entry.setFinish(readFirstLine(importRoot + name + "Finish"));
            String attachments = readFirstLine(importRoot + name + "Attachments");
            // Notes, attachments and any unparsable dates all end up in the notes field,
            // each on its own line, e.g. "notes\nAttachments: scope".
            if(!attachments.isEmpty()) entry.setNotes(entry.getNotes() + "\nAttachments: " + attachments);
            entry.setSerialNumber(readFirstLine(importRoot + name + "Serial"));

            // A missing file gives "" and parseInt throws, so the count falls back to 0 after
            // logging.
            int bulletCount = 0;
            try {
                bulletCount = Integer.parseInt(readFirstLine(importRoot + name + "BulletCount"));
            } catch (Exception e) {
                Log.e("GunSafe", e.getMessage(), e);
            }
            entry.setRoundsFired(bulletCount);

            float barrel = 0;
            // Parsed as an integer, so "16" gives 16.0 but "16.5" throws and leaves 0; the unit is
            // set to inches whatever the value.
            try {barrel = Integer.parseInt(readFirstLine(importRoot + name + "Barrel"));} catch(Exception e) {Log.e("GunSafe", e.getMessage(), e);}
            entry.setBarrelLength(barrel);
            entry.setUnit(Gun.Unit.INCHES);

            // A date DateParser can parse is stored as epoch milliseconds; other non-empty text is
            // appended to notes as "\nPurchase Date: " plus the text, and an empty file keeps
            // Long.MIN_VALUE.
            long dateAcquired = Long.MIN_VALUE;
            String fieldValue = readFirstLine(importRoot + name + "PurchaseDate");
            Date purchaseDate = DateParser.parseDate(fieldValue);
            if(purchaseDate != null)
                dateAcquired = purchaseDate.getTime();
            else if(fieldValue != null && !fieldValue.isEmpty())
                entry.setNotes(entry.getNotes() + "\nPurchase Date: " + readFirstLine(importRoot + name + "PurchaseDate"));
            else
                entry.setNotes(entry.getNotes() + "");
            entry.setDateAcquired(dateAcquired);

            // Same rules as the purchase date; for merge, an empty file resets the stored cleaned
            // date to Long.MIN_VALUE.
            long dateCleaned = Long.MIN_VALUE;
            fieldValue = readFirstLine(importRoot + name + "Cleaned");
            Date cleanedDate = DateParser.parseDate(fieldValue);
            if(cleanedDate != null)
                dateCleaned = cleanedDate.getTime();
            else if(fieldValue != null && !fieldValue.isEmpty())
                entry.setNotes(entry.getNotes() + "\nCleaned Date: " + readFirstLine(importRoot + name + "Cleaned"));
            else
                entry.setNotes(entry.getNotes() + "");
            entry.setDateCleaned(dateCleaned);

            Log.i("GunSafe", "Importing gun: " + entry.getName());
            // Only the field import saves the gun; photos_only just adds images under the existing
            // gun's id.
            GunRepository.getInstance().save(entry);
        }

        // Each image is decoded and added to the guns collection under the gun's id unless its
        // first 16 bytes match the header prefix; this is the same test buildImportList used for
        // the photo flags.
        if (!hasExifHeader(importRoot + name + ".jpg")) {
            MediaManager.getInstance().addImage("guns", entry.getId(), BitmapFactory.decodeFile(importRoot + name + ".jpg"));
        }
        if (!hasExifHeader(importRoot + name + "SecondImage.jpg")) {
            MediaManager.getInstance().addImage("guns", entry.getId(), BitmapFactory.decodeFile(importRoot + name + "SecondImage.jpg"));
        }
    }

    /**
     * Compares the first 16 bytes, as uppercase hex, with a fixed string. A missing file gives "",
     * and a file shorter than 16 bytes gets FFFFFFFF for each read past its end, so neither
     * matches.
     */
    private static boolean hasExifHeader(String fileName) {
        File imgFile = new File(fileName);

        String prefix = readHexPrefix(imgFile, 16);
        return prefix.equals("FFD8FFE1001845786966000049492A00");
    }

    /**
     * Each line, blank ones included, becomes one name; a missing list file is logged and yields
     * an empty list, so nothing is imported.
     */
    private static List<String> readGunList() {
        List<String> gunNames = new ArrayList<>();

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(gunVaultDir.getAbsolutePath() + "/GunVaultGunsList"));

            String line;
            while ((line = reader.readLine()) != null) {
                gunNames.add(line);
            }
        } catch (IOException e) {
            Log.e("GunSafe", e.getMessage(), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("GunSafe", e.getMessage(), e);
                }
            }

        }

        return gunNames;
    }

    /**
     * Drives the chain: a new entry is imported and importNext recurses at once, while a duplicate
     * shows its dialog and returns until a button or cancel resumes it. parent is refreshed on
     * every call, once per gun and again at the end.
     */
    private static void importNext(Context ctx, GunListFragment parent) {
        if (null == pendingImports || pendingImports.size() <= 0 || !canImportMore(ctx)) {
            String countMessage = null;
            // e.g. a count of 1 gives "Imported 1 gun." and 3 gives "Imported 3 guns."
            countMessage = "Imported " + importedCount + (1 == importedCount ? " gun." : " guns.");
            Toast.makeText(ctx, countMessage, Toast.LENGTH_LONG).show();
            importedCount = 0;
        } else {
            ImportEntry entry = pendingImports.remove(0);
            // Duplicates have a null option and land here; every new entry carries add.
            if (ImportOption.add != entry.option) {
                showDuplicateDialog(entry, ctx, parent);
                Log.i("GunSafe", entry.toString());
            } else if (ImportOption.skip != entry.option) {
                importGun(gunVaultDir.getAbsolutePath() + "/", entry.name, entry.option);
                importNext(ctx, parent);
            }
        }

        if (parent != null) {
            parent.refreshList();
        }
    }

    /*
    Builds a list of everything that will be imported.
    */
    private static List<ImportEntry> buildImportList() {
        List<ImportEntry> entries = new ArrayList<>();

        List<String> names = readGunList();
        for (String name : names) {
            // The name is checked so that name plus a suffix can't resolve outside GunVault, e.g.
            // "../x" resolves beside the folder and is skipped.
            if (!isInsideGunVault(name)) {
                Log.w("GunSafe", "Skipping gun with invalid name: " + name);
                continue;
            }
            ImportEntry entry = new ImportEntry();
            entry.name = name;

            Gun gun = GunRepository.getInstance().findByName(name);
            if (gun == null) {
                entry.isDuplicate = false;
                entry.option = ImportOption.add;
            } else {
                entry.isDuplicate = true;
                entry.gun = gun;

                // A missing photo file also counts as new, since its prefix is "" and can't match.
                if (!hasExifHeader(gunVaultDir + "/" + name + ".jpg")) {
                    entry.firstPhotoNew = true;
                    entry.firstPhotoPath = gunVaultDir + "/" + name + ".jpg";
                }
                if (!hasExifHeader(gunVaultDir + "/" + name + "SecondImage.jpg")) {
                    entry.secondPhotoNew = true;
                    entry.secondPhotoPath = gunVaultDir + "/" + name + "SecondImage.jpg";
                }
            }

            entries.add(entry);
        }

        return entries;
    }

    /**
     * Resolves GunVault/<name>type canonically and requires it to start with the folder's
     * canonical path plus a separator, so a sibling such as GunVaultX fails; an IOException
     * rejects the name.
     */
    private static boolean isInsideGunVault(String name) {
        try {
            String base = gunVaultDir.getCanonicalPath() + File.separator;
            return new File(gunVaultDir, name + "type").getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            Log.e("GunSafe", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns only the first line; a missing, unreadable or empty file gives "" and never null.
     */
    private static String readFirstLine(String path) {
        String line = null;

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(path));
            line = reader.readLine();
        } catch (IOException e) {
            Log.e("GunSafe", e.getMessage(), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("GunSafe", e.getMessage(), e);
                }
            }
        }

        return line == null ? "" : line;
    }

    /**
     * Each of up to length reads becomes two uppercase hex digits; read returns -1 past the end,
     * which formats as FFFFFFFF. A missing file prints a stack trace and returns "".
     */
    private static String readHexPrefix(File f, int length) {
        FileInputStream in = null;
        StringBuilder builder = new StringBuilder();
        try {
            in = new FileInputStream(f);
            for (int i = 0; i < length; i++)
                builder.append(String.format("%02X", in.read()));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return builder.toString();
    }
}
