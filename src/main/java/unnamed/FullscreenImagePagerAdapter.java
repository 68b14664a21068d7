/*
 * Feeds a ViewPager with fullscreen pages. Each page loads the full media for its id from
 * MediaManager into a TouchImageView through Glide, and its inflated layout serves as its own page
 * key. The bitmap is set only when Glide calls back. If starting the load throws an Exception, the
 * page shows MediaManager's thumbnail; on OutOfMemoryError it toasts and leaves the image empty.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.taltedor.firearmenator.R;
import com.taltedor.firearmenator.data.MediaManager;
import com.taltedor.firearmenator.image.TouchImageView;

import java.util.List;

/**
 * One page per entry in mediaIds. Each page inflates the fullscreen layout, and its close button
 * finishes the whole activity.
 */
public class FullscreenImagePagerAdapter extends PagerAdapter {

    private Activity activity;
    /**
     * Page count and order follow this list, which is held as passed in, so changes to it need
     * notifyDataSetChanged on the adapter.
     */
    private List<String> mediaIds;

    // constructor
    public FullscreenImagePagerAdapter(Activity activity,
                                       List<String> mediaIds) {
        this.activity = activity;
        this.mediaIds = mediaIds;
    }

    @Override
    public int getCount() {
        return this.mediaIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Holds because instantiateItem returns the inflated layout itself as the page key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false so the layout gets the container's layout params without being
        // added yet; addView below attaches it.
        View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container,
                false);

        final ImageView imgDisplay = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay);
        Button btnClose = (Button) viewLayout.findViewById(R.id.btnClose);

        try {
            Glide.with(activity)
                    .load(MediaManager.getInstance().getRawMedia(mediaIds.get(position)))

                         .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            imgDisplay.setImageBitmap(resource);
                        }
                        });
        } catch (Exception e) {
            Log.e("ViewImage", "View Image Failed, default to thumbnail");

            imgDisplay.setImageBitmap(
                    MediaManager.getInstance().getThumbnail(mediaIds.get(position)));

          Log.e("GunSafe", e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            Log.e("ViewImage", "View Image Failed, default to thumbnail. Likely screen resolution problem.");
            Toast.makeText(activity, "Unable to load full resolution picture.", Toast.LENGTH_LONG).show();

            Log.e("GunSafe", e.getMessage(), e);
        }

        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // close button click event
                activity.finish();
            }
        });

        container.addView(viewLayout);

        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of layout_fullscreen_image to be a RelativeLayout; any other
        // root type throws ClassCastException here.
        container.removeView((RelativeLayout) object);

    }
}
