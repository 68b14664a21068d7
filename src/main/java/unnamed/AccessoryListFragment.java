/*
 * Shows accessories from AccessoryRepository in a list, filtered by category and ordered by a
 * saved sort order, and fills the rows that the base ItemListFragment adapter asks for. countItems
 * reloads the ordered, filtered id list into keys, and getItemKey, bindItem and deleteAll all read
 * that list, so a count must happen before rows are bound or deleted. The sort order and direction
 * are stored under the "AccessorySortKey" preference key and read again in onCreateView. The
 * category filter comes from a spinner whose selection sets filterType and calls refresh; it is
 * saved on pause and selected again on resume.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.taltedor.firearmenator.NewEditAccessoryActivity;
import com.taltedor.firearmenator.R;
import com.taltedor.firearmenator.util.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AccessoryRepository.SortOrder;
import unnamed.AppPreferences.ContinueCategory;
import unnamed.Accessory.AccessoryField;
import unnamed.Accessory.AccessoryCategory;

public class AccessoryListFragment extends ItemListFragment implements ClearableList, SortableList {

	/**
	 * Starts as DB_ORDER but is replaced in onCreateView by the stored ordinal; getSortOrder
	 * returns this field rather than the base class's selectedSortOrder.
	 */
	AccessoryRepository.SortOrder sortOrder = SortOrder.DB_ORDER;
	boolean sortDescending = false;
    /**
     * Null means no category filter; it is passed straight to listIds by countItems.
     */
    String filterType = null;
    boolean showFilterSummary = true;

    /**
     * Turns an enum constant name into display text by swapping underscores for spaces, so a name
     * such as X_Y becomes "X Y".
     */
    private String fieldLabel(AccessoryField field){
        return field.name().replaceAll("_", " ");
    }

	private void showSortToast() {
		Toast.makeText(getActivity().getApplicationContext(), sortOrderLabelRes(sortOrder), Toast.LENGTH_SHORT).show();
	}
	

	/**
	 * Any constant not listed falls through the empty default to the exception, so new SortOrder
	 * values need a case here.
	 */
	public int sortOrderLabelRes(SortOrder order) {
		switch(order){
		case DB_ORDER: return R.string.order_by_db;
		case TYPE: return R.string.order_by_type;
		case MANUFACTURER: return R.string.order_by_manufacturer;
		case DATE: return R.string.order_by_date;
		case NAME: return R.string.order_by_name;
		case CREATE: return R.string.order_by_initial_create;
		case LAST_UPDATE: return R.string.order_by_last_update;
		default:
		}
		throw new IllegalArgumentException("Unsupported sort order: "+ order.name());
	}

	@Override
	public int getSortLabelRes(SortOption order) {
		// A SortOption that is not an AccessoryRepository.SortOrder makes this cast throw
		// ClassCastException.
		return sortOrderLabelRes((SortOrder)order);
	}

	@Override
    protected ImageView findThumbnail(View row) {
        return (ImageView) row.findViewById(R.id.rowlayout_accessorylist_image);
    }

    /**
     * Ids in display order, set by each countItems call; position n in the RecyclerView is
     * keys.get(n).
     */
    private List<String> keys;

    @Override
    protected String getItemKey(int position){
        return keys.get(position);
    }

    @Override
	protected void bindItem(RowHolder holder, int position) {
        View row = holder.rowView;

		// Rows are found by position in keys, so this relies on keys matching the count the
		// adapter last saw.
		Accessory accessory = AccessoryRepository.getInstance().getById(keys.get(position));
		TextView txtViewType = (TextView) row.findViewById(R.id.accessory_type);
		// The stored Type must equal a AccessoryCategory constant name, otherwise valueOf throws.
		txtViewType.setText(Accessory.AccessoryCategory.valueOf(String.valueOf(accessory.getValue(Accessory.AccessoryField.Type))).getLabel());
		LinearLayout layout = (LinearLayout) row.findViewById(R.id.accessory_row_magazine);
        // Row views are recycled, so the previous item's FlowLayout must be removed or the fields
        // would pile up.
        layout.removeAllViews();
        FlowLayout dataLayout = new FlowLayout(getContext());
        String name = String.valueOf(accessory.getValue(AccessoryField.Name));
        if(!name.trim().isEmpty()){
            View nameRow = createFieldRow(getContext(), fieldLabel(AccessoryField.Name), name);
            dataLayout.addView(nameRow);
        }

        String manufacturer = String.valueOf(accessory.getValue(AccessoryField.Manufacturer));
        if(!manufacturer.trim().isEmpty()){
            View manufacturerRow = createFieldRow(getContext(), fieldLabel(AccessoryField.Manufacturer), manufacturer);
            dataLayout.addView(manufacturerRow);
        }
        String model = String.valueOf(accessory.getValue(AccessoryField.Model));
        if(!model.trim().isEmpty()){
            View modelRow = createFieldRow(getContext(), fieldLabel(AccessoryField.Model), model);
            dataLayout.addView(modelRow);
        }

        // Name, manufacturer and model are added first in that fixed order; the loop then adds the
        // remaining fields, skipping any flagged COMMON or HIDDEN and any whose value is null or
        // blank.
        for(AccessoryField field : accessory.getFields()){
            if(field.hasFlag(Accessory.FieldFlag.COMMON) || field.hasFlag(Accessory.FieldFlag.HIDDEN)){
                continue;
            }
            Object value = accessory.getValue(field);
            if(value != null) {
                String text = String.valueOf(value);
                if (!text.trim().isEmpty()) {
                    // Builds the same label-and-value pair that createFieldRow would, but the text
                    // may first get a unit suffix.
                    LinearLayout fieldRow = new LinearLayout(getContext());

                    View labelView = createLabel(getContext(), fieldLabel(field));
                    fieldRow.addView(labelView);
                    // For unit fields, the value is followed by a space and getUnit of the
                    // same field.
                    if (field.hasAnyFlag(Accessory.FieldFlag.UNITS_LINEAR, Accessory.FieldFlag.UNITS_MASS, Accessory.FieldFlag.UNITS_VOLUME)) {
                        text += " " + accessory.getUnit(field);
                    }
                    View valueView = createSingleLineLabel(getContext(), text);
                    fieldRow.addView(valueView);
                    dataLayout.addView(fieldRow);
                }
            }
        }

        layout.addView(dataLayout);
	}
	
	public void setSortOrder(SortOrder order, boolean descending){
		this.sortOrder = order;
		this.sortDescending = descending;
		// The base class's descending field is set too so isSortReversed agrees with the order
		// used by countItems.
		this.descending = descending;
		// Only the ordinal is stored and loading indexes SortOrder.values() with it, so reordering
		// the enum constants changes what saved values mean.
		AppPreferences.setSortOrder(getActivity(), "AccessorySortKey", sortOrder.ordinal());
		AppPreferences.setSortOrderReversed(getActivity(), "AccessorySortKey", descending);
		// refresh makes the adapter count again, which reloads keys in the new order before the
		// toast shows.
		refresh();
		showSortToast();
	}

    @Override
    public void setSortOrder(SortOption sortOption, boolean descending) {
        setSortOrder((SortOrder)sortOption, descending);
    }

    @Override
	public void removeItem(String accessoryId){
		AccessoryRepository.getInstance().delete(accessoryId);
	}
	
	@Override
	protected ContinueCategory getScreenType() {
		return ContinueCategory.AccessoryList;
	}

	@Override
	public void openItem(String accessoryId) {
		// The editor receives the id under the "ID" extra and is started with request code 0.
		Intent editAccessoryIntent = new Intent(getActivity(), NewEditAccessoryActivity.class);
		editAccessoryIntent.putExtra("ID", accessoryId);
		startActivityForResult(editAccessoryIntent, 0);	
	}


	@Override
	public void copyItem(String accessoryId) {
		AccessoryRepository.getInstance().duplicate(accessoryId);
	}
	
	@Override
	public void refresh(){
		list.getAdapter().notifyDataSetChanged();
	}
	
	@Override
	public SortOption getSortOrder(){
		return getAccessorySortOrder();
	}

    @Override
	protected ItemListFragment.RowHolder createViewHolder() {
        // Inflated with no parent, so no parent layout params apply; padding is 2 px top and 3 px
        // bottom, and theme colors are applied once per created holder.
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.rowlayout_accessorylist, null);
        layout.setPadding(0, 2, 0, 3);
        AppPreferences.applyThemeColors(layout, getContext());
        return new ItemListFragment.RowHolder(layout);
	}

    @Override
    protected int countItems() {
        // Has the side effect of replacing keys; every later position lookup depends on this call.
        keys = AccessoryRepository.getInstance().listIds(sortOrder, filterType, sortDescending);
        return keys.size();
    }

    @Override
    protected String getItemType() {
        return "accessories";
    }

    @Override
    public SortOption loadInitialSortOrder() {
        return loadSortOrder();
    }

    @Override
    public boolean loadDescending() {
        return AppPreferences.isSortOrderReversed(getContext(), "AccessorySortKey");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.accessory_view;
    }

    @Override
    protected int getContainerId() {
        return R.id.listLayout;
    }

	/**
	 * Sets a new adapter and selects the entry whose toString equals the saved filter, or position
	 * 0 ("Show All") when nothing is saved; if no entry matches, the selection is left as it is. A
	 * selection change fires the listener from onCreateView, which sets filterType and refreshes.
	 * Any exception is logged and the spinner is left as it was.
	 */
	protected void initFilterSpinner(){
		try {
			Spinner filterSpinner = (Spinner) getView().findViewById(R.id.filter_accessory);
			FilterAdapter adapter = new FilterAdapter();
			filterSpinner.setAdapter(adapter);
			String previousFilter = AppPreferences.getAccessoryFilter(getActivity());
			if(previousFilter != null && !previousFilter.isEmpty()){
				for(int i = 0; i < filterSpinner.getCount(); ++i){
					Object item = filterSpinner.getItemAtPosition(i);
					if(item != null && item.toString().equals(previousFilter)){
						filterSpinner.setSelection(i);
						break;
					}
				}
			}else{
				filterSpinner.setSelection(0);
			}
		}catch(Exception e){
			Log.e("GunSafe", e.getMessage(), e);
		}
	}
	
	/**
	 * Entries are the text "Show All" at index 0 followed by every AccessoryCategory in
	 * declaration order, so position i of 1 or more is values()[i - 1].
	 */
	class FilterAdapter extends BaseAdapter implements SpinnerAdapter{
		
		List<Object> filters = new ArrayList<Object>();
		{
			filters.addAll(Arrays.asList(AccessoryCategory.values()));
			filters.add(0, "Show All");
		}
		
		@Override
		public int getCount() {
			return filters.size();
		}

		@Override
		public Object getItem(int position) {
			return filters.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new TextView on every call without reusing convertView; BaseAdapter's
			// default drop-down view calls this too, so the closed spinner and its list look the
			// same. Categories show their plural label, and "Show All" shows as is.
			TextView view = new TextView(getActivity());
            int fontSize = AppPreferences.getThemeDimensionPixelSize(getActivity(), R.attr.font_large);
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			view.setTextColor(AppPreferences.getForeColor(getActivity()));
			view.setBackgroundColor(
					AppPreferences.getBackColor(getActivity()));
			view.setPadding(10, 15, 5, 15);
			Object item = getItem(position);
			view.setText(item instanceof AccessoryCategory ? ((AccessoryCategory)item).getPluralLabel() : String.valueOf(item));
			return view;
		}
		
	}
	
	public SortOrder getAccessorySortOrder(){
		return sortOrder;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Runs after super has inflated the layout; a stored ordinal outside the enum's range
		// would throw ArrayIndexOutOfBoundsException here.
		sortOrder = SortOrder.values()[AppPreferences.getSortOrder(getActivity(), "AccessorySortKey")];
        sortDescending = AppPreferences.isSortOrderReversed(getActivity(), "AccessorySortKey");
        view.findViewById(R.id.filter_summary).setVisibility(showFilterSummary ? View.VISIBLE : View.GONE);
		final Spinner filterSpinner = (Spinner)view.findViewById(R.id.filter_accessory);
		FilterAdapter adapter = new FilterAdapter();
		filterSpinner.setAdapter(adapter);
		filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The selected entry's toString becomes the filter; the "Show All" entry is mapped
				// to null so countItems applies no category filter.
				filterType = parent.getSelectedItem().toString();
				if("Show All".equals(filterType)){
					filterType = null;
				}
				AccessoryListFragment.this.refresh();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Clears the filter without calling refresh, so the list changes only on the next
				// count.
				filterType = null;
			}
		});
		return view;
	}
    
    @Override
    public void onPause(){
		// Saved before super.onPause, which stores the screen type and scroll position.
		AppPreferences.setAccessoryFilter(getActivity(), this.filterType);
    	super.onPause();
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	// super.onResume has already refreshed and restored the scroll position; reselecting the
    	// saved filter here can trigger a second refresh through the spinner listener. This also
    	// runs when the base class returned early because the session is locked.
    	initFilterSpinner();
    }
    
    @Override
    public List<SortOrder> getSortOptions(){
    	// A new modifiable list of every SortOrder in declaration order, so callers may change it.
    	return new ArrayList<SortOrder>(Arrays.asList(AccessoryRepository.SortOrder.values()));
    }

	// Deletes every currently listed accessory
	@Override
	public void deleteAll() {
		// keys holds only the ids that passed the current filter at the last count; removeItem
		// does not change keys, so iterating it while deleting is fine, and the refresh afterwards
		// reloads it.
		for(String key: keys){
			removeItem(key);
		}
		refresh();
	}
	
	public String getFilterType(){
		// An empty string stands for "no filter" to callers, while the field itself uses null.
		if(filterType == null){
			return "";
		}else{
			return filterType;
		}
	}
	
	public SortOrder loadSortOrder(){
	    // Reads the same stored ordinal as onCreateView, through getContext instead of
	    // getActivity.
	    return SortOrder.values()[AppPreferences.getSortOrder(getContext(), "AccessorySortKey")];
    }
}
