/*
 * Shows the app's help dialogs: a main-screen help picked by list section, a per-screen help
 * picked by the calling activity's class, and two one-time introductory dialogs. The section and
 * screen texts sit in two static maps filled once when the class loads, and the dialog methods
 * look them up by key. Each introductory dialog has its own boolean flag in a private preferences
 * file named "helper"; showInitialHelp and showInitialEditHelp check that flag before showing
 * anything. A flag is set when the user presses the dialog's button, or during the check itself
 * when the gun repository already holds at least one gun. Every entry point needs an Activity,
 * since the dialogs, preferences and layout inflation all use it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.taltedor.firearmenator.LoginActivity;
import com.taltedor.firearmenator.MainActivity;
import com.taltedor.firearmenator.NewEditAccessoryActivity;
import com.taltedor.firearmenator.NewEditAmmoActivity;
import com.taltedor.firearmenator.NewEditGunActivity;
import com.taltedor.firearmenator.NewEditRangeSessionActivity;
import com.taltedor.firearmenator.NewEditTargetActivity;
import com.taltedor.firearmenator.NewTargetAnalysisActivity;
import com.taltedor.firearmenator.PermitEditActivity;
import com.taltedor.firearmenator.R;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, so callers use the class directly without creating an instance.
 */
public class HelpDialogs {

    /**
     * Help text for each main-screen section, keyed by the section enum value. A section with no
     * entry here makes showSectionHelp pass a null message to the dialog builder, because that
     * method has no fallback text.
     */
    private static final Map<MainActivity.Section, String> sectionHelpText = new HashMap<>();
    /**
     * Help text for each editing screen, keyed by the exact runtime class of the activity. A
     * subclass of a listed activity finds no entry and gets the generic fallback in
     * showActivityHelp. The raw Class type lets any activity class be a key.
     */
    private static final Map<Class, String> activityHelpText = new HashMap<>();

