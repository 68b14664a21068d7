package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {

    /**
     * The larger side of the display in pixels.
     */
    public static int getMaxImageDimension(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}
