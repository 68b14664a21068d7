/*
 * Shows guns from the GunRepository singleton as rows of the inherited item list, each with a name
 * line over a maker and model line. countItems fetches ids in the saved sort order, leaving out
 * sold guns when the hide-sold preference is on, and keeps them in gunKeys for getItemKey and
 * bindItem. Sold guns get faded text and, when the "gray_sold_items" preference allows, a
 * grayscale thumbnail. The sort order and direction are saved under the "GunSortKey" preferences.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltedor.firearmenator.NewEditGunActivity;
import com.taltedor.firearmenator.R;
import com.taltedor.firearmenator.data.MediaManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class GunListFragment extends ItemListFragment implements ClearableList, SortableList {

	/**
	 * Gun ids in display order from the latest countItems call.
	 */
	private List<String> gunKeys;

	private void showSortToast() {
        final int sortRes = sortOrderLabelRes((GunRepository.SortOrder) selectedSortOrder);
        Toast.makeText(getActivity().getApplicationContext(), sortRes, Toast.LENGTH_SHORT).show();
    }

	/**
	 * Maps each sort order to its label string; a constant without a case falls through to the
	 * throw.
	 */
	public int sortOrderLabelRes(GunRepository.SortOrder current) {
		switch (current) {
		case NAME:
			return R.string.order_by_name;
		case CALIBER:
			return R.string.order_by_caliber;
		case DB_ORDER:
			return R.string.order_by_db;
		case MANUFACTURER:
			return R.string.order_by_manufacturer;
		case TYPE:
			return R.string.order_by_type;
		case SOLD:
			return R.string.order_by_sold;
		case MODEL:
			return R.string.order_by_model;
		case COUNTRY:
			return R.string.order_by_country;
		case PURCHASED:
			return R.string.order_by_date_purchased;
		case LAST_UPDATE:
			return R.string.order_by_last_update;
		case CREATED:
			return R.string.order_by_initial_create;

		}
		throw new IllegalArgumentException("Unsupported sort order: " + current.name());
	}

    @Override
    public int getSortLabelRes(SortOption current) {
        return sortOrderLabelRes((GunRepository.SortOrder) current);
    }

    @Override
    protected ImageView findThumbnail(View rowView) {
        return (ImageView) rowView.findViewById(R.id.rowlayout_gunlist_image);
    }

    @Override
    protected String getItemKey(int position) {
        return gunKeys.get(position);
    }

    /**
     * With a nickname set, it goes on top and manufacturer plus model, joined by a space, go
     * below; with no nickname, the model goes on top and the manufacturer below.
     */
    @Override
    protected void bindItem(RowHolder holder, int pos) {
        final Gun gun = GunRepository.getInstance().getGun(gunKeys.get(pos));
        final View rowView = holder.rowView;
        final ImageView thumb = (ImageView) rowView.findViewById(R.id.rowlayout_gunlist_image);
        final TextView topText = (TextView) rowView.findViewById(R.id.manufacturer);
        final TextView bottomText = (TextView) rowView.findViewById(R.id.model);

        final String nickname = gun.getName();
        String top, bottom;
        if (nickname != null && !nickname.isEmpty()) {
            top = nickname;
            bottom = gun.getManufacturer() + ' ' + gun.getModel();
        } else {
            top = gun.getModel();
            bottom = gun.getManufacturer();
        }

        topText.setText(top);
        bottomText.setText(bottom);

        final boolean sold = gun.isSold();
        // Defaults to true, so sold guns are grayed unless the setting has been turned off.
        final boolean grayscaleSold = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("gray_sold_items", true);
        int color = AppPreferences.getForeColor(getContext());
        if (sold && grayscaleSold) {
            // When the thumbnail's tag holds its loading task, a second task waits for that bitmap
            // off the main thread, converts it to grayscale and shows it if the tag still holds that
            // task (a row rebound to another gun no longer does). If the load fails, is interrupted
            // or is cancelled, the result is null and the current thumbnail stays.
            if (thumb.getTag() instanceof AsyncTask) {
                final AsyncTask<Void, Void, Bitmap> task = (AsyncTask) thumb.getTag();
                new AsyncTask<AsyncTask<Void, Void, Bitmap>, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(AsyncTask<Void, Void, Bitmap>... params) {
                        return processInBackground(params);
                    }

                    protected Bitmap processInBackground(AsyncTask<Void, Void, Bitmap>... tasks) {
                        Bitmap image = null;
                        try {
                            // get() blocks until the loading task finishes and returns its bitmap,
                            // or throws if that task failed or was cancelled.
                            image = tasks[0].get();
                            if (image != null) {
                                image = MediaManager.getInstance().toGrayscale(image);
                            }

                            return image;
                        } catch (final InterruptedException e) {
                            e.printStackTrace();
                        } catch (final ExecutionException e) {
                            e.printStackTrace();
                        } catch (CancellationException e) {
                            return image;
                        }
                        return image;
                    }

                    @Override
                    protected void onPostExecute(Bitmap image) {
                        showThumbnail(image);
                    }

                    protected void showThumbnail(Bitmap image) {
                        if (image != null && thumb.getTag() == task) {
                            thumb.setImageBitmap(image);
                        }
                    }

                }.execute(task);
            }

            // Keeps the foreground color's RGB and sets alpha 0x77 (119 of 255, about 47 percent
            // opacity), so both text lines of a sold gun look faded.
            color = Color.argb(0x77, Color.red(color), Color.green(color), Color.blue(color));
            topText.setTextColor(color);
            bottomText.setTextColor(color);
        } else {
            // Unsold rows, and sold rows with graying off, get the full color, which also undoes
            // the fading on a reused row that showed a sold gun.
            topText.setTextColor(color);
            bottomText.setTextColor(color);
        }
    }

    /**
     * Stores the choice in the inherited fields, saves it by enum ordinal under "GunSortKey", then
     * notifies the adapter directly, which is all refresh does in this class.
     */
    public void setSortOrder(GunRepository.SortOrder order, boolean descending) {
        selectedSortOrder = order;
        this.descending = descending;
        AppPreferences.setSortOrder(getActivity(), "GunSortKey", order.ordinal());
        AppPreferences.setSortOrderReversed(getActivity(), "GunSortKey", descending);

        list.getAdapter().notifyDataSetChanged();
        showSortToast();
    }

    @Override
    public void setSortOrder(SortOption sortOption, boolean reversed) {
        setSortOrder((GunRepository.SortOrder) sortOption, reversed);
    }

    @Override
    public void removeItem(String id) {
        GunRepository.getInstance().delete(id);
    }

    /**
     * Saves the preference that countItems and deleteAll read, then refreshes so sold guns appear
     * or drop out.
     */
    public void setHideSoldGuns(boolean hideSold) {
        AppPreferences.setHideSoldGuns(getActivity(), hideSold);
        refresh();
    }

    @Override
    protected AppPreferences.ContinueCategory getScreenType() {
        return AppPreferences.ContinueCategory.GunList;
    }

    @Override
    public void openItem(String id) {
        final Intent intent = new Intent(getActivity(), NewEditGunActivity.class);
        intent.putExtra("ID", id);

        startActivityForResult(intent, 0);
    }

    @Override
    public void copyItem(String id) {
        GunRepository.getInstance().duplicate(id);
    }

    @Override
    public void refresh() {
        // reorder items and refresh
        list.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected ItemListFragment.RowHolder createViewHolder() {
        View rowView = LayoutInflater.from(getContext()).inflate(R.layout.rowlayout_gunlist, null);
        rowView.setPadding(0, 2, 0, 3);
        AppPreferences.applyThemeColors(rowView, getContext());
        return new RowHolder(rowView);
    }

	/**
	 * Refetches the ids on every call, following the hide-sold preference and the sort direction.
	 */
	@Override
	protected int countItems() {
        boolean hideSold = AppPreferences.isHideSoldGuns(getActivity());
        gunKeys = GunRepository.getInstance().listIds((GunRepository.SortOrder) getSortOrder(), hideSold, descending);
        return gunKeys.size();
	}

    @Override
    protected String getItemType() {
        return "guns";
    }

    @Override
    public SortOption loadInitialSortOrder() {
        return currentSortOrder();
    }

    @Override
    public boolean loadDescending() {
        return AppPreferences.isSortOrderReversed(getActivity(), "GunSortKey");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.gun_view;
    }

	@Override
	protected int getContainerId() {
		return R.id.listLayout;
	}

	public void refreshList() {
		refresh();
	}

	/**
	 * Returns the saved sort order by ordinal; an out-of-range saved value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public GunRepository.SortOrder currentSortOrder() {
	    final int sort = AppPreferences.getSortOrder(getActivity(), "GunSortKey");
	    return GunRepository.SortOrder.values()[sort];
	}

	@Override
    public void onStop() {
		super.onStop();
	}

	/**
	 * Returns a new list of every sort order, in declaration order, on each call.
	 */
	@Override
	public List<GunRepository.SortOrder> getSortOptions() {
        return new ArrayList<GunRepository.SortOrder>( Arrays.asList(GunRepository.SortOrder.values()) );
    }

	/**
	 * Fetches a fresh id list instead of reusing gunKeys, always ascending because the order does
	 * not matter for deleting. While sold guns are hidden they are not in that list, so they are
	 * not deleted.
	 */
	@Override
	public void deleteAll() {
        boolean hideSold = AppPreferences.isHideSoldGuns(getActivity());
        List<String> ids = GunRepository.getInstance().listIds((GunRepository.SortOrder) selectedSortOrder, hideSold, false);

        for(String id : ids)
            removeItem(id);

        refresh();
    }
}
