/*
 * Robolectric tests that drive the ammunition editor, the barcode scan flow from the main screen,
 * the shop link and the accessory editor through their views, menus and dialogs. Each test then
 * checks what AmmoStore and AccessoryRepository hold. Every test starts from the logged-in main
 * activity opened in login and uses the static helpers of TestSupport and GunJobsTest to open
 * activities, type, click and wait. The singletons are dropped after each test. Several tests save
 * an editor by pausing it and then assert on the store right after c.pause().
 */
package com.taltedor.firearmenator;

import static com.taltedor.firearmenator.GunJobsTest.*;
import static com.taltedor.firearmenator.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

import unnamed.*;

/** The ammunition editor, scanning, shopping and the accessory editor. */
@RunWith(RobolectricTestRunner.class)
public class AmmoAccessoryJobsTest {
    MainActivity main;

    @Before
    public void login() {
        main = openSafeWithoutEditHelp();
    }

    @After public void tearDown() throws Exception { TestSupport.dropSingletons(); }

    /**
     * Committed at once so the editor reads the setting when it opens. With it off, + and minus
     * step the count by the chosen increment instead of asking for boxes and a price.
     */
    static void promptForPrice(boolean on) {
        prefs().edit()
                .putBoolean("prompt_for_ammo_price_preference", on).commit();
    }

    /**
     * Saves straight through AmmoStore, bypassing the editor, under a fresh random id so that each
     * call makes a new item.
     */
    static Ammo storeAmmo(String caliber, int count, float cost, int perBox) {
        Ammo ammo = new Ammo();
        ammo.setId(UUID.randomUUID().toString());
        ammo.setCaliber(caliber);
        ammo.setQuantity(count);
        ammo.setCostPerRound(cost);
        ammo.setRoundsPerBox(perBox);
        AmmoStore.getInstance().save(ammo);
        return ammo;
    }

    /**
     * Returns the dialog's EditTexts in view order; the index comments further down rely on that
     * order.
     */
    static List<EditText> fields(AlertDialog d) { return all(shadowOf(d).getView(), EditText.class); }

    @Test
    public void ammoEditorStepsCountFollowsCostAndSavesReloadingDetails() {
        promptForPrice(false);
        ActivityController<NewEditAmmoActivity> c = open(NewEditAmmoActivity.class);
        NewEditAmmoActivity a = c.get();
        type(a, R.id.ammo_caliber, "9mm", R.id.cost_per_round, "0.25", R.id.count, "100");
        // Worked count: 100 typed with an increment of 20, then +20, +20 and minus 20 gives 120,
        // and 120 x 0.25 gives a total of $30.00.
        a.selectIncrement("20");
        a.incrementCount(null);
        a.incrementCount(null);
        a.decrementCount(null);
        expect(a, R.id.count, "120", R.id.total_cost, "$30.00");
        a.toggle_reload_details(null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.reload_details).getVisibility());
        type(a, R.id.ammo_powder_manufacturer, "Hodgdon", R.id.ammo_charge_weight, "4.5");
        shadowOf(a).clickMenuItem(R.id.action_done);
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();

