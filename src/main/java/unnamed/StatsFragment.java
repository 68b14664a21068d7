/*
 * Fills a summary screen with figures from the app's repositories. It shows gun count, cost and
 * value totals split by whether each gun is sold, and the last export time. It also shows the next
 * gun to clean, the last gun purchased, the favourite gun, total ammunition, rounds fired in the
 * past year, accessory cost and the expiring permits. onCreateView checks the session lock,
 * applies the text-size style, loads the SQLCipher libraries and inflates the layout. onResume
 * checks the lock again and re-runs populateStats, so each resume rebuilds every figure. Entries
 * for a specific gun or permit open its edit activity with an "ID" extra.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taltedor.firearmenator.NewEditGunActivity;
import com.taltedor.firearmenator.PermitEditActivity;
import com.taltedor.firearmenator.R;
import com.taltedor.firearmenator.data.MediaManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class StatsFragment extends Fragment {

    /**
     * Finds the view, sets its text and theme colours, and returns it so callers can attach click
     * listeners.
     */
    private TextView setStatText(View statsView, int viewId, String text) {
        TextView stat = (TextView) statsView.findViewById(viewId);
        stat.setText(text);
        AppPreferences.applyThemeColors(stat, getActivity());
        return stat;
    }

    private void resetStats(View statsView) {
    }

    private void populateStats(final View view) {
        resetStats(view);
        List<Gun> guns = GunRepository.getInstance().getAll();
        setStatText(view, R.id.total_guns, String.valueOf(guns.size()));
        float gunCost = 0f;
        float gunValue = 0f;
        float soldCost = 0f;
        float soldValue = 0f;
        // isSold() selects the sold columns. getCost() feeds soldCost and getSalePrice() feeds
        // soldValue. Otherwise getCost() feeds gunCost and getValue() feeds gunValue.
        for (Gun gun : guns) {
            // These are reset for each gun, so a price that fails to parse adds 0 for that gun
            // only.
            float cost = 0;
            float soldGunCost = 0;
            float value = 0;
            float salePrice = 0;
            try {
                if (gun.isSold()) {
                    soldGunCost = Float.parseFloat(gun.getCost());
                } else {
                    cost = Float.parseFloat(gun.getCost());
                }
            } catch (NumberFormatException ignored) {
            }
            // This block also catches NullPointerException, so a null sale price or value counts
            // as 0.
            try {
                if (gun.isSold()) {
                    salePrice = Float.parseFloat(gun.getSalePrice());
                } else {
                    value = Float.parseFloat(gun.getValue());
                }
            } catch (NumberFormatException ignored) {
            } catch (NullPointerException ignored) {

            }
            // Only one of cost and soldGunCost can be non-zero per gun, and likewise only one of
            // value and salePrice. For example, an unsold gun with cost "500" and value "650" adds
            // 500 and 650 to the unsold totals. A sold gun with cost "400" and sale "450" adds to
            // the sold totals.
            gunCost += cost;
            gunValue += value;
            soldCost += soldGunCost;
            soldValue += salePrice;
        }

        String currency = AppPreferences.getCurrencySymbol(getContext());

        // Each amount is a leading space, the currency symbol, then two decimals in the default
        // locale. For example, "$" and 1234.5 give " $1234.50".
        setStatText(view, R.id.total_gun_cost,
                " " + currency + String.format("%.2f", gunCost));

        setStatText(view, R.id.total_gun_value,
                " " + currency + String.format("%.2f", gunValue));

        setStatText(view, R.id.total_sold_cost,
                " " + currency + String.format("%.2f", soldCost));

        setStatText(view, R.id.total_sold_sale,
                " " + currency + String.format("%.2f", soldValue));

        // An export time of 0 is shown as "Never". Anything else is formatted as a date and time.
        long backupTime = DatabaseExportHelper.getLastExportTime(getActivity());
        setStatText(view, R.id.time_database_exported,
                (backupTime == 0) ?
                        "Never" :
                        SimpleDateFormat.getDateTimeInstance().format(
                                new Date(backupTime)));
        // The name is set even when no gun is returned. A click listener is added only when there
        // is a gun.
        final Gun dirtyGun = GunRepository.getInstance().getNextToClean();
        TextView dirtyGunView = setStatText(view, R.id.dirty_gun, GunRepository.getDisplayName(dirtyGun));
        if (dirtyGun != null) {
            dirtyGunView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), NewEditGunActivity.class);
                    intent.putExtra("ID", dirtyGun.getId());
                    startActivity(intent);
                }
            });
        }
        final Gun newGun = GunRepository.getInstance().getLastPurchased();
        TextView newGunView = setStatText(view, R.id.new_gun, GunRepository.getDisplayName(newGun));
        if (newGun != null) {
            newGunView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), NewEditGunActivity.class);
                    intent.putExtra("ID", newGun.getId());
                    startActivity(intent);
                }
            });
        }
        AmmoStore ammoStore = AmmoStore.getInstance();
        long roundsRemaining = ammoStore.totalRounds(null);
        setStatText(view,R.id.total_ammo, String.valueOf(roundsRemaining));
        populatePermits(view);
        setStatText(view, R.id.rounds_past_year,
                String.valueOf(
                        TargetRepository.getInstance().countRoundsSince(System.currentTimeMillis() - 365 * DateUtils.DAY_IN_MILLIS)));
        final String favoriteId = TargetRepository.getInstance().getFavoriteGunId();
        // With no favourite id, no lookup is made and the entry reads "None".
        Gun favoriteGun = favoriteId == null ? null :
                GunRepository.getInstance().getGun(favoriteId);
        TextView favoriteGunView =
                setStatText(view, R.id.favorite_gun,
                        favoriteGun == null ? "None" : GunRepository.getDisplayName(favoriteGun));
        if (favoriteGun != null) {
            favoriteGunView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), NewEditGunActivity.class);
                    intent.putExtra("ID", favoriteId);
                    startActivity(intent);
                }
            });
        }
        float accessoryCost = 0f;
        for (Accessory accessoryRecord :
                AccessoryRepository.getInstance().getAll()) {
            float price = 0f;
            try {
                // The purchase price is cast to String and parsed. A value that fails to parse
                // adds 0.
                price = Float.parseFloat((String) accessoryRecord.getValue(Accessory.AccessoryField.Purchase_Price));
            } catch (NumberFormatException ignored) {
            }
            accessoryCost += price;
        }
        setStatText(view, R.id.total_accessory_cost,
                " " + currency + String.format("%.2f", accessoryCost));
    }

    private void populatePermits(View view) {
        ArrayList<Permit> expiringPermits =
                PermitRepository.getInstance().getExpiringPermits();
        LinearLayout permitLayout = (LinearLayout) view.findViewById(R.id.permit_layout);
        // The panel is cleared first, so repeated onResume calls don't stack duplicate permit
        // rows.
        permitLayout.removeAllViews();
        TextView panelTitle = new TextView(getActivity());
        panelTitle.setText(R.string.next_expiring_permits);
        panelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                AppPreferences.getThemeDimensionPixelSize(getActivity(),R.attr.font_medium));
        permitLayout.addView(panelTitle);
        for (final Permit permit : expiringPermits) {
            LinearLayout reminderLayout = new LinearLayout(getActivity());
            ImageView imageViewer = new ImageView(getActivity());
            // Each row shows the permit's first image from the "permits" media, loaded by Glide at
            // 150 by 150.
            String imageId = MediaManager.getInstance().getFirstImageId("permits",
                    permit.getId());
            Glide.with(this).load(MediaManager.getInstance().getRawMedia(imageId)).override(
                    150, 150).into(imageViewer);
            imageViewer.setPadding(2,3, 5, 3);
            TextView text = new TextView(getActivity());
            // Entries in the Permit category put the state on the first line. Then come the
            // description and "Expires:" with the date in the default date format.
            text.setText((permit.getCategory().equals(Permit.Category.Permit) ? permit.getState() + "\n " : "" ) + permit.getDescription() + "\nExpires: " + SimpleDateFormat.getDateInstance().format(new Date(permit.getExpirationDate() ) ));
            text.setPadding(2, 3, 1, 3);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    AppPreferences.getThemeDimensionPixelSize(getActivity(),R.attr.font_small));
            reminderLayout.addView(imageViewer);
            reminderLayout.addView(text);
            reminderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), PermitEditActivity.class);
                    intent.putExtra("ID", permit.getId());
                    startActivity(intent);
                }
            });
            permitLayout.addView(reminderLayout);
        }
        // With no expiring permits, a tappable message opens PermitEditActivity with an empty
        // "CHARACTER" extra instead of an "ID".
        if(expiringPermits.size() == 0){
            TextView empty = new TextView(getActivity());
            empty.setText("No Permits with Expiration Dates\nTap to Create a New Permit");
            empty.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    AppPreferences.getThemeDimensionPixelSize(getActivity(), R.attr.font_small));
            empty.setPadding(2, 3, 1, 3);
            empty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), PermitEditActivity.class);
                    intent.putExtra("CHARACTER", "");
                    startActivity(intent);
                }
            });
            permitLayout.addView(empty);
        }
        // Theme colours are applied after every child is added, so the new rows are included.
        AppPreferences.applyThemeColors(permitLayout, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // If the lock isn't satisfied, no view is created.
        if(!SessionLock.getInstance().enforceLock(getActivity())){
            return null;
        }
        getActivity().getTheme().applyStyle(AppPreferences.getTextSize(getActivity()).getStyleResId(), true);
        // The SQLCipher libraries are loaded through the container's context, which must not be
        // null, before the layout is inflated.
        SQLiteDatabase.loadLibs(container.getContext().getApplicationContext());
        return inflater.inflate(R.layout.stats_view, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing records activity time with SessionLock.
        SessionLock.recordActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the lock check fails, the stats are not filled in and the continue-where-left-off
        // category is not saved.
        if (!SessionLock.getInstance().enforceLock(getActivity())) {
            return;
        }
        getActivity().getTheme().applyStyle(AppPreferences.getTextSize(getActivity()).getStyleResId(), true);
        AppPreferences.applyThemeColors(getView(), getActivity());
        populateStats(this.getView());
        // Saves the info page as the screen to return to next time.
        AppPreferences.setContinueWhereLeftOffCategory(getActivity(), AppPreferences.ContinueCategory.InfoPage);
    }
}
