/*
 * Sizes an ImageView from the user's image-size preference and loads a stored media item into it
 * with Glide. getMaxImageWidth divides the screen width by that preference's divisor. displayImage
 * applies that width and a height cap per size, then either hides the view, loads the image, or
 * leaves the view empty.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.taltedor.firearmenator.R;
import com.taltedor.firearmenator.data.MediaManager;

public class ScaledImageLoader {

    /**
     * Returns 0 for Hidden, which displayImage treats as a signal to hide the view. Otherwise it
     * uses integer division, for example a 1080-pixel-wide display with a divisor of 3 gives 360.
     */
    private static int getMaxImageWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        ImageSize imageSize = AppPreferences.getImageSize(activity);

        if (ImageSize.Hidden.equals(imageSize)) {
            return 0;
        }

        return width / imageSize.getWidthDivisor();
    }

    public static void displayImage(ImageView imageView, String mediaId, Activity activity) {
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

        // The view must already have layout params, because their width is set here before any
        // load starts.
        layoutParams.width = getMaxImageWidth(activity);

        imageView.setLayoutParams(layoutParams);
        imageView.setMaxWidth(layoutParams.width);

        ImageSize imageSize = AppPreferences.getImageSize(activity);

        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setAdjustViewBounds(true);

        int maxHeight;

        // Outside the three named sizes, the view's own max height is left unchanged and maxHeight
        // is 0.
        if (ImageSize.Medium.equals(imageSize)) {
            imageView.setMaxHeight(300);
            maxHeight = 300;
        } else if (ImageSize.Large.equals(imageSize)) {
            imageView.setMaxHeight(500);
            maxHeight = 500;
        } else if (ImageSize.Small.equals(imageSize)) {
            imageView.setMaxHeight(150);
            maxHeight = 150;
        } else {
            maxHeight = 0;
        }

        // Same value as layoutParams.width above; a 0 width means the Hidden preference.
        int maxWidth = getMaxImageWidth(activity);

        if (maxWidth == 0) {
            // Clearing first stops a pending request from filling a view that is about to be
            // hidden.
            Glide.clear(imageView);
            imageView.setVisibility(View.GONE);
        } else if (mediaId != null) {
            imageView.setVisibility(View.VISIBLE);
            // Clearing before the new load keeps an earlier request for a reused view from
            // finishing later and overwriting this image.
            Glide.clear(imageView);
            Glide.with(activity)
                    .load(MediaManager.getInstance().getRawMedia(mediaId))
                    .override(maxWidth, maxHeight)
                    .placeholder(R.drawable.ic_700x500)
                    .animate(android.R.anim.fade_in)
                    .into(imageView);
        } else {
            // With no mediaId, the view stays visible with no bitmap, so it still takes up its space
            // in the layout.
            Glide.clear(imageView);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(null);
        }
    }
}
