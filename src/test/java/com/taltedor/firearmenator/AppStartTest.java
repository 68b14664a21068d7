/*
 * Checks under Robolectric that a launch on a fresh install lands on LoginActivity and shows the
 * welcome dialog with its three buttons. After each test, TestSupport.dropSingletons clears
 * singleton state so every launch starts as a fresh install.
 */
package com.taltedor.firearmenator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;



@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void dropSingletons() throws Exception {
        TestSupport.dropSingletons();
    }

    @Test
    public void freshInstallOpensLoginWithWelcomeDialog() {
        // StartApp.launch returns the activity it started, and with nothing saved yet that must be
        // the login screen.
        assertTrue(StartApp.launch() instanceof LoginActivity);

        // Robolectric records the latest AlertDialog, so the welcome dialog must be the last one
        // built during launch.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Welcome to Gun Safe", shadowOf(dialog).getTitle().toString());
        assertEquals("Protect with Password", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Open the Safe Now", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Import Database", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }
}
