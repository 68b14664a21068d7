/*
 * Builds the main screen as a login would start it, then checks its drawer, list sections, options
 * menu, sort dialog, filters and the continue-where-left-off preference. login() takes the intent
 * from TestSupport.openSafeNowIntent() and runs the test's data setup before calling start().
 * start() pauses and stops the previous main screen, then builds a new one from a copy of the same
 * intent, which is how the tests imitate a later login. Records go straight into the repository
 * singletons, which tearDown drops. The helpers read the screen back through its menu, its
 * RecyclerView rows and its dialogs.
 */
package com.taltedor.firearmenator;

import static com.taltedor.firearmenator.MainActivity.Section.*;
import static com.taltedor.firearmenator.TestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;

import unnamed.*;

/** The main screen's drawer, its lists, their menus and continuing where the user left off. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static Intent loginIntent; // as the login starts the main screen; a later login starts it alike
    /**
     * The main screen start() built last, or null after leave(); static so every helper reaches
     * it.
     */
    static ActivityController<MainActivity> current;

    @After
    public void tearDown() throws Exception {
        TestSupport.dropSingletons();
    }

    /** The first login; setup runs once the safe is open, before the main screen starts. */
    static MainActivity login(Runnable setup) {
        // Without this, start() would pause and stop a screen left over from the previous test.
        current = null; // the last test's
        loginIntent = TestSupport.openSafeNowIntent();
        setup.run();
        return start();
    }

    /** A new main screen as a login starts it. */
    static MainActivity start() {
        leave();
        // Each screen gets a copy of loginIntent, so changes one screen makes to its intent don't
        // reach the next start.
        current = Robolectric.buildActivity(MainActivity.class, new Intent(loginIntent)).setup();
        idle();
        return current.get();
    }

    /** The main screen goes to the background (an editor or the next login covers it). */
    static void leave() {
        if (current != null) current.pause().stop();
        current = null;
    }

    static void pref(String key, Object value) {
        android.content.SharedPreferences.Editor e = prefs().edit();
        // Only Boolean and String values are handled; any other type fails the String cast.
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
        e.commit();
    }

    static void gun(String id, String name, String manufacturer, String model, boolean sold) {
        Gun g = new Gun();
        g.setId(id); g.setName(name); g.setManufacturer(manufacturer); g.setModel(model); g.setSold(sold);
        GunRepository.getInstance().save(g);
    }

    static void ammo(String id, String caliber, int count, float cost) {
        Ammo a = new Ammo();
        // The manufacturer "Maker " plus the id shows in each row, which tells the records apart
        // in assertions.
        a.setId(id); a.setCaliber(caliber); a.setQuantity(count); a.setCostPerRound(cost); a.setManufacturer("Maker " + id);
        AmmoStore.getInstance().save(a);
    }

    static void permit(String id, String state, String description, long expires) {
        Permit p = new Permit();
        // Category Permit with an expiry in epoch milliseconds; the lists show 1900000000000 as
        // Mar 17, 2030 and 1800000000000 as Jan 15, 2027.
        p.setId(id); p.setCategory(unnamed.Permit.Category.Permit); p.setState(state); p.setDescription(description);
        p.setExpirationDate(expires);
        PermitRepository.getInstance().savePermit(p);
    }

    /** Two records of each list section. */
    static void twoOfEach() {
        // With empty names, these guns' rows read as model then manufacturer, such as "10/22
        // Ruger".
        gun("g1", "", "Ruger", "10/22", false);
        gun("g2", "", "Glock", "19", false);
        ammo("a1", "9mm", 50, 0.25f);
        ammo("a2", "22LR", 500, 0.05f);
        for (String[] x : new String[][]{{"x1", "Scope", "Vortex"}, {"x2", "Holster", "Kydex"}}) {
            Accessory r = new Accessory();
            r.setId(x[0]); r.setValue(unnamed.Accessory.AccessoryField.Type, x[1]); r.setValue(unnamed.Accessory.AccessoryField.Name, x[2]);
            r.setValue(unnamed.Accessory.AccessoryField.Manufacturer, "Maker " + x[0]); r.setValue(unnamed.Accessory.AccessoryField.Model, "");
            // Only x1 gets a magnification; x2's null value leaves that label out of its row.
            r.setValue(unnamed.Accessory.AccessoryField.Magnification, x[0].equals("x1") ? "4x" : null);
            AccessoryRepository.getInstance().save(r);
        }
        for (String[] x : new String[][]{{"r1", "Indoor Range"}, {"r2", "Outdoor Range"}}) {
            RangeSession r = new RangeSession();
            // Both sessions share one date, 1600000000000 ms, which the rows show as Sep 13, 2020.
            r.setId(x[0]); r.setRangeName(x[1]); r.setDate(1600000000000L);
            RangeRepository.getInstance().saveRange(r);
        }
        permit("p1", "Texas", "Carry License", 1900000000000L);
        permit("p2", "Ohio", "Hunting License", 1800000000000L);
    }

    static void menu(MainActivity main, int id) {
        RoboMenu menu = new RoboMenu(main);
        // A fresh menu is inflated and prepared each time, so onPrepareOptionsMenu sets the items
        // for the current section before the item with this id is selected; idle() runs the
        // resulting work.
        main.getMenuInflater().inflate(R.menu.main, menu);
        main.onPrepareOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(id));
        idle();
    }

    /** Each row's texts, in order. */
    static List<String> rows(MainActivity main) {
        RecyclerView list = list(main);
        List<String> out = new ArrayList<>();
        // Only the rows the RecyclerView has laid out are read; each row's texts are joined with
        // spaces and the trailing space is trimmed.
        for (int i = 0; i < list.getChildCount(); i++) out.add(texts(list.getChildAt(i), new StringBuilder()).toString().trim());
        return out;
    }

    static StringBuilder texts(View v, StringBuilder out) {
        // all() supplies the TextViews in the view tree; each text is followed by one space.
        for (TextView t : all(v, TextView.class)) out.append(t.getText()).append(' ');
        return out;
    }

    static void select(Spinner spinner, String item) {
        // Every matching position is selected, so with duplicates the last one wins; no match
        // leaves the selection unchanged.
        for (int i = 0; i < spinner.getCount(); i++) if (item.equals(spinner.getItemAtPosition(i).toString())) spinner.setSelection(i);
        idle();
    }

    static Intent started(MainActivity main) {
        // Removes and returns the next started intent, or null when the screen started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    static void assertStarted(Class<?> activity, String id, Intent intent) {
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        // An empty id means a new record, so the editor intent must carry an empty CHARACTER
        // extra; otherwise it must carry the record's id under ID.
        assertEquals(id, intent.getStringExtra(id.isEmpty() ? "CHARACTER" : "ID"));
    }

    /** Opens the Sort dialog, sets Reverse and picks the order with that label. */
    static void sortBy(MainActivity main, String label, boolean reverse) {
        menu(main, R.id.action_sort);
        ((CheckBox) dialog().findViewById(R.id.reverse_box)).setChecked(reverse);
        // The item is found by its label's position in the dialog's list; indexOf gives -1 for a
        // label that isn't there.
        shadowOf(dialog()).clickOnItem(asList(shadowOf(dialog()).getItems()).indexOf(label));
        idle();
    }

    @Test
    public void drawerListsTheSectionsAndOpensEach() {
        MainActivity main = login(() -> { });
        ListView drawer = main.findViewById(R.id.left_drawer);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Drawer rows are built straight from the adapter, so every label and icon is read
            // whether or not it is on screen.
            View row = drawer.getAdapter().getView(i, null, drawer);
            labels.add(((TextView) row.findViewById(R.id.text1)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.drawer_item_icon)).getDrawable());
        }
        assertEquals(asList("Guns", "Ammunition", "Range Sessions", "Permits & Memberships", "Accessories",
                "Backup Data", "Preferences", "Information"), labels);
        // Section ordinals match drawer positions, so labels.get(s.ordinal()) gives each section's
        // title; the loop ends back on Guns.
        for (MainActivity.Section s : new MainActivity.Section[]{Ammunition, RangeSession, Permit, Accessory, Information, Gun}) {
            section(main, s);
            assertEquals(labels.get(s.ordinal()), main.getActionBar().getTitle());
            assertEquals(main.getFragment(s), main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        }
        // The two non-list entries start screens instead of swapping the fragment, and Preferences
        // is started for a result with request code 4000.
        section(main, DatabaseUtilities);
        assertEquals(UtilityActivity.class.getName(), started(main).getComponent().getClassName());
        section(main, Preferences);
        assertEquals(4000, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void newOpensTheSectionsEditorOnANewRecord() {
        MainActivity main = login(() -> { });
        Object[][] editors = {{Gun, NewEditGunActivity.class}, {Ammunition, NewEditAmmoActivity.class},
                {RangeSession, NewEditRangeSessionActivity.class}, {Permit, PermitEditActivity.class}, {Accessory, NewEditAccessoryActivity.class}};
        // Each section's New item starts that section's editor for a new record.
        for (Object[] e : editors) {
            section(main, (MainActivity.Section) e[0]);
            menu(main, R.id.action_new);
            assertStarted((Class<?>) e[1], "", started(main));
        }
        // With the accessory filter on Scope, a new accessory's editor starts with Scope selected
        // as its type.
        select(main.findViewById(R.id.filter_accessory), "Scope");
        menu(main, R.id.action_new);
        NewEditAccessoryActivity editor = Robolectric.buildActivity(NewEditAccessoryActivity.class, started(main)).setup().get();
        assertEquals("Scope", ((Spinner) editor.findViewById(R.id.accessory_type)).getSelectedItem().toString());
    }

    @Test
    public void listsShowTheirRecordsAndATapOpensTheEditor() {
        MainActivity main = login(MainScreenTest::twoOfEach);
        // Each entry holds the section, its editor, the id of its second record, and the two
        // expected rows in list order.
        Object[][] lists = {{Gun, NewEditGunActivity.class, "g2", "10/22 Ruger", "19 Glock"},
                {Ammunition, NewEditAmmoActivity.class, "a2", "Caliber 9mm Rounds 50 Cost/Round $0.25 Manufacturer Maker a1",
                        "Caliber 22LR Rounds 500 Cost/Round $0.05 Manufacturer Maker a2"},
                {Accessory, NewEditAccessoryActivity.class, "x2", "Scope Name Vortex Manufacturer Maker x1 Magnification 4x",
                        "Holster Name Kydex Manufacturer Maker x2"},
                {RangeSession, NewEditRangeSessionActivity.class, "r2", "Sep 13, 2020 Indoor Range", "Sep 13, 2020 Outdoor Range"},
                {Permit, PermitEditActivity.class, "p2", "Carry License State Texas Expires Mar 17, 2030",
                        "Hunting License State Ohio Expires Jan 15, 2027"}};
        for (Object[] l : lists) {
            section(main, (MainActivity.Section) l[0]);
            assertEquals(asList(l).subList(3, 5), rows(main));
            // Tapping the second row opens the editor with that record's id.
            list(main).getChildAt(1).performClick();
            assertStarted((Class<?>) l[1], (String) l[2], started(main));
        }
    }

    @Test
    public void sortReordersTheListAndIsKeptForTheNextVisit() {
        MainActivity main = login(() -> {
            twoOfEach();
            // A third gun makes each order visible. By manufacturer the list reads Glock, Ruger,
            // Smith. By model reversed it reads 686, 19, 10/22, since as text 10/22 < 19 < 686.
            gun("g3", "", "Smith", "686", false);
        });
        menu(main, R.id.action_sort);
        // The eleven gun sort labels; Database Order is position 0, so Model is position 3.
        assertEquals(asList("Database Order", "Name", "Manufacturer", "Model", "Type", "Caliber", "Country", "Date Purchased",
                "Sold", "Last Updated", "Date Created"), asList(shadowOf(dialog()).getItems()));
        dialog().dismiss();
        sortBy(main, "Manufacturer", false);
        assertEquals(asList("19 Glock", "10/22 Ruger", "686 Smith"), rows(main));
        sortBy(main, "Model", true);
        List<String> byModelReversed = asList("686 Smith", "19 Glock", "10/22 Ruger");
        assertEquals(byModelReversed, rows(main));
        // A new main screen, as at the next login, still lists by model reversed; the dialog shows
        // Reverse ticked and position 3, Model, checked.
        main = start();
        assertEquals(byModelReversed, rows(main));
        menu(main, R.id.action_sort);
        assertTrue(((CheckBox) dialog().findViewById(R.id.reverse_box)).isChecked());
        assertEquals(3, dialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void longPressCopiesOrDeletesARecord() {
        MainActivity main = login(() -> {
            gun("g1", "Plinker", "Ruger", "10/22", false);
            gun("g2", "Carry", "Glock", "19", false);
        });
        // Long press offers Copy on the positive button and Delete on the negative. The copy is
        // added at the end with "Copy of" before its texts.
        list(main).getChildAt(0).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE); // Copy
        assertEquals(asList("Plinker Ruger 10/22", "Carry Glock 19", "Copy of Plinker Ruger 10/22"), rows(main));
        list(main).getChildAt(1).performLongClick();
        press(DialogInterface.BUTTON_NEGATIVE); // Delete
        press(DialogInterface.BUTTON_POSITIVE); // confirmed
        assertEquals(asList("Plinker Ruger 10/22", "Copy of Plinker Ruger 10/22"), rows(main));
    }

    @Test
    public void deleteAllItemsEmptiesTheList() {
        MainActivity main = login(MainScreenTest::twoOfEach);
        section(main, RangeSession);
        // Delete All asks twice; afterwards both the list and the repository are empty.
        menu(main, R.id.action_delete_all_items);
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows(main).size());
        assertEquals(0, RangeRepository.getInstance().getRangeNames().length);
    }

    @Test
    public void filtersNarrowTheLists() {
        MainActivity main = login(() -> {
            twoOfEach();
            // g3 is sold and a3 adds 100 more 9mm rounds, giving three guns and 50 + 500 + 100 =
            // 650 rounds.
            gun("g3", "", "Colt", "1911", true);
            ammo("a3", "9mm", 100, 0.10f);
        });
        assertEquals(3, rows(main).size());
        // Hide Sold Guns toggles: the first selection drops the sold Colt, the second brings it
        // back.
        menu(main, R.id.action_hide_sold_guns);
        assertEquals(asList("10/22 Ruger", "19 Glock"), rows(main));
        menu(main, R.id.action_hide_sold_guns);
        assertEquals(3, rows(main).size());

        section(main, Ammunition);
        TextView rounds = main.findViewById(R.id.total_rounds);
        assertEquals("650", rounds.getText().toString());
        // Filtering on 9mm leaves a1 and a3: 150 rounds costing 50 × 0.25 + 100 × 0.10 = 22.50.
        select(main.findViewById(R.id.filter_caliber), "9mm");
        assertEquals(2, rows(main).size());
        assertTrue(rows(main).get(1).startsWith("Caliber 9mm Rounds 100"));
        assertEquals("150 $22.50", rounds.getText() + " " + ((TextView) main.findViewById(R.id.total_cost)).getText());
        // The filter summary starts visible, and the menu item toggles it.
        menu(main, R.id.action_show_filter_summary);
        assertEquals(View.GONE, main.findViewById(R.id.filter_summary).getVisibility());
        menu(main, R.id.action_show_filter_summary);
        assertEquals(View.VISIBLE, main.findViewById(R.id.filter_summary).getVisibility());

        section(main, Accessory);
        select(main.findViewById(R.id.filter_accessory), "Holster");
        assertEquals(asList("Holster Name Kydex Manufacturer Maker x2"), rows(main));
    }

    @Test
    public void aNewLoginContinuesWhereTheUserLeftOff() {
        MainActivity main = login(MainScreenTest::twoOfEach);
        // The section shown last is where the next screen opens.
        section(main, Ammunition);
        main = start();
        assertEquals("Ammunition", main.getActionBar().getTitle());
        section(main, Accessory);
        // Tapping x1 starts its editor and leave() covers the main screen. Pausing that editor
        // leaves it as the place to continue, so the next start reopens it for x1.
        list(main).getChildAt(0).performClick();
        leave();
        Robolectric.buildActivity(NewEditAccessoryActivity.class, started(main)).setup().pause();
        assertStarted(NewEditAccessoryActivity.class, "x1", started(start()));
        // With the preference off, a new screen opens on Guns and starts nothing.
        pref("continue_where_left_off_preference", false);
        main = start();
        assertEquals("Guns", main.getActionBar().getTitle());
        assertNull(started(main));
    }

    @Test
    public void aRecreatedMainScreenKeepsItsSection() {
        section(login(() -> { }), Ammunition);
        // recreate() replays a configuration change; the pause and resume after it check that the
        // section survives the restored state.
        MainActivity main = current.recreate().get(); // the phone turned
        current.pause().resume();
        assertEquals(Ammunition, main.getCurrentSection());
        assertEquals("Ammunition", main.getActionBar().getTitle());
    }

    @Test
    public void eachRememberedCategoryReopensItsScreen() {
        login(() -> { });
        // Each pair holds a stored category and what start() should lead to. Item categories lead
        // to an editor with "id-" plus the category as the record id. Preferences and
        // DatabaseUtilities lead to a screen class, and the list categories and None lead to a
        // section title.
        Object[][] categories = {{"GunItem", NewEditGunActivity.class}, {"AmmoItem", NewEditAmmoActivity.class},
                {"PermitItem", PermitEditActivity.class}, {"RangeItem", NewEditRangeSessionActivity.class},
                {"Preferences", PrefActivity.class}, {"DatabaseUtilities", UtilityActivity.class},
                {"RangeList", "Range Sessions"}, {"PermitList", "Permits & Memberships"}, {"InfoPage", "Information"}, {"None", "Guns"}};
        for (Object[] c : categories) {
            leave();
            // Writing the preferences before start() means the new screen reads them when it is
            // created.
            pref("continue_where_left_off_category", (String) c[0]);
            pref("continue_where_left_off_value", "id-" + c[0]);
            MainActivity main = start();
            // String targets are checked first, so None is compared with the Guns title.
            if (c[1] instanceof String) assertEquals(c[1], main.getActionBar().getTitle());
            else if (c[0].toString().endsWith("Item")) assertStarted((Class<?>) c[1], "id-" + c[0], started(main));
            else assertEquals(((Class<?>) c[1]).getName(), started(main).getComponent().getClassName());
        }
    }

    @Test
    public void ordersReversalsAndFiltersAreKeptForTheNextVisitAndDeleteAllTakesOnlyTheListed() {
        MainActivity main = login(() -> {
            twoOfEach();
            // The ammo price prompt is turned off for this test.
            pref("prompt_for_ammo_price_preference", false);
        });
        // Each entry holds the section, the sort label, Reverse, and how the first row must begin.
        // Sorting gives 500 rounds of 22LR before 50 of 9mm, Kydex before Vortex, Outdoor first
        // once reversed, and the 2027 Ohio permit before the 2030 one.
        Object[][] sorts = {{Ammunition, "Count", true, "Caliber 22LR"}, {Accessory, "Name", false, "Holster Name Kydex"},
                {RangeSession, "Name", true, "Sep 13, 2020 Outdoor"}, {Permit, "Expiration", false, "Hunting License"}};
        for (Object[] s : sorts) {
            section(main, (MainActivity.Section) s[0]);
            sortBy(main, (String) s[1], (Boolean) s[2]);
            assertTrue(rows(main).get(0).startsWith((String) s[3]));
        }
        section(main, Ammunition);
        select(main.findViewById(R.id.filter_caliber), "22LR");
        // With the 22LR filter on, the test expects the total cost to be hidden.
        assertEquals(View.GONE, main.findViewById(R.id.total_cost).getVisibility());
        section(main, Accessory);
        select(main.findViewById(R.id.filter_accessory), "Scope");
        // Delete All under the Scope filter removes only x1, leaving x2 in the repository.
        menu(main, R.id.action_delete_all_items);
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("x2"), AccessoryRepository.getInstance().listIds(AccessoryRepository.SortOrder.NAME, null, false));
        // A new screen must show each section's remembered order and Reverse setting. The
        // Accessory row check is skipped because its remembered Scope filter now matches nothing.
        main = start();
        for (Object[] s : sorts) {
            section(main, (MainActivity.Section) s[0]);
            menu(main, R.id.action_sort);
            assertEquals(s[2], ((CheckBox) dialog().findViewById(R.id.reverse_box)).isChecked());
            assertEquals(s[1], shadowOf(dialog()).getItems()[dialog().getListView().getCheckedItemPosition()]);
            dialog().dismiss();
            if (s[0] != Accessory) assertTrue(rows(main).get(0).startsWith((String) s[3]));
        }
        // The 22LR caliber filter is remembered too, leaving only a2.
        section(main, Ammunition);
        assertEquals(asList("Caliber 22LR Rounds 500 Cost/Round $0.05 Manufacturer Maker a2"), rows(main));
        section(main, Accessory);
        assertEquals("Scope", ((Spinner) main.findViewById(R.id.filter_accessory)).getSelectedItem().toString());
        assertEquals(0, rows(main).size());
    }
}
