/*
 * Shows a one-time request to rate the app. showRatingIfNeeded returns at once when the
 * dontshowagain flag in the private "rater" preferences is set. Otherwise, if shouldShowRating
 * agrees, it shows the dialog and sets the flag, so the prompt appears at most once whatever
 * button is pressed. Rate Now opens the store listing through an ACTION_VIEW intent.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RatingPrompt {

    public static void showRatingIfNeeded(final Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("rater", Activity.MODE_PRIVATE);
        boolean dontShowAgain = prefs.getBoolean("dontshowagain", false);
        if (dontShowAgain) {
            return;
        }

        if (shouldShowRating(activity)) {
            RatingPrompt.showRateDialog(activity);
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // The flag is written as soon as the dialog is shown, not when a button is
                // pressed; apply saves it in the background.
                editor.putBoolean("dontshowagain", true);
                editor.apply();
            }
        }
    }

    private static void showRateDialog(final Context context) {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(context);
        alertBox.setTitle("Rate Gun Safe Free");
        alertBox.setMessage("Thank you for your purchase.\nIf you have previously enjoyed using Gun Safe Free, please take a moment to rate it and/or give it a +1. Rating helps your family, friends, and other gun enthusiasts find Gun Safe." +
                "\n\nThank you in advance for your support and enjoy the app!");
        alertBox.setPositiveButton("Rate Now", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.inventory.free")));
            }
        });
        alertBox.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing - the dialog won't be shown anymore
            }
        });
        alertBox.show();
    }


    /**
     * True only when isFullAppInstalled and isFreeAppInstalled are both true, SessionLock is not
     * suspended, and both the gun store and the ammo store are empty. A null list from either
     * store counts as empty.
     */
    private static boolean shouldShowRating(Activity activity) {
        long gunCount = 0;
        long ammoCount = 0;
        if(GunRepository.getInstance().getAll() != null)
            gunCount = GunRepository.getInstance().getAll().size();
        if(AmmoStore.getInstance().getAll() != null)
            ammoCount = AmmoStore.getInstance().getAll().size();

        boolean suspended = SessionLock.isSuspended();
        return GunSafeLoginDialogs.isFullAppInstalled(activity) && !suspended
                && GunSafeLoginDialogs.isFreeAppInstalled(activity) &&
                gunCount == 0 && ammoCount == 0;
    }
}
