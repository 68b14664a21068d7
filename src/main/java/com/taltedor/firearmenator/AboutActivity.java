/*
 * Shows the app name and the version text from FeedbackHelper in the about layout, and wires the
 * feedback button to FeedbackHelper's email action; unlike the other activities here, it makes no
 * SessionLock check.
 */
package com.taltedor.firearmenator;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import unnamed.FeedbackHelper;

/**
 * The app's name and version, and a button to send feedback. Reachable before login.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        ((TextView) findViewById(R.id.about_app_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.about_version)).setText(FeedbackHelper.getAppVersion(this));
        findViewById(R.id.about_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AboutActivity.this is needed because a plain this inside the anonymous listener
                // would be the listener, not the Activity.
                FeedbackHelper.sendFeedbackEmail(AboutActivity.this);
            }
        });
    }
}
