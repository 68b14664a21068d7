/*
 * Drives the login screen through Robolectric the way a user would, then checks what follows:
 * whether the main screen starts, which toasts appear, the password field's state and whether the
 * encrypted database files exist. The helpers share three fields. start() sets the login
 * controller and activity, and main() reads the intent the login started and builds the main
 * screen from it. lock() and utility() then bring the same login back to the front, so start() or
 * createSafe() must run before any other helper. After each test the singletons are dropped and
 * the AndroidKeyStore provider is removed, so no state reaches the next test.
 */
package com.taltedor.firearmenator;

import static com.taltedor.firearmenator.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Security;

import softkeystore.SoftwareKeyStoreProvider;
import unnamed.AppPreferences;
import unnamed.Gun;
import unnamed.GunRepository;
import unnamed.GunListFragment;
import unnamed.LockDatabase;
import unnamed.SessionLock;

/**
 * Start-up, login, lock and password, run from LoginActivity as a user runs them. The first-run
 * dialog is AppStartTest's test.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * Set by start() and reused by main(), lock() and utility(), which restart this same login
     * after the main screen finishes.
     */
    private ActivityController<LoginActivity> loginCtl;
    private LoginActivity login;
    /**
     * Set by main(); utility() pauses and resumes it around the Backup Data screen.
     */
    private ActivityController<MainActivity> mainCtl;

    @After
    public void tearDown() throws Exception {
        TestSupport.dropSingletons();
        // Removes any security provider registered as AndroidKeyStore, so a key store set up for
        // one test, as sensor() does, doesn't carry into the next.
        Security.removeProvider("AndroidKeyStore");
    }

    /** The launcher as a tap on the icon starts it. */
    private LoginActivity start() {
        // Assigns both loginCtl and login in one expression; every later helper reads these
        // fields.
        return login = (loginCtl = startLogin(null)).get();
    }

    /** Waits for the login to start the main screen, pauses and stops the login and shows the main screen. */
    private MainActivity main() {
        // The intent has to be read before the login is stopped, and the main screen is then built
        // from that intent so it gets the extras the login put on it.
        Intent intent = mainIntent(loginCtl);
        loginCtl.stop();
        return (mainCtl = Robolectric.buildActivity(MainActivity.class, intent).setup()).get();
    }

    /** First run, Protect with Password. */
    private MainActivity createSafe(String password, String hint) {
        start();
        protectWithPassword(password, hint);
        return main();
    }

    /** The main screen's Lock item; the login comes back to the front. */
    private void lock(MainActivity main) {
        // The lock item must finish the main screen at once; restart().resume() replays the user
        // returning to the login, and idle() runs its posted work before the next assertion.
        shadowOf(main).clickMenuItem(R.id.action_lock);
        assertTrue(main.isFinishing());
        loginCtl.restart().resume();
        idle();
    }

    private MainActivity open(String password) {
        // Typing the text and choosing the Open menu item is the same path a user takes; the
        // result is the main screen the login started.
        login.passwordField.setText(password);
        shadowOf(login).clickMenuItem(R.id.action_open);
        return main();
    }

    /** Whether the login has started the main screen (other starts, such as permission requests, skipped). */
    private boolean startedMain() {
        idle();
        // Each getNextStartedActivity call removes the intent it returns, so the loop drains the
        // queue, and a second call finds nothing unless the login started something new. Intents
        // with no component are passed over.
        for (Intent i; (i = shadowOf(login).getNextStartedActivity()) != null; ) {
            if (MainActivity.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())) return true;
        }
        return false;
    }

    private void refused(String password) {
        // Toasts are cleared first so a toast left from earlier can't satisfy the wait. After the
        // wait the field must be empty and no main screen started.
        ShadowToast.reset();
        login.passwordField.setText(password);
        shadowOf(login).clickMenuItem(R.id.action_open);
        waitFor(() -> "Incorrect Password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", login.passwordField.getText().toString());
        assertFalse(startedMain());
    }

    /** An inner screen opened over the main screen, and shown. */
    private static <T extends android.app.Activity> T inner(Class<T> screen) {
        // setup() runs create, start and resume; idle() lets the screen's posted work run before
        // the caller checks isFinishing.
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    /** The Backup Data screen's button, then the main screen comes back (and finishes once locked). */
    private void utility(int button, Runnable answer) {
        UtilityActivity utility = inner(UtilityActivity.class);
        // Pausing the main screen mirrors it being covered by the Backup Data screen; answer then
        // presses the buttons of the dialog the clicked button opened.
        mainCtl.pause();
        utility.findViewById(button).performClick();
        idle();
        answer.run();
        // Once the utility screen finishes, the resumed main screen must finish too because the
        // safe is locked, so the login is restarted to the front as lock() does.
        waitFor(utility::isFinishing);
        mainCtl.resume();
        idle();
        assertTrue(mainCtl.get().isFinishing());
        loginCtl.restart().resume();
        idle();
    }

    private static File db(String name) {
        // The test's path for a named database, used to check that the encrypted files are gone.
        return RuntimeEnvironment.getApplication().getDatabasePath(name);
    }

    @Test
    public void protectTheSafeWithAPassword() {
        // Positive on the first-run dialog opens the password dialog; fill returns its layout,
        // whose fourth child holds the match error.
        start();
        press(DialogInterface.BUTTON_POSITIVE);
        ViewGroup box = fill("secret", "secreT");
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals("Passwords must match.", ((TextView) box.getChildAt(3)).getText().toString());
        // With matching entries and a hint, OK is accepted and the main screen opens on the gun
        // list.
        fill("secret", "secret", "my hint");
        press(DialogInterface.BUTTON_POSITIVE);
        MainActivity main = main();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof GunListFragment);
        lock(main);
        // Once a password exists, the login asks for it with this hint.
        assertEquals("Enter the Password", login.passwordField.getHint().toString());
        assertFalse(open("secret").isFinishing());
    }

    @Test
    public void wrongPasswordIsClearedAndRightOneOpens() {
        lock(createSafe("secret", ""));
        refused("wrong");
        open("secret");
    }

    /** A credential an earlier version kept in the preferences moves to its file and opens the safe at every login. */
    @Test
    public void aCredentialKeptInThePreferencesOpensTheSafeEveryTime() {
        MainActivity main = createSafe("secret", "");
        // The lock database's salt serves as the stored credential. Deleting random.bin and
        // writing the salt under RANDOM/LOGINVALID sets up the older layout.
        String credential = LockDatabase.getInstance().getSalt();
        lock(main);
        new File(login.getFilesDir(), "random.bin").delete();
        login.getSharedPreferences("RANDOM", Context.MODE_MULTI_PROCESS).edit().putString("LOGINVALID", credential).commit();
        // Two logins in a row: the second shows the credential still opens the safe after the
        // first login has handled it.
        lock(open("secret"));
        open("secret");
    }

    @Test
    public void openTheSafeNowNeedsNoPassword() {
        start();
        // The neutral button, Open the Safe Now, skips the password. After a lock the login still
        // waits for Open instead of starting the main screen by itself, and an empty password then
        // opens it.
        press(DialogInterface.BUTTON_NEUTRAL);
        lock(main());
        assertFalse(startedMain());
        open("");
        // A fresh launcher start also reaches the main screen.
        start();
        main();
    }

    @Test
    public void lockItemAndBackCloseTheSafe() {
        MainActivity main = createSafe("secret", "");
        // Back closes and locks the safe like the Lock item, and an inner screen opened while
        // locked finishes at once.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals("Safe Closed and Locked", ShadowToast.getTextOfLatestToast());
        loginCtl.restart().resume();
        idle();
        assertFalse(startedMain());
        assertTrue(inner(UtilityActivity.class).isFinishing());
        ShadowToast.reset();
        lock(open("secret"));
        assertEquals("Safe Closed and Locked", ShadowToast.getTextOfLatestToast());
        open("secret");
        assertFalse(inner(UtilityActivity.class).isFinishing());
        // Moving the last activity 16 minutes (960000 ms) into the past makes the next inner
        // screen finish, because the session then counts as idle past its timeout.
        SessionLock.lastActivityTime = System.currentTimeMillis() - 16 * 60 * 1000;
        assertTrue(inner(UtilityActivity.class).isFinishing());
    }

    @Test
    public void forgotPasswordCreatesANewEmptySafe() {
        MainActivity main = createSafe("old", "");
        // A saved gun shows that the new safe starts empty rather than keeping the old records.
        Gun gun = new Gun();
        gun.setId("gun-1");
        GunRepository.getInstance().save(gun);
        lock(main);
        shadowOf(login).clickMenuItem(R.id.action_forgot_password);
        // Two confirmations wipe both encrypted databases before the new password dialog appears.
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(db("guns_db_encrypted").exists() || db("lock_db_encrypted").exists());
        fill("new", "new", "");
        press(DialogInterface.BUTTON_POSITIVE);
        main();
        assertTrue(GunRepository.getInstance().getUnsoldIds().isEmpty());
    }

    /** The device's sensor, key store and screen lock, as a phone with an enrolled finger has them. */
    private static ShadowFingerprintManager sensor() {
        // Installs a software key store provider, then reports a detected sensor, one enrolled
        // fingerprint, the permission granted and a secure lock screen.
        Security.addProvider(new SoftwareKeyStoreProvider());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        return sensor;
    }

    @Test
    public void fingerprintLogin() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager sensor = sensor();
        MainActivity main = createSafe("secret", "");
        // The box is ticked through the settings screen rather than the preference store, so the
        // screen's own change handling runs.
        PrefActivity prefs = inner(PrefActivity.class);
        PreferenceFragment settings = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
        ((CheckBoxPreference) settings.findPreference("enable_fingerprint_login")).setChecked(true);
        assertFalse(AppPreferences.getRandomSeedForAds(app).isEmpty());
        lock(main);
        assertEquals("Password or Fingerprint", login.passwordField.getHint().toString());
        // A failed reading shows a toast and leaves the login waiting; a successful one starts the
        // main screen with no typed password.
        sensor.authenticationFails();
        idle();
        assertEquals("Fingerprint Authentication failed.", ShadowToast.getTextOfLatestToast());
        assertFalse(startedMain());
        sensor.authenticationSucceeds();
        main();
        assertEquals("Successful Fingerprint Authentication", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void displayPasswordShowsAndHidesTheText() {
        start();
        MenuItem item = new RoboMenuItem(R.id.action_display_password);
        // The toggle is reached as the second child of the password field's parent layout.
        ToggleButton toggle = (ToggleButton) ((ViewGroup) login.passwordField.getParent()).getChildAt(1);
        // Both flag sets share TYPE_CLASS_TEXT and differ only in the password variation, so each
        // pair of menu selections or clicks returns the field to masked.
        int shown = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        int masked = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        login.onOptionsItemSelected(item);
        assertEquals(shown, login.passwordField.getInputType());
        login.onOptionsItemSelected(item);
        assertEquals(masked, login.passwordField.getInputType());
        toggle.performClick();
        assertEquals(shown, login.passwordField.getInputType());
        toggle.performClick();
        assertEquals(masked, login.passwordField.getInputType());
    }

    @Test
    public void purgeAllDataEmptiesTheSafe() {
        start();
        // With no password set, the Purge button is reached without a login step; the two presses
        // confirm twice.
        press(DialogInterface.BUTTON_NEUTRAL);
        main();
        Gun gun = new Gun();
        gun.setId("gun-1");
        GunRepository.getInstance().save(gun);
        utility(R.id.purge_data, () -> {
            press(DialogInterface.BUTTON_POSITIVE);
            press(DialogInterface.BUTTON_POSITIVE);
        });
        assertFalse(db("guns_db_encrypted").exists() || db("lock_db_encrypted").exists());
        // Afterwards the login shows the first-run dialog again, as on a new install.
        assertEquals("Welcome to Gun Safe", title());
        assertEquals("Open the Safe Now", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void helpAndAboutFromTheLoginMenu() {
        start();
        // Help opens a dialog over the login, while About starts its own screen, which is found
        // through the login's started activities.
        shadowOf(login).clickMenuItem(R.id.menu_help);
        assertEquals("Help", title());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Enter the password to enter the safe"));
        shadowOf(login).clickMenuItem(R.id.menu_about);
        AboutActivity about = startedScreen(login, AboutActivity.class).get();
        assertEquals("Gun Safe", ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
        assertEquals("1.0:1", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void showHintShowsTheSavedHint() {
        // The hint given when the safe was created comes back prefixed with "Hint: ".
        lock(createSafe("secret", "my hint"));
        shadowOf(login).clickMenuItem(R.id.action_show_hint);
        assertEquals("Hint: my hint", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeAndDisablePassword() {
        createSafe("old", "");
        // The change dialog takes the new password; afterwards the old password is refused and the
        // new one opens the safe.
        utility(R.id.change_password, () -> {
            fill("new", "new", "");
            press(DialogInterface.BUTTON_POSITIVE);
        });
        assertEquals("Password has been changed.", ShadowToast.getTextOfLatestToast());
        refused("old");
        open("new");
        // The neutral button turns protection off, so the restarted login opens the main screen
        // with no password.
        utility(R.id.change_password, () -> press(DialogInterface.BUTTON_NEUTRAL));
        assertEquals("Password protection has been disabled.", ShadowToast.getTextOfLatestToast());
        main();
    }

    @Test
    public void passwordDialogsRefuseAMismatchedConfirmation() {
        start();
        press(DialogInterface.BUTTON_POSITIVE);
        fill("secret", "other");
        // Pressing OK with a mismatch only shows a toast and creates neither database.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Password and Confirm Password must match", ShadowToast.getTextOfLatestToast());
        assertFalse(db("lock_db_encrypted").exists() || db("guns_db_encrypted").exists());

        // createSafe runs a second login in the same test, replacing loginCtl and login.
        createSafe("old", "");
        inner(UtilityActivity.class).findViewById(R.id.change_password).performClick();
        Button ok = dialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        TextView error = (TextView) fill("new", "nex").getChildAt(3);
        assertFalse(ok.isEnabled());
        assertEquals("Passwords must match.", error.getText().toString());
        // A hint equal to the password enables OK but shows a warning in the same error field.
        fill("new", "new", "new");
        assertTrue(ok.isEnabled());
        assertEquals("Sure you want hint to be password?", error.getText().toString());
    }

    @Test
    public void inactivityLockFollowsItsPreference() {
        start();
        press(DialogInterface.BUTTON_NEUTRAL);
        main();
        // With inactivity_lock off, 16 idle minutes don't close an inner screen; with it on and a
        // 20-minute timeout they still don't.
        prefs().edit().putBoolean("inactivity_lock", false).commit();
        SessionLock.lastActivityTime = System.currentTimeMillis() - 16 * 60 * 1000;
        assertFalse(inner(UtilityActivity.class).isFinishing());
        prefs().edit().putBoolean("inactivity_lock", true).commit();
        SessionLock.setTimeoutSeconds(20 * 60);
        assertFalse(inner(UtilityActivity.class).isFinishing());
        // recordActivity resets the clock. With a one-second timeout a fresh screen opens normally
        // and finishes once the second passes, leaving the session locked.
        SessionLock.recordActivity();
        SessionLock.setTimeoutSeconds(1);
        UtilityActivity idle = inner(UtilityActivity.class);
        assertFalse(idle.isFinishing());
        waitFor(idle::isFinishing);
        assertTrue(SessionLock.getInstance().isLocked());
    }

    @Test
    public void fingerprintLoginNeedsASensorAndAStoredKey() {
        // With fingerprint login on but no sensor yet, starting the login shows a toast and
        // switches the preference off.
        prefs().edit().putBoolean("enable_fingerprint_login", true).commit();
        start();
        assertEquals("Device does not support fingerprint capability currently. Disabling in app.", ShadowToast.getTextOfLatestToast());
        assertFalse(AppPreferences.isFingerprintLoginEnabled(login));
        ShadowFingerprintManager sensor = sensor();
        prefs().edit().putBoolean("enable_fingerprint_login", true).commit();
        // pause().resume() makes the login check the preference again now that a sensor exists; a
        // success with no stored key only shows a toast.
        loginCtl.pause().resume();
        sensor.authenticationSucceeds();
        idle();
        assertEquals("Unable to determine password.", ShadowToast.getTextOfLatestToast());
        assertFalse(startedMain());
        // An empty byte array is stored and read back with length zero.
        AppPreferences.setPhotographyIndices(login, new byte[0]);
        assertEquals(0, AppPreferences.getPhotographyIndices(login).length);
    }
}
