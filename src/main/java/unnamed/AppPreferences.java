/*
 * Wraps the app's default SharedPreferences in static getters and setters, and applies the stored
 * theme colours and text-size style to views. Each method builds its own key string and default,
 * so a getter and setter only pair up when their literals match exactly. The sort keys append a
 * listType suffix, which gives each list its own order. The continue-where-left-off trio
 * (category, index, value) is read and written separately, and applyImportedPreferences resets all
 * three before copying a backup file over the defaults. Setters mix apply(), which writes to disk
 * asynchronously, with commit(), which finishes the write before returning.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltedor.firearmenator.R;

import java.util.Arrays;
import java.util.Currency;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AppPreferences {
    /**
     * Resolves one attribute against the style of the current TextSize, so the result follows
     * text_size_preference. It returns -1 when that style does not define the attribute. The
     * TypedArray is recycled because obtainStyledAttributes hands out pooled arrays.
     */
    public static int getThemeDimensionPixelSize(Context context, int attr) {
        int[] attrs = new int[]{attr};

        TypedArray attributes = context
                .obtainStyledAttributes(getTextSize(context).getStyleResId(),
                        attrs);
        int sizePx = attributes.getDimensionPixelSize(0, -1);
        attributes.recycle();
        return sizePx;
    }
    /**
     * Writes the same enable_fingerprint_login key that isFingerprintLoginEnabled reads; that
     * getter defaults to false, so fingerprint login stays off until this is called with true.
     */
    public static void setFingerprintLoginEnabled(Context context, boolean val) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context);
        String key = "enable_fingerprint_login";
        sharedPref.edit().putBoolean(key, val)
                .apply();
    }
    public static boolean isFingerprintLoginEnabled(Context context) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context);
        String key =
                "enable_fingerprint_login";
        return sharedPref.getBoolean(key, false);
    }


    /**
     * Stores the string as given; storeRandomSeed in FingerprintAuth puts the
     * KeyStoreCrypto-encrypted password here, and clearRandomSeed puts an empty string.
     */
    public static void setRandomSeedForAds(Context context, String seed) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context);
        String key =
                "randomSeedForAds";
        sharedPref.edit().putString(key, seed)
                .apply();
    }

    public static String getRandomSeedForAds(Context context) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context);
        String key =
                "randomSeedForAds";

        // An empty string covers both never-set and cleared, so callers cannot tell those two
        // states apart.
        return sharedPref.getString(key, "");
    }

    /**
     * Stored by toString(), which is the constant name because no constant overrides it, so
     * valueOf in getContinueWhereLeftOffCategory maps it back; renaming a constant makes
     * previously stored names fail in valueOf.
     */
    public enum ContinueCategory {
        None,
        GunList,
        AmmoList,
        PermitList,
        RangeList,
        AccessoryList,
        InfoPage,
        GunItem,
        AmmoItem,
        PermitItem,
        RangeItem,
        AccessoryItem,
        DatabaseUtilities,
        Preferences,
        LocationItem
    }

    /**
     * Names are stored in text_size_preference. Each size carries the style that sets the font
     * attributes.
     */
    public enum TextSize {
        Small(R.style.TextSize_Small),
        Medium(R.style.TextSize_Medium),
        Large(R.style.TextSize_Large);

        private final int styleResId;

        TextSize(int styleResId) {
            this.styleResId = styleResId;
        }

        public int getStyleResId() {
            return styleResId;
        }
    }





    /**
     * The key is sort_order plus the list type, e.g. listType "A" gives "sort_orderA", so each
     * list keeps its own int; commit() makes the write finish before the method returns.
     */
    public static void setSortOrder(Context context, String listType, int order){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);


        String key =
                "sort_order" + listType;


        sharedPref.edit().putInt(key, order).commit();
    }
    /**
     * Uses a separate key, sort_order_reversed plus listType, which isSortOrderReversed reads back
     * with default false.
     */
    public static void setSortOrderReversed(Context context, String listType, boolean reversed){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);


        String key =
                "sort_order_reversed" + listType;


        sharedPref.edit().putBoolean(key, reversed).commit();
    }

    public static boolean isSortOrderReversed(Context context, String listType){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String key =
                "sort_order_reversed" + listType;


        return sharedPref.getBoolean(key, false);
    }

    public static int getSortOrder(Context context, String listType) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key =
                "sort_order" + listType;

        // Returns 0 for a list whose order was never set.
        return sharedPref.getInt(key, 0);
    }

    public static boolean isPromptForAmmoPrice(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key =
                "prompt_for_ammo_price_preference";

        // Defaults to true, so the price prompt is on until the stored value says otherwise.
        return sharedPref.getBoolean(key, true);
    }

    public static String getCurrencySymbol(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The locale symbol is computed on every call, even when currency_preference is stored,
        // and serves only as the fallback.
        String symbol = getLocaleCurrencySymbol();

        String key =
                "currency_preference";
        return sharedPref.getString(key, symbol);
    }

    /**
     * The default locale's currency symbol, or "$" when the locale has no currency.
     */
    public static String getLocaleCurrencySymbol() {
        String symbol = "$";
        try {
            // Currency.getInstance throws IllegalArgumentException when the default locale has no
            // supported country, e.g. a language-only locale; the catch keeps the "$" fallback.
            symbol = Currency.getInstance(Locale.getDefault()).
                    getSymbol(Locale.getDefault());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return symbol;
    }
    public static boolean isContinueWhereLeftOff(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key =
                "continue_where_left_off_preference";

        // Defaults to true when nothing is stored.
        return sharedPref.getBoolean(key, true);
    }
    /**
     * Pairs with getAmmoFilterCaliber, which returns an empty string when no caliber is stored.
     */
    public static void setAmmoFilterCaliber(Context context, String caliber) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "ammo_filter_caliber_preference";

        sharedPref.edit().putString(key, caliber).commit();
    }


    public static ContinueCategory getContinueWhereLeftOffCategory(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key =
                "continue_where_left_off_category";
        // With nothing stored this returns None; a stored string that is not a ContinueCategory
        // name makes valueOf throw IllegalArgumentException.
        return ContinueCategory.valueOf(sharedPref.
                getString(key, ContinueCategory.None.toString()));
    }

    public static void setContinueWhereLeftOffCategory(Context context, ContinueCategory category) {
        // A null category is logged and ignored, which leaves the previous category in place.
        if (category == null) {
            Log.w("GunSafe", "Cannot store null continue category.");
            return;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPref != null) {
            String key =
                    "continue_where_left_off_category";

            // apply() updates the in-memory values at once but writes to disk asynchronously,
            // unlike the commit() used for the index and value.
            sharedPref.edit().putString(key, category.toString()).apply();
        }
    }

    /**
     * -1 means no index stored. applyImportedPreferences resets the index to that value.
     */
    public static int getContinueWhereLeftOffIndex(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key =
                "continue_where_left_off_index";
        return sharedPref.getInt(key, -1);

    }

    public static void setContinueWhereLeftOffIndex(Context context, int index) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key =
                "continue_where_left_off_index";
        sharedPref.edit()
                .putInt(key,
                        index)
                .commit();

    }

    public static String getContinueWhereLeftOffValue(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key =
                "continue_where_left_off_value";
        // Empty when nothing is stored; applyImportedPreferences also resets it to empty.
        return sharedPref.getString(key, "");
    }

    public static void setContinueWhereLeftOffValue(Context context, String val) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key =
                "continue_where_left_off_value";

        sharedPref.edit().putString(key, val).commit();
    }

    public static boolean isUseSystemCamera(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key =
                "use_system_camera_preference";
        // Defaults to false; setUseSystemCamera writes the same key with commit().
        return sharedPref.getBoolean(key, false);
    }

    public static void setUseSystemCamera(Context context, boolean val) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key =
                "use_system_camera_preference";

        sharedPref.edit().putBoolean(key, val).commit();
    }



    /**
     * Shares its key with isHideSoldGuns, which defaults to false.
     */
    public static void setHideSoldGuns(Context context, boolean val) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key =
                "hide_sold_guns_on_gun_fragment";

        sharedPref.edit().putBoolean(key, val).commit();
    }

    public static boolean isInactivityLockEnabled(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key =
                "inactivity_lock";
        // Defaults to true, and this class has no setter for it.
        return sharedPref.getBoolean(key, true);
    }
    public static boolean isHideSoldGuns(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key =
                "hide_sold_guns_on_gun_fragment";
        return sharedPref.getBoolean(key, false);
    }

    public static boolean isShowAmmoFilter(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key =
                "show_ammo_filter_preference";
        // Defaults to true; setShowAmmoFilter writes the same key.
        return sharedPref.getBoolean(key, true);
    }

    public static void setShowAmmoFilter(Context context, boolean val) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key =
                "show_ammo_filter_preference";

        sharedPref.edit().putBoolean(key, val).commit();
    }

    public static String getAmmoFilterCaliber(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key =
                "ammo_filter_caliber_preference";
        return sharedPref.getString(key, "");
    }

    public static void setAccessoryFilter(Context context, String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "accessory_filter";

        sharedPref.edit().putString(key, value).commit();
    }

    public static String getAccessoryFilter(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "accessory_filter";
        // Empty string when no accessory filter is stored.
        return sharedPref.getString(key, "");
    }

    public static ImageSize getImageSize(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key =
                "image_size_preference";

        // Stored by enum name, e.g. "Small". Falls back to Medium when nothing is stored, and
        // valueOf throws IllegalArgumentException for any string that is not an ImageSize name.
        return ImageSize.valueOf(sharedPref.
                getString(key, ImageSize.Medium.name()));
    }

    /**
     * Parses the Arrays.toString form written by setPhotographyIndices by stripping the brackets
     * and splitting the rest on ", ". For example, "[3, -1]" gives {3, -1}, and "[]" (length 2)
     * gives an empty array. Null is returned only when the key was never stored, and each element
     * must fit a byte or parseByte throws NumberFormatException.
     */
    public static byte[] getPhotographyIndices( Context context) {
        byte[] val = null;
        String key = "photographyIndices";
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String value = sharedPref.getString(key, null);
        if ( value != null) {
            String[] elements = value.length() > 2 ? value.substring(1, value.length() - 1).split(", ") : new String[0];
            val = new byte[elements.length];
            for (int i = 0; i < elements.length; i++) {
                val[i] = Byte.parseByte(elements[i]);
            }
        }
        return   val ;
    }


        /**
         * Encodes the bytes as "[a, b, ...]", the only format getPhotographyIndices can parse;
         * apply() writes asynchronously.
         */
        public static void setPhotographyIndices(Context context, byte[] val ) {
        String key = "photographyIndices";
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putString(key, Arrays.toString(val))
              .apply();

    }

    /**
     * White and black are the defaults; applyThemeToText and applyThemeColors read the same keys
     * with the same defaults.
     */
    public static int getBackColor(Context context) {
        String key =
                "back_color";
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getInt(key, Color.WHITE);
    }

    public static int getForeColor(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String key =
                "fore_color";
        return sharedPref.getInt(key, Color.BLACK);
    }
    public static TextSize getTextSize(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key =
                "text_size_preference";
        String defaultVal =
                TextSize.Medium.name();
        String val = defaultVal;
        // A null SharedPreferences leaves the Medium default in place; any stored string that is
        // not a TextSize name makes valueOf throw.
        if (sharedPref != null) {
             val = sharedPref.getString(key, defaultVal);
        }

        return TextSize.valueOf(val);

    }

    /**
     * Walks the hierarchy depth-first below curView without colouring curView itself. Every
     * TextView child, including subclasses such as Button, gets the text colour and keeps its
     * background; any other child gets the background colour only when it reports itself opaque.
     * Recursion goes into each child and returns at once for views that are not ViewGroups.
     */
    public static void applyColorsRecursively(View curView, int backColor, int foreColor) {
        if (curView instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) curView;
            int childCount = vg.getChildCount();

            for (int idx = 0; idx < childCount; idx++) {
                View curChild = vg.getChildAt(idx);

                if (curChild instanceof TextView) {
                    ((TextView) curChild).setTextColor(foreColor);
                } else if (curChild.isOpaque()) {
                    curChild.setBackgroundColor(backColor);
                }

                applyColorsRecursively(curChild, backColor, foreColor);
            }
        }
    }

    /**
     * Sets both colours directly on the TextView and applies the background whether or not the
     * view is opaque, unlike applyColorsRecursively.
     */
    public static void applyThemeToText(TextView text, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key =
                "fore_color";
        int foreColor = sharedPref.getInt(key, Color.BLACK);

        key =
                "back_color";
        int backColor = sharedPref.getInt(key, Color.WHITE);

        text.setTextColor(foreColor);
        text.setBackgroundColor(backColor);
    }

    public static void applyThemeColors(View view, Context context) {
        // A null view or context is logged and skipped.
        if (view == null || context == null) {
            Log.w("GunSafe", "Can't modify null View");
            return;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key =
                "fore_color";
        int foreColor = sharedPref.getInt(key, Color.BLACK);

        key =
                "back_color";
        int backColor = sharedPref.getInt(key, Color.WHITE);

        // The root is coloured here because applyColorsRecursively only touches children; the same
        // opacity check applies.
        if (view.isOpaque())
            view.setBackgroundColor(backColor);

        applyColorsRecursively(view, backColor, foreColor);
    }

    /**
     * Resets the continue-where-left-off state and copies every value from the
     * backup preferences file into the default shared preferences.
     */
    public static void applyImportedPreferences(Activity activity) {
        // Reads the backup file whose name DatabaseExportHelper supplies; if that file has no
        // entries, getAll returns an empty map and only the resets below take effect.
        SharedPreferences importedPrefs = activity.getSharedPreferences(
                DatabaseExportHelper.getTempPreferencesName(), Context.MODE_PRIVATE);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);


        // The three continue-where-left-off keys are reset before the copy, so a backup that
        // contains them overwrites the reset with its own values.
        sharedPref.edit()
                .putString("continue_where_left_off_category", ContinueCategory.None.toString())
                .commit();
        sharedPref.edit().putString("continue_where_left_off_value", "").
                commit();
        sharedPref.edit().putInt("continue_where_left_off_index", -1).
                commit();
        SharedPreferences.Editor prefEditor;
        // Each entry is copied with the putter for its runtime type and committed through its own
        // editor, and values of any other type are skipped by continue. Values are re-read through
        // the typed getter, not cast from curObj.
        Map<String, ?> map = importedPrefs.getAll();
        for (String key : map.keySet()) {

            Object curObj = map.get(key);
            if (curObj instanceof Boolean) {
                prefEditor = sharedPref.edit().
                        putBoolean(key, importedPrefs.getBoolean(key, false));
            } else if (curObj instanceof String) {
                prefEditor = sharedPref.edit().
                        putString(key, importedPrefs.getString(key, ""));
            } else if (curObj instanceof Float) {
                prefEditor = sharedPref.edit().
                        putFloat(key, importedPrefs.getFloat(key, 0));
            } else if (curObj instanceof Integer) {
                prefEditor = sharedPref.edit().
                        putInt(key, importedPrefs.getInt(key, 0));
            } else if (curObj instanceof Long) {
                prefEditor = sharedPref.edit().
                        putLong(key, importedPrefs.getLong(key, 0));
            } else if (curObj instanceof Set) {
                prefEditor = sharedPref.edit().
                        putStringSet(key, importedPrefs.getStringSet(key, new HashSet<String>()));
            } else {
                continue;
            }
            prefEditor.commit();
        }

        // Written last so it overrides any value the backup held for this key; every import sets
        // it to Integer.MIN_VALUE.
        String key = "LOADED_GUN_DEFAULTS_FILE_FOR_VERSION";
        sharedPref.edit().putInt(key, Integer.MIN_VALUE).
                commit();
    }
}
