package com.taltedor.firearmenator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import unnamed.SessionLock;

/** Issue 8: start-up, login, lock and password, run from LoginActivity as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private ActivityController<LoginActivity> loginCtl;
    private LoginActivity login;

    @After
    public void tearDown() throws Exception {
        TestSupport.dropSingletons();
        Field f = SessionLock.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        SessionLock.setTimeoutSeconds(15 * 60);
    }

    /** The launcher as a tap on the icon starts it. */
    private LoginActivity start() {
        loginCtl = Robolectric.buildActivity(LoginActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return login = loginCtl.get();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the open password dialog's fields (password, confirmation, hint). */
    private static ViewGroup fill(String... texts) {
        ViewGroup box = (ViewGroup) shadowOf(dialog()).getView();
        for (int i = 0; i < texts.length; i++) ((EditText) box.getChildAt(i)).setText(texts[i]);
        return box;
    }

    /** Waits for the login to start the main screen, pauses the login and shows the main screen. */
    private MainActivity main() {
        Intent intent = TestSupport.waitForStarted(login, MainActivity.class);
        loginCtl.pause().stop();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** First run, Protect with Password. */
    private MainActivity createSafe(String password, String hint) {
        start();
        click(DialogInterface.BUTTON_POSITIVE);
        fill(password, password, hint);
        click(DialogInterface.BUTTON_POSITIVE);
        return main();
    }

    /** The main screen's Lock item; the login comes back to the front. */
    private void lock(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_lock);
        assertTrue(main.isFinishing());
        loginCtl.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity open(String password) {
        login.passwordField.setText(password);
        shadowOf(login).clickMenuItem(R.id.action_open);
        return main();
    }

    @Test
    public void job1_firstRunShowsWelcomeDialog() {
        start();
        assertEquals("Welcome to Gun Safe", shadowOf(dialog()).getTitle().toString());
        assertEquals("Protect with Password", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Open the Safe Now", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Import Database", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void job2_protectWithPassword() {
        start();
        click(DialogInterface.BUTTON_POSITIVE);
        ViewGroup box = fill("secret", "secreT");
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals("Passwords must match.", ((TextView) box.getChildAt(3)).getText().toString());
        fill("secret", "secret", "my hint");
        click(DialogInterface.BUTTON_POSITIVE);
        MainActivity main = main();
        assertEquals(MainActivity.Section.Gun, main.getLockModeSection());
        lock(main);
        assertEquals("Enter the Password", login.passwordField.getHint().toString());
        assertFalse(open("secret").isFinishing());
    }

    @Test
    public void job3_wrongPasswordIsClearedAndRightOneOpens() {
        lock(createSafe("secret", ""));
        login.passwordField.setText("wrong");
        shadowOf(login).clickMenuItem(R.id.action_open);
        TestSupport.waitFor(() -> "Incorrect Password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", login.passwordField.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        open("secret");
    }

    @Test
    public void job4_openTheSafeNowNeedsNoPassword() {
        start();
        click(DialogInterface.BUTTON_NEUTRAL);
        lock(main());
        assertNull(shadowOf(login).getNextStartedActivity());
        open("");
    }
}
