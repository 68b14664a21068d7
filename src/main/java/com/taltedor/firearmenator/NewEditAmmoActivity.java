/*
 * Lets the user create or edit one ammunition record. onCreate fills the suggestion lists from
 * AmmoStore, settles the record id (the "ID" extra or a new UUID) and then either loads the stored
 * Ammo into the form or prepares an empty form. The plus and minus buttons change the count by the
 * per-box size chosen in the spinner, and every change to the count recomputes the total cost.
 * buildAmmoFromForm copies the form back onto an Ammo, and saveForm stores it when caliber and
 * count are filled. Barcode scans come back through onActivityResult, and the update dialog
 * reloads the form through onDataChanged.
 */
package com.taltedor.firearmenator;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import com.google.zxing.integration.android.IntentIntegrator;
import unnamed.Ammo;
import unnamed.AmmoScanner;
import unnamed.AmmoSeekLinks;
import unnamed.AmmoStore;
import unnamed.AmmoUpdateDialogs;
import unnamed.AmmoValueDialog;
import unnamed.AppPreferences;
import unnamed.DataChangeListener;
import unnamed.HelpDialogs;
import unnamed.SessionLock;
import unnamed.ViewExpander;

/**
 * Implements DataChangeListener so that the update dialog, which is handed this instance, can
 * trigger onDataChanged and a full reload of the form.
 */
public class NewEditAmmoActivity extends AbstractFragmentActivity implements DataChangeListener {
    /**
     * Both views are assigned only in onCreate, after the lock check, and are then used by
     * loadAmmoIntoForm and toggle_reload_details.
     */
    private View reloadDetailsView;
    private TextView reloadTitleView;

    /**
     * Returns true if any of the eight stored reloading strings is non-null and non-empty.
     * loadAmmoIntoForm uses this to decide whether the reloading section opens expanded.
     */
    private boolean hasReloadingValues(Ammo ammo) {
        return isNotEmpty(ammo.getPowderMfg())
                || isNotEmpty(ammo.getPowder())
                || isNotEmpty(ammo.getPrimer())
                || isNotEmpty(ammo.getPrimerMfg())
                || isNotEmpty(ammo.getBulletDia())
                || isNotEmpty(ammo.getChgWgt())
                || isNotEmpty(ammo.getCoLength())
                || isNotEmpty(ammo.getTrimLength());
    }

    private boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * An unparsable count counts as 0, and the result is clamped at 0. For example, an empty field
     * plus 50 gives 50, while a count of 20 minus 50 gives 0 rather than -30.
     */
    private void adjustCount(int delta) {
        EditText countField = (EditText) findViewById(R.id.count);
        int current = 0;
        try {
            current = Integer.parseInt(countField.getText().toString());
        } catch (Exception ex) {
            Log.e("GunSafe", ex.getMessage(), ex);
        }
        int updated = current + delta;
        countField.setText(String.valueOf(updated < 0 ? 0 : updated));
        refreshTotalCost();
    }

    /**
     * Expects the launching intent to carry extras. If the "ID" extra is absent or null, a random
     * UUID is used, so a new record has its id before any lookup or save.
     */
    private void ensureAmmoId() {
        setItemId((String) getIntent().getExtras().get("ID"));
        if (getCurrentItemId() == null) {
            setItemId(UUID.randomUUID().toString());
        }
    }

    /**
     * The total is written only when the per-round cost is above zero. The -1 that getCostPerRound
     * returns for unparsable text, and a cost of 0, both leave the total field unchanged. Example:
     * 0.35 × 200 = 70.0, which AmmoStore formats.
     */
    private void refreshTotalCost() {
        float costPerRound = getCostPerRound();
        if (costPerRound > 0f) {
            float total = costPerRound * getAmmoCount();
            setTextById(R.id.total_cost, AmmoStore.getInstance().formatPrice(total, this));
        }
    }

