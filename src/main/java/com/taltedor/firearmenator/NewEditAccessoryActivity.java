/*
 * Provides the screen for creating or editing one accessory record. When the session is unlocked,
 * onCreate builds the form, fills suggestion lists and unit spinners, fixes the accessory id, then
 * calls populateForm to load the stored accessory or preselect a type for a new one. The type
 * spinner drives which field rows are shown: each selection hides every non-common row and then
 * shows the rows the chosen category lists, using getLayoutId and getFieldId to map each
 * AccessoryField to its row and input view ids. Related guns live only as Buttons tagged with a
 * gun id inside related_guns_Layout; the picker, the popup and saveAccessory all read or change
 * that child list. saveForm writes to AccessoryRepository only when hasValidData finds a selected
 * type and at least one filled field.
 */
package com.taltedor.firearmenator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.taltedor.firearmenator.data.MediaManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import unnamed.Accessory;
import unnamed.Accessory.AccessoryCategory;
import unnamed.Accessory.AccessoryField;
import unnamed.Accessory.FieldFlag;
import unnamed.AccessoryRepository;
import unnamed.AmmoStore;
import unnamed.AppPreferences;
import unnamed.AppPreferences.ContinueCategory;
import unnamed.GunRepository;
import com.bumptech.glide.Glide;
import unnamed.SessionLock;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.animation.GlideAnimation;

public class NewEditAccessoryActivity extends AbstractFragmentActivity {

    /**
     * Lists AccessoryCategory.values() in declaration order, so a spinner position equals the
     * category's ordinal; populateForm selects by ordinal() and TypeSelectionListener maps the
     * position back through values(). getView builds a new TextView on every call and shows
     * getLabel() for categories.
     */
    class TypeAdapter extends BaseAdapter implements SpinnerAdapter {
        private TypeAdapter() {
        }

        @Override
        public int getCount() {
            return AccessoryCategory.values().length;
        }

