/*
 * Checks CSV export of each list section and CSV import of guns, through MainActivity and
 * ImportFromCsvActivity under Robolectric. Each test opens a safe without a password and seeds
 * repositories through their singletons. It then either runs the export dialogs and reads the
 * written file back with opencsv, or writes a CSV and checks the toast's counts and the stored
 * guns. BackupImportExportTest also uses the static helpers gun, twoGuns, gunNames and set, so
 * their data is part of its expected results too.
 */
package com.taltedor.firearmenator;

import static com.taltedor.firearmenator.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.widget.*;

import au.com.bytecode.opencsv.*;
import com.ipaulpro.afilechooser.FileChooserActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;

import unnamed.*;
import unnamed.Accessory.AccessoryField;

/** CSV export of each list section and CSV import of guns. */
@RunWith(RobolectricTestRunner.class)
public class CsvImportExportTest {

    /**
     * Fixed epoch-millisecond time used for every date, so expected rows format it once with
     * date().
     */
    static final long JAN_2020 = 1578000000000L;
    private MainActivity main;

    @Before
    public void openSafe() throws Exception {
        grantStorage();
        main = openSafeNow();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.dropSingletons();
    }

    static Gun gun(String id, String name, String serial, boolean sold) {
        Gun g = new Gun();
        g.setId(id); g.setName(name); g.setSerialNumber(serial); g.setManufacturer("Colt"); g.setCaliber(".45 ACP");
        // Long.MIN_VALUE marks an unset date, as the import of a short row also shows.
        g.setBarrelLength(5f); g.setDateAcquired(JAN_2020); g.setDateCleaned(Long.MIN_VALUE); g.setRoundsFired(120); g.setSold(sold);
        if (sold) {
            Identification buyer = new Identification();
            buyer.setName("Bob"); buyer.setIdKind("License"); buyer.setIdValue("D123");
            // A sold gun also gets a buyer identification, saved under the gun's id with the BUYER
            // role; that id is stored on the gun.
            g.setBuyerId(IdentificationStore.saveIdentification(buyer, id, IdentificationStore.Role.BUYER));
            g.setSalePrice("900"); g.setSaleDate(JAN_2020);
        }
        GunRepository.getInstance().save(g);
        return g;
    }

    static void twoGuns() {
        gun("g1", "Carry", "SN1", false);
        gun("g2", "Duty", "SN2", true);
    }

    static List<String> gunNames() {
        // Sorted, so the checks do not depend on repository order.
        return GunRepository.getInstance().getAll().stream().map(Gun::getName).sorted().collect(Collectors.toList());
    }

