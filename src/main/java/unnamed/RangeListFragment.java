/*
 * Shows the list of range sessions on top of ItemListFragment, which calls the protected hooks
 * here. countItems fetches the sorted session ids from RangeRepository and caches them in
 * rangeIds. getItemKey, bindItem and deleteAll read that cache, so they rely on countItems having
 * run first. The sort order and its direction are saved in AppPreferences under "RangeSortKey" and
 * read back by loadSortOrder. applySort changes them, saves them, refreshes the list and shows the
 * new order's label in a toast.
 */
package unnamed;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltedor.firearmenator.NewEditRangeSessionActivity;
import com.taltedor.firearmenator.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import unnamed.RangeRepository.RangeSortOrder;

public class RangeListFragment extends ItemListFragment implements ClearableList, SortableList {

    /**
     * These defaults apply until loadSortOrder reads the saved preference.
     */
    RangeSortOrder sortOrder = RangeSortOrder.DB_ORDER;
    boolean sortReversed = false;
    /**
     * Ids in display order, filled by countItems. Row positions index into this list.
     */
    private List<String> rangeIds;

    private void showSortToast() {
        Toast.makeText(getActivity().getApplicationContext(), sortLabel(sortOrder), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the string resource for each order. An order without a case here throws
     * IllegalArgumentException.
     */
    public int sortLabel(RangeSortOrder order) {
        switch (order) {
            case NAME:
                return R.string.order_by_name;
            case DB_ORDER:
                return R.string.order_by_db;
            case DATE:
                return R.string.order_by_date;
            case OLDEST:
                return R.string.order_by_oldest_to_newest;
            default:
                throw new IllegalArgumentException("Unsupported sort order: " + order.name());
        }
    }

    @Override
    public int getSortLabelRes(SortOption sortOption) {
        return sortLabel((RangeSortOrder) sortOption);
    }

    @Override
    protected ImageView findThumbnail(View view) {
        return (ImageView) view.findViewById(R.id.rowlayout_rangelist_image);
    }

    @Override
    protected String getItemKey(int position) {
        return rangeIds.get(position);
    }

    @Override
    protected void bindItem(RowHolder holder, int position) {
        View row = holder.rowView;
        RangeSession range =
                RangeRepository.getInstance().getRange(rangeIds.get(position));
        TextView dateView = ((TextView) row.findViewById(R.id.date));
        long timestamp = range.getDate();
        String date = "";
        // A date of Long.MIN_VALUE means the session has no date, and the row shows blank text.
        if (timestamp > Long.MIN_VALUE) {
            java.text.DateFormat dateFormat =
                    android.text.format.DateFormat.getMediumDateFormat(getActivity());
            date = dateFormat.format(new Date(timestamp));
        }
        dateView.setText(date);
        ((TextView) row.findViewById(R.id.range_name)).setText(range.getRangeName());
    }

    public void applySort(RangeSortOrder order, boolean reverse) {
        sortOrder = order;
        sortReversed = reverse;
        // descending is kept in step with sortReversed.
        descending = reverse;
        // The order is saved by its enum ordinal, which loadSortOrder turns back into a value.
        // Reordering the RangeSortOrder constants would therefore change what a saved value means.
        AppPreferences.setSortOrder(getActivity(), "RangeSortKey",
                sortOrder.ordinal());
        AppPreferences.setSortOrderReversed(
                getActivity(),
                "RangeSortKey",
                reverse);
        // Refresh happens before the toast, so the toast reports the order just applied.
        refresh();
        showSortToast();
    }

    @Override
    public void setSortOrder(SortOption option, boolean descending) {
        applySort((RangeSortOrder) option, descending);
    }

    @Override
    public void removeItem(String id) {
        RangeRepository.getInstance().deleteRange(id);
    }

    @Override
    protected AppPreferences.ContinueCategory getScreenType() {
        return AppPreferences.ContinueCategory.RangeList;
    }

    @Override
    public void openItem(String id) {
        Intent intent = new Intent(getActivity(), NewEditRangeSessionActivity.class);
        intent.putExtra("ID", id);
        startActivityForResult(intent, 0);
    }

    @Override
    public void copyItem(String id) {
        RangeRepository.getInstance().copyRange(id);
    }

    @Override
    public void refresh() {
        // This only notifies the adapter. The ids are fetched again the next time countItems runs.
        list.getAdapter().notifyDataSetChanged();
    }

    @Override
    public SortOption getSortOrder() {
        return getRangeSortOrder();
    }

    @Override
    protected RowHolder createViewHolder() {
        // The row is inflated without a parent, then padded and themed before it is wrapped in a
        // holder.
        View rowView = LayoutInflater.from(getContext()).inflate(R.layout.rowlayout_rangelist, null);
        rowView.setPadding(0 , 2 , 0 , 3);
        AppPreferences.applyThemeColors(rowView, getContext());
        return new RowHolder(rowView);
    }

    @Override
    protected int countItems() {
        // Every count fetches a fresh id list in the current order and direction and replaces the
        // cache.
        rangeIds = RangeRepository.getInstance().listIds(
                sortOrder,
                sortReversed);
        return rangeIds.size();
    }

    @Override
    protected String getItemType() {
        return "target_table";
    }

    @Override
    public SortOption loadInitialSortOrder() {
        // loadSortOrder also restores sortReversed as a side effect.
        return loadSortOrder();
    }

    @Override
    public boolean loadDescending() {
        return AppPreferences.isSortOrderReversed(getActivity(),
                "RangeSortKey");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.range_session_view;
    }

    @Override
    protected int getContainerId() {
        return R.id.listLayout;
    }

    public RangeSortOrder getRangeSortOrder() {
        return sortOrder;
    }

    public RangeSortOrder loadSortOrder() {
        // A saved ordinal outside the range of RangeSortOrder.values() throws
        // ArrayIndexOutOfBoundsException.
        sortOrder = RangeSortOrder.values()[AppPreferences.getSortOrder(getActivity(),
                "RangeSortKey")];
        sortReversed = AppPreferences.isSortOrderReversed(getActivity(), "RangeSortKey");
        return sortOrder;
    }

    @Override
    public List<RangeSortOrder> getSortOptions() {
        // Returns a new mutable list on each call.
        return new ArrayList<>(Arrays.asList(RangeSortOrder.values()));
    }

    @Override
    public void deleteAll() {
        // Deletes the ids cached by the last countItems call, then refreshes.
        for (String rangeId : rangeIds) {
            removeItem(rangeId);
        }
        refresh();
    }
}
