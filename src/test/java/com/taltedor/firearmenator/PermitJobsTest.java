/*
 * Drives the permit, state-law and location screens through Robolectric as a user would, checking
 * what ends up in alarms, the job scheduler, notifications, the cache directory and the location
 * store. Permit tests start from openMain and open a new editor through newPermit or savePermit,
 * and rely on pause, stop and destroy of the editor to store the record. State-law tests first
 * call serveLaws, which points the app's laws base URL at a loopback HttpServer that counts every
 * request, so cache hits can be told apart from downloads. The server, the request counter and
 * singletons are per test: tearDown stops the server and drops the singletons.
 */
package com.taltedor.firearmenator;

import static com.taltedor.firearmenator.RangeJobsTest.*;
import static com.taltedor.firearmenator.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.Permit.Period.*;

import android.app.*;
import android.app.job.JobScheduler;
import android.content.*;
import android.view.ViewGroup;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;
import com.taltedor.firearmenator.alert.AlertService;

import org.junit.*;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.*;

/** Permits and their alerts, state laws, locations, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class PermitJobsTest {

    /**
     * Set only by serveLaws, so tests that never serve laws leave it null and tearDown must check
     * before stopping it.
     */
    HttpServer server;
    /**
     * Counts every exchange, 404s included, so a cached view shows up as an unchanged count.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * The body served for the one known path; tests compare the cached file against it as a
     * string.
     */
    static final byte[] PDF = "%PDF-1.4 New York".getBytes();

    @Rule public final TestRule spinners = realSpinners();

    @After
    public void tearDown() throws Exception {
        // A delay of 0 stops at once without waiting for open exchanges.
        if (server != null) server.stop(0);
        TestSupport.dropSingletons();
    }

    /** Serves /New_York.pdf (other paths: 404) on the loopback, counting requests, as the base-URL setting. */
    void serveLaws() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the URL; backlog 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Only the exact path /New_York.pdf is known; a request for /Ohio.pdf gets 404, which
            // the failed-fetch test relies on.
            boolean known = exchange.getRequestURI().getPath().equals("/New_York.pdf");
            // In HttpServer a length of -1 means no body follows, so the 404 carries no content;
            // the 200 declares the exact PDF length.
            exchange.sendResponseHeaders(known ? 200 : 404, known ? PDF.length : -1);
            if (known) exchange.getResponseBody().write(PDF);
            // Closing ends the exchange so the client sees the response complete.
            exchange.close();
        });
        server.start();
        // commit() writes at once, so the app reads this base URL on the very next download.
        prefs().edit()
                .putString("state_laws_base_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
    }

    static File lawsFile(Context context) {
        // Where the downloaded New York PDF is expected in the cache; tests read its bytes and age
        // it with setLastModified.
        return new File(context.getCacheDir(), "state_laws/New_York.pdf");
    }

    /** Waits for the PDF viewer intent the activity starts. */
    static Intent viewed(Activity activity) {
        // The filter skips any other intents the activity started and returns the first
        // ACTION_VIEW one.
        return waitForStarted(activity, i -> Intent.ACTION_VIEW.equals(i.getAction()));
    }

    /** Chooses the state in the shown "Choose a State" list of every state. */
    static void chooseState(String state) {
        // The full list from R.array.states; the dialog must show exactly as many items, and the
        // click uses the state's index in this array, so both orders must match.
        List<String> states = Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.states));
        AlertDialog dialog = dialog();
        assertEquals(states.size(), dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(states.indexOf(state));
    }

    static ActivityController<PermitEditActivity> newPermit(ActivityController<MainActivity> main) {
        // Starts a new permit from the Permit section of the main screen and returns the editor
        // that the main screen launched.
        newIn(main.get(), MainActivity.Section.Permit);
        return startedScreen(main.get(), PermitEditActivity.class);
    }

    /**
     * Local midnight a number of days from today; Calendar is lenient, so a day of month past the
     * end rolls on, e.g. Jan 30 plus 3 gives Feb 2 00:00:00.
     */
    static long midnightInDays(int days) {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) + days, 0, 0, 0);
        // set(y, m, d, h, m, s) leaves the current milliseconds in place, so they are cleared for
        // exact equality with alarm times.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void permitOfEachTypeIsSavedListedAndReopenedWithItsDescription() {
        ActivityController<MainActivity> main = openMain();
        // One expiration, 400 days ahead, shared by every permit so the list must show its date.
        long expires = midnightInDays(400);
        for (Permit.Category type : Permit.Category.values()) {
            ActivityController<PermitEditActivity> editor = newPermit(main);
            PermitEditActivity e = editor.get();
            select(e, R.id.permit_type, type.ordinal());
            // Only the Permit category gets a state; the reopening check below expects "Texas"
            // just at spinner position 0.
            if (type == Permit.Category.Permit) type(e, R.id.permit_state_or_name, "Texas");
            type(e, R.id.permit_description, type + " card");
            typeDate(e, R.id.date_permit_expiration_id, expires);
            type(e, R.id.permit_notes, "in wallet");
            // The editor has no save step here: the record is stored as it goes through pause,
            // stop and destroy.
            editor.pause().stop().destroy();
        }
        // Pausing and resuming the main screen makes it show the permits just saved.
        main.pause().resume();
        List<String> shown = texts(main.get(), 0);
        for (Permit.Category type : Permit.Category.values()) assertTrue(shown.contains(type + " card"));
        assertTrue(shown.containsAll(List.of("Texas", date(expires))));

        // The parent of one permit row is the list holding all rows, so each child is clicked in
        // turn.
        ViewGroup list = (ViewGroup) row(main.get(), R.id.permit_details_view).getParent();
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).performClick();
            PermitEditActivity e = startedScreen(main.get(), PermitEditActivity.class).get();
            texts(e, 0);
            int type = ((Spinner) e.findViewById(R.id.permit_type)).getSelectedItemPosition();
            // Each reopened permit must show its own category's description, the state only for
            // position 0, the shared date and the notes.
            assertEquals(List.of(Permit.Category.values()[type] + " card", type == 0 ? "Texas" : "", date(expires), "in wallet"),
                    List.of(text(e, R.id.permit_description), text(e, R.id.permit_state_or_name),
                            texts(e, R.id.date_acquired).get(0), text(e, R.id.permit_notes)));
        }
    }

    @Test
    public void permitAlertFiresAtExpirationMinusPeriodAndItsNotificationOpensThePermit() throws Exception {
        ActivityController<MainActivity> main = openMain();
        ActivityController<PermitEditActivity> editor = newPermit(main);
        PermitEditActivity e = editor.get();
        texts(e, 0);
        type(e, R.id.permit_description, "Carry permit");
        long expires = midnightInDays(60);
        // With alerts off, setting a date prompts to turn them on; the positive button accepts,
        // checking the alert box.
        typeDate(e, R.id.date_permit_expiration_id, expires); // alerts are off: the editor offers them
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(((CheckBox) e.findViewById(R.id.useAlert)).isChecked());
        // A one-week period before expiry.
        select(e, R.id.alert_date, One_Week.ordinal());
        editor.pause().stop().destroy();
        main.get().onBackPressed(); // closes and locks the safe

        ShadowAlarmManager.ScheduledAlarm alarm = alarm(e.getCurrentItemId());
        // 60 days to expiry minus one week gives midnight 53 days ahead.
        assertEquals(midnightInDays(53), alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Broadcasting the alarm's saved intent stands for the alarm going off; idle lets the
        // receiver run.
        RuntimeEnvironment.getApplication().sendBroadcast(fired); // the alarm goes off
        idle();
        JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The receiver must have queued a job whose service is AlertService.
        assertEquals(AlertService.class.getName(), jobs.getPendingJob(26).getService().getClassName());
        // The job runs the work AlarmReceiver queued: the alarm's permit and action.
        handleWork(AlertService.class, new Intent().setAction(fired.getAction()).putExtra("permit_id", fired.getStringExtra("permit_id")));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted, which the alert work created.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Permit Expiring", notification.extras.getString(Notification.EXTRA_TITLE));
        // One text line per expiring permit, naming it and its expiration date.
        assertEquals("[Permit 'Carry permit', expires on " + date(expires) + "]",
                Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        // Tapping the notification first leads to the login screen; opening from there must land
        // on the same permit's editor.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<LoginActivity> login = startLogin(tap);
        menu(login.get(), R.id.action_open);
        MainActivity next = toMain(login).get();
        PermitEditActivity opened = startedScreen(next, PermitEditActivity.class).get();
        assertEquals(e.getCurrentItemId(), opened.getCurrentItemId());
        assertEquals("Carry permit", text(opened, R.id.permit_description));
    }

    @Test
    public void stateLawsAreDownloadedOnceAndOpenedFromMainAndPermitEditor() throws Exception {
        ActivityController<MainActivity> main = openMain();
        serveLaws();
        // No state is set yet, so the menu asks for one from the list.
        menu(main.get(), R.id.action_choose_state_to_view);
        chooseState("New York");
        Intent view = viewed(main.get());
        assertEquals("application/pdf", view.getType());
        // The PDF is handed to the viewer through the app's own content provider, not as a file
        // path.
        assertEquals("com.taltedor.firearmenator.tempimageprovider", view.getData().getAuthority());
        // The download must have been written to the cache file byte for byte.
        assertEquals(new String(PDF), new String(Files.readAllBytes(lawsFile(main.get()).toPath())));

        PermitEditActivity permit = newPermit(main).get();
        // With a state typed on the permit, the laws menu opens that state without asking, and
        // must reach the same cached Uri.
        type(permit, R.id.permit_state_or_name, "New York");
        menu(permit, R.id.action_view_state_laws);
        assertEquals(view.getData(), viewed(permit).getData());
        // Choosing the state from the list inside the editor must also reuse the cache.
        menu(permit, R.id.action_choose_state_to_view);
        chooseState("New York");
        assertEquals(view.getData(), viewed(permit).getData());
        assertEquals(1, requests.get()); // the later views read the cache
    }

    /** LocationEditActivity has no entry in the app's screens: it is started with an id, as its callers would. */
    static ActivityController<LocationEditActivity> editLocation(String id) {
        // setup() runs create, start and resume; the "ID" extra names the location to edit or
        // create.
        return Robolectric.buildActivity(LocationEditActivity.class, new Intent().putExtra("ID", id)).setup();
    }

    @Test
    public void locationIsSavedWithItsParentAndReopened() {
        openMain();
        // Two plain locations first, so the parent spinner has choices.
        ActivityController<LocationEditActivity> attic = editLocation("attic");
        type(attic.get(), R.id.location_name, "Attic");
        attic.pause().stop().destroy();
        ActivityController<LocationEditActivity> closet = editLocation("closet");
        type(closet.get(), R.id.location_name, "Closet");
        closet.pause().stop().destroy();
        ActivityController<LocationEditActivity> editor = editLocation("can");
        LocationEditActivity e = editor.get();
        type(e, R.id.location_name, "Ammo Can");
        type(e, R.id.location_description, "gray, bolted");
        type(e, R.id.address_line_1, "1 Main St");
        type(e, R.id.address_latitude, "30.5");
        type(e, R.id.address_longitude, "-97.25");
        // Position 1 of the parent spinner is expected to be the attic, as the check below shows.
        select(e, R.id.location_parent, 1);
        editor.pause().stop().destroy();

        ActivityController<LocationEditActivity> reopened = editLocation("can");
        LocationEditActivity again = reopened.get();
        texts(again, 0);
        // Every field must come back as typed, and the parent spinner must still hold the attic.
        assertEquals(List.of("Ammo Can", "gray, bolted", "1 Main St", "30.5", "-97.25", "attic"), List.of(text(again, R.id.location_name),
                text(again, R.id.location_description), text(again, R.id.address_line_1), text(again, R.id.address_latitude),
                text(again, R.id.address_longitude), ((Location) selected(again, R.id.location_parent)).getId()));
        reopened.pause().stop().destroy();
        // The store itself, not just the screen, must record the parent.
        assertEquals("attic", LocationStore.getInstance().getLocation("can").getParentId());
    }

    /** Saves a new permit from the editor with this expiration (or none), alert box and reminder period; its id. */
    static String savePermit(ActivityController<MainActivity> main, Long expires, boolean alert, Permit.Period period, String days) {
        ActivityController<PermitEditActivity> editor = newPermit(main);
        PermitEditActivity e = editor.get();
        // Without an expiration no date is typed, giving the no-date case.
        if (expires != null) typeDate(e, R.id.date_permit_expiration_id, expires);
        ((CheckBox) e.findViewById(R.id.useAlert)).setChecked(alert);
        select(e, R.id.alert_date, period.ordinal());
        if (days != null) type(e, R.id.alert_custom_days, days);
        editor.pause().stop().destroy();
        // The id is read after destroy, once the record is stored.
        return e.getCurrentItemId();
    }

    @Test
    public void alarmIsSetAtExpirationMinusThePeriodOnlyWhenAlertsAreOnAndADateIsSet() {
        ActivityController<MainActivity> main = openMain();
        // The app-wide switch must be on for any alarm to be set.
        PermitAlerts.setAlertsEnabled(main.get(), true);
        long expires = midnightInDays(300);
        // Custom period of "10" days: 300 minus 10 gives midnight 290 days ahead.
        assertEquals(midnightInDays(290), alarm(savePermit(main, expires, true, Custom, "10")).getTriggerAtMs());
        Calendar sixMonths = Calendar.getInstance();
        sixMonths.setTimeInMillis(expires);
        // Six months is calendar arithmetic, not a fixed day count: an expiry on Jul 31 minus 6
        // months gives Jan 31.
        sixMonths.add(Calendar.MONTH, -6);
        assertEquals(sixMonths.getTimeInMillis(), alarm(savePermit(main, expires, true, Six_Months, null)).getTriggerAtMs());
        // Alert box unchecked, then no date: neither may set an alarm.
        assertNull(alarm(savePermit(main, expires, false, One_Day, null)));
        assertNull(alarm(savePermit(main, null, true, One_Day, null)));

        String id = savePermit(main, expires, true, One_Day, null);
        uncheckAlert(id);
        assertNull(alarm(id)); // unchecking cancels it

        // With the app-wide switch off, even a checked alert sets no alarm.
        PermitAlerts.setAlertsEnabled(main.get(), false);
        assertNull(alarm(savePermit(main, expires, true, One_Day, null)));
    }

    /** Reopens the permit in its editor and unchecks its alert. */
    static void uncheckAlert(String id) {
        // Reopens the stored permit by its id; destroying the editor stores the change.
        ActivityController<PermitEditActivity> reopened = Robolectric.buildActivity(PermitEditActivity.class, new Intent().putExtra("ID", id)).setup();
        ((CheckBox) reopened.get().findViewById(R.id.useAlert)).setChecked(false);
        reopened.pause().stop().destroy();
    }

    @Test
    public void eachAlertedPermitKeepsANotificationOfItsOwn() throws Exception {
        ActivityController<MainActivity> main = openMain();
        PermitAlerts.setAlertsEnabled(main.get(), true);
        long expires = midnightInDays(300);
        // Two alerted permits, each run through the work the alarm would queue, keyed by its own
        // id.
        String first = savePermit(main, expires, true, One_Day, null), second = savePermit(main, expires, true, One_Day, null);
        for (String id : List.of(first, second)) handleWork(AlertService.class, new Intent().setAction(id).putExtra("permit_id", id));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        savePermit(main, expires, false, One_Day, null); // a permit without alert
        // The permit saved without alert adds no notification.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        uncheckAlert(first); // its notification goes
        String third = savePermit(main, expires, true, One_Day, null);
        handleWork(AlertService.class, new Intent().setAction(third).putExtra("permit_id", third));
        // Unchecking the first took its notification away and the third added one, so the count is
        // back to 2.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void stateLawsAreFetchedAgainOnlyAfterTheCacheDaysAndAFailedFetchSaysSo() throws Exception {
        ActivityController<MainActivity> main = openMain();
        serveLaws();
        SharedPreferences prefs = prefs();
        // The cache age limit is stored as a string of days.
        prefs.edit().putString("handgunlaw_cache_pdf_days", "7").commit();
        StateLaws.showStateLaws(main.get(), "New York");
        viewed(main.get());
        // Eight days old is past the 7-day limit, so the next view downloads again.
        lawsFile(main.get()).setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
        StateLaws.showStateLaws(main.get(), "New York");
        viewed(main.get());
        assertEquals(2, requests.get()); // older than 7 days: fetched again
        // "-1" stands for keeping the cache forever, per the check below.
        prefs.edit().putString("handgunlaw_cache_pdf_days", "-1").commit();
        // Even 1000 days old, the file is reused.
        lawsFile(main.get()).setLastModified(System.currentTimeMillis() - 1000L * 24 * 60 * 60 * 1000);
        StateLaws.showStateLaws(main.get(), "New York");
        viewed(main.get());
        assertEquals(2, requests.get()); // "Forever": never again

        StateLaws.showStateLaws(main.get(), "Ohio");
        // The server answers 404 for Ohio; the app must say so in a toast.
        waitFor(() -> "Unable to download the laws for Ohio".equals(ShadowToast.getTextOfLatestToast()));
        // A failed download must leave no Ohio file behind in the cache.
        assertFalse(new File(main.get().getCacheDir(), "state_laws/Ohio.pdf").exists());

        PermitEditActivity permit = newPermit(main).get();
        // Switching to the Range category clears the need for a state, so the laws menu falls back
        // to asking for one.
        select(permit, R.id.permit_type, Permit.Category.Range.ordinal()); // a range membership has no state
        menu(permit, R.id.action_view_state_laws);
        assertEquals("Choose a State", title());
    }

    @Test
    public void locationWithoutNameIsNamedFromItsAddressOrPlaceAndRefusedWhenBlankOrInACycle() {
        openMain();
        // Three cases: an address only, coordinates only, and nothing at all.
        for (String[] c : new String[][]{{"a", "1 Main St", "", ""}, {"b", "", "1.5", "2.25"}, {"c", "", "", ""}}) {
            ActivityController<LocationEditActivity> editor = editLocation(c[0]);
            type(editor.get(), R.id.address_line_1, c[1]);
            type(editor.get(), R.id.address_latitude, c[2]);
            type(editor.get(), R.id.address_longitude, c[3]);
            editor.pause().stop().destroy();
        }
        assertEquals("Location at 1 Main St", LocationStore.getInstance().getLocation("a").getName());
        assertEquals("Location at: 1.5, 2.25", LocationStore.getInstance().getLocation("b").getName());
        // The all-blank location is not stored and a toast explains why.
        assertNull(LocationStore.getInstance().getLocation("c"));
        assertEquals("Not Saving location: All default entries.", ShadowToast.getTextOfLatestToast());

        // Each is given the other as parent in turn; the second save would close a loop and must
        // be refused.
        for (String id : new String[]{"a", "b"}) { // a inside b, then b inside a: a cycle
            ActivityController<LocationEditActivity> editor = editLocation(id);
            select(editor.get(), R.id.location_parent, 1);
            editor.pause().stop().destroy();
        }
        assertEquals("Unable to save. Choose a different 'Contained in' location.", ShadowToast.getTextOfLatestToast());
        // b keeps the empty parent it had before the refused change.
        assertEquals("", LocationStore.getInstance().getLocation("b").getParentId());
    }
}