    /** Export CSV from the section's list; the first (gun) time the warning is acknowledged for good. */
    private List<String[]> exportCsv(MainActivity.Section section) throws Exception {
        section(main, section);
        shadowOf(main).clickMenuItem(R.id.action_export_csv);
        // The warning shows only on the first export, and ticking its checkbox keeps it from
        // returning, so later sections go straight to the confirmation.
        if (section == MainActivity.Section.Gun) { // later exports skip the warning
            assertEquals("Export to CSV", title());
            ((CheckBox) dialog().findViewById(R.id.checkbox)).setChecked(true);
            press(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals("Export CSV Externally?", title());
        press(DialogInterface.BUTTON_POSITIVE);
        // The file is shared through a chooser wrapping an ACTION_SEND intent whose stream is a
        // content URI named after the section.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.taltedor.firearmenator.tempimageprovider/export/GunSafe" + section + ".csv", uri.toString());
        File csv = new File(Environment.getExternalStorageDirectory(), "gunsafe/GunSafe" + section + ".csv");
        // The file written to external storage is read back, header row first.
        return new CSVReader(new FileReader(csv)).readAll();
    }

    static Set<String> set(String... rows) {
        return new HashSet<>(Arrays.asList(rows));
    }

    static Set<String> set(List<String[]> rows) {
        Set<String> joined = new HashSet<>();
        for (String[] r : rows) joined.add(String.join("|", r));
        // Joining each row with | into a set drops the order; the size check fails if two rows
        // were identical, which the set would otherwise hide.
        assertEquals(rows.size(), joined.size());
        return joined;
    }

    @Test
    public void exportCsvWritesEachListSection() throws Exception {
        twoGuns();
        String day = date(JAN_2020);
        List<String[]> rows = exportCsv(MainActivity.Section.Gun);
        // Gun export has 27 columns, and the header is put into the expected set as exported, so
        // only data rows are spelled out.
        assertEquals(27, rows.get(0).length);
        // Column 9 holds the caliber; a sold gun shows Yes in column 17 and sale date, price and
        // buyer fields in 21 to 25, while an unsold gun leaves them empty.
        assertEquals(set(String.join("|", rows.get(0)), "Carry|Colt||SN1|||5.0|inches||.45 ACP||" + day + "||||120||No|||||||||",
                "Duty|Colt||SN2|||5.0|inches||.45 ACP||" + day + "||||120||Yes||||" + day + "|900|Bob|License|D123|"), set(rows));

        for (String caliber : new String[]{"9mm", ".45 ACP"}) {
            Ammo a = new Ammo();
            a.setId(caliber); a.setCaliber(caliber); a.setManufacturer("Federal"); a.setQuantity(50); a.setGrainWeight(115);
            AmmoStore.getInstance().save(a);
        }
        assertEquals(set("Caliber|Manufacturer|Model|Rounds|Weight|Bullet Type|Notes", "9mm|Federal||50|115||",
                ".45 ACP|Federal||50|115||"), set(exportCsv(MainActivity.Section.Ammunition)));

        for (String name : new String[]{"Indoor", "Outdoor"}) {
            RangeSession r = new RangeSession();
            r.setId(name); r.setRangeName(name); r.setDate(JAN_2020); r.setNotes("notes " + name);
            RangeRepository.getInstance().saveRange(r);
        }
        for (int i = 1; i <= 2; i++) {
            Target t = new Target();
            t.setId("t" + i); t.setRangeId("Indoor"); t.setGunId("g1"); t.setAmmoId("9mm"); t.setDate(JAN_2020);
            t.setDistanceUnits(Target.DistanceUnit.FEET); t.setHand(Target.Hand.LEFT); t.setFeedback(Target.ShotFeedback.PERFECT);
            t.setRoundsFired(10 * i); t.setDistance(7); t.setNotes("target " + i);
            TargetRepository.getInstance().save(t, false, false);
        }
        rows = exportCsv(MainActivity.Section.RangeSession);
        // 15 columns: range fields and then target fields, one row per target, while a range
        // without targets gets one row with empty target columns.
        assertEquals(15, rows.get(0).length);
        String indoor = "Indoor|" + day + "|notes Indoor|";
        assertEquals(set(String.join("|", rows.get(0)), indoor + "1|Carry|9mm Federal|Left|" + day + "|7|Feet|0|0|Perfect|10|target 1",
                indoor + "2|Carry|9mm Federal|Left|" + day + "|7|Feet|0|0|Perfect|20|target 2",
                "Outdoor|" + day + "|notes Outdoor||||||||||||"), set(rows));

        for (String id : new String[]{"p1", "p2"}) {
            Permit p = new Permit();
            p.setId(id); p.setCategory(Permit.Category.Permit); p.setDescription("CCW " + id); p.setState("Texas");
            p.setExpirationDate(JAN_2020); p.setNotes("serial " + id);
            PermitRepository.getInstance().savePermit(p);
        }
        assertEquals(set("Type|Description|State|Expiration Date|Notes", "Permit|CCW p1|Texas|" + day + "|serial p1",
                "Permit|CCW p2|Texas|" + day + "|serial p2"), set(exportCsv(MainActivity.Section.Permit)));

        Accessory scope = new Accessory(), sling = new Accessory();
        scope.setId("a1");
        // Paired index by index with the fields below; the date is passed as a long timestamp.
        Object[] values = {"Scope", "Red Dot", "Aimpoint", "PRO", "400", JAN_2020, "zeroed"};
        AccessoryField[] fields = {AccessoryField.Type, AccessoryField.Name, AccessoryField.Manufacturer, AccessoryField.Model,
                AccessoryField.Purchase_Price, AccessoryField.Date_Acquired, AccessoryField.Notes};
        for (int i = 0; i < fields.length; i++) scope.setValue(fields[i], values[i]);
        AccessoryRepository.getInstance().save(scope);
        sling.setId("a2");
        sling.setValue(AccessoryField.Type, "Sling");
        AccessoryRepository.getInstance().save(sling);
        rows = exportCsv(MainActivity.Section.Accessory);
        // An accessory with only a type still exports a full row, with its other columns empty.
        assertEquals(set(String.join("|", rows.get(0)), "Scope|Red Dot|Aimpoint|PRO|400|" + day + "|zeroed", "Sling||||||"), set(rows));
    }

    /** Import CSV on the gun list: the chooser (8000) answers with the file. */
    private String importCsv(File csv) {
        section(main, MainActivity.Section.Gun);
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.id.action_import_csv);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // CSV import opens the file chooser, whose result hands back the file.
        assertEquals(FileChooserActivity.class.getName(), chooser.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        return waitForToast();
    }

    @Test
    public void importCsvAddsAndUpdatesGunsAndReimportChangesNothing() throws Exception {
        twoGuns();
        List<String[]> rows = exportCsv(MainActivity.Section.Gun);
        File csv = new File(Environment.getExternalStorageDirectory(), "gunsafe/GunSafeGun.csv");
        List<Gun> before = GunRepository.getInstance().getAll();
        // Importing an unchanged export adds and updates nothing, and the repository stays equal.
        assertEquals("CSV Import Completed: 0 guns added, 0 guns updated.", importCsv(csv));
        assertEquals(before, GunRepository.getInstance().getAll());

        // Row order is not fixed, so the Carry row is picked by its name.
        String[] carry = rows.get(1)[0].equals("Carry") ? rows.get(1) : rows.get(2);
        // A padded lowercase name still matches Carry, so the row updates g1 and the name is
        // stored as written.
        carry[0] = " carry ";
        carry[9] = "9mm";
        // A copy of the edited row with a new name and serial, marked sold in column 17 with a
        // buyer name in column 23, becomes the added gun.
        String[] added = carry.clone();
        added[0] = "Range Toy";
        added[3] = "RT-1";
        added[17] = "Yes";
        added[23] = "Alice";
        CSVWriter out = new CSVWriter(new FileWriter(csv));
        out.writeAll(Arrays.asList(rows.get(0), carry, added));
        out.close();
        assertEquals("CSV Import Completed: 1 guns added, 1 guns updated.", importCsv(csv));
        assertEquals(List.of(" carry ", "Duty", "Range Toy"), gunNames());
        assertEquals("9mm", GunRepository.getInstance().getGun("g1").getCaliber());
        Gun toy = GunRepository.getInstance().findByName("Range Toy");
        assertEquals(Arrays.asList("RT-1", "9mm", "Colt", "Alice"), Arrays.asList(toy.getSerialNumber(), toy.getCaliber(),
                toy.getManufacturer(), IdentificationStore.findByGunAndRole(toy.getId(), IdentificationStore.Role.BUYER).getName()));
        assertTrue(toy.isSold());
        // Compared by day number (86400000 ms), since the CSV carries the date as formatted text.
        assertEquals(JAN_2020 / 86400000, toy.getDateAcquired() / 86400000);
    }

    /** ImportFromCsvActivity started with the file, as another app would, then Yes. */
    private String importFromCsvActivity(String name, String content) throws Exception {
        File file = new File(main.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes());
        ShadowToast.reset();
        ActivityController<ImportFromCsvActivity> ica = Robolectric.buildActivity(ImportFromCsvActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        press(DialogInterface.BUTTON_POSITIVE);
        String toast = waitForToast();
        // A .txt file is refused and the activity finishes, while a .csv import leaves it open.
        assertEquals(name.endsWith(".txt"), ica.get().isFinishing());
        // After pause, resume and recreate, the confirmation must not show again.
        ica.pause().resume().recreate(); // back from another app, then rotated: not asked again
        assertFalse(dialog().isShowing());
        return toast;
    }

    @Test
    public void importFromCsvActivityTakesCsvFilesOnly() throws Exception {
        // The header names only three columns, yet the fourth value SN-9 lands in the serial
        // number, so columns are taken by position.
        String header = "Name,Manufacturer,Model\n";
        assertEquals("Unable to import file type. Must have csv extension.",
                importFromCsvActivity("guns.txt", header + "Pocket,Ruger\n"));
        // An empty file imports without error and adds nothing.
        assertEquals("CSV Import Completed: 0 guns added, 0 guns updated.", importFromCsvActivity("empty.csv", ""));
        assertEquals(0, GunRepository.getInstance().getAll().size());

        assertEquals("CSV Import Completed: 2 guns added, 0 guns updated.",
                importFromCsvActivity("short.csv", header + "Pocket,Ruger\n,,,SN-9\n"));
        Gun pocket = GunRepository.getInstance().findByName("Pocket");
        // Missing values get defaults: an empty serial, inches, an unset date and not sold.
        assertEquals(Arrays.asList("Ruger", "", Gun.Unit.INCHES, Long.MIN_VALUE, false),
                Arrays.asList(pocket.getManufacturer(), pocket.getSerialNumber(), pocket.getUnit(), pocket.getDateAcquired(), pocket.isSold()));
        assertEquals("SN-9", GunRepository.getInstance().findBySerialNumber("SN-9").get(0).getSerialNumber());
    }
}
