/*
 * Edits the stamp record attached to one item, found by the ITEM_ID and TABLE_NAME extras, which
 * the launch intent must carry. onCreate looks the record up by that pair, keeps its id or assigns
 * a new random UUID when there is none, and fills the form. saveForm rebuilds the record from the
 * form and saves it under the same pair.
 */
package com.taltedor.firearmenator;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.UUID;

import unnamed.NfaItem;
import unnamed.NfaStore;
import unnamed.AppPreferences;

public class NFAActivity extends AbstractFragmentActivity {

    private static final String NFA_DATA = "nfa_data";

    /**
     * With no stored record only the stamp field is cleared, and the date field keeps whatever the
     * layout shows. Images reload in both cases.
     */
    private void populateFields(NfaItem data) {
        if (data != null) {
            setTextById(R.id.stamp_id, data.getStampId());
            setDateMillisById(R.id.date_acquired, data.getDate());
        } else {
            setTextById(R.id.stamp_id, "");
        }
        reloadImages();
    }

    /**
     * Keeps an existing id. When the resulting current id is null, a random UUID is assigned so a
     * new record gets its own key.
     */
    private void ensureItemId(String itemId) {
        setItemId(itemId);
        if (getCurrentItemId() == null) {
            setItemId(UUID.randomUUID().toString());
        }
    }

    @Override
    protected String getOwnerId() {
        return NFA_DATA;
    }

    @Override
    protected void saveForm() {
        NfaItem data = new NfaItem();
        data.setId(getCurrentItemId());
        data.setDate(getDateMillisById(R.id.date_acquired));
        data.setStampId(getTextById(R.id.stamp_id));
        String itemId = (String)getIntent().getExtras().get("ITEM_ID");
        String tableName = (String)getIntent().getExtras().get("TABLE_NAME");
        NfaStore.getInstance().save(tableName, itemId, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A locked session stops setup here, before the layout is set.
        if (!isUnlocked()) {
            return;
        }
        getTheme().applyStyle(AppPreferences.getTextSize(this).getStyleResId(), true);
        setContentView(R.layout.nfa_view);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        String itemId = (String)getIntent().getExtras().get("ITEM_ID");
        String tableName = (String)getIntent().getExtras().get("TABLE_NAME");
        NfaItem data = NfaStore.getInstance().findByForeign(tableName, itemId);
        ensureItemId(data == null ? null : data.getId());
        populateFields(data);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.nfa, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Home closes with RESULT_CANCELED before the base handling runs.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_add_picture) {
            return showPhotoSourceDialog();
        } else if (item.getItemId() == R.id.action_done) {
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
