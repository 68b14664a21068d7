/*
 * Exercises the main screen's information totals, the preferences screen, the about screen, help
 * dialogs and the two startup prompts. Each test calls login with a Runnable that seeds the stores
 * through gun, target and the ammo and permit helpers, then moves around with section, menu and
 * idle, reading views by id, started intents and Robolectric's shown dialogs. freeEditionAnd wraps
 * a seeding Runnable so that the free package is installed before the data is stored. tearDown
 * drops the shared singletons after each test.
 */
package com.taltedor.firearmenator;

import static com.taltedor.firearmenator.MainScreenTest.*;
import static com.taltedor.firearmenator.TestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.*;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import unnamed.*;

/** The information page, preferences, about, help and the two prompts of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class InfoPrefsHelpTest {

    /**
     * One day in milliseconds, used to date targets a number of days back from now.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    @After
    public void tearDown() throws Exception {
        TestSupport.dropSingletons();
    }

    static void gun(String id, String name, String cost, String value, boolean sold, long cleaned, long bought) {
        Gun g = new Gun();
        g.setId(id); g.setName(name); g.setCost(cost); g.setSold(sold);
        // A sold gun's value argument becomes its sale price and an unsold gun's becomes its
        // current value, so the totals split cost and value by sold state.
        if (sold) g.setSalePrice(value); else g.setValue(value);
        g.setDateCleaned(cleaned); g.setDateAcquired(bought);
        GunRepository.getInstance().save(g);
    }

    static void target(String id, String gun, long daysAgo, int rounds) {
        Target t = new Target();
        // Dated daysAgo days before the current clock, so the past-year count depends on when the
        // test runs; range, units, hand and feedback are fixed.
        t.setId(id); t.setRangeId("r1"); t.setGunId(gun); t.setDate(System.currentTimeMillis() - daysAgo * DAY);
        t.setRoundsFired(rounds); t.setDistanceUnits(Target.DistanceUnit.FEET); t.setHand(Target.Hand.RIGHT);
        t.setFeedback(Target.ShotFeedback.BLANK);
        TargetRepository.getInstance().save(t, false, false);
    }

    static List<String> shownDialogTitles() {
        List<String> titles = new ArrayList<>();
        // Every shown dialog is cast to AlertDialog; any other kind throws ClassCastException.
        for (Dialog d : ShadowDialog.getShownDialogs()) titles.add(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
        return titles;
    }

    @Test
    public void informationPageShowsTotalsFromTheStoredData() {
        MainActivity main = login(() -> {
            gun("g1", "Plinker", "100", "150", false, 1000, 2000);
            gun("g2", "Carry", "200", "250", false, 5000, 9000);
            gun("g3", "Traded", "300", "400", true, 500, 3000);
            ammo("a1", "9mm", 50, 0.25f);
            ammo("a2", "22LR", 500, 0.05f);
            for (String[] x : new String[][]{{"x1", "25.50"}, {"x2", "10"}}) {
                Accessory r = new Accessory();
                r.setId(x[0]);
                r.setValue(Accessory.AccessoryField.Type, "Sling");
                r.setValue(Accessory.AccessoryField.Purchase_Price, x[1]);
                AccessoryRepository.getInstance().save(r);
            }
            target("t1", "g2", 5, 10);
            target("t2", "g2", 30, 20);
            target("t3", "g1", 700, 100); // more than a year ago: not in "rounds past year"
            permit("p1", "Texas", "Carry License", 1900000000000L);
            permit("p2", "Ohio", "Hunting License", 1800000000000L);
        });
        section(main, MainActivity.Section.Information);
        List<String> texts = new ArrayList<>();
        // Expected: 3 guns counting the sold one; unsold cost 100+200 and value 150+250; sold cost
        // 300 and sale 400; the dirty gun is the unsold one cleaned earliest at 1000, passing over
        // the sold gun's 500; the new gun was acquired latest at 9000; the favorite has 100 rounds
        // against 30; ammo 50+500; past-year rounds 10+20; accessories 25.50+10.
        for (int id : new int[]{R.id.total_guns, R.id.total_gun_cost, R.id.total_gun_value, R.id.total_sold_cost, R.id.total_sold_sale,
                R.id.time_database_exported, R.id.dirty_gun, R.id.new_gun, R.id.favorite_gun, R.id.total_ammo,
                R.id.rounds_past_year, R.id.total_accessory_cost}) texts.add(text(main, id));
        assertEquals(asList("3", " $300.00", " $400.00", " $300.00", " $400.00", "Never", "Plinker", "Carry",
                "Plinker", "550", "30", " $35.50"), texts);
        LinearLayout permits = main.findViewById(R.id.permit_layout);
        // Permits are listed soonest expiry first, so p2 comes before p1.
        assertEquals("Next Expiring Permits Ohio\n Hunting License\nExpires: Jan 15, 2027 Texas\n Carry License\nExpires: Mar 17, 2030",
                texts(permits, new StringBuilder()).toString().trim());
        // Tapping the dirty gun's name opens the editor for that gun's id.
        main.findViewById(R.id.dirty_gun).performClick();
        assertStarted(NewEditGunActivity.class, "g1", started(main));
        // Child 2 is the later-expiring permit's entry, so it opens p1.
        permits.getChildAt(2).performClick();
        assertStarted(PermitEditActivity.class, "p1", started(main));
    }

    @Test
    public void anEmptySafeShowsNoneAndOffersANewPermit() {
        MainActivity main = login(() -> { });
        section(main, MainActivity.Section.Information);
        // With no guns the dirty gun stays empty while the favorite shows "None".
        assertEquals(asList("0", "", "None", "0"), asList(text(main, R.id.total_guns), text(main, R.id.dirty_gun),
                text(main, R.id.favorite_gun), text(main, R.id.rounds_past_year)));
        ((LinearLayout) main.findViewById(R.id.permit_layout)).getChildAt(1).performClick();
        assertStarted(PermitEditActivity.class, "", started(main));
    }

    @Test
    public void preferencesShowEverySettingAndTheirSizesApply() {
        MainActivity main = login(() -> gun("g1", "Plinker", "", "", false, 0, 0));
        // Baseline sizes are read first so the assertions can compare after Large is chosen for
        // both.
        int small = AppPreferences.getThemeDimensionPixelSize(main, R.attr.font_small);
        int width = main.findViewById(R.id.rowlayout_gunlist_image).getLayoutParams().width;
        section(main, MainActivity.Section.Preferences);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // current is paused while the preference screen covers the main screen.
        current.pause();
        ActivityController<PrefActivity> prefs = Robolectric.buildActivity(PrefActivity.class, intent).setup();
        PreferenceFragment fragment = (PreferenceFragment) prefs.get().getFragmentManager().findFragmentById(android.R.id.content);
        List<String> keys = new ArrayList<>();
        collect(fragment.getPreferenceScreen(), keys);
        assertEquals(asList("text_size_preference=Medium", "image_size_preference=Medium", "gray_sold_items",
                "currency_preference", "inactivity_lock", "enable_fingerprint_login", "continue_where_left_off_preference",
                "prompt_for_ammo_price_preference", "ammo_decremenent_preference", "gun_increment_rounds_fired_preference",
                "hand_preference", "use_system_camera_preference", "use_permit_alerts_preference",
                "use_export_reminders_alerts_preference", "export_reminder_months", "vibrate_preference",
                "handgunlaw_cache_pdf_days"), keys);
        for (String[] choice : new String[][]{{"text_size_preference", "Large"}, {"image_size_preference", "Large"}}) {
            ListPreference pref = (ListPreference) fragment.findPreference(choice[0]);
            // The change listener is called and the value set only if it accepts, as the list
            // dialog does; the summary then shows the new choice.
            if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, choice[1])) pref.setValue(choice[1]); // as its dialog does
            assertEquals(choice[1], pref.getSummary());
        }
        prefs.pause();
        // The preference screen answers with RESULT_CANCELED, yet the larger font and image sizes
        // must still apply once the main screen resumes.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        current.resume();
        idle();
        assertTrue(AppPreferences.getThemeDimensionPixelSize(main, R.attr.font_small) > small);
        list(main);
        assertTrue(main.findViewById(R.id.rowlayout_gunlist_image).getLayoutParams().width > width);
    }

    /**
     * Walks nested groups depth-first and keeps only leaf preferences in screen order; keys ending
     * in size_preference also carry their summary, e.g. "text_size_preference=Medium".
     */
    static void collect(PreferenceGroup group, List<String> keys) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof PreferenceGroup) collect((PreferenceGroup) p, keys);
            else keys.add(p.getKey() + (p.getKey().endsWith("size_preference") ? "=" + p.getSummary() : ""));
        }
    }

    @Test
    public void aboutShowsTheVersionAndSendsFeedback() {
        MainActivity main = login(() -> { });
        menu(main, R.id.menu_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started(main)).setup().get();
        // App name and version are joined with a space for one comparison.
        assertEquals("Gun Safe 1.0:1", text(about, R.id.about_app_name) + " " + text(about, R.id.about_version));
        about.findViewById(R.id.about_feedback).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent in EXTRA_INTENT, and the mail body reports the edition
        // as not free.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/html", mail.getAction() + " " + mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Is Free: false"));
    }

    @Test
    public void helpShowsTheSectionsOrTheEditorsTextAndTheInitialHelpOnce() {
        MainActivity main = login(() -> { });
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View left = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < 3; i++) { // the user opens and closes the drawer (unanimated here) three times
            drawer.openDrawer(left, false);
            drawer.closeDrawer(left, false);
            idle();
            if (i == 2) break;
            // The first 18 characters are exactly "Once you add items".
            assertEquals("Once you add items", String.valueOf(shadowOf(dialog()).getMessage()).substring(0, 18));
            // The first close's dialog is dismissed without an answer, the second's is
            // acknowledged with the negative button, and after the third close the latest dialog
            // is no longer showing.
            if (i == 0) dialog().dismiss(); // shown again at the next close
            else press(DialogInterface.BUTTON_NEGATIVE); // OK, I Got It!
        }
        assertFalse(dialog().isShowing());

        section(main, MainActivity.Section.Ammunition);
        menu(main, R.id.menu_help);
        // Help follows the current section, so the ammunition section gives its own text.
        assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).startsWith("A list of your ammunition"));
        // The neutral button starts an intent for the online help page.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("https://faq.example/posts/help", started(main).getDataString());
        menu(main, R.id.action_new);
        NewEditAmmoActivity editor = Robolectric.buildActivity(NewEditAmmoActivity.class, started(main)).setup().get();
        // The editor's help is reached by calling onOptionsItemSelected with a fake menu item,
        // giving the editor's own text.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
        assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).startsWith("Enter detailed information about your ammunition"));
    }

    @Test
    public void permitAlertsPromptAsksOnceWhenPermitsAreStored() {
        MainActivity main = login(() -> permit("p1", "Texas", "Carry License", 1900000000000L));
        // A stored permit makes login ask about permit alerts; the positive button enables them.
        assertEquals("Enable Notifications for Expiring Permits?", shadowOf(dialog()).getTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(PermitAlerts.isAlertsEnabled(main));
        // Alerts are switched off again, yet starting once more shows no new dialog, so the prompt
        // is asked only once.
        PermitAlerts.setAlertsEnabled(main, false);
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    static Runnable freeEditionAnd(Runnable data) {
        return () -> {
            PackageInfo free = new PackageInfo();
            free.packageName = "com.taltedor.firearmenator.free";
            // The free package is installed before the seeding Runnable runs.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(free);
            data.run();
        };
    }

    @Test
    public void ratingPromptAsksOnceWithTheFreeEditionInstalled() {
        MainActivity main = login(freeEditionAnd(() -> { }));
        // The rating dialog is found by title among all shown dialogs, as other prompts may also
        // show at login.
        int rating = shownDialogTitles().indexOf("Rate Gun Safe Free");
        ((AlertDialog) ShadowDialog.getShownDialogs().get(rating)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts a store intent for the free edition.
        assertEquals("market://details?id=com.example.inventory.free", started(main).getDataString());
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void noRatingPromptOnceAmmunitionIsStored() {
        login(freeEditionAnd(() -> ammo("a1", "9mm", 50, 0.25f)));
        // With ammunition stored the rating prompt is not shown at all.
        assertFalse(shownDialogTitles().contains("Rate Gun Safe Free"));
    }
}
