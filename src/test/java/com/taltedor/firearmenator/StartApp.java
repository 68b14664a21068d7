/*
 * Boots the app's launcher activity under Robolectric and prints a text picture of what the screen
 * shows. launch takes the launcher intent from the package manager, builds that activity and runs
 * the main looper so its first posted work happens. describe then writes the activity's class name
 * and title, the text or hint of each shown text view in depth-first order, the latest dialog if
 * it is still showing, and the latest toast.
 */
package com.taltedor.firearmenator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of starting the app: Robolectric boots the manifest's Application and launcher
 * activity, as a device does, and this prints what the screen shows. Run it with
 * {@code mvn -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // The description goes to standard output; the test asserts nothing and fails only if
        // launching throws.
        System.out.println(describe(launch()));
    }

    /** Starts the activity the manifest names as launcher and lets its first work run. */
    static Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher;
        try {
            // The class is resolved by name from the manifest's launch intent, so whichever
            // activity is declared as launcher gets built.
            launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Running the looper lets work the activity posted, such as a first-run dialog, appear
        // before describe reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName()
                + ", window title: " + activity.getTitle() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        // Only the latest dialog is described, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("== dialog");
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                out.append(": ").append(shadow.getTitle()).append("\n").append(shadow.getMessage()).append("\n");
                // Buttons are listed in positive, neutral, negative order, and only those that
                // exist and are visible.
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) out.append("[").append(button.getText()).append("] ");
                }
            } else {
                out.append("\n");
                // A dialog that is not an AlertDialog has no title or message to read, so its
                // window's text views are walked instead.
                texts(dialog.getWindow().getDecorView(), out);
            }
            out.append("\n");
        }
        if (ShadowToast.getLatestToast() != null) out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        return out.toString();
    }

    /** The texts (or hints of empty fields) of the shown text views, in layout order. */
    private static void texts(View view, StringBuilder out) {
        // isShown is false when this view or any ancestor is hidden, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A field with no text falls back to its hint, and one with neither adds no line.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) out.append("text: ").append(shown).append("\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