    /**
     * Fills the form from the record matching the current id, or sets up a blank entry when the
     * store has none.
     */
    private void loadAmmoIntoForm() {
        Ammo ammo = AmmoStore.getInstance().findById(getCurrentItemId());

        if (ammo != null) {
            setTextById(R.id.ammo_manufacturer, ammo.getManufacturer());
            setTextById(R.id.count, String.valueOf(ammo.getQuantity()));
            setTextById(R.id.ammo_caliber, ammo.getCaliber());
            setTextById(R.id.ammo_notes, ammo.getNotes());
            selectIncrement(String.valueOf(ammo.getRoundsPerBox()));
            setTextById(R.id.ammo_bullet_type, ammo.getBulletType());
            setTextById(R.id.ammo_weight, String.valueOf(ammo.getGrainWeight()));
            setTextById(R.id.ammo_model, ammo.getModel());

            String currency = AppPreferences.getCurrencySymbol(this);
            // A decimal point in every locale, as getCostPerRound parses it back with Float.parseFloat.
            setTextById(R.id.cost_per_round, currency + String.format(Locale.US, "%.2f", ammo.getCostPerRound()));
            // The total is quantity times per-round cost, for example 200 × 0.35 = 70.00, prefixed
            // with the currency symbol.
            setTextById(R.id.total_cost, currency + String.format("%.2f", ammo.getQuantity() * ammo.getCostPerRound()));

            // A null UPC leaves the field as it is.
            if (ammo.getUpc() != null) {
                setTextById(R.id.ammo_upc, ammo.getUpc());
            }

            // When any reloading value is stored, the section opens with the "hide" title.
            // Otherwise it stays collapsed with the "add" title.
            if (hasReloadingValues(ammo)) {
                reloadDetailsView.setVisibility(View.VISIBLE);
                reloadTitleView.setText(R.string.hide_reloading_details);
                setTextById(R.id.ammo_bullet_diameter, ammo.getBulletDia());
                setTextById(R.id.ammo_powder_manufacturer, ammo.getPowderMfg());
                setTextById(R.id.ammo_powder_model, ammo.getPowder());
                setTextById(R.id.ammo_primer_manufacturer, ammo.getPrimerMfg());
                setTextById(R.id.ammo_primer_type, ammo.getPrimer());
                setTextById(R.id.ammo_cartridge_length, ammo.getCoLength());
                setTextById(R.id.ammo_charge_weight, ammo.getChgWgt());
                setTextById(R.id.ammo_trim_length, ammo.getTrimLength());
            } else {
                reloadDetailsView.setVisibility(View.GONE);
                reloadTitleView.setText(R.string.add_reloading_details);
            }
        } else {
            // For a new record, focus goes to caliber, and a "UPC" extra, for example from a scan
            // that found no match, prefills the UPC field.
            findViewById(R.id.ammo_caliber).requestFocus();
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("UPC")) {
                setTextById(R.id.ammo_upc, getIntent().getExtras().getString("UPC"));
            }
        }
        reloadImages();
    }

    /**
     * Same test as hasReloadingValues, but it reads the form fields, so unsaved edits count. It
     * picks the title shown after collapsing.
     */
    private boolean hasReloadingDetails() {
        return isNotEmpty(getTextById(R.id.ammo_bullet_diameter))
                || isNotEmpty(getTextById(R.id.ammo_powder_manufacturer))
                || isNotEmpty(getTextById(R.id.ammo_primer_manufacturer))
                || isNotEmpty(getTextById(R.id.ammo_primer_type))
                || isNotEmpty(getTextById(R.id.ammo_powder_model))
                || isNotEmpty(getTextById(R.id.ammo_trim_length))
                || isNotEmpty(getTextById(R.id.ammo_cartridge_length))
                || isNotEmpty(getTextById(R.id.ammo_charge_weight));
    }

    private void saveAmmo() {
        Ammo ammo = buildAmmoFromForm();
        AmmoStore.getInstance().save(ammo);
    }

    /**
     * Starts from the stored record for the current id, or from a new Ammo when there is none, and
     * overwrites it with the form values.
     */
    private Ammo buildAmmoFromForm() {
        Ammo ammo = AmmoStore.getInstance().findById(getCurrentItemId());
        if (ammo == null) {
            ammo = new Ammo();
        }

        ammo.setId(getCurrentItemId());
        ammo.setCaliber(getTextById(R.id.ammo_caliber));
        ammo.setManufacturer(getTextById(R.id.ammo_manufacturer));
        ammo.setQuantity(getAmmoCount());
        ammo.setModel(getTextById(R.id.ammo_model));
        ammo.setBulletType(getTextById(R.id.ammo_bullet_type));
        ammo.setUpc(getTextById(R.id.ammo_upc));

        // An empty weight keeps the previous grain weight. Non-numeric text such as "150gr" makes
        // parseInt throw, and nothing here catches it.
        String weight = getTextById(R.id.ammo_weight);
        if (weight != null && !weight.isEmpty()) {
            ammo.setGrainWeight(Integer.parseInt(weight));
        }

        // "Custom" (its dialog still open) is no number: the stored per-box value stays.
        try {
            ammo.setRoundsPerBox(Integer.parseInt(((Spinner) findViewById(R.id.ammo_increment_size)).getSelectedItem().toString()));
        } catch (NumberFormatException e) {
            Log.w("GunSafe", "No per-box count selected.");
        }
        ammo.setNotes(getTextById(R.id.ammo_notes));
        ammo.setBulletDia(getTextById(R.id.ammo_bullet_diameter));
        ammo.setPowderMfg(getTextById(R.id.ammo_powder_manufacturer));
        ammo.setPowder(getTextById(R.id.ammo_powder_model));
        ammo.setPrimerMfg(getTextById(R.id.ammo_primer_manufacturer));
        ammo.setPrimer(getTextById(R.id.ammo_primer_type));
        ammo.setTrimLength(getTextById(R.id.ammo_trim_length));
        ammo.setCoLength(getTextById(R.id.ammo_cartridge_length));
        ammo.setChgWgt(getTextById(R.id.ammo_charge_weight));

        // Here -1 means the cost text was unparsable.
        float costPerRound = getCostPerRound();
        // An unparsable cost field falls back to the stored cost, if any
        if (costPerRound < 0f) {
            Ammo existing = AmmoStore.getInstance().findById(getCurrentItemId());
            if (existing == null) {
                // A new record with unparsable cost text is returned without a cost being set.
                return ammo;
            }
            costPerRound = existing.getCostPerRound();
        }
        ammo.setCostPerRound(costPerRound);
        return ammo;
    }

    /**
     * Requires caliber and count to be non-empty. The count is not checked as numeric, and
     * getAmmoCount turns non-numeric text into 0.
     */
    private boolean isFormValid() {
        return !getTextById(R.id.ammo_caliber).isEmpty() && !getTextById(R.id.count).isEmpty();
    }

    private boolean hasCaliber() {
        return !getTextById(R.id.ammo_caliber).isEmpty();
    }

    /**
     * Button handler. It starts the external scan confirmation, and the scan result arrives in
     * onActivityResult.
     */
    public void associateUPC(View view) {
        AmmoScanner.confirmExternalScan(this);
    }

    @Override
    protected String getOwnerId() {
        return "ammo_count";
    }

    /**
     * Looks the string up among AmmoStore's count options. A value that is not listed, for example
     * "37", leaves the spinner selection unchanged.
     */
    public void selectIncrement(String value) {
        Spinner incrementSpinner = (Spinner) findViewById(R.id.ammo_increment_size);
        int index = Arrays.asList(AmmoStore.getInstance().getCountOptions()).indexOf(value);
        if (index > -1) {
            incrementSpinner.setSelection(index);
        }
    }

    /**
     * Subtracts the selected per-box size, so a selection of "50" gives a delta of -50. The
     * selected item must parse as an integer.
     */
    public void decrementCount(View view) {
        Spinner incrementSpinner = (Spinner) findViewById(R.id.ammo_increment_size);
        int adjustment = -1 * Integer.parseInt(incrementSpinner.getSelectedItem().toString());
        adjustCount(adjustment);
    }

    /**
     * An invalid form is not saved, and nothing is reported to the user.
     */
    @Override
    protected void saveForm() {
        if (isFormValid()) {
            saveAmmo();
        }
    }

    @Override
    protected AppPreferences.ContinueCategory getContinueCategory() {
        return AppPreferences.ContinueCategory.AmmoItem;
    }

    /**
     * When the price-prompt preference is on, the button opens the update dialog instead of adding
     * the per-box size directly.
     */
    public void incrementCount(View view) {
        if (AppPreferences.isPromptForAmmoPrice(this)) {
            showAddAmmoDialog();
        } else {
            Spinner incrementSpinner = (Spinner) findViewById(R.id.ammo_increment_size);
            int adjustment = Integer.parseInt(incrementSpinner.getSelectedItem().toString());
            adjustCount(adjustment);
        }
    }

    /**
     * Reloads the whole form from the store, so values the dialog saved replace what is on screen.
     */
    @Override
    public void onDataChanged() {
        loadAmmoIntoForm();
    }

    /**
     * Strips the currency symbol and then parses the rest. For example, "$0.35" with symbol "$"
     * gives 0.35, while empty or other unparsable text gives -1.
     */
    protected float getCostPerRound() {
        float costValue = -1f;
        try {
            costValue = Float.parseFloat(getTextById(R.id.cost_per_round).replace(AppPreferences.getCurrencySymbol(this), ""));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return costValue;
    }

    /**
     * Empty or non-numeric count text yields 0.
     */
    protected int getAmmoCount() {
        int count = 0;
        try {
            count = Integer.parseInt(getTextById(R.id.count));
        } catch (NumberFormatException ex) {
            Log.d("GunSafe", "NumberFormatException ammo count");
        }
        return count;
    }

    /**
     * The dialog receives an Ammo built from the current form, so unsaved edits go with it.
     * Without a caliber, only a toast is shown.
     */
    protected void showAddAmmoDialog() {
        if (hasCaliber()) {
            AmmoUpdateDialogs.showUpdateAmmoDialog(this, buildAmmoFromForm(), this);
        } else {
            Toast.makeText(getApplicationContext(), "Please Enter Caliber Before Adding Ammunition Counts", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only results that IntentIntegrator recognises are treated as scans. Everything else goes
        // to the superclass.
        if (IntentIntegrator.parseActivityResult(requestCode, resultCode, intent) != null) {
            // A null result means the scan produced no code. Otherwise the code is linked to this
            // record's id in the store and shown in the field.
            String upc = AmmoScanner.parseScanResult(this, requestCode, resultCode, intent);
            if (upc != null) {
                AmmoStore.getInstance().associateUPC(getCurrentItemId(), upc);
                setTextById(R.id.ammo_upc, upc);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While locked, no layout is built.
        if (!isUnlocked()) {
            return;
        }

        // The text-size style is applied before setContentView so that the inflated views use it.
        getTheme().applyStyle(AppPreferences.getTextSize(this).getStyleResId(), true);
        setContentView(R.layout.ammo_edit_view);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Fills the spinner with the count options and the other fields with suggestions drawn
        // from the store.
        setItemsById(R.id.ammo_increment_size, AmmoStore.getInstance().getCountOptions());
        setItemsById(R.id.ammo_manufacturer, AmmoStore.getInstance().getManufacturers());
        setItemsById(R.id.ammo_caliber, AmmoStore.getInstance().getCalibers());
        setItemsById(R.id.ammo_model, AmmoStore.getInstance().getModels());
        setItemsById(R.id.ammo_bullet_type, AmmoStore.getInstance().getBulletTypes());
        setItemsById(R.id.ammo_weight, AmmoStore.getInstance().getWeights());
        setItemsById(R.id.ammo_powder_manufacturer, AmmoStore.getInstance().getPowderManufacturers());
        setItemsById(R.id.ammo_powder_model, AmmoStore.getInstance().getPowders());
        setItemsById(R.id.ammo_primer_manufacturer, AmmoStore.getInstance().getPrimerManufacturers());
        setItemsById(R.id.ammo_primer_type, AmmoStore.getInstance().getPrimerTypes());

        reloadDetailsView = findViewById(R.id.reload_details);
        reloadTitleView = (TextView) findViewById(R.id.reload_title);
        // The reloading section starts hidden, and loadAmmoIntoForm opens it if stored values
        // exist.
        reloadDetailsView.setVisibility(View.GONE);

        View countView = findViewById(R.id.count);
        if (countView instanceof EditText) {
            ((EditText) countView).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    NewEditAmmoActivity.this.refreshTotalCost();
                }
            });
        }

        final Spinner incrementSpinner = (Spinner) findViewById(R.id.ammo_increment_size);
        incrementSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting the "Custom" entry opens the dialog for entering a custom value. Other
                // entries do nothing here.
                if ("Custom".equals(incrementSpinner.getSelectedItem())) {
                    AmmoValueDialog.showCustomValueDialog(NewEditAmmoActivity.this);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The id must be set first, because loadAmmoIntoForm looks the record up by it.
        ensureAmmoId();
        loadAmmoIntoForm();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ammo, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Up navigation finishes without setting a result, and the event is still passed to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_add_picture) {
            return showPhotoSourceDialog();
        }
        // Done only sets RESULT_OK with the launching intent and finishes. An invalid form shows a
        // warning and keeps the screen open.
        if (itemId == R.id.action_done) {
            if (isFormValid()) {
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                Toast.makeText(getApplicationContext(), R.string.warning_invalid_ammo_data, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        if (itemId == R.id.action_add_ammo) {
            showAddAmmoDialog();
            return true;
        }
        if (itemId == R.id.action_shop_ammo) {
            // Opens a shopping search for whatever caliber is currently typed.
            AmmoSeekLinks.openAmmoSeek(this, getTextById(R.id.ammo_caliber));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Images are reloaded only while the session is unlocked. The help dialog is shown in
        // either case.
        if (!SessionLock.getInstance().isLocked()) {
            reloadImages();
        }
        HelpDialogs.showInitialEditHelp(this);
    }

    /**
     * Re-reads the count options from AmmoStore into the spinner. The previous selection is not
     * restored here.
     */
    public void refreshIncrementSpinner() {
        setItemsById(R.id.ammo_increment_size, AmmoStore.getInstance().getCountOptions());
    }

    /**
     * Collapsing sets the title to "show" if the form holds any reloading data and to "add" if
     * not. Expanding always sets it to "hide".
     */
    public void toggle_reload_details(View view) {
        if (reloadDetailsView.isShown()) {
            ViewExpander.collapse(this, reloadDetailsView);
            if (hasReloadingDetails()) {
                reloadTitleView.setText(R.string.show_reloading_details);
            } else {
                reloadTitleView.setText(R.string.add_reloading_details);
            }
        } else {
            reloadDetailsView.setVisibility(View.VISIBLE);
            ViewExpander.expand(this, reloadDetailsView);
            reloadTitleView.setText(R.string.hide_reloading_details);
        }
    }
}