    static {
        // The maps are filled only here, once, when the class is first loaded. Nothing else in
        // this class writes to them, so the texts stay fixed for the life of the process and the
        // later lookups only read them.
        sectionHelpText.put(MainActivity.Section.Gun, "A list of your guns displays on this form. Press any item to view/edit the detailed information.  Long press an item to delete it.\n\n\nMenu Items\n\nCreate New - Opens form to create a new gun.\n\nLock - Locks the safe.\n\nSort - Rearranges list. Each time you select this a different sort option will be used.\n\nImport from CSV - Imports gun data into the gun list.  This will add new items and update data for existing items where appropriate (for example, if the name and serial number are identical).\n\nExport to CSV - Exports the gun list to a file with comma separated values (this format can be read by Microsoft Excel).\n\nHide Sold Guns - Check this option to hide guns marked as sold.\n\nView a State's Gun Laws - Allows you to view gun laws for a particular state.\n\nHelp - Opens this.\n\nAbout Gun Safe - Displays information about the app, such as version and licenses.");
        sectionHelpText.put(MainActivity.Section.Ammunition, "A list of your ammunition displays on this form. Press any item to view/edit the detailed information.  Long press an item to delete or copy it.\n\n\nMenu Items\n\nCreate New - Opens form to create a new ammunition item.\n\nLock - Locks the safe.\n\nSort - Rearranges list. Each time you select this a different sort option will be used.\n\nExport to CSV - Exports the ammunition list to a file with comma separated values (this format can be read by Microsoft Excel).\n\nScan Ammo - Allows you to scan the barcode on boxes of ammunition.  You can then add or remove by the box to update your inventory counts.\n\nDisplay Filter/Summary - Check this to display the ammunition filter at the top of the list. The filter summary allows you to display ammunition of a particular caliber.  Also a summary count of the displayed ammunition is shown.\n\nView a State's Gun Laws - Allows you to view gun laws for a particular state.\n\nHelp - Opens this.\n\nAbout Gun Safe - Displays information about the app, such as version and licenses.");
        sectionHelpText.put(MainActivity.Section.Permit, "A list of your permits and memberships displays on this form. Press any item to view/edit the detailed information.  Long press an item to delete or copy it.\n\n\nMenu Items\n\nCreate New - Opens form to create a new permit/membership item.\n\nLock - Locks the safe.\n\nSort - Rearranges list. Each time you select this a different sort option will be used.\n\nExport to CSV - Exports the permit and membership list to a file with comma separated values (this format can be read by Microsoft Excel).\n\nView a State's Gun Laws - Allows you to view gun laws for a particular state.\n\nHelp - Opens this.\n\nAbout Gun Safe - Displays information about the app, such as version and licenses.");
        sectionHelpText.put(MainActivity.Section.RangeSession, "A list of your range sessions displays on this form. Use range sessions to keep track of where and when you went shooting and to track your progress, guns used, and ammo fired.  Press any item to view/edit the detailed information.  Long press an item to delete or copy it.\n\n\nMenu Items\n\nCreate New - Opens form to create a new range session item.\n\nLock - Locks the safe.\n\nSort - Rearranges list. Each time you select this a different sort option will be used.\n\nExport to CSV - Exports the range session list to a file with comma separated values (this format can be read by Microsoft Excel).\n\nView a State's Gun Laws - Allows you to view gun laws for a particular state.\n\nHelp - Opens this.\n\nAbout Gun Safe - Displays information about the app, such as version and licenses.");
        sectionHelpText.put(MainActivity.Section.Accessory, "A list of your accessories displays on this form. Press any item to view/edit the detailed information.  Long press an item to delete or copy it.  Use the filter selection to display only certain type of accessory.\n\n\nMenu Items\n\nCreate New - Opens form to create a new accessory item.\n\nLock - Locks the safe.\n\nSort - Rearranges list. Each time you select this a different sort option will be used.\n\nExport to CSV - Exports the accessory list to a file with comma separated values (this format can be read by Microsoft Excel).\n\nView a State's Gun Laws - Allows you to view gun laws for a particular state.\n\nHelp - Opens this.\n\nAbout Gun Safe - Displays information about the app, such as version and licenses.");
        sectionHelpText.put(MainActivity.Section.Information, "Various interesting information about your stuff is shown on this form.\n\n\nTotal Guns - Shows the total number of guns.\n\nTotal Gun Cost - Shows the total cost of all the guns.\n\nTotal Gun Value - Shows the total current value of all the guns.\n\nTotal Sold Gun Cost - Shows the total cost of all the sold guns.\n\nTotal Sold Gun Value - Shows the total current value of all the sold guns.\n\nDirtiest Gun - Shows the gun with the oldest Cleaned On date.\n\nNewest Gun - Shows the gun with the most recent Acquired On date.\n\nTotal Rounds - Shows the total number of rounds from all the ammunition.\n\nNext Expiring Permits - Displays a list of permits/memberships that will be expiring soonest.\n\nRounds Fired Past Year - Shows the number of rounds fired within the past year.\n\nFavorite Gun - Shows the gun used most frequently at the range.\n\nTotal Accessory Cost - Shows total cost of all your accessories.\n\n\nMenu Items\n\nLock - Locks the safe.\n\nView a State's Gun Laws - Allows you to view gun laws for a particular state.\n\nHelp - Opens this.\n\nAbout Gun Safe - Displays information about the app, such as version and licenses.");

        // Keys must be the concrete activity classes, because showActivityHelp looks them up with
        // activity.getClass() and does not walk up superclasses.
        activityHelpText.put(NewEditGunActivity.class, "Enter detailed information about your gun on this form.\n\nSpecial Fields\n\nName - This field is optional.  If it is entered it will be used for display purposes. Otherwise the gun will be displayed as a combination of other fields.\n\nRounds Available - This shows the number of rounds available for this gun (caliber or gauge).  This is calculated from the entered ammunition.\n\nSecondary Caliber - If your gun supports an additional caliber, you can enter it here.\n\nLast Cleaning Date - This is used to calculate \"Dirtiest Gun\" on the Information section of the app.\n\nRounds Fired - Enter the rounds fired here.  If you reference this gun in the Range Sessions, this field will automatically be updated.\n\nRelated Accessories - This shows the accessories that have been linked to this gun.  You can edit the accessory by touching the item.\n\nMenu Items\n\nEnter NFA Details - This menu item opens a form where you can document the NFA details, including a picture of your stamp.\n\nCreate PDF - This menu item creates a printable PDF form that includes details about your gun and the first two pictures.\n\nSell this Gun/View Sales Details - Opens a form to enter/view sales details for this gun.  Not available until a gun has been saved at least once.\n\nMark This Gun Unsold - Changes sold status to unsold and removes sales details.\n\nImage Management\n\nUse the camera icon to add images from your device or take pictures.  These pictures appear at the bottom of the form.  You can long press on an image and then drag to a different location.  The first image is displayed on the list of items.  Also, if you long press you can drag to the trash can to delete or to the share symbol to share the image (via email, Dropbox, etc).");
        activityHelpText.put(NewEditAmmoActivity.class, "Enter detailed information about your ammunition on this form. In order to save you must enter at least a caliber and a quantity.\n\nSpecial Fields\n\nQuantity - This is the number of rounds/shells of this particular type of ammunition.  The large + and - buttons allow for quickly adding or removing quantities of ammunition.  Also, if the \"Decrement Ammunition\" preference is enabled, and if the ammunition is used during a Range Session, the Quantity will automatically be reduced by the number of rounds shot during the Range Session.\n\nReloading Details - This section of data is included for storing reloading details.  If no reloading information is entered, this section is not expanded into view.  Touch the label to show/hide the details.\n\nImage Management\n\nUse the camera icon to add images from your device or take pictures.  These pictures appear at the bottom of the form.  You can long press on an image and then drag to a different location.  The first image is displayed on the list of items.  Also, if you long press you can drag to the trash can to delete or to the share symbol to share the image (via email, Dropbox, etc).");
        activityHelpText.put(PermitEditActivity.class, "Enter detailed information about your various permits and memberships.\n\nSpecial Fields\n\nType - This is the type of entry, such as License/Permit, Range membership, etc.  Based on the selection here, the rest of the fields on the form may vary, based on applicability.\n\nExpiration Date - This is the date this entry expires.  In the Information section of the app, the \"Next Expiring Permits\" are shown.  This Expiration Date is used to figure out when the permits/memberships are expiring.\n\nNotify (Check Box) - If Preference for receiving notifications is turned on then this field will be visible.  Select the amount of time before your permit or membership expires that would like to receive a notification.\n\nState - If a State is entered, then a book icon and/or menu item will be shown that allows you to view the state laws of the selected state.\n\nImage Management\n\nUse the camera icon to add images from your device or take pictures.  These pictures appear at the bottom of the form.  You can long press on an image and then drag to a different location.  The first image is displayed on the list of items.  Also, if you long press you can drag to the trash can to delete or to the share symbol to share the image (via email, Dropbox, etc).");
        activityHelpText.put(NewEditAccessoryActivity.class, "Enter detailed information about your various accessories.\n\nSpecial Fields\n\nType - Select the type of accessory.  The rest of the fields will be hidden or shown depending on whether they apply to this selection.\n\nRelated Gun(s) - This is where you associate this accessory with a gun.  Touch the + to associate this item to a gun.  If you link your accessory to a gun, then this accessory will show up on the gun edit view.\n\nImage Management\n\nUse the camera icon to add images from your device or take pictures.  These pictures appear at the bottom of the form.  You can long press on an image and then drag to a different location.  The first image is displayed on the list of items.  Also, if you long press you can drag to the trash can to delete or to the share symbol to share the image (via email, Dropbox, etc).");
        activityHelpText.put(NewEditRangeSessionActivity.class, "Enter detailed information about the Range Session here, including the name of the range, date, and other notes.  Also, all of the targets you entered for this range session appear here in a list too.  Each target allows you to track the guns you shot, the ammunition you used, and a variety of other useful information.\n\nMenu Items\n\n[Picture of Target] - This allows you to enter a target for analysis and/or tracking.  You can take a picture, choose a picture, or choose not to include a picture.  If you decide to take a picture use the in-app camera to take a photo of your target.  If you select a photo from the device, make sure the picture is local to the device as all the various remote formats are not yet supported.  If you want to skip the photo and simply enter enter the data choose Skip Photo.\nIf you chose/took a photo the app will allow you to analyze the target visually prior to entering the target data.  If you Skip Photo, you will be taken to a form to enter the target information.");
        activityHelpText.put(NewEditTargetActivity.class, "Enter details about shooting at a particular target.\n\nGun - Select the Gun you used.  If the \"Increment Rounds Fired\" preference is enabled, the number of rounds fired for this gun will be incremented by the number of rounds fired.  By default the \"Increment Rounds Fired\" preference is turned on. \n\nAmmunition Used - Select the ammunition you used.  If the \"Decrement Ammunition\" preference is enabled, the ammunition count will be reduced by the number of rounds fired.  By default the \"Decrement Ammunition\" preference is turned on. \n\nAnalysis Result - If you analyzed a target photo, and touched the center point, touched the bullet holes, and selected the Analyze Target menu item, then the app will calculate an estimated result for you.\n\nRounds Fired - Enter the number of rounds fired at the target.  If you analyzed a photo target, this field will automatically contain the number of rounds fired, as indicated by marking the bullet holes.");
        // This entry holds the same text as the target entry above, so both target screens show
        // identical help.
        activityHelpText.put(NewTargetAnalysisActivity.class, "Enter details about shooting at a particular target.\n\nGun - Select the Gun you used.  If the \"Increment Rounds Fired\" preference is enabled, the number of rounds fired for this gun will be incremented by the number of rounds fired.  By default the \"Increment Rounds Fired\" preference is turned on. \n\nAmmunition Used - Select the ammunition you used.  If the \"Decrement Ammunition\" preference is enabled, the ammunition count will be reduced by the number of rounds fired.  By default the \"Decrement Ammunition\" preference is turned on. \n\nAnalysis Result - If you analyzed a target photo, and touched the center point, touched the bullet holes, and selected the Analyze Target menu item, then the app will calculate an estimated result for you.\n\nRounds Fired - Enter the number of rounds fired at the target.  If you analyzed a photo target, this field will automatically contain the number of rounds fired, as indicated by marking the bullet holes.");
        activityHelpText.put(LoginActivity.class, "Enter the password to enter the safe or import database.\n\nField\n\nEnter the Password - Enter the password to unlock the safe. If no password is required leave blank.\n\n\n\nMenu Items\n\nShow Hint -  Displays the password hint.\n\nDisplay Password - Shows the charaters in the password field.\n\nImport Database - Allows you to select a database file to import into the app.\n\nImport From Drive - Allows you to import a database from your Google Drive.\n\nForgot Password - Passwords are not recoverable, so this option will let you restore from a previously exported version or create a new safe.\n\nAbout GunSafe - Displays the About screen. Use this option to contact us.\n\nHelp - Displays this.");
    }

