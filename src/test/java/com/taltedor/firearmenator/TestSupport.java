package com.taltedor.firearmenator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.WindowManagerGlobal;

import net.sqlcipher.database.SQLiteOpenHelper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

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

    /** Runs the main looper until the condition holds (the app's login thread and AsyncTasks run for real). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the activity starts one of the given class and returns that intent. */
    public static Intent waitForStarted(Activity from, Class<? extends Activity> started) {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent() != null && started.getName().equals(i.getComponent().getClassName())) next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }

    /** First run: the launcher's welcome dialog, "Open the Safe Now", then the main screen it opens. */
    public static MainActivity openSafeNow() {
        LoginActivity login = (LoginActivity) StartApp.launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent main = waitForStarted(login, MainActivity.class);
        SessionLock.recordActivity(); // the login screen's onPause on a device, which Robolectric does not run here
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }
}
