package com.taltedor.firearmenator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.ItemListFragment;
import unnamed.Target;
import unnamed.TargetRepository;
import unnamed.SortOption;

/**
 * Fragment to display the list of targets of a range.
 */
public class TargetAnalysisFragment extends ItemListFragment
{
    /**
     * Target ids for the current range, rebuilt by countItems. Row positions index into this list,
     * so countItems must run before getItemKey or bindItem.
     */
    private List<String> targetIds;
    String rangeId;

    /**
     * Only TargetRepository.SortKey values are expected. Any other SortOption throws
     * ClassCastException in the cast.
     */
    @Override
    public int getSortLabelRes(SortOption order)
    {
        return getSortLabel((TargetRepository.SortKey) order);
    }

    public int getSortLabel(TargetRepository.SortKey order)
    {
        // Every sort key shows the same label.
        return R.string.order_by_db;
    }

    /**
     * Find the thumbnail field in the ViewHolder.
     *
     * @param view View to find the thumbnail field in.
     * @return The thumbnail field.
     */
    @Override
    protected ImageView findThumbnail(View view)
    {
        return (ImageView) view.findViewById(R.id.rowlayout_targetlist_image);
    }

    @Override
    protected String getItemKey(int position)
    {
        return targetIds.get(position);
    }

    /**
     * Initialize the view holding a target.
     *
     * @param holder ViewHolder for display of the target in the list.
     * @param position Position of the item.
     */
    @Override
    protected void bindItem(ItemListFragment.RowHolder holder, int position)
    {
        View view = holder.rowView;
        Target shot = TargetRepository.getInstance().findById(targetIds.get(position));

        TextView dateField = (TextView) view.findViewById(R.id.date);
        long timestamp = shot.getDate();
        String date;
        // Long.MIN_VALUE marks a target with no timestamp, which shows as a blank date.
        if (timestamp > Long.MIN_VALUE)
        {
            date = DateFormat.getMediumDateFormat(this.getActivity()).format(new Date(timestamp));
        }
        else
        {
            date = "";
        }
        dateField.setText(date);

        TextView scoreView = (TextView) view.findViewById(R.id.score);
        // Shows score over maximum score. For example, score 45 and maximum 50 gives "45/50".
        scoreView.setText(shot.getScore() + "/" + shot.getMaxScore());
    }

    @Override
    public void setSortOrder(SortOption order, boolean isReverseSort)
    {
        refreshAfterChange((TargetRepository.SortKey) order, isReverseSort);
    }

    public void refreshAfterChange(TargetRepository.SortKey order, boolean isReverseSort)
    {
        // Order and direction are ignored. The list keeps the repository's order and is only
        // redrawn.
        refresh();
    }

    /**
     * Delete one of the targets.
     *
     * @param id Target id to be deleted.
     */
    @Override
    public void removeItem(String id)
    {
        TargetRepository.getInstance().deleteShot(id);
    }

    /**
     * Initialize and create the item that is used to initialize the object.
     *
     * @return A new ViewHolder, which is nothing but a view that has been inflated.
     */
    @Override
    protected RowHolder createViewHolder()
    {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.rowlayout_targetlist, null);
        return new RowHolder(view);
    }

    /**
     * Count the number of items in the list.
     *
     * @return Number of items in the list.
     */
    @Override
    protected int countItems()
    {
        // Reloading the ids here keeps the count and the list that bindItem reads in step.
        targetIds = TargetRepository.getInstance().getTargetIds(getRangeId());
        return targetIds.size();
    }

    /**
     * The type of item we are displaying on the screen.
     *
     * @return Type of item we are working with.
     */
    @Override
    protected String getItemType()
    {
        return "target_table";
    }

    /**
     * Returns the sort order to use for the list.
     *
     * @return The default sort order.
     */
    @Override
    public SortOption loadInitialSortOrder()
    {
        return getDefaultOrder();
    }

    /**
     * Method to load the current 'descending' sort order.
     *
     * @return Currently active sort order.
     */
    @Override
    public boolean loadDescending()
    {
        return false;
    }

    /**
     * Identify the layout to be filled.
     *
     * @return Resource ID that represents the layout for the view.
     */
    @Override
    protected int getLayoutId()
    {
        return R.layout.target_analysis_view;
    }

    @Override
    protected int getContainerId()
    {
        return R.id.listLayout;
    }

    @Override
    protected AppPreferences.ContinueCategory getScreenType()
    {
        return null;
    }

    /**
     * Open a target for editing.
     *
     * @param id ID of the item to be opened.
     */
    @Override
    public void openItem(String id)
    {
        Intent intent = new Intent(getActivity(), NewEditTargetActivity.class);
        intent.putExtra("RANGE_ID", getRangeId());
        intent.putExtra("ID", id);
        // Request code 0 is used for every opened target.
        startActivityForResult(intent, 0);
    }

    /**
     * Method called when an item is to be duplicated.
     *
     * @param id The ID of the item to have a duplicate made.
     */
    @Override
    public void copyItem(String id)
    {
        // Both options default to true when unset. The keys must match the stored preference keys
        // exactly.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        boolean decrementStock = preferences.getBoolean("ammo_decremenent_preference", true);
        boolean adjustRoundsFired = preferences.getBoolean("gun_increment_rounds_fired_preference", true);
        TargetRepository.getInstance().copyShot(id, decrementStock, adjustRoundsFired);
    }

    @Override
    public void refresh()
    {
        list.getAdapter().notifyDataSetChanged();
    }

    /**
     * Stores the range whose targets are listed. getRangeId returns null until this is called.
     */
    public void setRangeId(String rangeId)
    {
        this.rangeId = rangeId;
    }

    public String getRangeId()
    {
        return rangeId;
    }

    public TargetRepository.SortKey getDefaultOrder()
    {
        return TargetRepository.SortKey.DB_ORDER;
    }

    @Override
    public List<TargetRepository.SortKey> getSortOptions()
    {
        // Every sort key is offered.
        return Arrays.asList(TargetRepository.SortKey.values());
    }
}
