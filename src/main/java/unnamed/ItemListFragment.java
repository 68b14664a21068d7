/*
 * Base fragment for list screens: it builds a RecyclerView in onActivityCreated, and its adapter
 * hands counting, keys, row binding and opening, copying and deleting items to the subclass's
 * abstract methods. onResume checks the session lock; if it fails, an empty adapter is shown.
 * Otherwise it applies the theme, refreshes, restores the scroll position, caches the font sizes
 * and colors used by the label builders, and starts a thread that finishes the activity after the
 * inactivity timeout. onPause saves the screen type and first visible position and stops that
 * thread. The list field exists only after onActivityCreated, so onResume depends on that order.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltedor.firearmenator.R;
import com.taltedor.firearmenator.data.MediaManager;

import net.sqlcipher.database.SQLiteDatabase;

import unnamed.AppPreferences.ContinueCategory;

public abstract class ItemListFragment<T extends SortOption> extends Fragment implements SortableList<T> {

    /**
     * Both are loaded from the subclass in onActivityCreated; subclasses may return their own
     * values from getSortOrder instead.
     */
    protected T selectedSortOrder;
    protected boolean descending;
    /**
     * The four cached style values are set in each onResume and read by createLabel and
     * createSingleLineLabel; they stay 0 until the first onResume.
     */
    private int smallFontSize;
    private int fontSize;
    private int textColor;
    private int backgroundColor;
    /**
     * At most one timer thread is kept; it is interrupted and cleared in onPause and before a new
     * one starts in onResume.
     */
    private Thread logoffThread;
    protected ItemListFragment(){

    }
    public abstract void refresh();
    protected  abstract int countItems();
    protected abstract RowHolder createViewHolder();

    public abstract void openItem(String id);
    public abstract void copyItem(String itemId);
    public abstract void removeItem(String itemId);
    protected abstract ImageView findThumbnail(View row);
    protected abstract ContinueCategory getScreenType();

    protected abstract String getItemType();
    protected abstract void bindItem(RowHolder holder, int position);

    protected abstract String getItemKey(int position);

    public abstract T loadInitialSortOrder();

    public abstract boolean loadDescending();

    @Override
    public T getSortOrder() {
        return selectedSortOrder;
    }

    @Override
    public boolean isSortReversed() {
        return descending;
    }

    protected abstract int getLayoutId();
    protected abstract int getContainerId();

    protected void loadImage(ImageView thumb, String imageId){
        ScaledImageLoader.displayImage(thumb, imageId, getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // The result is ignored here; onResume checks the lock again and blocks the list if
        // needed.
        SessionLock.getInstance().enforceLock(getActivity());
        this.selectedSortOrder = loadInitialSortOrder();
        this.descending = loadDescending();
        // Loads SQLCipher's native libraries before any repository query runs against the
        // encrypted database.
        SQLiteDatabase.loadLibs(getContext().getApplicationContext());
        // Searches the activity's views for the container, so getContainerId must name a view
        // reachable from the activity.
        LinearLayout listLayout = (LinearLayout) getActivity().findViewById(getContainerId());
        // Each call creates a new RecyclerView with a vertical, non-reversed layout and a divider
        // between rows.
        list = new RecyclerView(getContext());
        listLayout.addView(list);
        list.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false));
        ItemAdapter adapter = new ItemAdapter();
        list.setAdapter(adapter);
        DividerItemDecoration divider = new DividerItemDecoration(list.getContext());
        list.addItemDecoration(divider);
    }

    protected RecyclerView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onPause(){
        super.onPause();
        saveState(true);
        SessionLock.recordActivity();
        if(logoffThread != null){
            logoffThread.interrupt();
            logoffThread = null;
        }
    }

    /**
     * Records the screen type when one is given, then the first visible adapter position; with an
     * empty list findFirstVisibleItemPosition returns -1, which restoreState ignores.
     */
    private void saveState(boolean includePosition) {
        ContinueCategory screenType = getScreenType();
        if(screenType != null){
            AppPreferences.setContinueWhereLeftOffCategory(getActivity(), screenType);
        }
        if(includePosition) {
            LinearLayoutManager llm = getLinearLayoutManager();
            if(llm != null) {
                int index = llm.findFirstVisibleItemPosition();
                AppPreferences.setContinueWhereLeftOffIndex(getActivity(), index);
            }
        }
    }

    // Waits out the inactivity timeout, then locks and closes the screen
    Runnable logoffTask = new Runnable(){
        @Override
        public void run(){
            try {
                // Sleeps one full timeout and sleeps again while locking is disabled; if
                // getTimeoutMillis returned 60000, the first check comes after a minute and each
                // later one a minute after that.
                do {
                    Thread.sleep(SessionLock.getTimeoutMillis());
                } while (SessionLock.isDisabled());
                // Thread.interrupted catches an interrupt that arrives between sleeps (an
                // interrupt during sleep throws instead), and the preference is checked again in
                // case it changed while waiting.
                if (!Thread.interrupted() && AppPreferences.isInactivityLockEnabled(getActivity())) {
                    SessionLock.getInstance().requestFinish();

                    // finish must run on the UI thread; any exception raised there, such as one
                    // from a detached fragment, is swallowed.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                getActivity().finish();
                                Log.i("GunSafe", "Locked and Finished");
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }catch (InterruptedException ie){

            }
        }
    };

    @Override
    public void onResume(){
        super.onResume();
        // When the lock is not satisfied, the list gets an adapter with no rows, and theming,
        // refresh and the timer are all skipped.
        if(!SessionLock.getInstance().enforceLock(getActivity())){
            list.setAdapter(new EmptyAdapter());
            return;
        }
        // The text size style is applied to the theme before the font sizes are read below, so
        // they reflect the chosen size.
        getActivity().getTheme().applyStyle(AppPreferences.getTextSize(getActivity()).getStyleResId(), true);
        applyTheme();
        // Refreshing before restoreState lets the adapter know the current item count before
        // scrolling.
        refresh();
        restoreState();
        smallFontSize = AppPreferences.getThemeDimensionPixelSize(getActivity(), R.attr.font_xsmall);
        fontSize = AppPreferences.getThemeDimensionPixelSize(getActivity(), R.attr.font_small);
        textColor = AppPreferences.getForeColor(getActivity());
        backgroundColor = AppPreferences.getBackColor(getActivity());

        if(logoffThread != null){
            logoffThread.interrupt();
            logoffThread = null;
        }
        if(AppPreferences.isInactivityLockEnabled(getActivity())) {
            logoffThread = new Thread(logoffTask);
            logoffThread.setName("Future Logoff");
            logoffThread.start();
        }
    }

    /**
     * The saved index is read without a screen type, so it is whatever the last paused list
     * stored; -1 means nothing to restore.
     */
    protected void restoreState() {
        LinearLayoutManager llm = getLinearLayoutManager();
        if(llm != null){
            int index = AppPreferences.getContinueWhereLeftOffIndex(getActivity());
            if(index > -1){
                llm.scrollToPosition(index);
            }
        }
    }

    /**
     * Returns null before onActivityCreated has created the list, or when its layout manager is
     * not linear.
     */
    private LinearLayoutManager getLinearLayoutManager() {
        if(list != null){
            if(list.getLayoutManager() instanceof LinearLayoutManager){
                return (LinearLayoutManager)list.getLayoutManager();
            }
        }
        return  null;
    }

    /**
     * Colors the activity's content_frame and all its children; without that view, only a warning
     * is logged.
     */
    protected void applyTheme() {
        int backColor = AppPreferences.getBackColor(getActivity());
        int foreColor = AppPreferences.getForeColor(getActivity());
        View contentFrame = getActivity().findViewById(R.id.content_frame);
        if(contentFrame != null){
            contentFrame.setBackgroundColor(backColor);
            AppPreferences.applyColorsRecursively(contentFrame, backColor, foreColor);
        }else{
            Log.w("GunSafe", "Unable to change background.");
        }
    }

    protected View createFieldRow(Context context, int labelId, String value){
        return createFieldRow(context, context.getString(labelId), value);
    }

    /**
     * Uses the small font and a 5 px right gap, with bottom gravity so the label lines up with the
     * bottom of the larger value text beside it.
     */
    protected View createLabel(Context context, String labelValue){
        TextView labelView = new TextView(context);

        labelView.setGravity(Gravity.BOTTOM);
        labelView.setText(labelValue);
        labelView.setPadding(0, 0, 5, 0);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallFontSize);
        labelView.setTextColor(textColor);
        labelView.setBackgroundColor(backgroundColor);
        return labelView;
    }

    protected View createFieldRow(Context context, String labelValue, String value){
        LinearLayout row = new LinearLayout(context);
        row.addView(createLabel(context, labelValue));
        row.addView(createSingleLineLabel(context, value));
        return row;
    }

    /**
     * Long values stay on one line and end with an ellipsis instead of wrapping; the 25 px right
     * padding separates this pair from the next in a flow layout.
     */
    protected View createSingleLineLabel(Context context, String labelValue){
        TextView labelView = new TextView(context);
        labelView.setGravity(Gravity.BOTTOM);
        labelView.setText(labelValue);
        labelView.setPadding(0, 0, 25, 0);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        labelView.setTextColor(textColor);
        labelView.setBackgroundColor(backgroundColor);
        labelView.setSingleLine(true);
        labelView.setHorizontallyScrolling(true);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        return labelView;
    }

    /**
     * The negative button leads to a second confirmation before deleting, while the positive
     * button copies right away.
     */
    protected void showCopyOrDeleteDialog(final String itemId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.copy_or_delete);
        builder.setMessage(R.string.sure_you_want_to_copy_or_delete);
        builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                confirmDelete(itemId);
            }
        });
        builder.setPositiveButton(R.string.copy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // While SessionLock reports suspended, copying stops at five items: with 4 items a
                // copy makes 5, but with 5 the toast shows instead. countItems also reloads the
                // subclass's keys.
                if (SessionLock.isSuspended() && countItems() >= 5) {
                    Toast.makeText(getContext(), "To add more items please upgrade to the Full Version of Gun Safe", Toast.LENGTH_LONG).show();
                } else {
                    copyItem(itemId);
                    refresh();
                }
            }
        });
        builder.show();
    }

    /**
     * Only the positive button deletes and refreshes; cancel just closes the dialog.
     */
    private void confirmDelete(final String itemId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.confirm_delete);
        builder.setMessage(R.string.sure_you_want_to_delete);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                removeItem(itemId);
                refresh();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Holds only the row's root view; subclasses look up the children with findViewById on each
     * bind.
     */
    public static class RowHolder extends RecyclerView.ViewHolder{
        public View rowView;
        public RowHolder(View rowView){
            super(rowView);
            this.rowView = rowView;
        }
    }

    // Shown while the session is locked
    class EmptyAdapter extends RecyclerView.Adapter{
        private EmptyAdapter(){
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            return createHolder(parent, viewType);
        }

        public RowHolder createHolder(ViewGroup parent, int viewType){
            return ItemListFragment.this.createViewHolder();
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
            bindHolder((RowHolder)holder, position);
        }

        public void bindHolder(RowHolder holder, int position){
        }
        @Override
        public int getItemCount(){
            // With zero rows, the create and bind methods are never called.
            return 0;
        }
    }

    /**
     * Passes holder creation and binding to the fragment's abstract methods, and adds click
     * handling and thumbnails on top.
     */
    class ItemAdapter extends RecyclerView.Adapter{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public RowHolder createHolder(ViewGroup parent, int viewType) {
            return ItemListFragment.this.createViewHolder();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((RowHolder)holder, position);
        }

        public void bindHolder(RowHolder holder, int position) {
            // Clears the recycled row's image so it does not keep showing the previous item's
            // thumbnail.
            ImageView thumb = findThumbnail(holder.rowView);
            if(thumb != null){
                thumb.setImageBitmap(null);
            }
            // The key is read again on every bind so the listeners of a recycled row open and
            // change the item now shown in it.
            final String itemId = getItemKey(position);
            // Images are found by the subclass's item type and the item id.
            loadImage(thumb, MediaManager.getInstance().getFirstImageId(getItemType(), itemId));

            bindItem(holder, position);

            View rowLayout =  holder.rowView;
            rowLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    openItem(itemId);
                }
            });
            rowLayout.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v) {
                    showCopyOrDeleteDialog(itemId);
                    // Returning true consumes the long press so the normal click does not also
                    // open the item.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            // When locked there are no rows; otherwise the subclass counts, which for lists like
            // the accessory list also reloads their keys on every data change.
            if(SessionLock.getInstance().isLocked()){
                return 0;
            }
            return countItems();
        }
    }
}
