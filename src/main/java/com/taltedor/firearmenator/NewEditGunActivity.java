/*
 * Drives the screen for creating or editing one gun record. onCreate fills the suggestion lists,
 * wires text watchers, picks the gun id from the launching intent or a new random UUID, and copies
 * any stored gun into the form. The watchers react as the user types: they recount ammunition per
 * caliber, refresh the model list, prefill a new gun from a default template and warn about
 * duplicate serial numbers. Sale state is held in pendingGun from the sell screen result or the
 * mark-unsold action until saveForm. saveForm merges the form fields and the pending sale data
 * into the stored gun, and saves it only when shouldSaveGun accepts it.
 */
package com.taltedor.firearmenator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltedor.firearmenator.data.MediaManager;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import unnamed.Accessory;
import unnamed.AccessoryRepository;
import unnamed.AmmoStore;
import unnamed.AppPreferences;
import unnamed.BillOfSaleHelper;
import unnamed.DefaultGunStore;
import unnamed.GunPrinter;
import unnamed.Gun;
import unnamed.GunRepository;
import unnamed.HelpDialogs;
import unnamed.SessionLock;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Stored media and NFA details are keyed under the owner id "guns" from getOwnerId; the current
 * gun id is read and set through getCurrentItemId and setItemId.
 */
public class NewEditGunActivity extends AbstractFragmentActivity {

    /**
     * Sale or unsold changes picked up from the sell screen or the mark-unsold action. They are
     * applied to the stored gun in saveForm and then cleared. While set, they take
     * priority over the saved sold flag when the menu is built.
     */
    private Gun pendingGun;

    /**
     * Builds one borderless entry for the related accessories row. Its text is the accessory's
     * display name, its icon is fetched asynchronously, and tapping it opens a popup with an edit
     * action.
     */
    private Button createAccessoryButton(final Accessory accessory) {
        final Button button = new Button(this);

        String imageId = MediaManager.getInstance()
                .getFirstImageId("accessories", accessory.getId());
        // Glide decodes the accessory's first image, stored under the "accessories" owner, into a
        // 100 by 100 target. The button shows text only until onResourceReady puts the bitmap
        // above the text.
        Glide.with(this)
                .load(MediaManager.getInstance().getRawMedia(imageId)).asBitmap().into(
                        new SimpleTarget<Bitmap>(100, 100) {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                BitmapDrawable drawable = new BitmapDrawable(NewEditGunActivity.this.getResources(), resource);
                                // Compound drawables need explicit bounds to be drawn; 0..100
                                // matches the target size requested above.
                                drawable.setBounds(0, 0, 100, 100);
                                button.setCompoundDrawables(null, drawable, null, null);
                            }
                        });