        Ammo saved = AmmoStore.getInstance().getAll().get(0);
        assertEquals(120, saved.getQuantity());
        // The selected increment is saved as the rounds per box.
        assertEquals(20, saved.getRoundsPerBox());
        NewEditAmmoActivity again = open(NewEditAmmoActivity.class, "ID", saved.getId()).get();
        // Reopening with reload data saved shows the section already open, and the typed cost 0.25
        // comes back formatted as $0.25.
        assertEquals(View.VISIBLE, again.findViewById(R.id.reload_details).getVisibility());
        expect(again, R.id.ammo_powder_manufacturer, "Hodgdon", R.id.ammo_charge_weight, "4.5", R.id.cost_per_round, "$0.25");
        again.toggle_reload_details(null);
        // idle() lets the collapse animation finish; ViewExpander.collapse sets GONE only in its
        // end callback.
        idle();
        assertEquals(View.GONE, again.findViewById(R.id.reload_details).getVisibility());
    }

    /**
     * Runs in a German locale, where the decimal mark is a comma. The expected total comes from
     * formatPrice itself, so the test does not fix the locale's text.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void storedCostIsReadBackWhereTheDecimalMarkIsAComma() {
        promptForPrice(false);
        NewEditAmmoActivity a = open(NewEditAmmoActivity.class, "ID", storeAmmo("9mm", 100, 0.25f, 20).getId()).get();
        // The assertion requires one step of 20, the stored per-box count: 100 + 20 = 120, and 120
        // x 0.25 = 30.
        a.incrementCount(null);
        expect(a, R.id.count, "120", R.id.total_cost, AmmoStore.getInstance().formatPrice(30f, a));
    }

    @Test
    public void ammoDoneRefusesWithoutCaliberOrCountAndNothingIsSaved() {
        ActivityController<NewEditAmmoActivity> c = open(NewEditAmmoActivity.class);
        NewEditAmmoActivity a = c.get();
        // One form has no caliber and one has no count; each must be refused with the same toast
        // and leave the editor open.
        for (String[] form : new String[][]{{"", "10"}, {"9mm", ""}}) {
            type(a, R.id.ammo_caliber, form[0], R.id.count, form[1]);
            shadowOf(a).clickMenuItem(R.id.action_done);
            assertFalse(a.isFinishing());
            assertEquals(a.getString(R.string.warning_invalid_ammo_data), ShadowToast.getTextOfLatestToast());
        }
        // Pausing saves a valid form, so the empty store shows that neither refused form was saved
        // on pause.
        c.pause();
        assertTrue(AmmoStore.getInstance().getAll().isEmpty());
    }

    @Test
    public void customIncrementIsAskedForThenUsedAndSaved() {
        promptForPrice(false);
        ActivityController<NewEditAmmoActivity> c = open(NewEditAmmoActivity.class);
        NewEditAmmoActivity a = c.get();
        type(a, R.id.ammo_caliber, "9mm", R.id.count, "0");
        Spinner increments = a.findViewById(R.id.ammo_increment_size);
        // Choosing Custom opens a value prompt once the main looper runs.
        increments.setSelection(items(increments).indexOf("Custom"));
        idle();
        AlertDialog d = dialog();
        assertEquals("Choose Value", shadowOf(d).getTitle().toString());
        c.pause().resume(); // saving with Custom still selected keeps the per-box count
        // The text 07 comes back as 7, so the prompt parses it as a number before it becomes a
        // spinner item; one step from 0 then gives a count of 7.
        fields(d).get(0).setText("07");
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("7", increments.getSelectedItem());
        a.incrementCount(null);
        assertEquals("7", a.getTextById(R.id.count));
        c.pause();
        assertEquals(7, AmmoStore.getInstance().getAll().get(0).getRoundsPerBox());
    }

    @Test
    public void addBoxesAddsRoundsAndWeightsTheCostPerRound() {
        Ammo stored = storeAmmo("9mm", 100, 0.30f, 50);
        NewEditAmmoActivity a = open(NewEditAmmoActivity.class, "ID", stored.getId()).get();
        a.incrementCount(null); // with prices recorded, + asks for boxes
        AlertDialog d = dialog();
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()); // no price yet
        List<EditText> f = fields(d); // name, boxes, per box, price per box
        // Two boxes at a price of 20 per box, with the per-box field left at the stored 50: 100 +
        // 2 x 50 = 200 rounds, and 20 / 50 = 0.40 for each new round.
        f.get(1).setText("2");
        f.get(3).setText("20");
        click(d, DialogInterface.BUTTON_POSITIVE);
        Ammo saved = AmmoStore.getInstance().findById(stored.getId());
        assertEquals(200, saved.getQuantity());
        assertEquals(0.35f, saved.getCostPerRound(), 0.0001f); // (100 x 0.30 + 100 x 0.40) / 200
        // 200 x 0.35 = $70.00, and the open editor shows the new count at once.
        expect(a, R.id.count, "200", R.id.total_cost, "$70.00");
    }

    /** The ammunition list, a ZXing scanner installed, and Scan Ammo confirmed: returns the scan request. */
    Intent scan() {
        section(main, MainActivity.Section.Ammunition);
        // Registers a resolver for the scan action so the package manager reports a scanner as
        // installed.
        Intent query = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(query, scanner);
        shadowOf(main).clickMenuItem(R.id.action_scan_ammo);
        // Confirms the Scan Ammo prompt.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // answer hands this same intent back, so the result arrives under this request code.
        assertEquals(0xC0DE, started.requestCode);
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
        return started.intent;
    }

    void answer(Intent request, String upc) {
        // The scanned code is sent in the SCAN_RESULT extra of an OK result.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", upc));
        idle();
    }

    @Test
    public void scanLinksAnUnknownUpcThenAddsBoxesToItsAmmunition() {
        Ammo stored = storeAmmo(".45 ACP", 100, 0f, 50);
        answer(scan(), "0123456789");
        AlertDialog choose = dialog();
        assertEquals("Choose Ammunition", shadowOf(choose).getTitle().toString());
        // Item 0 is the only stored ammunition, so the unknown UPC is linked to it.
        shadowOf(choose).clickOnItem(0);
        idle();
        assertEquals(stored.getId(), AmmoStore.getInstance().findByUpc("0123456789").getId());
        assertEquals("Update Ammunition", title());

        // A second scan of the now known UPC goes straight to the update prompt.
        answer(scan(), "0123456789");
        AlertDialog update = dialog();
        assertEquals("Update Ammunition", shadowOf(update).getTitle().toString());
        List<EditText> f = fields(update); // ammunition, boxes, per box, price per box
        // Only the price per box is set. 100 + 50 = 150 means the prefilled fields add one box of
        // the stored 50 per box.
        f.get(3).setText("25");
        click(update, DialogInterface.BUTTON_POSITIVE);
        assertEquals(150, AmmoStore.getInstance().findById(stored.getId()).getQuantity());
    }

    @Test
    public void scanOfAnUnknownUpcCanCreateANewItemWithIt() {
        answer(scan(), "777");
        click(dialog(), DialogInterface.BUTTON_POSITIVE); // Create New Ammo Item
        Intent create = shadowOf(main).getNextStartedActivityForResult().intent;
        // Built from the started intent so that the scanned UPC in its extras reaches the new
        // editor.
        ActivityController<NewEditAmmoActivity> c = Robolectric.buildActivity(NewEditAmmoActivity.class, create).setup();
        assertEquals("777", c.get().getTextById(R.id.ammo_upc));
        type(c.get(), R.id.ammo_caliber, ".22 LR", R.id.count, "500");
        // Pausing saves the new item under the scanned UPC.
        c.pause();
        assertEquals(".22 LR", AmmoStore.getInstance().findByUpc("777").getCaliber());
    }

    @Test
    public void shopOpensTheCalibersPage() {
        NewEditAmmoActivity a = open(NewEditAmmoActivity.class).get();
        // Each caliber maps to its own page name, and .50 BMG becomes 50-bmg, so the mapping is
        // more than lowercasing.
        for (String[] cal : new String[][]{{"9mm", "9mm-luger"}, {".50 BMG", "50-bmg"}}) {
            type(a, R.id.ammo_caliber, cal[0]);
            shadowOf(a).clickMenuItem(R.id.action_shop_ammo);
            Intent browse = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            assertEquals("http://ammoseek.com/ammo/" + cal[1], browse.getDataString());
        }
    }

    @Test
    public void accessoryTypeShowsOnlyItsFieldsAndValuesReadBackInEditorAndList() {
        // The accessory type extra picks which field layouts show: a silencer shows decibel
        // reduction and hides battery type.
        ActivityController<NewEditAccessoryActivity> c = open(NewEditAccessoryActivity.class, "ACCESSORY_TYPE", "Silencer");
        NewEditAccessoryActivity a = c.get();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.accessory_decibel_reduction_Layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.accessory_battery_type_Layout).getVisibility());
        type(a, R.id.accessory_name, "Quiet", R.id.accessory_decibel_reduction, "30", R.id.accessory_weight, "1.5");
        // The unit spinner is found by its UOM tag. Its label is read back rather than written
        // out, so the test does not fix the text of the list.
        Spinner mass = a.findViewById(R.id.accessory_weight_Layout).findViewWithTag("UOM");
        mass.setSelection(1);
        String unit = String.valueOf(mass.getSelectedItem());
        // A fixed time in milliseconds; after reopening, the check compares it with what the
        // editor reports back.
        a.setDateMillisById(R.id.accessory_purchased_date_id, 1600000000000L);
        long date = a.getDateMillisById(R.id.accessory_purchased_date_id);
        c.pause().stop().destroy();

        // getCurrentItemId gives the id the paused editor saved under, so this reopens the same
        // item.
        NewEditAccessoryActivity again = open(NewEditAccessoryActivity.class, "ID", a.getCurrentItemId()).get();
        idle();
        expect(again, R.id.accessory_name, "Quiet", R.id.accessory_decibel_reduction, "30", R.id.accessory_weight, "1.5");
        assertEquals(unit, String.valueOf(((Spinner) again.findViewById(R.id.accessory_weight_Layout).findViewWithTag("UOM")).getSelectedItem()));
        assertEquals(date, again.getDateMillisById(R.id.accessory_purchased_date_id));

        section(main, MainActivity.Section.Accessory);
        List<String> row = rows(main.accessoryFragment.getView());
        // The list row shows the type, the name, the reduction and the weight, with its unit after
        // a space.
        assertTrue(row.toString(), row.containsAll(List.of("Silencer", "Quiet", "30", "1.5 " + unit)));
    }

    @Test
    public void emptyAccessoryIsRefusedAndNotSaved() {
        ActivityController<NewEditAccessoryActivity> c = open(NewEditAccessoryActivity.class);
        shadowOf(c.get()).clickMenuItem(R.id.action_done);
        assertEquals(c.get().getString(R.string.warning_invalid_accessory_data), ShadowToast.getTextOfLatestToast());
        c.pause();
        // Nothing is saved on pause after the refused blank form.
        assertTrue(AccessoryRepository.getInstance().getAll().isEmpty());
    }
}
