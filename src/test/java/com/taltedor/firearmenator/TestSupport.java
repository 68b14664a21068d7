package com.taltedor.firearmenator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.support.v4.app.JobIntentService;
import android.view.WindowManagerGlobal;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.sqlcipher.database.SQLiteOpenHelper;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import unnamed.GunDatabase;
import unnamed.LockDatabase;
import unnamed.SessionLock;

/** Shared by the job tests: a fresh app per test, waiting for the app's threads, and the first login. */
public final class TestSupport {

    private TestSupport() {
    }

    /** GunSafe initialises these singletons once a process; each test's Application does it again. The session lock starts anew too. */
    public static void dropSingletons() throws Exception {
        // The test's windows close while its databases are open: a later test's layout would have them list images there.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) windows.removeView(windows.getRootView(name), true);
        for (Class<?> c : new Class<?>[]{LockDatabase.class, GunDatabase.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            ((SQLiteOpenHelper) f.get(null)).close();
            f.set(null, null);
        }
        Field lock = SessionLock.class.getDeclaredField("instance");
        lock.setAccessible(true);
        lock.set(null, null);
        SessionLock.setTimeoutSeconds(15 * 60);
        SessionLock.recordActivity();
        // FileProvider caches its roots statically; the next test has other folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The inner screens' inactivity timers would otherwise lock a later test's session.
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("Auto Log Off".equals(t.getName())) t.interrupt();
    }

    /** Spinners tell their listener of a selection at the next layout, as on a device. */
    public static TestRule realSpinners() {
        return new ExternalResource() {
            @Override protected void before() { System.setProperty("robolectric.useRealSpinnerSelection", "true"); }
            @Override protected void after() { System.clearProperty("robolectric.useRealSpinnerSelection"); }
        };
    }

    /** Runs the main looper until the condition holds (the app's login thread and AsyncTasks run for real). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the activity starts one of the given class and returns that intent. */
    public static Intent waitForStarted(Activity from, Class<? extends Activity> started) {
        return waitForStarted(from, i -> i.getComponent() != null && started.getName().equals(i.getComponent().getClassName()));
    }

    /** Waits until the activity starts an intent that matches and returns it (others started before are passed over). */
    public static Intent waitForStarted(Activity from, Predicate<Intent> which) {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && which.test(i)) next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    /** Presses a button of the dialog; its listener runs from the main looper. */
    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Presses a button of the shown dialog. */
    public static void press(int button) {
        click(dialog(), button);
    }

    /** Waits for the app's next toast and returns its text. */
    public static String waitForToast() {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Builds and shows the screen of that class the activity starts (waiting for it). */
    public static <T extends Activity> ActivityController<T> startedScreen(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, waitForStarted(from, screen)).setup();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    public static void grantStorage(String... more) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (more.length > 0) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(more);
    }

    /** A date as the app shows it. */
    public static String date(long millis) {
        return DateFormat.getMediumDateFormat(RuntimeEnvironment.getApplication()).format(new Date(millis));
    }

    /** The views of that class in the tree, in layout order. */
    public static <V> List<V> all(View v, Class<V> c) {
        List<V> out = new ArrayList<>();
        if (c.isInstance(v)) out.add(c.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), c));
        return out;
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the drawer's section on the main screen. */
    public static void section(MainActivity main, MainActivity.Section section) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, section.ordinal(), section.ordinal());
        idle();
    }

    /** The main screen's list, laid out. */
    public static RecyclerView list(MainActivity main) {
        idle();
        RecyclerView list = (RecyclerView) ((ViewGroup) main.findViewById(R.id.content_frame).findViewById(R.id.listLayout)).getChildAt(0);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** The scheduled alarm whose intent has this action, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        return null;
    }

    /** What the system does for a job the app enqueued: a new service handles the work. */
    public static void handleWork(Class<? extends JobIntentService> service, Intent work) throws Exception {
        Method handle = service.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(service).create().get(), work);
    }

    /** The login screen as a tap on the launcher icon (intent null) or the intent starts it, its first work run. */
    public static ActivityController<LoginActivity> startLogin(Intent intent) {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        idle();
        return login;
    }

    /** Types into the shown password dialog's fields (password, confirmation, hint); returns their box. */
    public static ViewGroup fill(String... texts) {
        ViewGroup box = (ViewGroup) shadowOf(dialog()).getView();
        for (int i = 0; i < texts.length; i++) ((EditText) box.getChildAt(i)).setText(texts[i]);
        return box;
    }

    /** The first-run dialog's "Protect with Password", the password twice and the hint, "Create". */
    public static void protectWithPassword(String password, String hint) {
        press(DialogInterface.BUTTON_POSITIVE);
        fill(password, password, hint);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Waits for the login to start the main screen; the login pauses behind it, as on a device (its onPause records the unlock). */
    public static Intent mainIntent(ActivityController<LoginActivity> login) {
        Intent main = waitForStarted(login.get(), MainActivity.class);
        login.pause();
        return main;
    }

    /** The main screen the login opens, shown. */
    public static ActivityController<MainActivity> toMain(ActivityController<LoginActivity> login) {
        return Robolectric.buildActivity(MainActivity.class, mainIntent(login)).setup();
    }

    /** First run: the launcher's welcome dialog, "Open the Safe Now": the intent the login starts the main screen with. */
    public static Intent openSafeNowIntent() {
        ActivityController<LoginActivity> login = startLogin(null);
        press(DialogInterface.BUTTON_NEUTRAL);
        return mainIntent(login);
    }

    /** First run, "Open the Safe Now", then the main screen it opens (built and set up). */
    public static MainActivity openSafeNow() {
        return Robolectric.buildActivity(MainActivity.class, openSafeNowIntent()).setup().get();
    }
}
