/*
 * Robolectric tests that drive the app's range sessions, targets and photo analysis through menu
 * clicks, dialog buttons, typed text and spinner choices, as a user would. Each test reaches the
 * main screen through the first-run "Open the Safe Now" path. Every later screen is built by hand
 * from the intent the screen before it recorded, with startedScreen. Editors are paused, stopped
 * and destroyed before the tests read the repositories and stores. The helpers lay the decor view
 * out at a fixed 1080x1920 before reading views, so list rows are bound and spinner listeners have
 * run.
 */
package com.taltedor.firearmenator;

import static com.taltedor.firearmenator.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.Target.ShotFeedback.*;

import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.taltedor.firearmenator.data.MediaManager;

import org.junit.*;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

import unnamed.*;

/** Range sessions, targets and target analysis, as a user runs them (the helpers serve PermitJobsTest too). */
@RunWith(RobolectricTestRunner.class)
public class RangeJobsTest {

    /**
     * With this rule, spinners report a selection only at the next layout, which is why select()
     * runs texts(a, 0) after setSelection.
     */
    @Rule public final TestRule spinners = realSpinners();

    @After
    public void tearDown() throws Exception {
        // Without this reset, singletons and windows left open by one test would carry into the
        // next, and so would the fake media store's static file map.
        TestSupport.dropSingletons();
        PhotosTest.FakeMediaStore.files.clear();
    }

    /** First run, "Open the Safe Now": the main screen's controller. */
    static ActivityController<MainActivity> openMain() {
        // setup() takes the main screen through create, start and resume, using the intent the
        // login produced after the first-run dialog.
        return Robolectric.buildActivity(MainActivity.class, openSafeNowIntent()).setup();
    }

    /** Opens the drawer's section, then New. */
    static void newIn(MainActivity main, MainActivity.Section section) {
        // Which editor New starts depends on the section, since the menu item is handled by
        // whatever section the drawer opened.
        section(main, section);
        menu(main, R.id.action_new);
    }

    /** After a layout pass and its callbacks: the texts of the views with this id (0: of all), in layout order. */
    static List<String> texts(Activity activity, int id) {
        // The first idle lets posted adapter updates land, and the exact measure gives the
        // RecyclerView room to bind its rows. The second idle runs what layout posts, such as
        // spinner selection callbacks. Results come back depth-first from all(), so an id that
        // repeats in rows yields one text per row.
        idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        idle();
        List<String> out = new ArrayList<>();
        // An id of 0 matches every TextView, so texts(a, 0) is used purely to force a layout pass.
        for (TextView t : all(root, TextView.class)) if (id == 0 || t.getId() == id) out.add(t.getText().toString());
        return out;
    }