    /**
     * Entry point for the one-time main-screen introduction. The check can write the flag as a
     * side effect, so a user who already has guns gets nothing now and nothing on any later call.
     */
    public static void showInitialHelp(final Activity activity) {
        if (shouldShowInitialHelp(activity)) {
            showInitialHelpDialog(activity);
        }
    }

    /**
     * Builds and shows a fresh dialog on every call, with no stored flag, using the text for the
     * given section. OK only closes the dialog. Open FAQs sends a fixed web address to whatever
     * app handles ACTION_VIEW.
     */
    public static void showSectionHelp(final Activity activity, MainActivity.Section section) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle("Help");
        alertDialogBuilder.setMessage(sectionHelpText.get(section));

        // The listener does nothing, because AlertDialog buttons already dismiss the dialog after
        // they are clicked.
        alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        alertDialogBuilder.setNeutralButton("Open FAQs", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Uses the activity captured from the enclosing method, which is why that
                // parameter is declared final.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://faq.example/posts/help"));
                activity.startActivity(i);
            }
        });

        // show() creates and displays the dialog in one step and returns it, so the outside-touch
        // setting is applied after the dialog is already on screen. A touch outside then closes it
        // just as OK does.
        AlertDialog helpDialog = alertDialogBuilder.show();
        helpDialog.setCanceledOnTouchOutside(true);
    }


    /**
     * Records in the "helper" preferences file that the main-screen introduction was seen. apply()
     * writes to disk in the background without blocking the caller, and later reads in the same
     * process already see the new value, so the next shouldShowInitialHelp returns false.
     */
    static void markInitialHelpShown(Activity activity) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("helper", Context.MODE_PRIVATE).edit();
        // When no editor is returned, nothing is written and the flag stays unset, so the
        // introduction can appear again on a later call.
        if (editor != null) {
            editor.putBoolean("initialHelpShown", true);
            editor.apply();
        }
    }

    /**
     * Same pattern as showInitialHelp, but for editing screens. It uses the separate
     * "initialEditHelpShown" flag, so each introduction is tracked on its own.
     */
    public static void showInitialEditHelp(final Activity activity) {
        if (shouldShowInitialEditHelp(activity)) {
            showInitialEditHelpDialog(activity);
        }
    }

    /**
     * Sets the editing-screen flag the same way markInitialHelpShown sets the main one. It writes
     * to the same "helper" file under a different key.
     */
    static void markInitialEditHelpShown(Activity activity) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("helper", Context.MODE_PRIVATE).edit();
        if (editor != null) {
            editor.putBoolean("initialEditHelpShown", true);
            editor.apply();
        }
    }


    /**
     * Picks the text by the calling activity's exact class, so each screen passes only itself. A
     * missing entry or a text that is empty or whitespace only is replaced by a generic message,
     * so this dialog always has text, unlike the section help. For example, an activity class
     * absent from the map gets null and then the fallback.
     */
    public static void showActivityHelp(final Activity activity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle("Help");
        String helpText = activityHelpText.get(activity.getClass());
        // The null check must come first, because trim() is called on helpText only when it is not
        // null.
        if (helpText == null || "".equals(helpText.trim())) {
            helpText = "Help for this form is coming soon.  Feel free to email support@app.example for help or questions.";
        }
        alertDialogBuilder.setMessage(helpText);

        // Does nothing beyond the automatic dismissal the button already performs.
        alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        // Same FAQ action as in the section help, again using the captured activity.
        alertDialogBuilder.setNeutralButton("Open FAQs", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://faq.example/posts/help"));
                activity.startActivity(i);
            }
        });

        // Touching outside cancels the dialog. Nothing is recorded here, so that is harmless.
        AlertDialog helpDialog = alertDialogBuilder.show();
        helpDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Places a short message above the inflated initial_help_view layout. Only the button marks
     * the introduction as seen. Closing it by touching outside or by Back cancels without running
     * the listener, which leaves the flag unset, so the dialog comes back the next time
     * showInitialHelp runs.
     */
    private static void showInitialHelpDialog(final Activity activity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with no parent because the dialog supplies its own container. As a result,
        // layout attributes set on the root element of that layout are not applied.
        View extraView = inflater.inflate(R.layout.initial_help_view, null);
        alertDialogBuilder.setMessage("Once you add items they will appear here in a list.\n\nUse the following buttons on the action bar.\n");
        alertDialogBuilder.setView(extraView);

        alertDialogBuilder
                .setNegativeButton("OK, I Got It!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // This is the only place where the dialog itself sets the main-screen
                        // flag.
                        markInitialHelpShown(activity);
                    }
                });
        AlertDialog help = alertDialogBuilder.show();
        // An outside touch cancels the dialog without calling the negative listener above, so the
        // flag is not written on that path.
        help.setCanceledOnTouchOutside(true);
    }

    /**
     * Mirrors showInitialHelpDialog with the initial_help_edit_view layout and its own flag. The
     * same rule holds: only the button press records that it was seen.
     */
    private static void showInitialEditHelpDialog(final Activity activity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View extraView = inflater.inflate(R.layout.initial_help_edit_view, null);
        alertDialogBuilder.setMessage("This is where you enter detailed information including photos.\n\nUse the following buttons on the action bar.\n");
        alertDialogBuilder.setView(extraView);

        alertDialogBuilder
                .setNegativeButton("OK, I Got It!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // This is the only place where the dialog itself sets the editing-screen
                        // flag.
                        markInitialEditHelpShown(activity);
                    }
                });
        AlertDialog help = alertDialogBuilder.show();
        help.setCanceledOnTouchOutside(true);
    }

    /**
     * Returns true only when the flag is unset and the gun repository returns null or an empty
     * list. For example, with the flag false and three stored guns, the flag is written as true
     * and false is returned, so this check has a lasting side effect rather than being a pure
     * read.
     */
    private static boolean shouldShowInitialHelp(Activity activity) {
        boolean shouldShow = !activity.getSharedPreferences("helper", Context.MODE_PRIVATE).getBoolean("initialHelpShown", false);
        if (shouldShow) {
            // A null list counts the same as no guns. getAll() is called twice, once for the null
            // test and once for the size.
            if (GunRepository.getInstance().getAll() != null && GunRepository.getInstance().getAll().size() > 0) {
                // users who already have guns are treated as having seen the help
                markInitialHelpShown(activity);
                shouldShow = false;
            }
        }

        return shouldShow;
    }

    /**
     * Decides on the editing-screen introduction using the gun count, just as the main check does.
     * So a user with any guns never sees either introduction, even on screens for other item
     * types.
     */
    private static boolean shouldShowInitialEditHelp(Activity activity) {
        boolean shouldShow = !activity.getSharedPreferences("helper", Context.MODE_PRIVATE).getBoolean("initialEditHelpShown", false);
        if (shouldShow) {
            // Writes the editing flag here, so the decision is permanent even if no dialog is ever
            // shown.
            if (GunRepository.getInstance().getAll() != null && GunRepository.getInstance().getAll().size() > 0) {
                // users who already have guns are treated as having seen the help
                markInitialEditHelpShown(activity);
                shouldShow = false;
            }
        }

        return shouldShow;
    }

}
