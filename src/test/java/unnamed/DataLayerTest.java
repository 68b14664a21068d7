/*
 * Robolectric tests of the storage layer: the lock database's key and session password,
 * round-trips of guns, accessories and ammo through their repositories, the accessory table
 * upgrade from versions 17 and 18, search across columns, symmetric record equality and JPEG
 * detection. Tests that touch the databases first give the lock database the empty password.
 */
package unnamed;

import android.app.Activity;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;


import com.taltedor.firearmenator.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import unnamed.Accessory.AccessoryField;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * GunSafe (the manifest's Application) initialises LockDatabase and GunDatabase for each test;
 * their singletons are dropped afterwards so the next test's Application can do it again.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @After
    public void dropSingletons() throws Exception {
        TestSupport.dropSingletons();
    }

    @Test
    public void lockDatabaseOpensOnlyWithItsKey() {
        LockDatabase lock = LockDatabase.getInstance();
        // With the empty password set, the stored credential is expected to be 128 characters
        // long.
        lock.setPassword("");
        assertEquals(128, lock.readCredential().length());
        // Closing first makes openReadable open again with the key it is given: a wrong key has to
        // raise SQLiteException, and the empty key that setPassword used reopens it for the salt
        // and password change below.
        lock.close();
        try {
            lock.openReadable("wrong");
            fail("a wrong key opened the lock database");
        } catch (SQLiteException expected) {
        }
        lock.openReadable("");
        lock.setSalt("salt");
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The password moves from "" to "secret", so the old empty password must no longer unlock,
        // while "secretsalt", the new password followed by the salt set above, must.
        SessionLock.getInstance().changePassword("secret", "", activity);
        assertFalse(SessionLock.getInstance().unlock(""));
        assertTrue(SessionLock.getInstance().unlock("secretsalt"));
    }

    @Test
    public void savedGunReadsBackWithTheSameFields() {
        LockDatabase.getInstance().setPassword("");
        Gun gun = new Gun();
        gun.setId("gun-1");
        gun.setName("brand"); gun.setManufacturer("manufacturer"); gun.setModel("model");
        gun.setAction("action"); gun.setCaliber("caliber"); gun.setSecondaryCaliber("secondary");
        gun.setSerialNumber("serial"); gun.setType("type"); gun.setCost("cost");
        gun.setValue("value"); gun.setNotes("notes"); gun.setSellerId("seller");
        gun.setBuyerId("buyer"); gun.setSalePrice("price"); gun.setSaleNotes("sale notes");
        gun.setCountryOfManufacture("country"); gun.setFinish("finish");
        gun.setDateAcquired(1L); gun.setDateCleaned(2L); gun.setRoundsFired(3L); gun.setSaleDate(4L);
        gun.setYearOfManufacture(1911L); gun.setBarrelLength(4.5f); gun.setSold(true);
        gun.setUnit(Gun.Unit.CENTIMETERS);

        GunRepository.getInstance().save(gun);
        Gun back = GunRepository.getInstance().getGun("gun-1");

        // save stamps a positive initialCreate, so it is copied onto the original before
        // comparing; equality then needs every field set above, from the strings to the long
        // dates, float length, sold flag and unit, to survive save and getGun.
        assertTrue(back.getInitialCreate() > 0);
        gun.setInitialCreate(back.getInitialCreate());
        assertEquals(gun, back);
    }

    @Test
    public void accessoriesTableUpgradesFromVersions17And18() {
        LockDatabase.getInstance().setPassword("");
        SQLiteDatabase db = GunDatabase.getInstance().openWritable();
        for (int version : new int[]{17, 18}) {
            // Each pass rebuilds an older schema: for 17 none of the three tables exist before the
            // upgrade, and for 18 only accessories and guns_to_accessories are recreated.
            db.execSQL("DROP TABLE accessories");
            db.execSQL("DROP TABLE guns_to_accessories");
            db.execSQL("DROP TABLE value_to_unit_of_measure");
            if (version == 18) { // version 18's columns end before Serial_Number
                // The regex cuts the definition at its Serial_Number column and closes the
                // statement, so "..., X TEXT, Serial_Number TEXT, Y TEXT);" becomes "..., X
                // TEXT);".
                db.execSQL(AccessoryRepository.TABLE_SQL.replaceAll(", Serial_Number.*", ");"));
                db.execSQL("CREATE TABLE guns_to_accessories (gunId TEXT, accessoryId TEXT);");
            }
            // Saving a Material value after upgrading to 28 and reading it back by id shows the
            // upgraded table stores that field.
            AccessoryRepository.upgradeTables(db, version, 28);
            Accessory holster = new Accessory();
            holster.setId("holster " + version);
            holster.setValue(AccessoryField.Type, "Holster");
            holster.setValue(AccessoryField.Material, "Kydex");
            AccessoryRepository.getInstance().save(holster);
            assertEquals("Kydex", AccessoryRepository.getInstance().getById("holster " + version).getValue(AccessoryField.Material));
        }
    }

    @Test
    public void recordsLinkedToOtherGunsDifferFromBothSides() {
        // Both records have id "sling" and gun g1; one also has g2, and equals must be false from
        // either side, so a check that one related-gun list merely contains the other would fail
        // here.
        Accessory two = new Accessory(), one = new Accessory();
        for (Accessory r : new Accessory[]{two, one}) {
            r.setId("sling");
            r.addRelatedGun("g1");
        }
        two.addRelatedGun("g2");
        assertNotEquals(two, one);
        assertNotEquals(one, two);
    }

    @Test
    public void scanFindsTheAmmoLeftAfterItsCopyIsDeleted() {
        LockDatabase.getInstance().setPassword("");
        Ammo ammo = new Ammo();
        ammo.setId("box");
        ammo.setCaliber("9mm");
        ammo.setUpc("0123456789");
        AmmoStore.getInstance().save(ammo);
        // The loop deletes whatever cloneAmmo added besides "box"; the UPC lookup must still find
        // the original afterwards.
        AmmoStore.getInstance().cloneAmmo("box");
        for (Ammo a : AmmoStore.getInstance().getAll()) {
            if (!a.getId().equals("box")) AmmoStore.getInstance().deleteAmmo(a.getId());
        }
        assertEquals("box", AmmoStore.getInstance().findByUpc("0123456789").getId());
    }

    @Test
    public void searchMatchesTheNameInAnyOfTheColumns() {
        LockDatabase.getInstance().setPassword("");
        for (String[] g : new String[][]{{"g1", "Model 10", "S&W"}, {"g2", "Carry", "Model Arms"}, {"g3", "Plinker", "Ruger"}}) {
            Gun gun = new Gun();
            gun.setId(g[0]);
            gun.setName(g[1]);
            gun.setManufacturer(g[2]);
            GunRepository.getInstance().save(gun);
        }
        // g1 matches on name and g2 on manufacturer, g3 on neither, so Contains is expected to
        // ignore case ("model" finds "Model") and return results sorted by name, Carry before
        // Model 10.
        List<Gun> found = GunRepository.getInstance().search(null, "model", GunRepository.MatchMode.Contains, "name", "manufacturer");
        assertEquals(2, found.size());
        assertEquals(Arrays.asList("Carry", "Model 10"), Arrays.asList(found.get(0).getName(), found.get(1).getName()));
    }

    @Test
    public void detectFileTypeKnowsAJpeg() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            // Compressing a 40 by 30 bitmap at quality 90 writes real JPEG bytes into the cache
            // directory for detectFileType to inspect.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertEquals(StreamUtils.FileType.JPEG, StreamUtils.detectFileType(photo));
    }
}
