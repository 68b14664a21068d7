/*
 * Builds an ammoseek.com link for a caliber name and opens it in a browser. ammoSeekUri first
 * looks the caliber up in a fixed table of path segments. If there is no entry, or the entry is
 * empty, it builds a segment from the caliber text itself. openAmmoSeek rejects null or empty
 * input, then sends the resulting URI in an ACTION_VIEW intent.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * The lint suppression covers the toLowerCase() call in ammoSeekUri, which runs without an
 * explicit Locale.
 */
@SuppressLint("DefaultLocale")
public class AmmoSeekLinks {
    /**
     * Lookup is by exact string, so a key matches only with the same spacing, case and characters,
     * such as the × sign. An empty value makes ammoSeekUri use its derived segment instead.
     */
    private static Map<String, String> caliberSlugs = new HashMap<>();
    static {
        caliberSlugs.put(".17 HMR", "17hmr");
        caliberSlugs.put(".22 Hornet", "22-hornet");
        caliberSlugs.put(".22 Long", "22-long");
        caliberSlugs.put(".22 LR", "22lr");
        caliberSlugs.put(".22 Short", "22-short");
        caliberSlugs.put(".223", "223-remington");
        caliberSlugs.put(".243", "243-winchester");
        caliberSlugs.put(".30 Carbine", "30-carbine");
        caliberSlugs.put(".30-06", "30-06");
        caliberSlugs.put(".300 AAC Blackout", "300aac-blackout");
        caliberSlugs.put(".308", "308-winchester");
        caliberSlugs.put(".357 Magnum", "357-magnum");
        caliberSlugs.put(".38 Special", "38-special");
        caliberSlugs.put(".38 Super", "38-super");
        caliberSlugs.put(".380", "380-auto");
        caliberSlugs.put(".38 S&W", "38sw");
        caliberSlugs.put(".40 S&W", "40sw");
        caliberSlugs.put(".410", "410-bore");
        caliberSlugs.put(".44 Magnum", "44-magnum");
        caliberSlugs.put(".44 Special", "44-special");
        caliberSlugs.put(".45-70", "45-70");
        caliberSlugs.put(".45 ACP", "45acp");
        caliberSlugs.put(".45 GAP", "45gap");
        caliberSlugs.put(".45 LC", "45lc");
        caliberSlugs.put(".454 Casull", "454-casull");
        caliberSlugs.put(".460 S&W", "460sw");
        caliberSlugs.put(".50 AE", "");
        caliberSlugs.put(".50 Beowulf", "");
        caliberSlugs.put(".50 BMG", "");
        caliberSlugs.put(".500 S&W", "");
        caliberSlugs.put("5.45×39mm", "");
        caliberSlugs.put("5.56×45mm", "5.56x45mm-nato");
        caliberSlugs.put("7.62×25 Tokarev", "");

        caliberSlugs.put("7.62×39mm", "");
        caliberSlugs.put("7.62×54mmR", "");
        caliberSlugs.put("7mm Rem Mag", "");
        caliberSlugs.put("9mm", "9mm-luger");
        caliberSlugs.put("9×18 Makarov", "");
        caliberSlugs.put("10mm", "10mm-auto");
        caliberSlugs.put("10 Gauge", "10-gauge");
        caliberSlugs.put("12 Gauge", "12-gauge");
        caliberSlugs.put("16 Gauge", "16-gauge");
        caliberSlugs.put("20 Gauge", "20-gauge");
        caliberSlugs.put("28 Gauge", "28-gauge");
    }

    public static Uri ammoSeekUri(String caliber) {
        String address = caliberSlugs.get(caliber);
        // The derived segment trims the text, drops every dot, turns spaces into hyphens and
        // lowercases it. For example, ".50 BMG" becomes "50-BMG" and then "50-bmg".
        if (address == null || address.isEmpty()) {
            address = caliber.trim().replace(".", "").replace(" ", "-").toLowerCase();
        }
        return Uri.parse("http://ammoseek.com/ammo/" + address);
    }
    public static void openAmmoSeek(Context context, String caliber) {
        // The check also keeps ammoSeekUri from calling trim() on a null caliber, which would
        // throw.
        if (caliber == null || caliber.isEmpty()) {
            return;
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(ammoSeekUri(caliber));
        context.startActivity(browserIntent);
    }
}
