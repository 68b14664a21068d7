/*
 * Screen for creating or editing one stored Location: its name, description, address, coordinates,
 * parent ("contained in") location and pictures. On create, the item id comes from the intent's
 * "ID" extra or a fresh UUID, the form is filled from LocationStore, and a parent spinner is
 * built. Position 0 of that spinner is the none entry, and each later position follows the store's
 * name-sorted id list without the current item. saveForm copies the form back into a Location, and
 * canSave may set a default name, rejects an all-empty entry with no pictures, and rejects a
 * parent choice that leads back to this location. The address and coordinate sections start hidden
 * and are opened or closed on demand, with titles that show whether they hold data.
 */
package com.taltedor.firearmenator;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.taltedor.firearmenator.data.MediaManager;

import java.util.List;
import java.util.UUID;

import unnamed.HelpDialogs;
import unnamed.AppPreferences;
import unnamed.SessionLock;
import unnamed.Location;
import unnamed.LocationStore;
import unnamed.ViewExpander;

/**
 * Allows editing a location.
 */
public class LocationEditActivity extends AbstractFragmentActivity {


    /**
     * Forwards both selection events to onSelectionChanged, so choosing a parent and clearing the
     * choice are handled the same way.
     */
    public class ParentSelectionListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            onSelectionChanged();
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
            onSelectionChanged();
        }

    }

    /**
     * Spinner positions are offset by one from the store's id list, so position n shows the id at
     * index n - 1; indexOfLocationId relies on the same ordering.
     */
    public class LocationParentAdapter extends BaseAdapter implements SpinnerAdapter {
        @Override
        public int getCount() {
            // One extra entry for the "none" choice at position 0.
            return LocationStore.getInstance().getSortedIdsExcept(LocationStore.SortField.NAME, false, getCurrentItemId()).size() + 1;
        }

        /**
         * Queries the store again on each call rather than caching, so the list always matches the
         * current contents of the store.
         */
        @Override
        public Object getItem(final int position) {
            if (position == 0) {
                return Location.NONE;
            }
            List<String> locations = LocationStore.getInstance().getSortedIdsExcept(LocationStore.SortField.NAME, false, getCurrentItemId());
            // The index is clamped to the list bounds; for example, with two ids, position 3 gives
            // min(1, 2) = 1, the last id.
            String locationId = locations.get(Math.max(0, Math.min(locations.size() - 1, position - 1)));
            return LocationStore.getInstance().getLocation(locationId);
        }

        /**
         * The position itself serves as the id; no stable id is taken from the store.
         */
        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * Builds a new TextView on every call and does not reuse convertView.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            TextView view = new TextView(LocationEditActivity.this);
            // The theme attribute resolves to a pixel size, so the unit must be COMPLEX_UNIT_PX
            // rather than sp.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppPreferences.getThemeDimensionPixelSize(LocationEditActivity.this, R.attr.font_large));
            view.setPadding(10, 15, 5, 15);

            Object item = getItem(position);
            final String text;
            if (item instanceof Location) {
                Location location = (Location) item;
                text = location.getName();
            } else {
                // A non-Location item is shown using its string form.
                text = String.valueOf(item);
            }
            view.setText(text);
            return view;
        }
    }

    /**
     * These views are assigned in onCreate and stay null if the screen returned early because it
     * was locked.
     */
    public View addressDetails;
    public TextView addressTitle;
    public TextView latLongTitle;
    public View latLongDetails;

    /**
     * An "ID" extra in the intent takes precedence; if there are extras but no ID, the id is first
     * set to null and then replaced by a random UUID, which marks a new location.
     */
    public final void ensureId() {
        if (getIntent().getExtras() != null) {
            setItemId((String) getIntent().getExtras().get("ID"));
        }
        if (getCurrentItemId() == null) {
            setItemId(UUID.randomUUID().toString());
        }
    }

    @Override
    public AppPreferences.ContinueCategory getContinueCategory() {
        return AppPreferences.ContinueCategory.LocationItem;
    }

    @Override
    public long getNowMillis() {
        return Long.MAX_VALUE;
    }

    @Override
    public String getOwnerId() {
        // Used as the owner key when canSave asks MediaManager whether this location has any
        // images.
        return "locations";
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When locked, onCreate stops before the layout is set, so no views or fields are
        // initialised.
        if (!isUnlocked()) {
            return;
        }
        // The text-size style is applied before setContentView so that the inflated views pick it
        // up.
        getTheme().applyStyle(AppPreferences.getTextSize(this).getStyleResId(), true);
        setContentView(R.layout.location_edit_view);
        Spinner spinner = (Spinner) findViewById(R.id.location_parent);
        // The adapter reads the current item id only when it is queried, so it can be attached
        // before ensureId runs.
        spinner.setAdapter(new LocationParentAdapter());
        spinner.setOnItemSelectedListener(new ParentSelectionListener());

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Must run before loadLocation, which looks up the location by this id.
        ensureId();

        addressDetails = findViewById(R.id.address_details);
        addressTitle = (TextView) findViewById(R.id.address_title);
        // Both detail sections start collapsed; the toggle methods make them visible again before
        // expanding.
        addressDetails.setVisibility(View.GONE);

        latLongDetails = findViewById(R.id.latlong_details);
        latLongTitle = (TextView) findViewById(R.id.latlong_title);
        latLongDetails.setVisibility(View.GONE);

        // Loading sets the spinner selection, which may fire ParentSelectionListener; that
        // listener does nothing.
        loadLocation();
    }

    public final void onSelectionChanged() {
        // The selected parent is read when saving.
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.location, menu);
        return true;
    }

    /**
     * Home handler.
     */
    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        // Home finishes the activity, but the item is still passed to super afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_add_picture:
            showPhotoSourceDialog();
            return true;
        case R.id.action_done:
            // Returns the launching intent, with its extras, as the result.
            setResult(RESULT_OK, getIntent());
            finish();
            return true;
        default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
        // For request code 3, an empty result or a first result that is not granted shows a long
        // toast; other codes are ignored.
        case 3:
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "In order to insert location, you must authorize location permission.",
                        Toast.LENGTH_LONG).show();
            }
            break;
        default:
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Images are reloaded only while the session is unlocked.
        if (!SessionLock.getInstance().isLocked()) {
            reloadImages();
        }
        HelpDialogs.showInitialEditHelp(this);
    }

    @Override
    public void saveForm() {
        // An existing stored location is updated in place; otherwise a new one is created with the
        // current id.
        Location location = LocationStore.getInstance().getLocation(getCurrentItemId());
        if (location == null) {
            location = new Location();
        }
        location.setId(getCurrentItemId());
        // The parent id comes from whichever spinner item is selected, so choosing position 0
        // stores the id of Location.NONE.
        location.setParentId(((Location) ((Spinner) findViewById(R.id.location_parent)).getSelectedItem()).getId());
        location.setName(getTextById(R.id.location_name));
        location.setDescription(getTextById(R.id.location_description));
        location.setAddressLine1(getTextById(R.id.address_line_1));
        location.setAddressLine2(getTextById(R.id.address_line_2));
        location.setCity(getTextById(R.id.address_city));
        location.setState(getTextById(R.id.address_state));
        location.setCountry(getTextById(R.id.address_country));
        Number latitude = getFloatValueById(R.id.address_latitude);
        Number longitude = getFloatValueById(R.id.address_longitude);
        // An empty or unparsable coordinate is stored as NaN, which loadLocation shows again as an
        // empty field.
        location.setLatitude(latitude == null ? Float.NaN : latitude.floatValue());
        location.setLongitude(longitude == null ? Float.NaN : longitude.floatValue());

        // canSave may change the name before saving; if it returns false, nothing is written.
        if (canSave(location)) {
            LocationStore.getInstance().save(location);
        }
    }

    /**
     * Sets a name on the given location as a side effect, and shows a toast for each reason it
     * refuses.
     */
    public final boolean canSave(Location location) {
        boolean returnValue = true;
        // A default name is needed only when both name and description are empty; otherwise the
        // name is left as entered.
        if (location.getName().isEmpty() && location.getDescription().isEmpty()) {
            if (!location.getAddressLine1().isEmpty()) {
                location.setName("Location at " + location.getAddressLine1());
                returnValue = true;
            } else if (!Float.isNaN(location.getLatitude()) && !Float.isNaN(location.getLongitude())) {
                // For example, latitude 1.5 and longitude 2.0 give the name "Location at: 1.5,
                // 2.0".
                location.setName("Location at: " + location.getLatitude() + ", " + location.getLongitude());
                returnValue = true;
            } else if (MediaManager.getInstance().listImageIds(getOwnerId(), getCurrentItemId()).length == 0) {
                Toast.makeText(this, "Not Saving location: All default entries.", Toast.LENGTH_LONG).show();
                returnValue = false;
            } else {
                location.setName("Unnamed Location");
                returnValue = true;
            }
        }
        // The cycle check runs after any default name is set, so a named entry can still be
        // refused here.
        if (hasContainmentCycle(location)) {
            Toast.makeText(this, "Unable to save. Choose a different 'Contained in' location.", Toast.LENGTH_LONG)
                    .show();
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Checks for a cycle in the containment hierachy. The walk stops at an entry without a parent; a chain longer
     * than 500 entries is treated as a cycle.
     */
    public final boolean hasContainmentCycle(final Location location) {
        // A null or empty parent id means no containment, so no cycle is possible.
        if (location == null || location.getId() == null || location.getParentId() == null || location.getParentId().isEmpty()) {
            return false;
        }

        String containmentId = location.getParentId();
        // Walks up the parent chain using stored entries and the unsaved parent id of this
        // location; for example, if A's new parent is B and B's stored parent is A, the second
        // step finds A and returns true.
        for (int i = 0; i < 500; ++i) {
            Location parent = LocationStore.getInstance().getLocation(containmentId);
            if (parent != null && parent.getId() != null && parent.getId().equals(location.getId())) {
                return true;
            }
            // The walk ends when the parent is not in the store or has no parent id.
            if (parent == null || parent.getParentId() == null) {
                return false;
            }
            containmentId = parent.getParentId();
        }
        // Reached only after 500 steps without reaching the top of the chain.
        return true;
    }

    public final boolean hasAddressDetails() {
        return isNotEmpty(getTextById(R.id.address_line_1)) || isNotEmpty(getTextById(R.id.address_line_2)) || isNotEmpty(getTextById(R.id.address_city))
                || isNotEmpty(getTextById(R.id.address_state)) || isNotEmpty(getTextById(R.id.address_country));
    }

    public final boolean hasLatLongDetails() {
        return isNotEmpty(getTextById(R.id.address_latitude)) || isNotEmpty(getTextById(R.id.address_longitude));
    }

    /**
     * Converts a stored parent id to a spinner position; a missing, empty or unknown id maps to 0,
     * the none entry.
     */
    public final int indexOfLocationId(final String locationId) {
        if (locationId == null || locationId.isEmpty()) {
            return 0;
        }
        // Uses the same store query as the adapter, so index i here is spinner position i + 1; for
        // example, with ids [x, y], y maps to 2.
        List<String> ids = LocationStore.getInstance().getSortedIdsExcept(LocationStore.SortField.NAME, false, getCurrentItemId());
        for (int i = 0; i < ids.size(); i++) {
            if (ids.get(i).equals(locationId)) {
                // Spinner position 0 is the "none" entry.
                return i + 1;
            }
        }
        return 0;
    }

    public final boolean isNotEmpty(final String value) {
        return value != null && !value.isEmpty();
    }

    public final void loadLocation() {
        Location location = LocationStore.getInstance().getLocation(getCurrentItemId());
        if (location == null) {
            // A new location has nothing to load, so focus goes to the name field.
            findViewById(R.id.location_name).requestFocus();
        } else {
            ((Spinner) findViewById(R.id.location_parent)).setSelection(indexOfLocationId(location.getParentId()));
            setTextById(R.id.location_name, location.getName());
            setTextById(R.id.location_description, location.getDescription());

            setTextById(R.id.address_line_1, location.getAddressLine1());
            setTextById(R.id.address_line_2, location.getAddressLine2());
            setTextById(R.id.address_city, location.getCity());
            setTextById(R.id.address_state, location.getState());
            setTextById(R.id.address_country, location.getCountry());
            // A stored NaN (no coordinate) is shown as an empty field.
            setTextById(R.id.address_latitude, Float.isNaN(location.getLatitude()) ? "" : String.valueOf(location.getLatitude()));
            setTextById(R.id.address_longitude, Float.isNaN(location.getLongitude()) ? "" : String.valueOf(location.getLongitude()));
        }
        // Images are reloaded for both new and existing locations.
        reloadImages();
    }

    public void toggle_address_details(final View v) {
        // Collapsing does not clear the fields; the title switches to a "show" or an "add" string
        // depending on whether any address field has text.
        if (addressDetails.isShown()) {
            ViewExpander.collapse(this, addressDetails);
            addressTitle.setText(hasAddressDetails() ? R.string.show_address_details : R.string.add_address_details);
        } else {
            // The section must be made visible first, because onCreate set it to GONE.
            addressDetails.setVisibility(View.VISIBLE);
            ViewExpander.expand(this, addressDetails);
            addressTitle.setText(R.string.hide_address_details);
        }
    }

    public void toggle_lat_long_details(final View v) {
        if (latLongDetails.isShown()) {
            ViewExpander.collapse(this, latLongDetails);
            // Same rule as the address section: the title depends on whether either coordinate
            // field has text.
            latLongTitle.setText(hasLatLongDetails() ? R.string.show_latlong_details : R.string.add_latlong_details);
        } else {
            latLongDetails.setVisibility(View.VISIBLE);
            ViewExpander.expand(this, latLongDetails);
            latLongTitle.setText(R.string.hide_latlong_details);
        }
    }
}