        button.setText(AccessoryRepository.getDisplayName(accessory));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppPreferences.getThemeDimensionPixelSize(this, R.attr.font_xsmall));
        // The accessory id is stored in the view tag, so the click handler reads it from the
        // clicked view rather than keeping the accessory object.
        button.setTag(R.id.tag_accessory_id, accessory.getId());
        button.setBackgroundDrawable(null);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                PopupMenu popup = new PopupMenu(NewEditGunActivity.this, view);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (R.id.related_accessory_edit == item.getItemId()) {
                            Intent intent = new Intent(NewEditGunActivity.this, NewEditAccessoryActivity.class);
                            // Opens the accessory editor with the same "ID" extra that this screen
                            // reads in initGunId.
                            intent.putExtra("ID", view.getTag(R.id.tag_accessory_id).toString());
                            startActivity(intent);
                        }
                        return false;
                    }
                });

                popup.inflate(R.menu.related_accessory_popup);
                popup.show();
            }
        });
        return button;
    }

    /**
     * Shows or hides a label and its field together as VISIBLE or GONE, so a hidden pair takes no
     * layout space. A missing label is ignored silently, while a missing field is logged.
     */
    private void setViewVisibility(int labelId, int fieldId, boolean isVisible) {
        View view = findViewById(labelId);
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        if (view != null) {
            view.setVisibility(visibility);
        }
        View editView = findViewById(fieldId);
        visibility = isVisible ? View.VISIBLE : View.GONE;
        if (editView != null) {
            editView.setVisibility(visibility);
        } else {
            Log.i("GunSafe", "The view was null for id: " + fieldId);
        }
    }

    /**
     * Copies every form field into the given gun, overwriting its values, and sets its id to the
     * current item id. Numeric fields are parsed from text. A field that fails to parse, such as
     * an empty year "" that throws NumberFormatException, is logged and leaves the gun's previous
     * value untouched.
     */
    private void readViewsIntoGun(final Gun gun) {
        gun.setId(getCurrentItemId());
        gun.setName(getTextById(R.id.name));
        gun.setManufacturer(getTextById(R.id.manufacturer));
        gun.setModel(getTextById(R.id.model));
        gun.setAction(getTextById(R.id.action));
        gun.setCaliber(getTextById(R.id.caliber));
        gun.setSecondaryCaliber(getTextById(R.id.secondary_caliber));
        gun.setSerialNumber(getTextById(R.id.serial_number));
        gun.setType(getTextById(R.id.type));
        gun.setDateAcquired(getDateMillisById(R.id.date_acquired_id));
        gun.setDateCleaned(getDateMillisById(R.id.date_cleaned_id));

        gun.setCost(getTextById(R.id.cost));
        gun.setValue(getTextById(R.id.value));
        gun.setNotes(getTextById(R.id.gun_notes));
        gun.setFinish(getTextById(R.id.finish));
        try {
            gun.setYearOfManufacture(Long.parseLong(getTextById(R.id.year_of_manufacture_id)));
        } catch (Exception e) {
            Log.e("GunSafe", e.getMessage(), e);
        }
        gun.setCountryOfManufacture(getTextById(R.id.country_of_manufacture));
        if (findViewById(R.id.inches_cm_id) != null) {
            // The spinner adapter is built from Gun.Unit.values() in onCreate, so a selected
            // position equals the enum ordinal; position 1 maps to values()[1].
            int selectedItemPosition = ((Spinner) findViewById(R.id.inches_cm_id)).getSelectedItemPosition();
            gun.setUnit(Gun.Unit.values()[selectedItemPosition]);
        } else {
            // Without the spinner, the unit falls back to INCHES.
            gun.setUnit(Gun.Unit.INCHES);
            Log.i("GunSafe", "The inches cm id spinner was null.");
        }
        try {
            gun.setBarrelLength(Float.parseFloat(getTextById(R.id.barrel_length)));
        } catch (Exception e) {
            Log.e("GunSafe", e.getMessage(), e);
        }
        try {
            gun.setRoundsFired(Integer.parseInt(getTextById(R.id.gun_rounds_fired)));
        } catch (Exception e) {
            Log.e("GunSafe", e.getMessage(), e);
        }
    }

    /**
     * Decides whether the gun holds enough data to be stored, and may rename it as a side effect.
     * A gun with an empty name, an empty model and no images under "guns" is rejected only if
     * caliber, cost, manufacturer, serial number and type are also empty; otherwise it is renamed
     * and accepted. Example: name "", model "", no images and caliber "9mm" gives the name
     * "Unnamed Gun" and returns true. A non-empty name or model, or any image, returns true with
     * no change.
     */
    private boolean shouldSaveGun(Gun gun) {
        if (gun.getName().isEmpty() &&
                gun.getModel().isEmpty() &&
                MediaManager.getInstance().listImageIds("guns", getCurrentItemId()).length == 0) {

            if (gun.getCaliber().isEmpty() &&
                    gun.getCost().isEmpty() &&
                    gun.getManufacturer().isEmpty() &&
                    gun.getSerialNumber().isEmpty() &&
                    gun.getType().isEmpty()) {
                return false;
            }
            gun.setName("Unnamed Gun");
        }
        return true;
    }

    /**
     * Takes the gun id from the "ID" intent extra. When that extra is absent, a random UUID
     * becomes the id; no stored gun has it, so isNewGun reports true.
     */
    private void initGunId() {
        setItemId((String) getIntent().getExtras().get("ID"));
        if (getCurrentItemId() == null) {
            setItemId(UUID.randomUUID().toString());
        }
    }

    /**
     * Fills the form from the stored gun for the current id, or prepares an empty form when none
     * exists. It then lists the linked accessories and reloads images.
     */
    private void loadGunIntoViews() {
        Gun gun = GunRepository.getInstance().getGun(getCurrentItemId());
        if (gun != null) {
            setTextById(R.id.name, gun.getName());
            setTextById(R.id.manufacturer, gun.getManufacturer());
            setTextById(R.id.model, gun.getModel());
            setTextById(R.id.action, gun.getAction());
            setTextById(R.id.caliber, gun.getCaliber());
            setTextById(R.id.secondary_caliber, gun.getSecondaryCaliber());
            setTextById(R.id.serial_number, gun.getSerialNumber());
            setTextById(R.id.type, gun.getType());
            setDateMillisById(R.id.date_acquired_id, gun.getDateAcquired());
            setDateMillisById(R.id.date_cleaned_id, gun.getDateCleaned());
            // Numbers are shown through String.valueOf, so a year of 0 appears as "0" rather than
            // blank.
            setTextById(R.id.year_of_manufacture_id, String.valueOf(gun.getYearOfManufacture()));
            setTextById(R.id.country_of_manufacture, gun.getCountryOfManufacture());

            updateSoldFields(gun);

            setTextById(R.id.cost, gun.getCost());
            setTextById(R.id.value, gun.getValue());
            setTextById(R.id.gun_notes, gun.getNotes());
            setTextById(R.id.gun_rounds_fired, String.valueOf(gun.getRoundsFired()));
            setTextById(R.id.barrel_length, String.valueOf(gun.getBarrelLength()));
            ((Spinner) findViewById(R.id.inches_cm_id)).setSelection(gun.getUnit().ordinal());
            setTextById(R.id.finish, gun.getFinish());
        } else {
            // Do stuff when we're adding a new gun.
            findViewById(R.id.name).requestFocus();
            // A blank, unsold gun is built here only so updateSoldFields hides the sale date
            // fields.
            gun = new Gun();
            gun.setSold(false);
            updateSoldFields(gun);
            // A new gun has no available rounds to show yet.
            findViewById(R.id.gun_rounds_available).setVisibility(View.GONE);
            findViewById(R.id.gun_rounds_available_label).setVisibility(View.GONE);
        }
        // Now the related accessories
        List<Accessory> accessories = AccessoryRepository.getInstance().getByGunId(getCurrentItemId());
        // With no accessories the label is hidden, and the layout below stays empty.
        if (accessories.isEmpty()) {
            findViewById(R.id.related_accessories_label).setVisibility(View.GONE);
        }
        for (Accessory accessory : accessories) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.related_accessories_Layout);
            // Buttons are appended after whatever the layout already holds.
            layout.addView(createAccessoryButton(accessory));
        }
        reloadImages();
    }

    /**
     * A suspended session shows the upgrade offer instead of printing. Below KitKat the helper
     * shows a blank bill dialog; from KitKat onward it starts printing the bill for the current
     * gun.
     */
    private void printBillOfSale() {
        if (SessionLock.isSuspended()) {
            showUpgradeOffer();
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                BillOfSaleHelper.showBlankBillDialog(this);
            } else {
                BillOfSaleHelper.startPrint(this, getCurrentItemId());
            }
        }
    }

    /**
     * A gun counts as new until the repository returns something for its id, so this stays true
     * until saveForm actually stores it.
     */
    private boolean isNewGun() {
        return GunRepository.getInstance().getGun(getCurrentItemId()) == null;
    }

    /**
     * The sale date pair is visible only for a sold gun, and its date field is disabled while the
     * gun is sold. The sale date is written into the field only when sold, so for an unsold gun
     * the field keeps whatever it already holds.
     */
    protected void updateSoldFields(Gun gun) {
        setViewVisibility(R.id.date_sold_label, R.id.date_sold_id, gun.isSold());
        setDateFieldsEnabled(R.id.date_sold_id, !gun.isSold());
        if (gun.isSold()) {
            setDateMillisById(R.id.date_sold_id, gun.getSaleDate());
        }
    }

    @Override
    protected String getOwnerId() {
        // "guns" is the same owner key used for image lookups in shouldSaveGun and passed as
        // TABLE_NAME to the NFA screen.
        return "guns";
    }

    @Override
    protected void saveForm() {
        // Starts from the stored gun, or a fresh one, so gun fields the form does not show survive
        // the save; form values then overwrite the rest.
        Gun gun = GunRepository.getInstance().getGun(getCurrentItemId());
        if (gun == null) {
            gun = new Gun();
        }
        readViewsIntoGun(gun);
        // Handle any sale changes.
        if (pendingGun != null) {
            // Pending sale data replaces all six sale fields at once. Clearing pendingGun
            // afterwards stops a later save from applying it again, and lets onPrepareOptionsMenu
            // fall back to the stored sold flag.
            gun.setSellerId(pendingGun.getSellerId());
            gun.setBuyerId(pendingGun.getBuyerId());
            gun.setSalePrice(pendingGun.getSalePrice());
            gun.setSaleDate(pendingGun.getSaleDate());
            gun.setSold(pendingGun.isSold());
            gun.setSaleNotes(pendingGun.getSaleNotes());
            pendingGun = null;
        }
        // A gun judged empty is not stored, so an untouched new form leaves nothing behind.
        if (shouldSaveGun(gun)) {
            GunRepository.getInstance().save(gun);
        }
    }

    @Override
    protected AppPreferences.ContinueCategory getContinueCategory() {
        return AppPreferences.ContinueCategory.GunItem;
    }

    protected void openNfaDetails() {
        Intent intent = new Intent(this, NFAActivity.class);
        intent.putExtra("ITEM_ID", getCurrentItemId());
        intent.putExtra("TABLE_NAME", getOwnerId());
        // Request code 2 marks the NFA screen; onActivityResult in this class reacts only to code
        // 1.
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 is the sell screen started from onOptionsItemSelected. Any returned
        // intent records the sale as pending, whatever the result code; only RESULT_OK also prints
        // the bill of sale.
        if (requestCode == 1 && intent != null) {
            final String sellerId = intent.getExtras().getString("EXTRA_SELLER_ID");
            final String buyerId = intent.getExtras().getString("EXTRA_BUYER_ID");
            final String price = intent.getExtras().getString("EXTRA_PRICE");
            final long date = intent.getExtras().getLong("EXTRA_DATE");
            final String notes = intent.getExtras().getString("EXTRA_NOTES");

            // An existing pending object is reused, so marking unsold and then selling ends up
            // sold.
            if (pendingGun == null) {
                pendingGun = new Gun();
            }
            pendingGun.setSellerId(sellerId);
            pendingGun.setBuyerId(buyerId);
            pendingGun.setSalePrice(price);
            pendingGun.setSaleDate(date);
            pendingGun.setSold(true);
            pendingGun.setSaleNotes(notes);
            // Shows the sale date at once, although nothing is stored until saveForm.
            updateSoldFields(pendingGun);
            if (resultCode == Activity.RESULT_OK) {
                printBillOfSale();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an unlock the method returns before any layout is set, and nothing below runs.
        if (!isUnlocked()) {
            return;
        }
        // The text size style is applied to the theme before setContentView, so the inflated views
        // pick it up.
        getTheme().applyStyle(AppPreferences.getTextSize(this).getStyleResId(), true);
        setContentView(R.layout.gun_edit_view);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Load the data lists
        setItemsById(R.id.manufacturer, GunRepository.getInstance().getManufacturers());
        // Models start unfiltered with "", and ModelListWatcher narrows them as the manufacturer
        // changes.
        setItemsById(R.id.model, GunRepository.getInstance().getModels(""));
        setItemsById(R.id.action, GunRepository.getInstance().getActions());
        setItemsById(R.id.type, GunRepository.getInstance().getTypes());
        setItemsById(R.id.caliber, GunRepository.getInstance().getCalibers());
        setItemsById(R.id.secondary_caliber, GunRepository.getInstance().getCalibers());
        setItemsById(R.id.finish, GunRepository.getInstance().getFinishes());
        setItemsById(R.id.country_of_manufacture, GunRepository.getInstance().getCountries());

        Spinner spinner = (Spinner) findViewById(R.id.inches_cm_id);
        // The order of Gun.Unit.values() fixes the mapping between spinner position and unit used
        // when reading and loading the form.
        ArrayAdapter<Gun.Unit> adapter = new ArrayAdapter<Gun.Unit>(this,
                R.layout.list_item, Gun.Unit.values());
        spinner.setAdapter(adapter);
        ((EditText) findViewById(R.id.caliber)).addTextChangedListener(new RoundsCountWatcher(R.id.gun_rounds_available));
        ((EditText) findViewById(R.id.secondary_caliber)).addTextChangedListener(new RoundsCountWatcher(R.id.gun_rounds_available_additional));
        ((EditText) findViewById(R.id.model)).addTextChangedListener(new DefaultGunWatcher());
        ((EditText) findViewById(R.id.manufacturer)).addTextChangedListener(new ModelListWatcher());
        ((EditText) findViewById(R.id.serial_number)).addTextChangedListener(new SerialNumberWatcher());

        // The watchers are already attached when the id is chosen and the form is loaded.
        initGunId();
        loadGunIntoViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gun, menu);
        // Hides the sell action for a suspended session; onPrepareOptionsMenu repeats this check
        // each time the menu is prepared.
        if (SessionLock.isSuspended()) {
            menu.findItem(R.id.action_sell).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Up navigation finishes the screen, and the PDF action prints the current gun; both still
        // pass the item on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_pdf) {
            GunPrinter.printGun(this, getCurrentItemId());
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_picture) {
            return showPhotoSourceDialog();
        } else if (item.getItemId() == R.id.action_done) {
            // Returns the launching intent unchanged as the RESULT_OK data.
            setResult(Activity.RESULT_OK, getIntent());
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_sell) {
            // Opens the sell screen with request code 1; onActivityResult turns its result into
            // pending sale data.
            Intent intent = new Intent(this, SellGunActivity.class);
            intent.putExtra("GUN_ID", getCurrentItemId());
            startActivityForResult(intent, 1);
            return true;
        } else if (item.getItemId() == R.id.action_mark_unsold) {
            // Replaces any pending sale with an unsold gun. Its other sale fields keep the
            // defaults of a new Gun, and saveForm copies them onto the stored gun.
            pendingGun = new Gun();
            pendingGun.setSold(false);
            updateSoldFields(pendingGun);
            return true;
        } else if (item.getItemId() == R.id.action_edit_nfa_details) {
            openNfaDetails();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The sold flag comes from pendingGun when it is set, otherwise from the stored gun,
        // otherwise false.
        boolean isSold = pendingGun != null && pendingGun.isSold();
        if (pendingGun == null) {
            // No pending changes, so set the flag to what we already saved.
            Gun savedGun = GunRepository.getInstance().getGun(getCurrentItemId());
            if (savedGun != null) {
                isSold = savedGun.isSold();
            }
        }
        // A throwaway gun read from the form decides whether selling is offered, so the rename in
        // shouldSaveGun never touches stored data. Example: a blank new form hides the sell
        // action, and typing a name shows it the next time the menu is prepared.
        Gun gun = new Gun();
        readViewsIntoGun(gun);
        menu.findItem(R.id.action_sell).setVisible(shouldSaveGun(gun) && !SessionLock.isSuspended());
        // A sold gun relabels the sell action and offers mark unsold.
        if (isSold) {
            menu.findItem(R.id.action_sell).setTitle(R.string.action_sell_gun_sold);
            menu.findItem(R.id.action_mark_unsold).setVisible(true);
        } else {
            menu.findItem(R.id.action_sell).setTitle(R.string.action_sell_gun);
            menu.findItem(R.id.action_mark_unsold).setVisible(false);
        }
        return true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the two date fields from the keys written in onSaveInstanceState; getLong
        // returns 0 for a missing key.
        setDateMillisById(R.id.date_acquired_id, savedInstanceState.getLong("date_acquired"));
        setDateMillisById(R.id.date_cleaned_id, savedInstanceState.getLong("date_cleaned"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Images are refreshed on each resume unless the session is locked, and the edit help is
        // offered on every resume.
        if (!SessionLock.getInstance().isLocked()) {
            reloadImages();
        }
        HelpDialogs.showInitialEditHelp(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("date_acquired", getDateMillisById(R.id.date_acquired_id));
        outState.putLong("date_cleaned", getDateMillisById(R.id.date_cleaned_id));
    }

    public void openNFAActivity(View view) {
        openNfaDetails();
    }

    /**
     * Attached to the model field. It reads manufacturer plus typed model and
     * looks up a default gun.
     */
    class DefaultGunWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(final Editable s) {
            // Looks up the default using the current manufacturer text plus the model just typed.
            Gun gun = DefaultGunStore.getInstance().findGun(
                    getTextById(R.id.manufacturer), s.toString());
            // The prefill applies only to new guns, so editing an existing gun's model never
            // overwrites its data. Name, manufacturer, model, serial number, cost and dates stay
            // as typed.
            if (gun != null && isNewGun()) {
                setTextById(R.id.action, gun.getAction());
                setTextById(R.id.caliber, gun.getCaliber());
                setTextById(R.id.secondary_caliber, gun.getSecondaryCaliber());
                setTextById(R.id.type, gun.getType());
                // Also shows or hides the sale date pair according to the template's sold flag.
                updateSoldFields(gun);
                setTextById(R.id.value, gun.getValue());
                setTextById(R.id.gun_notes, gun.getNotes());
                setTextById(R.id.gun_rounds_fired, String.valueOf(gun.getRoundsFired()));
                setTextById(R.id.barrel_length, String.valueOf(gun.getBarrelLength()));
                ((Spinner) findViewById(R.id.inches_cm_id)).setSelection(gun.getUnit().ordinal());
                setTextById(R.id.finish, gun.getFinish());
            }
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start,
                final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start,
                final int before, final int count) {
        }
    }

    /**
     * Attached to the manufacturer field. It refreshes the model list for the typed manufacturer.
     */
    class ModelListWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(final Editable s) {
            String text = s.toString();
            // Each change replaces the model suggestions with those for the whole manufacturer
            // text typed so far.
            setItemsById(R.id.model, GunRepository.getInstance().getModels(text));
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start,
                final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start,
                final int before, final int count) {
        }
    }

    /**
     * Shows how many rounds AmmoStore holds for the caliber typed into the watched field. Each
     * caliber field gets its own instance, which writes to its own count view.
     */
    class RoundsCountWatcher implements TextWatcher {
        /**
         * Id of the view that receives the count.
         */
        int targetViewId;

        RoundsCountWatcher(final int targetViewId) {
            this.targetViewId = targetViewId;
        }

        @Override
        public void afterTextChanged(final Editable s) {
            final String caliber = s.toString();
            // The count is redone on every edit, so partial input such as "9" is counted too.
            setTextById(targetViewId, String.valueOf(AmmoStore
                    .getInstance().countByCaliber(caliber)));
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start,
                final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start,
                final int before, final int count) {
        }
    }

    /**
     * Warns when the typed serial number already belongs to another stored gun.
     */
    class SerialNumberWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // Values of four characters or fewer are skipped: "1234" does no lookup, while "12345"
            // does.
            if (s.length() <= 4) {
                return;
            }

            List<Gun> guns = GunRepository.getInstance().findBySerialNumber(s.toString());
            // The gun being edited is not a duplicate of itself.
            for (Iterator<Gun> it = guns.iterator(); it.hasNext(); ) {
                if (it.next().getId().equals(getCurrentItemId())) {
                    // Removal goes through the iterator, because removing from the list inside a
                    // for-each loop would throw ConcurrentModificationException.
                    it.remove();
                }
            }

            if (!guns.isEmpty()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(NewEditGunActivity.this);
                TextView warning = new TextView(NewEditGunActivity.this);
                warning.setText("This serial number is already associated with a Gun.");
                warning.setBackgroundColor(Color.DKGRAY);
                warning.setPadding(10, 10, 10, 10);
                warning.setGravity(Gravity.CENTER);
                warning.setTextColor(Color.WHITE);
                warning.setTextSize(20);
                alertDialog.setCustomTitle(warning);

                // Fills one display name per remaining match, in list order, using a manual index.
                CharSequence[] gunNames = new CharSequence[guns.size()];
                int i = 0;
                for (Gun g : guns) {
                    gunNames[i] = GunRepository.getDisplayName(g);
                    i = i + 1;
                }
                // Tapping a listed gun does nothing beyond closing the dialog.
                alertDialog.setItems(gunNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                // Clearing empties the field, which fires this watcher again. The empty value
                // falls under the length check, so no second dialog appears.
                alertDialog.setNeutralButton("Clear Serial Number", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((EditText) findViewById(R.id.serial_number)).setText("");
                    }
                });
                // Allowing the duplicate just closes the dialog and leaves the serial number as
                // typed.
                alertDialog.setNegativeButton("Allow duplicate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                alertDialog.setCancelable(true);
                alertDialog.create().show();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    }
}
