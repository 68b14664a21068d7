/*
 * Shows SettingsFragment in place of the activity's content, styled with the user's text size.
 * While resumed, it watches the fingerprint-login preference and stores or clears
 * FingerprintAuth's seed to match. The listener is registered in onResume and unregistered in
 * onPause, so a change made while paused is not seen here.
 */
package com.taltedor.firearmenator;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import unnamed.AppPreferences;
import unnamed.FingerprintAuth;
import unnamed.SessionLock;
import unnamed.SettingsFragment;

/**
 * Hosts the preference screen. Turning fingerprint login on stores the login key for it; turning
 * it off clears that key.
 */
public class PrefActivity extends Activity {

    // Kept in a field: the preferences hold their listeners only weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener fingerprintListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    if ("enable_fingerprint_login".equals(key)) {
                        // The new value is read again through AppPreferences instead of from
                        // prefs, so the check follows whatever rule that helper applies.
                        if (AppPreferences.isFingerprintLoginEnabled(PrefActivity.this)) {
                            FingerprintAuth.storeRandomSeed(PrefActivity.this);
                        } else {
                            FingerprintAuth.clearRandomSeed(PrefActivity.this);
                        }
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is applied before the fragment is added, so theme attributes are already in
        // place when its views are inflated.
        getTheme().applyStyle(AppPreferences.getTextSize(this).getStyleResId(), true);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lock is checked on every resume, before the listener is registered; the boolean
        // result is ignored here, unlike in FullScreenViewActivity.
        SessionLock.getInstance().enforceLock(this);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(fingerprintListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(fingerprintListener);
    }
}