    static void menu(Activity a, int itemId) {
        // The shadow calls the activity's options-item handling directly with this id, so nothing
        // opens an actual menu.
        shadowOf(a).clickMenuItem(itemId);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Types the date into the date field (an include of date_field) with this id. */
    static void typeDate(Activity a, int fieldId, long millis) {
        ((TextView) a.findViewById(fieldId).findViewById(R.id.date_acquired)).setText(date(millis));
    }

    /** The list row holding the first view with this id. */
    static View row(Activity a, int id) {
        // The layout pass comes first, so that the rows exist and findViewById can find the id
        // inside one.
        texts(a, id);
        View v = a.findViewById(id);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        // This returns the item view directly under the RecyclerView, the one whose click opens
        // the entry. The loop expects the view to sit inside a RecyclerView.
        return v;
    }

    static void select(Activity a, int spinnerId, int position) {
        ((Spinner) a.findViewById(spinnerId)).setSelection(position);
        // This layout pass is what delivers onItemSelected under the real-spinner rule.
        texts(a, 0);
    }

    static Object selected(Activity a, int spinnerId) {
        // This returns the adapter's own object, which callers cast to Gun or Ammo or compare with
        // enum constants.
        return ((Spinner) a.findViewById(spinnerId)).getSelectedItem();
    }

    static ActivityController<NewEditRangeSessionActivity> newSession(ActivityController<MainActivity> main) {
        newIn(main.get(), MainActivity.Section.RangeSession);
        return startedScreen(main.get(), NewEditRangeSessionActivity.class);
    }

    @Test
    public void rangeSessionIsSavedListedOfferedAndReopenedWithItsTargets() {
        ActivityController<MainActivity> main = openMain();
        ActivityController<NewEditRangeSessionActivity> editor = newSession(main);
        NewEditRangeSessionActivity e = editor.get();
        type(e, R.id.name, "Oak Ridge");
        typeDate(e, R.id.date_acquired_id, 1700000000000L);
        type(e, R.id.notes, "windy");
        // Nothing presses Save: tearing the editor down is what stores the session before the list
        // is checked.
        editor.pause().stop().destroy();

        // Pausing and resuming the main screen makes it reload its list, so the new session shows
        // up.
        main.pause().resume();
        assertEquals(List.of("Oak Ridge"), texts(main.get(), R.id.range_name));
        assertEquals(List.of(date(1700000000000L)), texts(main.get(), R.id.date));
        // The main screen is still on the range-session section, so New opens another session
        // editor, and its name suggestions end with the stored name.
        menu(main.get(), R.id.action_new);
        ListAdapter names = ((AutoCompleteTextView) startedScreen(main.get(), NewEditRangeSessionActivity.class).get().findViewById(R.id.name)).getAdapter();
        assertEquals("Oak Ridge", names.getItem(names.getCount() - 1));

        // Clicking the row starts the editor for a result, and its intent carries the session's ID
        // extra, which the target below reuses as its range id.
        row(main.get(), R.id.range_name).performClick();
        Intent reopen = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        Target target = new Target(); // a target of this session, stored
        target.setId("t1");
        target.setRangeId(reopen.getStringExtra("ID"));
        target.setScore(45);
        target.setMaxScore(50);
        target.setDistanceUnits(Target.DistanceUnit.FEET);
        target.setHand(Target.Hand.RIGHT);
        target.setFeedback(BLANK);
        // The target is stored straight through the repository, so reopening must list it, showing
        // its score as "45/50".
        TargetRepository.getInstance().save(target, false, false);
        NewEditRangeSessionActivity again = Robolectric.buildActivity(NewEditRangeSessionActivity.class, reopen).setup().get();
        assertEquals(List.of("Oak Ridge", "windy", date(1700000000000L), "45/50"), List.of(text(again, R.id.name),
                text(again, R.id.notes), texts(again, R.id.date_acquired).get(0), texts(again, R.id.score).get(0)));
    }

    @Test
    public void targetWithoutPhotoIsSavedUnderItsSessionAndMovesAmmoAndGunRounds() {
        ActivityController<MainActivity> main = openMain();
        Gun gun = new Gun();
        gun.setId("g1");
        gun.setName("Glock 19");
        gun.setCaliber("9mm");
        // Starting values: the gun at 100 rounds fired and each ammo at 50. The ".45 ACP" ammo is
        // there to check that the editor leaves it out.
        gun.setRoundsFired(100);
        GunRepository.getInstance().save(gun);
        for (String caliber : new String[]{"9mm", ".45 ACP"}) {
            Ammo ammo = new Ammo();
            ammo.setId(caliber);
            ammo.setCaliber(caliber);
            ammo.setQuantity(50);
            AmmoStore.getInstance().save(ammo);
        }
        // These two preferences turn on the ammo decrement and the gun's rounds-fired increment
        // that the target save applies.
        prefs().edit().putBoolean("ammo_decremenent_preference", true)
                .putBoolean("gun_increment_rounds_fired_preference", true).commit();

        ActivityController<NewEditRangeSessionActivity> session = newSession(main);
        menu(session.get(), R.id.action_new);
        // New in a session asks about a photo first; the neutral button goes on without one.
        press(DialogInterface.BUTTON_NEUTRAL); // No photo
        ActivityController<NewEditTargetActivity> editor = startedScreen(session.get(), NewEditTargetActivity.class);
        NewEditTargetActivity t = editor.get();
        texts(t, 0);
        assertEquals("g1", ((Gun) selected(t, R.id.gun)).getId());
        // The ammo spinner holds only two entries, the blank one and the 9mm ammo that matches the
        // gun, so the ".45 ACP" entry is filtered out.
        assertEquals(2, ((Spinner) t.findViewById(R.id.ammunition_used)).getCount()); // blank and the gun's caliber
        select(t, R.id.ammunition_used, 1);
        type(t, R.id.distance, "25");
        // These spinners list the enum values in declaration order, so each ordinal doubles as a
        // position.
        select(t, R.id.feet_meters_id, Target.DistanceUnit.METERS.ordinal());
        select(t, R.id.hand_used, Target.Hand.LEFT.ordinal());
        type(t, R.id.score, "45");
        type(t, R.id.max_score, "50");
        type(t, R.id.rounds_fired, "12");
        select(t, R.id.analysis_result, HEELING.ordinal());
        type(t, R.id.target_notes, "windy");
        editor.pause().stop().destroy();

        // 12 rounds fired takes the 9mm ammo from 50 to 38 and the gun from 100 to 112.
        assertEquals(38, AmmoStore.getInstance().findById("9mm").getQuantity());
        assertEquals(112, GunRepository.getInstance().getGun("g1").getRoundsFired());
        session.pause().resume();
        // The target's row in the session's list reopens it in the editor, which must restore
        // every field.
        row(session.get(), R.id.score).performClick();
        NewEditTargetActivity again = startedScreen(session.get(), NewEditTargetActivity.class).get();
        assertEquals(List.of("g1", "9mm", "25", "45", "50", "12", "windy", Target.DistanceUnit.METERS, Target.Hand.LEFT, HEELING),
                List.of(((Gun) selected(again, R.id.gun)).getId(), ((Ammo) selected(again, R.id.ammunition_used)).getId(),
                        text(again, R.id.distance), text(again, R.id.score), text(again, R.id.max_score), text(again, R.id.rounds_fired),
                        text(again, R.id.target_notes), selected(again, R.id.feet_meters_id), selected(again, R.id.hand_used),
                        selected(again, R.id.analysis_result)));
    }

    /** A finger touching the target image. */
    static void tap(Activity a, int x, int y) {
        // One ACTION_DOWN at view coordinates, with no matching up event. The analysis view takes
        // the first touch as the bullseye and each later touch as a hole.
        a.findViewById(R.id.target_analysis_view_target).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** The range editor's New target, Choose photo, answered with a picture: the analysis screen, laid out. */
    static NewTargetAnalysisActivity analyzeNewPhoto(NewEditRangeSessionActivity session) throws Exception {
        // The picture is 800x800, and the fake provider is registered under the "media" authority
        // so the app can read the uri it gets back.
        Uri picture = PhotosTest.photo(800, 800);
        Robolectric.setupContentProvider(PhotosTest.FakeMediaStore.class, "media");
        menu(session, R.id.action_new);
        // The negative button is "Choose photo". It starts a picker for a result, which is
        // answered below with the picture, as a gallery would.
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent pick = shadowOf(session).getNextStartedActivityForResult().intent;
        shadowOf(session).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        NewTargetAnalysisActivity analysis = startedScreen(session, NewTargetAnalysisActivity.class).get();
        // The layout gives the target image its size before any taps land on it.
        texts(analysis, 0);
        return analysis;
    }

    @Test
    public void targetAnalysisOfAChosenPhotoStoresTheGroupAndOpensTheEditor() throws Exception {
        NewEditRangeSessionActivity session = newSession(openMain()).get();
        NewTargetAnalysisActivity analysis = analyzeNewPhoto(session);
        tap(analysis, 520, 500); // the bullseye, then the holes: the group sits low, a little left
        tap(analysis, 490, 590);
        tap(analysis, 510, 610);
        tap(analysis, 500, 600);
        menu(analysis, R.id.action_analyze_target);
        // From the holes (490,590), (510,610) and (500,600): the mean is (500,600), and the x
        // deviations are -10, 10 and 0. sqrt(200/3) ≈ 8.16 is stored as 8. The group is 100 below
        // and 20 left of the bullseye at (520,500).
        assertEquals(8, analysis.stdDeviation.x);
        assertEquals(new Point(500, 600), analysis.groupingCenter);
        menu(analysis, R.id.action_store_analysis);

        NewEditTargetActivity editor = startedScreen(analysis, NewEditTargetActivity.class).get();
        // One round counts for each hole touched, which gives 3 here.
        assertEquals("3", text(editor, R.id.rounds_fired));
        assertEquals(BREAKING_WRIST_DOWN_OR_DROOPING_HEAD, selected(editor, R.id.analysis_result));
        // Two images are stored under the new target's id in the target table.
        assertEquals(2, MediaManager.getInstance().listImageIds("target_table", editor.getCurrentItemId()).length);
        assertEquals(session.getCurrentItemId(), editor.getIntent().getStringExtra("RANGE_ID"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a device's decoder: bytes that are no image give no bitmap
    public void storedTargetImageThatDoesNotDecodeClosesTheAnalysis() {
        openMain();
        MediaManager.getInstance().addImage("target_table", "t1", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        // The stored bitmap's bytes are replaced with three bytes and its length updated, so
        // decoding returns no bitmap under native graphics.
        GunDatabase.getInstance().openWritable().execSQL("UPDATE media SET media = ?, media_length = 3 WHERE foreign_id = ?", new Object[]{new byte[]{1, 2, 3}, "t1"});
        NewTargetAnalysisActivity analysis = Robolectric.buildActivity(NewTargetAnalysisActivity.class,
                new Intent().putExtra("RANGE_ID", "r").putExtra("ID", "t1")).setup().get();
        // When the image fails to load, the screen finishes itself and shows a toast instead of
        // the analysis.
        assertTrue(analysis.isFinishing());
        assertEquals("There was an error loading image. Images must be local images.", ShadowToast.getTextOfLatestToast());
    }

    /** The result a new target's editor preselects for the analysis handed to it (bullseye x, group x, spread). */
    static Object resultFor(int bullseyeX, int groupX, int spread) {
        // The extras are the ones the analysis hands on. y stays at 500 throughout, so only the
        // horizontal offset and the spread choose the result.
        Intent analysis = new Intent().putExtra("RANGE_ID", "r").putExtra("ID", UUID.randomUUID().toString())
                .putExtra("CENTERX", bullseyeX).putExtra("CENTERY", 500).putExtra("STDX", spread).putExtra("STDY", spread)
                .putExtra("GROUPINGCENTERX", groupX).putExtra("GROUPINGCENTERY", 500);
        NewEditTargetActivity editor = Robolectric.buildActivity(NewEditTargetActivity.class, analysis).setup().get();
        texts(editor, 0);
        return selected(editor, R.id.analysis_result);
    }

    @Test
    public void targetResultIsPerfectPrettyGoodOrTheDirectionBandForTheShootingHand() {
        // The main screen is opened so that the app and its stores are set up before the editors
        // below are built.
        ActivityController<MainActivity> main = openMain();
        // Group on the bullseye with spread 10 gives PERFECT; spread 30, or a group 30 to the
        // right, gives PRETTY_GOOD; a group 100 to the right falls in a direction band.
        assertEquals(PERFECT, resultFor(500, 500, 10));
        assertEquals(PRETTY_GOOD, resultFor(500, 500, 30)); // on the bullseye but spread wide
        assertEquals(PRETTY_GOOD, resultFor(500, 530, 10));
        assertEquals(THUMBING_OR_TOO_MUCH_TRIGGER_FINGER, resultFor(500, 600, 10)); // the group right of the bullseye
        prefs().edit().putBoolean("hand_preference", true).commit();
        // Setting hand_preference flips the same 100-pixel offset into the other band.
        assertEquals(TOO_LITTLE_TRIGGER_FINGER, resultFor(500, 600, 10)); // mirrored for the left hand
    }

    @Test
    public void analysisNeedsACenterAndHolesAndClearStartsOver() throws Exception {
        NewTargetAnalysisActivity analysis = analyzeNewPhoto(newSession(openMain()).get());
        menu(analysis, R.id.action_analyze_target);
        // Analyzing with no touches is refused with a toast. The first tap then becomes the
        // center, and a second refusal asks for holes.
        assertEquals("You must select the center before analyzing.", ShadowToast.getTextOfLatestToast());
        tap(analysis, 100, 100);
        menu(analysis, R.id.action_analyze_target);
        assertEquals("You must touch the holes made on the target.", ShadowToast.getTextOfLatestToast());
        tap(analysis, 120, 130);
        tap(analysis, 140, 150);
        menu(analysis, R.id.action_analyze_target);
        // After an analysis, clear drops the center, the holes and the results.
        menu(analysis, R.id.action_clear_target);
        menu(analysis, R.id.action_store_analysis);
        NewEditTargetActivity editor = startedScreen(analysis, NewEditTargetActivity.class).get();
        // Storing after a clear sends no statistics, so the editor starts with 0 rounds, a blank
        // result and no STDX extra.
        assertEquals("0", text(editor, R.id.rounds_fired));
        assertEquals(BLANK, selected(editor, R.id.analysis_result));
        assertFalse(editor.getIntent().hasExtra("STDX"));
    }
}