        @Override
        public Object getItem(int position) {
            return AccessoryCategory.values()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = new TextView(NewEditAccessoryActivity.this);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppPreferences.getThemeDimensionPixelSize(NewEditAccessoryActivity.this, R.attr.font_large));
            textView.setPadding(10, 15, 5, 15);
            Object item = getItem(position);
            textView.setText(item instanceof AccessoryCategory ? ((AccessoryCategory) item).getLabel() : String.valueOf(item));
            return textView;
        }
    }

    /**
     * Reacts to the type spinner by hiding first and then showing, so rows from a previously
     * selected category disappear before the new category's rows are made visible.
     */
    class TypeSelectionListener implements AdapterView.OnItemSelectedListener {
        private TypeSelectionListener() {
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            AccessoryCategory selectedType = AccessoryCategory.values()[position];
            hideAllFields();
            showFieldsForType(selectedType);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            hideAllFields();
        }
    }

    /**
     * Orders gun id strings by their display names, looked up through GunRepository, rather than
     * by the ids themselves; both arguments are cast to String.
     */
    public class GunNameComparator implements Comparator {

        public int compareByName(String lhsId, String rhsId) {
            return GunRepository.getDisplayName(GunRepository.getInstance().getGun(lhsId)).compareTo(GunRepository.getDisplayName(GunRepository.getInstance().getGun(rhsId)));
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByName((String) lhs, (String) rhs);
        }
    }

    /**
     * The popup is anchored on a related-gun button. Edit opens NewEditGunActivity with the
     * button's gun id under "ID"; remove detaches the button from its parent layout, so the next
     * saveAccessory no longer sees that gun.
     */
    private void showRelatedGunPopup(final View view) {
        PopupMenu dropDownMenu = new PopupMenu(this, view);
        dropDownMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (R.id.related_gun_edit == itemId) {
                    Intent intent = new Intent(NewEditAccessoryActivity.this, NewEditGunActivity.class);
                    intent.putExtra("ID", view.getTag(R.id.tag_gun_id).toString());
                    NewEditAccessoryActivity.this.startActivity(intent);
                } else if (R.id.related_gun_remove == itemId) {
                    ((LinearLayout) view.getParent()).removeView(view);
                }
                return false;
            }
        });
        dropDownMenu.inflate(R.menu.related_gun_popup);
        dropDownMenu.show();
    }

    /**
     * Maps a field to the id of the row holding its label, input and any unit spinner; this row is
     * what gets shown or hidden and what is searched for the "UOM" spinner. A field with no case
     * throws IllegalArgumentException, so callers must only pass fields that have a row.
     */
    private int getLayoutId(AccessoryField field) {
        switch (field) {
            case Battery_Type:
                return R.id.accessory_battery_type_Layout;
            case Brightness:
                return R.id.accessory_brightness_Layout;
            case Caliber:
                return R.id.accessory_caliber_Layout;
            case Capacity:
                return R.id.accessory_capacity_Layout;
            case Color:
                return R.id.accessory_color_Layout;
            case Date_Acquired:
                return R.id.accessory_purchased_date_id_Layout;
            case Decibel_Reduction:
                return R.id.accessory_decibel_reduction_Layout;
            case Diameter:
                return R.id.accessory_diameter_Layout;
            case Finish:
                return R.id.accessory_finish_Layout;
            case Length:
                return R.id.accessory_length_Layout;
            case Magnification:
                return R.id.accessory_magnification_Layout;
            case Manufacturer:
                return R.id.accessory_manufacturer_Layout;
            case Model:
                return R.id.accessory_model_Layout;
            case Name:
                return R.id.accessory_name_Layout;
            case Notes:
                return R.id.accessory_notes_Layout;
            case Purchase_Price:
                return R.id.accessory_cost_Layout;
            case Type:
                return R.id.accessory_type_Layout;
            case Weight:
                return R.id.accessory_weight_Layout;
            case Serial_Number:
                return R.id.accessory_serial_number_Layout;
            case Number:
                return R.id.accessory_number_Layout;
            case Quantity:
                return R.id.accessory_quantity_Layout;
            case CarryPosition:
                return R.id.accessory_carry_position_Layout;
            case Material:
                return R.id.accessory_material_Layout;
            default:
                throw new IllegalArgumentException("No User Interface Component found for Field: " + field);
        }
    }

    /**
     * Only makes rows visible and never hides any, which is why each caller runs hideAllFields
     * first.
     */
    private void showFieldsForType(AccessoryCategory type) {
        for (AccessoryField field : type.getFields()) {
            findViewById(getLayoutId(field)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks for a child tagged "UOM" in the field's row and does nothing when there is none. The
     * stored unit is matched by ArrayAdapter.getPosition, which returns -1 when that unit is not
     * among the adapter's items.
     */
    private void setUnitSelection(Accessory accessory, AccessoryField field) {
        Spinner spinner = (Spinner) ((ViewGroup) findViewById(getLayoutId(field))).findViewWithTag("UOM");
        if (spinner != null) {
            ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
            spinner.setSelection(adapter.getPosition(accessory.getUnit(field)));
        }
    }

    /**
     * Builds the chooser from the gun ids not already shown as buttons, sorted by display name.
     * The gunNames array is filled in the same order as gunIds, so the dialog's `which` index maps
     * straight to gunIds.get(which). For example, with unsold ids [a, b, c] and a already shown,
     * the list becomes b and c in name order, and choosing row 0 adds whichever of those sorts
     * first.
     */
    private void showGunPicker(final List<String> gunIds) {
        LinearLayout relatedGuns = (LinearLayout) findViewById(R.id.related_guns_Layout);
        List<String> currentIds = new ArrayList<>();
        for (int i = 0; i < relatedGuns.getChildCount(); i++) {
            View child = relatedGuns.getChildAt(i);
            if (child instanceof Button) {
                currentIds.add(child.getTag(R.id.tag_gun_id).toString());
            }
        }
        // Removes from the list passed in by the caller, so that list is changed as well.
        gunIds.removeAll(currentIds);
        Collections.sort(gunIds, new GunNameComparator());
        CharSequence[] gunNames = new CharSequence[gunIds.size()];
        for (int i = 0; i < gunIds.size(); i++) {
            gunNames[i] = GunRepository.getDisplayName(GunRepository.getInstance().getGun(gunIds.get(i)));
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("Choose a Gun");
        alertBuilder.setItems(gunNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((LinearLayout) NewEditAccessoryActivity.this.findViewById(R.id.related_guns_Layout)).addView(NewEditAccessoryActivity.this.createGunButton(gunIds.get(which)));
            }
        });
        alertBuilder.create().show();
    }

    /**
     * Maps a field to its input view, with the same cases as getLayoutId and the same exception
     * for any field without one.
     */
    private int getFieldId(AccessoryField field) {
        switch (field) {
            case Battery_Type:
                return R.id.accessory_battery_type;
            case Brightness:
                return R.id.accessory_brightness;
            case Caliber:
                return R.id.accessory_caliber;
            case Capacity:
                return R.id.accessory_capacity;
            case Color:
                return R.id.accessory_color;
            case Date_Acquired:
                return R.id.accessory_purchased_date_id;
            case Decibel_Reduction:
                return R.id.accessory_decibel_reduction;
            case Diameter:
                return R.id.accessory_diameter;
            case Finish:
                return R.id.accessory_finish;
            case Length:
                return R.id.accessory_length;
            case Magnification:
                return R.id.accessory_magnification;
            case Manufacturer:
                return R.id.accessory_manufacturer;
            case Model:
                return R.id.accessory_model;
            case Name:
                return R.id.accessory_name;
            case Notes:
                return R.id.accessory_notes;
            case Purchase_Price:
                return R.id.accessory_cost;
            case Type:
                return R.id.accessory_type;
            case Weight:
                return R.id.accessory_weight;
            case Serial_Number:
                return R.id.accessory_serial_number;
            case Number:
                return R.id.accessory_number;
            case Quantity:
                return R.id.accessory_quantity;
            case CarryPosition:
                return R.id.accessory_carry_position;
            case Material:
                return R.id.accessory_material;
            default:
                throw new IllegalArgumentException("No User Interface Component found for Field: " + field);
        }
    }

    /**
     * The gun id is stored on the button under R.id.tag_gun_id; showGunPicker, showRelatedGunPopup
     * and saveAccessory all read that tag back. The first image for the gun is loaded by Glide as
     * a 100x100 bitmap and set as the top compound drawable once ready, so the label appears
     * before the picture.
     */
    private Button createGunButton(String id) {
        final Button button = new Button(this);
        String imageId = MediaManager.getInstance().getFirstImageId("guns", id);
        Glide.with(this).load(MediaManager.getInstance().getRawMedia(imageId)).asBitmap().into(new SimpleTarget<Bitmap>(100, 100) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                BitmapDrawable drawable = new BitmapDrawable(NewEditAccessoryActivity.this.getResources(), resource);
                // setCompoundDrawables draws using the drawable's own bounds, so they are set here
                // to the same 100x100 size.
                drawable.setBounds(0, 0, 100, 100);
                button.setCompoundDrawables(null, drawable, null, null);
            }
        });
        button.setText(GunRepository.getDisplayName(GunRepository.getInstance().getGun(id)));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppPreferences.getThemeDimensionPixelSize(this, R.attr.font_xsmall));
        button.setTag(R.id.tag_gun_id, id);
        button.setLongClickable(true);
        button.setBackgroundDrawable(null);
        // A tap and a long press both open the same popup; the long-press handler returns true so
        // the press is consumed.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewEditAccessoryActivity.this.showRelatedGunPopup(v);
            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                NewEditAccessoryActivity.this.showRelatedGunPopup(v);
                return true;
            }
        });
        return button;
    }

    /**
     * Reads the text of the selected item in the row's "UOM" spinner. It expects that spinner to
     * exist and to have a selection; saveAccessory calls it only for fields carrying a unit flag.
     */
    private String getUnitOfMeasure(AccessoryField field) {
        return ((Spinner) ((ViewGroup) findViewById(getLayoutId(field))).findViewWithTag("UOM")).getSelectedItem().toString();
    }

    /**
     * Takes the id from the "ID" extra and falls back to a fresh random UUID, so a new accessory
     * has its id before the first save. With a new id, populateForm finds nothing in the
     * repository and takes the new-item branch.
     */
    private void initAccessoryId() {
        setItemId((String) getIntent().getExtras().get("ID"));
        if (getCurrentItemId() == null) {
            setItemId(UUID.randomUUID().toString());
        }
    }

    /**
     * For a stored accessory, shows its category's rows, fills each non-id, non-hidden field
     * according to its kind, restores units, and adds one gun button per related gun. Otherwise it
     * preselects a type and focuses the type spinner. Images are reloaded in both cases.
     */
    private void populateForm() {
        Accessory accessory = AccessoryRepository.getInstance().getById(getCurrentItemId());
        hideAllFields();
        if (accessory != null) {
            // The type is stored as a string (saveAccessory writes type.toString()) and is turned
            // back into a category with valueOf.
            AccessoryCategory type = AccessoryCategory.valueOf(accessory.getValue(AccessoryField.Type).toString());
            showFieldsForType(type);
            for (AccessoryField field : accessory.getFields()) {
                if (!(field.equals(AccessoryField._id) || field.hasFlag(FieldFlag.HIDDEN))) {
                    // The Type field sets the spinner by ordinal, which matches TypeAdapter's
                    // positions.
                    if (AccessoryField.Type.equals(field)) {
                        ((Spinner) findViewById(R.id.accessory_type)).setSelection(AccessoryCategory.valueOf(accessory.getValue(field).toString()).ordinal());
                    } else {
                        int viewId = getFieldId(field);
                        String toSet;
                        // Kinds are tried in order: text, then date, then integer or float, which
                        // are shown as their string form. A field matching none of them gets no
                        // value, but its unit is still restored below.
                        if (field.isText()) {
                            toSet = accessory.getValue(field).toString();
                            setTextById(viewId, toSet);
                        } else if (field.hasFlag(FieldFlag.DATE)) {
                            setDateMillisById(viewId, ((Number) accessory.getValue(field)).longValue());
                        } else if (field.hasFlag(FieldFlag.INTEGER) || field.hasFlag(FieldFlag.FLOAT)) {
                            toSet = String.valueOf(accessory.getValue(field));
                            setTextById(viewId, toSet);
                        }
                        if (field.hasAnyFlag(FieldFlag.UNITS_LINEAR, FieldFlag.UNITS_MASS, FieldFlag.UNITS_VOLUME)) {
                            setUnitSelection(accessory, field);
                        }
                    }
                }
            }
            // Adds a button for each stored gun id, in the order the accessory returns them.
            for (String gunId : accessory.getRelatedGuns()) {
                ((LinearLayout) findViewById(R.id.related_guns_Layout)).addView(createGunButton(gunId));
            }
        } else {
            // No stored accessory: preselectAccessoryType uses the "ACCESSORY_TYPE" extra to
            // choose the starting category.
            preselectAccessoryType();
            findViewById(R.id.accessory_type).requestFocus();
        }
        reloadImages();
    }

    /**
     * Common fields and hidden fields are skipped. Common rows stay visible whatever the type, and
     * hidden fields are never passed to getLayoutId.
     */
    private void hideAllFields() {
        for (AccessoryField field : AccessoryField.values()) {
            if (!(field.isCommon() || field.hasFlag(FieldFlag.HIDDEN))) {
                findViewById(getLayoutId(field)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses the stored accessory when there is one, so fields the selected type does not support
     * keep their earlier values, and creates a new one otherwise. Type and id are written first,
     * then each supported field is read from its view by kind, and then the related guns are
     * rebuilt from the buttons.
     */
    private void saveAccessory() {
        Accessory accessory = AccessoryRepository.getInstance().getById(getCurrentItemId());
        if (accessory == null) {
            accessory = new Accessory();
        }
        AccessoryCategory type = (AccessoryCategory) ((Spinner) findViewById(R.id.accessory_type)).getSelectedItem();
        Object value;
        accessory.setValue(AccessoryField.Type, type.toString());
        accessory.setValue(AccessoryField._id, getCurrentItemId());
        for (AccessoryField field : AccessoryField.values()) {
            // Skips hidden fields, Type (already written above) and any field the selected
            // category does not support.
            if (!(field.hasFlag(FieldFlag.HIDDEN) || AccessoryField.Type.equals(field) || !type.supportsField(field))) {
                if (field.isText()) {
                    value = getTextById(getFieldId(field));
                    accessory.setValue(field, value);
                } else if (field.hasFlag(FieldFlag.DATE)) {
                    value = getDateMillisById(getFieldId(field));
                    accessory.setValue(field, value);
                } else if (field.hasFlag(FieldFlag.INTEGER)) {
                    value = getIntValueById(getFieldId(field));
                    accessory.setValue(field, value);
                } else if (field.hasFlag(FieldFlag.FLOAT)) {
                    value = getFloatValueById(getFieldId(field));
                    accessory.setValue(field, value);
                }
                // The unit is stored on the same field through setUnit; setUnitSelection
                // reads it back with getUnit.
                if (field.hasAnyFlag(FieldFlag.UNITS_LINEAR, FieldFlag.UNITS_MASS, FieldFlag.UNITS_VOLUME)) {
                    accessory.setUnit(field, getUnitOfMeasure(field));
                }
            }
        }
        LinearLayout relatedGuns = (LinearLayout) findViewById(R.id.related_guns_Layout);
        // Clearing before re-adding makes the saved list match exactly the buttons on screen, so
        // removed guns drop out and no id is added twice from one save.
        accessory.clearRelatedGuns();
        for (int i = 0; i < relatedGuns.getChildCount(); i++) {
            View child = relatedGuns.getChildAt(i);
            if (child instanceof Button) {
                accessory.addRelatedGun(child.getTag(R.id.tag_gun_id).toString());
            }
        }
        AccessoryRepository.getInstance().save(accessory);
    }

    // Valid once a type is selected and at least one non-hidden field holds a value.
    private boolean hasValidData() {
        try {
            // INVALID_ROW_ID means no type is selected.
            if (AdapterView.INVALID_ROW_ID != ((Spinner) findViewById(R.id.accessory_type)).getSelectedItemId()) {
                // Every non-hidden field except Type is examined, including rows hidden for the
                // current category. An empty or whitespace-only text, a date of Long.MIN_VALUE,
                // and a null integer or float count as empty. Once hasData is true, the
                // short-circuit stops later fields' views from being read; for example, a Name of
                // "Scope" makes the result true, and the remaining fields are not read.
                boolean hasData = false;
                AccessoryField[] values = AccessoryField.values();
                int length = values.length;
                for (int i = 0; i < length; i++) {
                    AccessoryField field = values[i];
                    if (!field.hasFlag(FieldFlag.HIDDEN) && !AccessoryField.Type.equals(field)) {
                        if (field.isText()) {
                            if (hasData || !getTextById(getFieldId(field)).trim().isEmpty()) {
                                hasData = true;
                            }
                        } else if (field.hasFlag(FieldFlag.DATE)) {
                            if (hasData || Long.MIN_VALUE != getDateMillisById(getFieldId(field))) {
                                hasData = true;
                            }
                        } else if (field.hasFlag(FieldFlag.INTEGER)) {
                            if (hasData || getIntValueById(getFieldId(field)) != null) {
                                hasData = true;
                            }
                        } else if (field.hasFlag(FieldFlag.FLOAT) && !hasData && getFloatValueById(getFieldId(field)) != null) {
                            hasData = true;
                        }
                    }
                }
                return hasData;
            }
        } catch (Exception e) {
            // Any exception raised while reading the views is logged, and the form is then treated
            // as invalid.
            Log.e("GunSafe", "Error examining accessory data", e);
        }
        return false;
    }

    /**
     * The clicked view argument is not used; the picker is offered every unsold gun id.
     */
    public void addRelatedGun(View button) {
        showGunPicker(GunRepository.getInstance().getUnsoldIds());
    }

    @Override
    protected String getOwnerId() {
        return "accessories";
    }

    /**
     * Nothing is written while hasValidData is false, so a form with no type or no values is never
     * saved.
     */
    @Override
    protected void saveForm() {
        if (hasValidData()) {
            saveAccessory();
        }
    }

    @Override
    protected ContinueCategory getContinueCategory() {
        return ContinueCategory.AccessoryItem;
    }

    // Preselects the accessory type passed in the intent; leaves the selection untouched if it is not found.
    protected void preselectAccessoryType() {
        // Sets a new TypeAdapter and compares each item's toString() with the requested type. A
        // missing or empty extra selects position 0, a non-matching value returns early, and
        // failures such as absent extras are logged.
        try {
            int i;
            Spinner spinner = (Spinner) findViewById(R.id.accessory_type);
            spinner.setAdapter(new TypeAdapter());
            String requiredType = getIntent().getExtras().getString("ACCESSORY_TYPE");
            if (requiredType == null || requiredType.isEmpty()) {
                i = 0;
            } else {
                i = 0;
                while (i < spinner.getCount()) {
                    Object item = spinner.getItemAtPosition(i);
                    if (item != null && item.toString().equals(requiredType)) {
                        break;
                    }
                    i++;
                }
                if (i >= spinner.getCount()) {
                    return;
                }
            }
            spinner.setSelection(i);
        } catch (Exception ex) {
            Log.e("GunSafe", ex.getMessage(), ex);
        }
    }

    /**
     * All setup runs only when isUnlocked() is true. The text-size style is applied before
     * setContentView so the inflated views use it. The adapter, listener and suggestion lists are
     * set before populateForm, and initAccessoryId must run first because populateForm looks up
     * the current id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isUnlocked()) {
            getTheme().applyStyle(AppPreferences.getTextSize(this).getStyleResId(), true);
            setContentView(R.layout.accessory_edit_view);
            Spinner spinner = (Spinner) findViewById(R.id.accessory_type);
            spinner.setAdapter(new TypeAdapter());
            spinner.setOnItemSelectedListener(new TypeSelectionListener());
            getActionBar().setDisplayHomeAsUpEnabled(true);
            setItemsById(R.id.accessory_manufacturer, AccessoryRepository.getInstance().getManufacturers());
            setItemsById(R.id.accessory_model, AccessoryRepository.getInstance().getModels());
            setItemsById(R.id.accessory_magnification, AccessoryRepository.getInstance().getMagnifications());
            setItemsById(R.id.accessory_finish, AccessoryRepository.getInstance().getFinishes());
            setItemsById(R.id.accessory_capacity, AccessoryRepository.getInstance().getCapacities());
            setItemsById(R.id.accessory_caliber, AmmoStore.getInstance().getCalibers());
            setItemsById(R.id.accessory_color, AccessoryRepository.getInstance().getColors());
            setItemsById(R.id.accessory_battery_type, AccessoryRepository.getInstance().getBatteryTypes());
            setItemsById(R.id.accessory_material, AccessoryRepository.getInstance().getMaterials());
            setItemsById(R.id.accessory_carry_position, AccessoryRepository.getInstance().getCarryPositions());
            // Several unit spinners can share one id, so findViewsById returns all of them and
            // each gets the same unit list.
            for (View unitSpinner : findViewsById(R.id.units_linear)) {
                setItems(unitSpinner, AccessoryRepository.getInstance().getLinearUnits());
            }
            for (View unitSpinner : findViewsById(R.id.units_mass)) {
                setItems(unitSpinner, AccessoryRepository.getInstance().getMassUnits());
            }
            for (View unitSpinner : findViewsById(R.id.units_volume)) {
                setItems(unitSpinner, AccessoryRepository.getInstance().getVolumeUnits());
            }
            initAccessoryId();
            populateForm();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.accessory, menu);
        return true;
    }

    /**
     * The home button finishes the activity, and the item is still passed on to the superclass.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_picture) {
            return showPhotoSourceDialog();
        }
        // When the data is valid, the activity returns RESULT_OK with its own intent and finishes;
        // otherwise it shows a warning and stays open. The item is consumed in both cases.
        if (id == R.id.action_done) {
            if (hasValidData()) {
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                Toast.makeText(getApplicationContext(), R.string.warning_invalid_accessory_data, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Images are reloaded on resume only while the session lock is open.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!SessionLock.getInstance().isLocked()){
            reloadImages();
        }
    }
}
