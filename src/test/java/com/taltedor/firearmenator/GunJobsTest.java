/*
 * Drives the gun screens under Robolectric: each test starts from a logged-in main screen, stores
 * guns through GunRepository or fills the editor's fields by view id, then reads the data back
 * through the repository, the main list's RecyclerView or a reopened editor. The open, type and
 * expect helpers take alternating key and value arguments, so one array can both fill a form and
 * check it after reload. Printing is caught by two shadows: CapturedPrint keeps the job name and
 * adapter in static fields, and printedPdf replays one layout and two writes through TextPdf,
 * which emits a text-only PDF built from what each page's canvas drew. The editors save when
 * paused, so tests pause or tear down a controller before checking stored data.
 */
package com.taltedor.firearmenator;

import static com.taltedor.firearmenator.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.*;
import android.print.*;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.taltedor.firearmenator.data.MediaManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import unnamed.*;

/** The gun editor, selling, printing, NFA details and related accessories. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = {GunJobsTest.CapturedPrint.class, GunJobsTest.TextPdf.class})
public class GunJobsTest {
    // Main screen for the current test, rebuilt by login before every test.
    MainActivity main;

    @Before
    public void login() {
        main = openSafeWithoutEditHelp();
        // The captured job name is static and would outlive a test, so it is reset here;
        // unsavedGunIsNotPrinted depends on it staying null when nothing prints.
        CapturedPrint.job = null;
    }

    /** First run, "Open the Safe Now", the editors' first help already seen: the main screen. */
    static MainActivity openSafeWithoutEditHelp() {
        MainActivity main = openSafeNow();
        // Setting the flag in the "helper" preferences with commit, which writes synchronously,
        // means editors opened later in the test find their first help already seen.
        main.getSharedPreferences("helper", Context.MODE_PRIVATE).edit().putBoolean("initialEditHelpShown", true).commit();
        return main;
    }

    @After public void tearDown() throws Exception { TestSupport.dropSingletons(); }

    // Every intent carries an empty CHARACTER extra plus string extras given as alternating key
    // and value; for example open(NewEditGunActivity.class, "ID", id) adds ID=id. An odd number of
    // extras runs past the array's end, and setup takes the activity through to resumed.
    static <T extends Activity> ActivityController<T> open(Class<T> c, String... extras) {
        Intent i = new Intent().putExtra("CHARACTER", "");
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return Robolectric.buildActivity(c, i).setup();
    }

    // Arguments alternate an Integer view id and a String text; any other type throws
    // ClassCastException.
    static void type(AbstractFragmentActivity a, Object... idText) {
        for (int k = 0; k < idText.length; k += 2) a.setTextById((Integer) idText[k], (String) idText[k + 1]);
    }

    // Uses the same id and text layout as type, asserting each view's text equals the given string
    // exactly.
    static void expect(AbstractFragmentActivity a, Object... idText) {
        for (int k = 0; k < idText.length; k += 2) assertEquals(idText[k + 1], a.getTextById((Integer) idText[k]));
    }

    // Saves straight to the repository, bypassing the editor, under a fresh random UUID, and
    // returns that id for opening the editor with the ID extra; fields not passed keep the Gun's
    // defaults.
    static String storeGun(String name, String make, String model, String serial, String caliber) {
        Gun g = new Gun();
        g.setId(UUID.randomUUID().toString());
        g.setName(name);
        g.setManufacturer(make);
        g.setModel(model);
        g.setSerialNumber(serial);
        g.setCaliber(caliber);
        GunRepository.getInstance().save(g);
        return g.getId();
    }

    /** The texts of a list's rows, each row bound as the RecyclerView binds it. */
    static List<String> rows(View root) {
        // Only the first RecyclerView found under root is read.
        RecyclerView rv = all(root, RecyclerView.class).get(0);
        RecyclerView.Adapter a = rv.getAdapter();
        List<String> out = new ArrayList<>();
        for (int p = 0; p < a.getItemCount(); p++) {
            // Rows are not laid out in a test, so each position gets a fresh ViewHolder bound
            // directly; empty TextViews are skipped, so one gun with a name, make and model yields
            // two strings, its name and then "make model".
            RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(p));
            a.bindViewHolder(h, p);
            for (TextView t : all(h.itemView, TextView.class)) if (t.getText().length() > 0) out.add(t.getText().toString());
        }
        return out;
    }

    static List<String> items(View adapterView) {
        // Spinners and list views are AdapterViews, while an AutoCompleteTextView's suggestions
        // come from its own adapter; any other view type throws ClassCastException.
        Adapter a = adapterView instanceof AdapterView ? ((AdapterView<?>) adapterView).getAdapter()
                : ((AutoCompleteTextView) adapterView).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) out.add(String.valueOf(a.getItem(i)));
        return out;
    }

    @Test
    public void newGunWithEveryFieldIsSavedListedAndReadBack() {
        shadowOf(main).clickMenuItem(R.id.action_new);
        ActivityController<NewEditGunActivity> c = startedScreen(main, NewEditGunActivity.class);
        NewEditGunActivity g = c.get();
        // The same form array is typed in now and expected back after reload, so every field
        // entered is also checked.
        Object[] form = {R.id.name, "Old Faithful", R.id.manufacturer, "Acme", R.id.model, "M1", R.id.serial_number, "SN12345",
                R.id.type, "Rifle", R.id.action, "Bolt", R.id.caliber, ".308", R.id.secondary_caliber, "7.62x51", R.id.finish, "Blued",
                R.id.country_of_manufacture, "USA", R.id.year_of_manufacture_id, "1999", R.id.barrel_length, "22.5", R.id.cost, "800",
                R.id.value, "900", R.id.gun_rounds_fired, "250", R.id.gun_notes, "nice"};
        type(g, form);
        ((Spinner) g.findViewById(R.id.inches_cm_id)).setSelection(1);
        g.setDateMillisById(R.id.date_acquired_id, 1500000000000L);
        g.setDateMillisById(R.id.date_cleaned_id, 1600000000000L);
        // The expected dates are what the editor reports right after being set, not the raw millis
        // passed in.
        long acquired = g.getDateMillisById(R.id.date_acquired_id), cleaned = g.getDateMillisById(R.id.date_cleaned_id);
        // Pausing stores the gun; stop and destroy close this editor, so only the stored copy is
        // read below.
        c.pause().stop().destroy();

        // rows binds whatever the adapter holds, so the fragment is refreshed first to pick up the
        // gun saved on pause.
        main.gunFragment.refresh();
        assertEquals("[Old Faithful, Acme M1]", rows(main.gunFragment.getView()).toString());
        // The gun just saved is the only unsold one, so index 0 reopens it.
        NewEditGunActivity again = open(NewEditGunActivity.class, "ID", GunRepository.getInstance().getUnsoldIds().get(0)).get();
        expect(again, form);
        assertEquals(1, ((Spinner) again.findViewById(R.id.inches_cm_id)).getSelectedItemPosition());
        assertEquals(acquired, again.getDateMillisById(R.id.date_acquired_id));
        assertEquals(cleaned, again.getDateMillisById(R.id.date_cleaned_id));
        // A new gun's suggestions: stored values merged with the built-in ones.
        NewEditGunActivity fresh = open(NewEditGunActivity.class).get();
        // One name comes from the stored gun and the other only from the built-in list, so
        // containsAll checks the merge.
        assertTrue(items(fresh.findViewById(R.id.manufacturer)).containsAll(List.of("Acme", "Beretta")));
        assertTrue(items(fresh.findViewById(R.id.country_of_manufacture)).contains("USA"));
    }

    @Test
    public void blankGunFormSavesNothingAndUnnamedDataIsSavedAsUnnamedGun() {
        // An untouched editor opened and paused must leave the store empty.
        open(NewEditGunActivity.class).pause();
        assertTrue(GunRepository.getInstance().getUnsoldIds().isEmpty());

        ActivityController<NewEditGunActivity> c = open(NewEditGunActivity.class);
        type(c.get(), R.id.caliber, "9mm");
        c.pause();
        // Only the caliber was typed, yet pausing stores a gun whose blank name becomes "Unnamed
        // Gun".
        assertEquals("Unnamed Gun", GunRepository.getInstance().getGun(GunRepository.getInstance().getUnsoldIds().get(0)).getName());
    }

    @Test
    public void knownManufacturerAndModelFillOnlyANewGunsDefaults() {
        NewEditGunActivity g = open(NewEditGunActivity.class).get();
        // A known make and model pair fills action, caliber, type, barrel length and finish, and
        // leaves the unit spinner at position 0.
        type(g, R.id.manufacturer, "GLOCK", R.id.model, "19");
        expect(g, R.id.action, "Striker Fired", R.id.caliber, "9mm", R.id.type, "Pistol", R.id.barrel_length, "4.02", R.id.finish, "Black");
        assertEquals(0, ((Spinner) g.findViewById(R.id.inches_cm_id)).getSelectedItemPosition());
        // A stored gun keeps its values.
        g = open(NewEditGunActivity.class, "ID", storeGun("Mine", "GLOCK", "", "", ".22 LR")).get();
        // The stored gun already has a caliber; typing a known model leaves it unchanged.
        type(g, R.id.model, "19");
        assertEquals(".22 LR", g.getTextById(R.id.caliber));
    }

    @Test
    public void serialOfAnotherGunWarnsAndClearEmptiesIt() {
        String other = storeGun("Other", "Acme", "M1", "ABC123", "");
        NewEditGunActivity g = open(NewEditGunActivity.class).get();
        type(g, R.id.serial_number, "ABC123");
        // Typing a six-character serial that another gun holds opens this dialog, whose title is a
        // custom TextView read through the shadow.
        AlertDialog d = dialog();
        assertEquals("This serial number is already associated with a Gun.",
                ((TextView) shadowOf(d).getCustomTitleView()).getText().toString());
        // The neutral button empties the field; idle runs the posted work before the field is
        // checked.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("", g.getTextById(R.id.serial_number));

        // The gun's own serial, and serials of four characters or fewer, are not checked.
        NewEditGunActivity own = open(NewEditGunActivity.class, "ID", other).get();
        // Opening the gun that owns the serial keeps it in the field rather than clearing it.
        assertEquals("ABC123", own.getTextById(R.id.serial_number));
        // Types into the first editor again: "ABC1" has four characters, so no new dialog appears
        // and the latest dialog is still d.
        type(g, R.id.serial_number, "ABC1");
        assertSame(d, dialog());
    }

    @Test
    public void editorShowsRoundsOfBothCalibers() {
        // The two 9mm lots sum to 150 for the primary caliber; the single .380 lot gives 20 for
        // the secondary one.
        AmmoAccessoryJobsTest.storeAmmo("9mm", 100, 0, 1);
        AmmoAccessoryJobsTest.storeAmmo("9mm", 50, 0, 1);
        AmmoAccessoryJobsTest.storeAmmo(".380", 20, 0, 1);
        String id = storeGun("Pair", "Acme", "M1", "", "9mm");
        Gun gun = GunRepository.getInstance().getGun(id);
        // The secondary caliber is set afterwards because storeGun takes only one caliber.
        gun.setSecondaryCaliber(".380");
        GunRepository.getInstance().save(gun);
        NewEditGunActivity g = open(NewEditGunActivity.class, "ID", id).get();
        expect(g, R.id.gun_rounds_available, "150", R.id.gun_rounds_available_additional, "20");
    }

    /** Opens the sale screen from the gun editor's menu, fills it and answers the editor with its result. */
    static void sell(ActivityController<NewEditGunActivity> c, int action) {
        // The sale screen is started for a result, and the editor is paused while that screen is
        // in front.
        shadowOf(c.get()).clickMenuItem(R.id.action_sell);
        Intent intent = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        c.pause();
        // Built from the exact intent the editor started, so it carries whatever the editor
        // passed.
        SellGunActivity s = Robolectric.buildActivity(SellGunActivity.class, intent).setup().get();
        type(s, R.id.seller_name, "Sam", R.id.buyer_name, "Pat", R.id.seller_id_kind, "License", R.id.seller_id_value, "L-1", R.id.buyer_id_kind, "Passport", R.id.buyer_id_value, "P-9", R.id.sold_price, "450", R.id.sell_gun_notes, "cash");
        s.setDateMillisById(R.id.date_sold_id, 1700000000000L);
        // action is the sale screen's menu item, done or print bill of sale; either one must
        // finish that screen.
        shadowOf(s).clickMenuItem(action);
        assertTrue(s.isFinishing());
        // The sale screen's result code and intent are handed back to the editor as its activity
        // result, then the editor is resumed.
        shadowOf(c.get()).receiveResult(intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        c.resume();
    }

    @Test
    public void sellRecordsTheSaleAndMarkUnsoldClearsIt() {
        String id = storeGun("Sold One", "Acme", "M1", "SN1", ".308");
        ActivityController<NewEditGunActivity> c = open(NewEditGunActivity.class, "ID", id);
        sell(c, R.id.action_done);
        // Pausing after the sale saves what the editor received from the sale screen.
        c.pause();
        Gun gun = GunRepository.getInstance().getGun(id);
        assertTrue(gun.isSold());
        assertEquals("450", gun.getSalePrice());
        assertEquals("cash", gun.getSaleNotes());
        // Seller and buyer are stored as identification records that the gun refers to by id.
        assertEquals("Sam", IdentificationStore.loadById(gun.getSellerId()).getName());
        assertEquals("P-9", IdentificationStore.loadById(gun.getBuyerId()).getIdValue());
        main.gunFragment.refresh();
        // Two rows are the single sold gun's name and make/model line, still listed until sold
        // guns are hidden.
        assertEquals(2, rows(main.gunFragment.getView()).size());
        // The only gun is sold, so hiding sold guns empties the list.
        shadowOf(main).clickMenuItem(R.id.action_hide_sold_guns);
        assertEquals(0, rows(main.gunFragment.getView()).size());

        // A known person's name fills their ID kind and value on the next sale.
        SellGunActivity next = open(SellGunActivity.class, "GUN_ID", storeGun("Next", "Acme", "M2", "", "")).get();
        // A lower-case known name is corrected to the stored case and fills that person's ID kind
        // and value from the earlier sale.
        type(next, R.id.seller_name, "sam");
        expect(next, R.id.seller_name, "Sam", R.id.seller_id_kind, "License", R.id.seller_id_value, "L-1");
        type(next, R.id.buyer_id_kind, "Passport", R.id.buyer_name, "pat"); // the kind already typed
        expect(next, R.id.buyer_name, "Pat", R.id.buyer_id_value, "P-9");

        // The first editor is resumed to use its menu again; mark unsold clears the sale and the
        // pause stores that.
        c.resume();
        shadowOf(c.get()).clickMenuItem(R.id.action_mark_unsold);
        c.pause();
        gun = GunRepository.getInstance().getGun(id);
        assertFalse(gun.isSold());
        assertEquals("", gun.getSalePrice());
    }

    /** Lays out and writes the captured print job as the print framework does; returns the PDF text. */
    static String printedPdf() throws IOException {
        // Letter size at 300 dpi with no margins gives the layout a fixed page geometry.
        PrintAttributes attrs = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        // The layout callback is an empty subclass because only the written output is checked.
        CapturedPrint.adapter.onLayout(null, attrs, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
        }, new Bundle());
        String pdf = null;
        for (int write = 0; write < 2; write++) { // preview, then print: two writes after the one layout
            File out = File.createTempFile("print", ".pdf");
            // Each write goes to a new temp file, so the text returned comes from the second write
            // alone.
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE);
            // The one-element array lets the anonymous callback record completion; the assertion
            // right after onWrite needs the adapter to finish synchronously.
            boolean[] finished = {false};
            CapturedPrint.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override public void onWriteFinished(PageRange[] pages) { finished[0] = true; }
                    });
            assertTrue(finished[0]); // (fd is left open: closing it needs java.io opened to Robolectric)
            pdf = new String(Files.readAllBytes(out.toPath()), "UTF-8");
            // Splitting on "/Type /Page" with limit -1 keeps trailing pieces, so pieces minus one
            // is the number of page markers TextPdf wrote, which must be exactly one.
            assertEquals(1, pdf.split("/Type /Page\\b", -1).length - 1);
        }
        return pdf;
    }

    @Test
    public void billOfSalePrintsOnePageWithTheSale() throws IOException {
        String id = storeGun("Bill", "Acme", "M1", "SN12345", ".308");
        ActivityController<NewEditGunActivity> c = open(NewEditGunActivity.class, "ID", id);
        sell(c, R.id.action_print_bill_of_sale);
        // The job name shows the print was started by the sale screen's print action.
        assertEquals("Sell Gun", CapturedPrint.job);
        c.pause(); // the print dialog covers the editor, which saves the sale
        String pdf = printedPdf();
        String date = date(1700000000000L);
        // Each expected string is in parentheses because TextPdf writes every drawn text as
        // "(text) Tj"; the ID lines show the kind in parentheses, three spaces, then the value.
        for (String s : new String[]{"FIREARM BILL OF SALE", "(" + date + ")", "(Acme)", "(M1)", "(SN12345)", "($450.00)",
                "(Sam)", "((License)   L-1)", "(Pat)", "((Passport)   P-9)"})
            assertTrue(s, pdf.contains(s));
        Gun gun = GunRepository.getInstance().getGun(id);
        // The same captured adapter is laid out and written again after the stored serial is
        // cleared.
        gun.setSerialNumber("");
        GunRepository.getInstance().save(gun);
        assertTrue(printedPdf().contains("($450.00)")); // the price does not hang on the serial
    }

    @Test
    public void createPdfPrintsTheGunsDetailsWithItsPhotos() throws IOException {
        String id = storeGun("Details", "Acme", "M1", "SN777", ".308");
        // A blank 400 by 300 bitmap stored under "guns" and the gun's id gives the details page a
        // photo, which brings the IMAGES heading.
        MediaManager.getInstance().addImage("guns", id, Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        NewEditGunActivity g = open(NewEditGunActivity.class, "ID", id).get();
        shadowOf(g).clickMenuItem(R.id.action_pdf);
        assertEquals("Gun Details", CapturedPrint.job);
        String pdf = printedPdf();
        for (String s : new String[]{"(FIREARM DETAILS)", "(Details)", "(SN777)", "(.308)", "(IMAGES)"})
            assertTrue(s, pdf.contains(s));
    }

    @Test
    public void unsavedGunIsNotPrinted() {
        NewEditGunActivity g = open(NewEditGunActivity.class).get();
        shadowOf(g).clickMenuItem(R.id.action_pdf);
        // A new gun was never saved, so no job is captured and a toast explains why.
        assertNull(CapturedPrint.job);
        assertEquals("Cannot print gun. Either gun does not exist or must be saved first.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nfaDetailsAreStoredForTheGun() {
        String id = storeGun("Can", "Acme", "S1", "", "");
        NewEditGunActivity g = open(NewEditGunActivity.class, "ID", id).get();
        shadowOf(g).clickMenuItem(R.id.action_edit_nfa_details);
        // The NFA screen is started for a result; its intent is kept to reopen the same record
        // below.
        Intent nfa = shadowOf(g).getNextStartedActivityForResult().intent;
        ActivityController<NFAActivity> c = Robolectric.buildActivity(NFAActivity.class, nfa).setup();
        type(c.get(), R.id.stamp_id, "STAMP-42");
        c.get().setDateMillisById(R.id.date_acquired, 1650000000000L);
        long date = c.get().getDateMillisById(R.id.date_acquired);
        // Tearing down the NFA screen stores the stamp and date, which a second screen built from
        // the same intent reads back.
        c.pause().stop().destroy();

        NFAActivity again = Robolectric.buildActivity(NFAActivity.class, nfa).setup().get();
        expect(again, R.id.stamp_id, "STAMP-42");
        assertEquals(date, again.getDateMillisById(R.id.date_acquired));
    }

    @Test
    public void accessoryLinkedToAGunShowsOnBothEditorsAndRemoveUnlinks() {
        String gunId = storeGun("Carbine", "Acme", "C1", "", "");
        ActivityController<NewEditAccessoryActivity> c = open(NewEditAccessoryActivity.class);
        NewEditAccessoryActivity a = c.get();
        type(a, R.id.accessory_name, "Red Dot");
        // addRelatedGun is called directly with a null view, and item 0 of the chooser dialog, the
        // only stored gun, is linked.
        a.addRelatedGun(null);
        shadowOf(dialog()).clickOnItem(0);
        // The accessory's id is read before teardown so the accessory can be reopened by ID.
        String accessoryId = a.getCurrentItemId();
        c.pause().stop().destroy();

        LinearLayout related = open(NewEditGunActivity.class, "ID", gunId).get().findViewById(R.id.related_accessories_Layout);
        // The gun editor lists the linked accessory as a button whose text is the accessory's
        // name.
        assertEquals("Red Dot", ((Button) related.getChildAt(0)).getText().toString());

        c = open(NewEditAccessoryActivity.class, "ID", accessoryId);
        LinearLayout guns = c.get().findViewById(R.id.related_guns_Layout);
        Button gunButton = all(guns, Button.class).get(0);
        assertEquals("Carbine", gunButton.getText().toString());
        // Clicking the gun's button opens a popup whose remove item is fed straight to its click
        // listener through the shadow.
        gunButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.related_gun_remove));
        // Pausing saves the accessory without the link, leaving no accessory for the gun.
        c.pause();
        assertTrue(AccessoryRepository.getInstance().getByGunId(gunId).isEmpty());
    }

    /** Robolectric's PrintManager has no print service: the job's name and adapter are kept. */
    @Implements(PrintManager.class)
    public static class CapturedPrint {
        /**
         * Static, so the test can read what the shadow received; login resets it.
         */
        static String job;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            job = name;
            adapter = documentAdapter;
            return null;
        }
    }

    /** Robolectric has no PDF backend: this one writes each page with the text its canvas drew. */
    @Implements(PdfDocument.class)
    public static class TextPdf {
        @RealObject
        PdfDocument real;
        /**
         * Canvas of each page started, in order; nativeWriteTo turns each into one page entry.
         */
        final List<Canvas> pages = new ArrayList<>();

        /**
         * A nonzero document handle; the finish and close natives below do nothing.
         */
        @Implementation protected long nativeCreateDocument() { return 1; }
        @Implementation protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) {
            return new Canvas().getNativeCanvasWrapper(); // a handle the legacy canvas registry knows
        }
        @Implementation protected void nativeFinishPage(long doc) { }
        @Implementation protected void nativeClose(long doc) { }

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            // The reflector calls PdfDocument's own startPage past this shadow, so its bookkeeping
            // still runs, and the page's canvas is kept for its drawn text.
            PdfDocument.Page page = reflector(PdfReflector.class, real).startPage(info);
            pages.add(page.getCanvas());
            return page;
        }

        @Implementation
        protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
            // Writes a PDF header, one "<< /Type /Page >>" line per started page and a "(text) Tj"
            // line per string drawn on it in draw order, then an end marker; the chunk buffer is
            // not used.
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
            for (Canvas c : pages) {
                pdf.append("<< /Type /Page >>\n");
                ShadowCanvas s = shadowOf(c);
                for (int i = 0; i < s.getTextHistoryCount(); i++) pdf.append('(').append(s.getDrawnTextEvent(i).text).append(") Tj\n");
            }
            out.write(pdf.append("%%EOF\n").toString().getBytes("UTF-8"));
        }
    }

    // The @Direct method reaches the real startPage, which the TextPdf shadow overrides.
    @ForType(PdfDocument.class)
    interface PdfReflector {
        @Direct
        PdfDocument.Page startPage(PdfDocument.PageInfo info);
    }
}
