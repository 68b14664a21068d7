/*
 * Shows permits from the PermitRepository singleton as rows of the inherited item list, each with
 * its description, state and expiration date. countItems fetches ids in the chosen sort order and
 * direction into permitKeys, which getItemKey and bindItem index by position. The sort order and
 * direction are saved under the "PermitSortKey" preferences and read back by currentSortOrder and
 * loadDescending.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.taltedor.firearmenator.PermitEditActivity;
import com.taltedor.firearmenator.R;
import com.taltedor.firearmenator.util.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class PermitListFragment extends ItemListFragment implements SortableList {

    /**
     * Permit ids in display order from the latest countItems call.
     */
    private List<String> permitKeys;

    private void showSortToast() {
        final int sortRes = sortOrderLabelRes((PermitRepository.PermitSortOrder) selectedSortOrder);
        Toast.makeText(getActivity().getApplicationContext(), sortRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps each permit sort order to its label string; a constant without a case falls through to
     * the throw.
     */
    public int sortOrderLabelRes(PermitRepository.PermitSortOrder current) {
        switch (current) {
            case STATE: return R.string.order_by_state;
            case DB_ORDER: return R.string.order_by_db;
            case TYPE: return R.string.order_by_type;
            case DESCRIPTION: return R.string.order_by_description;
            case EXPIRATION: return R.string.order_by_expiration;
            case CREATE: return R.string.order_by_initial_create;
            case LAST_UPDATE: return R.string.order_by_last_update;
            
        }
        throw new IllegalArgumentException("Unsupported sort order: "+ current.name());
    }

    @Override
    public int getSortLabelRes(SortOption current) {
        return sortOrderLabelRes((PermitRepository.PermitSortOrder) current);
    }

    @Override
    protected ImageView findThumbnail(View rowView) {
        return (ImageView) rowView.findViewById(R.id.rowlayout_permitlist_image);
    }

    @Override
    protected String getItemKey(int position) {
        return permitKeys.get(position);
    }

    /**
     * Empties the details container first because a reused row still holds the previous permit's
     * fields, then adds a FlowLayout of the fields that have values.
     */
    @Override
    protected void bindItem(ItemListFragment.RowHolder holder, int pos) {
        final View rowView = holder.rowView;

        final Context context = getContext();
        final Permit permit = PermitRepository.getInstance().getPermit(permitKeys.get(pos));

        final LinearLayout fieldsLayout = (LinearLayout) rowView.findViewById(R.id.permit_details_view);
        fieldsLayout.removeAllViews();

        final FlowLayout table = new FlowLayout(context);

        final String description = permit.getDescription();
        // The description gets an empty label and is added even when it is an empty string; only
        // null leaves it out.
        if (description != null) {
            table.addView(createFieldRow(context, "", description));
        }

        final String state = permit.getState();
        if (state != null && !state.isEmpty()) {
            table.addView(createFieldRow(context, R.string.permit_state, state));
        }

        final long date = permit.getExpirationDate();
        // Only Long.MIN_VALUE hides this row; any other timestamp is shown as a medium-length date
        // in the device locale's format.
        if (date > Long.MIN_VALUE) {
            table.addView(createFieldRow(context, R.string.expires,
                                         DateFormat.getMediumDateFormat(getActivity()).format(new Date(date))));
        }

        fieldsLayout.addView(table);
    }

    /**
     * Stores the choice in the inherited fields that countItems reads, saves it by enum ordinal,
     * then refreshes and names the new order in a toast.
     */
    public void setSortOrder(PermitRepository.PermitSortOrder order, boolean reverse) {
        selectedSortOrder = order;
        descending = reverse;
        AppPreferences.setSortOrder(getActivity(), "PermitSortKey", order.ordinal());
        AppPreferences.setSortOrderReversed(getActivity(), "PermitSortKey", descending);

        refresh();
        showSortToast();
    }

    @Override
    public void setSortOrder(final SortOption sortOption, final boolean reverse) {
        setSortOrder((PermitRepository.PermitSortOrder) sortOption, reverse);
    }

    @Override
    public void removeItem(String id) {
        PermitRepository.getInstance().deletePermit(getActivity(), id);
    }

    @Override
    protected AppPreferences.ContinueCategory getScreenType() {
        return AppPreferences.ContinueCategory.PermitList;
    }

    @Override
    public void openItem(String id) {
        final Intent intent = new Intent(getActivity(), PermitEditActivity.class);
        intent.putExtra("ID", id);

        startActivityForResult(intent, 0);
    }

    @Override
    public void copyItem(String id) {
        PermitRepository.getInstance().clonePermit(id);
    }

    @Override
    public void refresh() {
        // reorder items and refresh
        list.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected ItemListFragment.RowHolder createViewHolder() {
        final View rowView = LayoutInflater.from(getContext()).inflate(R.layout.rowlayout_permitlist, null);
        rowView.setPadding(0, 2, 0, 3);
        AppPreferences.applyThemeColors(rowView, getContext());
        return new RowHolder(rowView);
    }

	@Override
	protected int countItems() {
        // Refetches on every call, so added or deleted permits are picked up the next time the
        // adapter counts its rows.
        permitKeys = PermitRepository.getInstance().listIds((PermitRepository.PermitSortOrder) selectedSortOrder, descending);
        return permitKeys.size();
	}

    @Override
    protected String getItemType() {
        return "permits";
    }

    @Override
    public SortOption loadInitialSortOrder() {
        return currentSortOrder();
    }

    @Override
    public boolean loadDescending() {
        return AppPreferences.isSortOrderReversed(getContext(), "PermitSortKey");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.permit_view;
    }

	@Override
	protected int getContainerId() {
		return R.id.listLayout;
	}

    /**
     * Returns the saved order by ordinal; an out-of-range saved value throws
     * ArrayIndexOutOfBoundsException.
     */
    public PermitRepository.PermitSortOrder currentSortOrder() {
        final int sort = AppPreferences.getSortOrder(getContext(), "PermitSortKey");
        return PermitRepository.PermitSortOrder.values()[sort];
    }

	@Override
	public List<PermitRepository.PermitSortOrder> getSortOptions() {
        // Returns a new list of every permit sort order, in declaration order, on each call.
        return new ArrayList<PermitRepository.PermitSortOrder>( Arrays.asList(PermitRepository.PermitSortOrder.values()) );
    }

}
