package com.taltedor.firearmenator;

import android.os.Bundle;
import android.view.MenuItem;

import unnamed.AppPreferences;

/**
 * The "Backup Data" screen. Its layout holds the UtilitiesFragment with the backup buttons.
 */
public class UtilityActivity extends AbstractFragmentActivity {

    @Override
    protected String getOwnerId() {
        return null;
    }

    /**
     * Stored by onResume, so continuing where the user left off returns here.
     */
    @Override
    protected AppPreferences.ContinueCategory getContinueCategory() {
        return AppPreferences.ContinueCategory.DatabaseUtilities;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any layout is set when the safe is locked.
        if (!isUnlocked()) {
            return;
        }
        getTheme().applyStyle(AppPreferences.getTextSize(this).getStyleResId(), true);
        setContentView(R.layout.utility_view);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
