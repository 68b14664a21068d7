/*
 * Checks the session lock before building any views, then pages through the image ids with
 * FullscreenImagePagerAdapter in a ViewPager, starting at the requested one; onResume repeats the
 * lock check.
 */
package com.taltedor.firearmenator.image;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.taltedor.firearmenator.R;

import java.util.Arrays;
import java.util.List;

import unnamed.FullscreenImagePagerAdapter;
import unnamed.SessionLock;

/**
 * Pages through an item's images full screen. Extra "IDS" holds the media ids, extra "ID" the one
 * shown first.
 */
public class FullScreenViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When enforceLock returns false, onCreate stops with no layout set.
        if (!SessionLock.getInstance().enforceLock(this)) {
            return;
        }
        setContentView(R.layout.activity_fullscreen_view);

        List<String> ids = Arrays.asList(getIntent().getStringArrayExtra("IDS"));
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FullscreenImagePagerAdapter(this, ids));
        // indexOf gives -1 for an id not in the list, and Math.max turns that into page 0; ids {a,
        // b, c} with ID "d" open at a.
        pager.setCurrentItem(Math.max(0, ids.indexOf(getIntent().getStringExtra("ID"))));
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionLock.getInstance().enforceLock(this);
    }
}
