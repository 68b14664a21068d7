/*
 * Shows ammunition records from the AmmoStore singleton as rows of the inherited item list, with a
 * caliber filter spinner and running round and cost totals. countItems asks the store for ids
 * ordered by the selected sort and filtered by caliberFilter, and keeps them in ammoKeys;
 * getItemKey, bindItem and deleteAll then read from that list. Picking a spinner entry sets
 * caliberFilter and calls refresh, which notifies the list adapter and recomputes the totals. The
 * sort order and direction are saved under the "AmmoSortKey" preferences. The caliber filter is
 * saved in onPause and put back into the spinner in onResume.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.taltedor.firearmenator.NewEditAmmoActivity;
import com.taltedor.firearmenator.R;
import com.taltedor.firearmenator.util.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AmmoListFragment extends ItemListFragment implements ClearableList, SortableList {

    /**
     * Caliber that the list and totals are limited to; null means every caliber, and the spinner's
     * "Show All" entry maps to null.
     */
    String caliberFilter;
    boolean filterVisible;
	/**
	 * Record ids in display order, replaced on each countItems call; positions passed to
	 * getItemKey and bindItem index into it.
	 */
	private List<String> ammoKeys;

    public AmmoListFragment() {
        caliberFilter = null;
        filterVisible = false;
    }

    /**
     * Recomputes both totals for the current caliber filter and needs the fragment view to exist.
     * When the price preference is off, the cost total is still computed and only its field and
     * label are hidden.
     */
    private void updateTotals() {
        EditText totalRounds = (EditText) getView().findViewById(R.id.total_rounds);
        totalRounds.setText(String.valueOf(AmmoStore.getInstance().totalRounds(caliberFilter)));

        boolean showPrice = AppPreferences.isPromptForAmmoPrice(getActivity());
        EditText totalCost = (EditText) getView().findViewById(R.id.total_cost);
        float ammoTotal = AmmoStore.getInstance().totalValue(caliberFilter);
        totalCost.setText(AmmoStore.getInstance().formatPrice(ammoTotal, getContext()));
        totalCost.setVisibility(showPrice ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.total_cost_label).setVisibility(showPrice ? View.VISIBLE : View.GONE);
    }

    /**
     * Names the order held in the inherited selectedSortOrder field in a short toast.
     */
    private void showSortToast() {
        final int sortRes = sortOrderLabelRes((AmmoStore.SortOrder) selectedSortOrder);
        Toast.makeText(getActivity().getApplicationContext(), sortRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps each sort order to its label string; a constant with no case here falls through to the
     * throw.
     */
    public int sortOrderLabelRes(AmmoStore.SortOrder current) {
        switch (current) {
            case CALIBER: return R.string.order_by_caliber;
            case DB_ORDER: return R.string.order_by_db;
            case MANUFACTURER: return R.string.order_by_manufacturer;
            case COUNT: return R.string.order_by_count;
            case COUNT_REVERSE: return R.string.order_by_count_reverse;
            case BULLET_TYPE: return R.string.order_by_bullet_type;
            case LAST_UPDATE: return R.string.order_by_last_update;
            case CREATED: return R.string.order_by_initial_create;

        }
        throw new IllegalArgumentException("Unsupported sort order: "+ current.name());
    }

    @Override
    public int getSortLabelRes(SortOption current) {
        return sortOrderLabelRes((AmmoStore.SortOrder) current);
    }

    @Override
    protected ImageView findThumbnail(View rowView) {
        return (ImageView) rowView.findViewById(R.id.rowlayout_ammolist_image);
    }

    @Override
    protected String getItemKey(int position) {
        return ammoKeys.get(position);
    }

    /**
     * Each bind first empties the details container, since a reused row still holds the previous
     * record's fields, then adds a fresh FlowLayout of label/value rows. Caliber and round count
     * always appear; the other fields are added only when they carry a value.
     */
    @Override
    protected void bindItem(RowHolder holder, int pos) {
        final View rowView = holder.rowView;

        final Ammo ammo = AmmoStore.getInstance().findById(ammoKeys.get(pos));

        final LinearLayout fieldsLayout = (LinearLayout) rowView.findViewById(R.id.ammo_details_view);
        fieldsLayout.removeAllViews();
        
        final Context context = getContext();
        final FlowLayout table = new FlowLayout(context);

        table.addView(createFieldRow(context, R.string.caliber_label, ammo.getCaliber()));
        table.addView(createFieldRow(context, R.string.rounds_label, String.valueOf(ammo.getQuantity())));

        // A cost per round of zero is treated as unknown, so a record with cost 0.00 shows no cost
        // row.
        if (ammo.getCostPerRound() > 0D) {
            table.addView(createFieldRow(context, R.string.cost_per_round_label,
                                         AmmoStore.getInstance().formatPrice(ammo.getCostPerRound(), getContext())));
        }

        final String manufacturer = ammo.getManufacturer();
        if (manufacturer != null && !manufacturer.isEmpty()) {
            table.addView(createFieldRow(context, R.string.manufacturer_label, manufacturer));
        }

        final String name = ammo.getModel();
        if (name != null && !name.isEmpty()) {
            table.addView(createFieldRow(context, R.string.model_label, name));
        }

        final String bulletWeight = String.valueOf(ammo.getGrainWeight());
        // The weight row appears only for a positive grain value; a weight of 0 is left out.
        if (bulletWeight != null && !bulletWeight.isEmpty() && Integer.parseInt(bulletWeight) > 0) {
            table.addView(createFieldRow(context, R.string.weight_label, bulletWeight));
        }

        final String bulletType = ammo.getBulletType();
        if (bulletType != null && !bulletType.isEmpty()) {
            table.addView(createFieldRow(context, R.string.bullet_type_label, bulletType));
        }

        fieldsLayout.addView(table);
    }

    /**
     * Stores the choice in the inherited fields read by countItems and saves it by enum ordinal,
     * so currentSortOrder maps it back only while the constants keep their declaration order.
     * refresh then redraws the list and totals before the toast names the new order.
     */
    public void setSortOrder(AmmoStore.SortOrder order, boolean reverse) {
        selectedSortOrder = order;
        descending = reverse;
        AppPreferences.setSortOrder(getActivity(), "AmmoSortKey", order.ordinal());
        AppPreferences.setSortOrderReversed(getActivity(), "AmmoSortKey", descending);

        refresh();
        showSortToast();
    }

    @Override
    public void setSortOrder(final SortOption sortOption, final boolean descending) {
        setSortOrder((AmmoStore.SortOrder) sortOption, descending);
    }

    @Override
    public void removeItem(String id) {
        AmmoStore.getInstance().deleteAmmo(id);
    }

    /**
     * Saves the visibility, then, if the summary view is in the layout, shows or hides it and
     * recolors it. Hiding re-selects the caliber saved in preferences and refreshes; showing
     * applies the text-size style from preferences to the activity theme.
     */
    public void setFilterSummaryShown(boolean showFilter) {
        setFilterVisible(showFilter);
        View summary = getView().findViewById(R.id.filter_summary);

        if (summary != null) {
            summary.setVisibility(showFilter ? View.VISIBLE : View.GONE);

            updateFilterSummary();
            if (!showFilter) {
                restoreCaliberFilter();
                refresh();
            }
            else {
                getActivity().getTheme()
                        .applyStyle(AppPreferences.getTextSize(getActivity()).getStyleResId(), true);
            }
        }
    }

    @Override
    protected AppPreferences.ContinueCategory getScreenType() {
        return AppPreferences.ContinueCategory.AmmoList;
    }

    @Override
    public void openItem(String id) {
        final Intent intent = new Intent(getActivity(), NewEditAmmoActivity.class);
        intent.putExtra("ID", id);

        startActivityForResult(intent, 0);
    }

    public void setFilterVisible(boolean visible) {
        AppPreferences.setShowAmmoFilter(getActivity(), visible);
        filterVisible = visible;
    }

    @Override
    public void copyItem(String id) {
        AmmoStore.getInstance().cloneAmmo(id);
    }

    @Override
    public void refresh() {
        // reorder items and refresh
        list.getAdapter().notifyDataSetChanged();
        
        // Totals follow the list here because the filter or store contents may have changed;
        // getView() must be non-null at this point.
        updateTotals();
    }

    /**
     * Reads the order from preferences rather than from the selectedSortOrder field; the two agree
     * after setSortOrder, which writes both.
     */
    @Override
    public SortOption getSortOrder() {
        return currentSortOrder();
    }

    /**
     * Each holder gets a newly inflated row with 2 px top and 3 px bottom padding, colored from
     * the theme preferences.
     */
    @Override
    protected ItemListFragment.RowHolder createViewHolder() {
        View rowView = LayoutInflater.from(getContext()).inflate(R.layout.rowlayout_ammolist, null);
        rowView.setPadding(0, 2, 0, 3);
        AppPreferences.applyThemeColors(rowView, getContext());
        return new RowHolder(rowView);
    }

    @Override
    protected int countItems() {
        // Refetches the ids on every call, so records added, deleted or re-filtered since the last
        // call are picked up here.
        ammoKeys = AmmoStore.getInstance().listIds((AmmoStore.SortOrder)selectedSortOrder, this.caliberFilter, descending);
        return ammoKeys.size();
    }

    @Override
    protected String getItemType() {
        return "ammo_count";
    }

    @Override
    public SortOption loadInitialSortOrder() {
        return savedSortOrder();
    }

    @Override
    public boolean loadDescending() {
        return AppPreferences.isSortOrderReversed(getActivity(), "AmmoSortKey");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ammo_view;
    }

    @Override
    protected int getContainerId() {
        return R.id.listLayout;
    }

    /**
     * Selects the spinner entry equal to the caliber saved in preferences; if no entry matches,
     * the selection and caliberFilter stay as they were. A null or empty saved value selects
     * position 0, the "Show All" entry, and clears the filter. A changed selection reaches the
     * listener set in onCreateView, which updates caliberFilter and refreshes.
     */
    protected void restoreCaliberFilter() {
        // select the saved caliber in the filter spinner
        final String savedCaliber = AppPreferences.getAmmoFilterCaliber(getActivity());
        Spinner caliberBox = (Spinner) getView().findViewById(R.id.filter_caliber);
        if (savedCaliber != null && !savedCaliber.isEmpty()) {
            for (int i = 0; i < caliberBox.getCount(); i++) {
                Object entry = caliberBox.getItemAtPosition(i);
                if (entry != null) {
                    if (entry instanceof String) {
                        if (entry.equals(savedCaliber)) {
                            caliberBox.setSelection(i);
                        }
                    }
                }
            }
        } else {
            caliberBox.setSelection(0);
            caliberFilter = null;
        }
    }

    /**
     * Replaces the spinner's adapter so its entries reflect the calibers now in the store; any
     * failure, such as a missing view, is logged rather than thrown.
     */
    protected void setCaliberAdapter() {
        try {
            Spinner caliberBox = (Spinner) getView().findViewById(R.id.filter_caliber);
            CaliberAdapter caliberAdapter = new CaliberAdapter();
            caliberBox.setAdapter(caliberAdapter);
        } catch (Exception e) {
            Log.e("GunSafe", e.getMessage(), e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        Spinner caliberBox = (Spinner) v.findViewById(R.id.filter_caliber);
        CaliberAdapter caliberAdapter = new CaliberAdapter();
        caliberBox.setAdapter(caliberAdapter);

        caliberBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // set the selected caliber from the drop down list into the private variable

            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int pos,
                                       long id) {
                caliberFilter = (String) adapter.getSelectedItem();
                // The literal must match the first entry added by CaliberAdapter, or choosing it
                // would filter on that text.
                if ("Show All".equals(caliberFilter)) {
                    caliberFilter = null;
                }
                refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Clears the filter without refreshing, so rows and totals stay as they were until
                // the next refresh.
                caliberFilter = null;
            }
        });
        return v;
    }


    @Override
    public void onPause() {
        // Saves the filter before the base pause runs; with "Show All" selected null is saved,
        // which restoreCaliberFilter turns back into position 0.
        AppPreferences.setAmmoFilterCaliber(getActivity(), caliberFilter);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is rebuilt before restoreCaliberFilter because the restore searches the
        // adapter's entries; a failure there is logged so resuming continues.
        setCaliberAdapter();
        try {
            restoreCaliberFilter();
        } catch (Exception e) {
            Log.e("GunSafe", e.getMessage(), e);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Returns the saved sort order by ordinal; a saved value outside the enum's range throws
     * ArrayIndexOutOfBoundsException.
     */
    public AmmoStore.SortOrder currentSortOrder() {
        final int sort = AppPreferences.getSortOrder(getActivity(), "AmmoSortKey");
        return AmmoStore.SortOrder.values()[sort];
    }
    
    public AmmoStore.SortOrder savedSortOrder() {
        final int sort = AppPreferences.getSortOrder(getActivity(), "AmmoSortKey");
        return AmmoStore.SortOrder.values()[sort];
    }

    /**
     * Spinner entries for the caliber filter: "Show All" at position 0, then the store's distinct
     * calibers, captured once when the adapter is built. Ids are positions, and getView builds a
     * new styled TextView on each call without reusing recycledView; BaseAdapter also uses it for
     * the dropdown rows.
     */
    class CaliberAdapter extends BaseAdapter implements SpinnerAdapter {
        List<String> items = new ArrayList<String>();

        public CaliberAdapter() {
            items.addAll(Arrays.asList(AmmoStore.getInstance().getDistinctCalibers()));
            items.add(0, "Show All");
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View recycledView, ViewGroup parent) {
            final TextView label = new TextView(getActivity());
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    AppPreferences.getThemeDimensionPixelSize(getActivity(), R.attr.font_large));
            label.setTextColor(AppPreferences.getForeColor(getActivity()));
            label.setBackgroundColor(AppPreferences.getBackColor(getActivity()));
            label.setPadding(10, 15, 5, 15);

            label.setText((String) getItem(index));

            return label;
        }
    }
	
	/**
	 * Returns a new list of all sort orders, in declaration order, on each call.
	 */
	@Override
	public List<AmmoStore.SortOrder> getSortOptions() {
        return new ArrayList<AmmoStore.SortOrder>( Arrays.asList(AmmoStore.SortOrder.values()) );
    }

	/**
	 * Deletes only the ids from the last countItems call, so with a caliber filter active only
	 * that caliber's records go; ammoKeys must already be filled.
	 */
	@Override
    public void deleteAll() {
        for(String id : ammoKeys ) {
            removeItem(id);
        }
        refresh();
    }

    /**
     * Looks the summary up in the activity's view tree and recolors it and its children from the
     * theme preferences; a missing view is only logged.
     */
    protected void updateFilterSummary() {
        View summary = getActivity().findViewById(R.id.filter_summary);
        if (summary != null) {
            summary.setBackgroundColor(AppPreferences.getBackColor(getActivity()));
            AppPreferences.applyColorsRecursively(summary,
                                                  AppPreferences.getBackColor(getActivity()),
                                                  AppPreferences.getForeColor(getActivity()));
        } else {
            Log.i("GunSafe", "Unable to change background.");
        }
    }
}
