/*
 * Hosts the app's main screen: a navigation drawer lists every Section, and a content frame shows
 * the list fragment for the chosen one. Drawer taps, launch-intent extras and the
 * continue-where-left-off preference all lead into switchToSection. It asks getFragment for a
 * lazily created, cached fragment, swaps it in on the back stack and updates the title and icon;
 * the utilities and preferences sections open separate activities instead. Two fields carry shared
 * state: currentSection drives menu visibility and actions, and contentSection remembers the last
 * fragment section so onPostResume can show it again. Back and the lock action both close the
 * databases and finish.
 */
package com.taltedor.firearmenator;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ipaulpro.afilechooser.FileChooserActivity;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

import com.google.zxing.integration.android.IntentIntegrator;
import unnamed.AccessoryListFragment;
import unnamed.AmmoListFragment;
import unnamed.ClearableList;
import unnamed.GunListFragment;
import unnamed.PermitListFragment;
import unnamed.RangeListFragment;
import unnamed.SortableList;
import unnamed.StatsFragment;
import unnamed.RemoveAllDialogs;
import unnamed.CsvExporter;
import unnamed.StateLaws;
import unnamed.HelpDialogs;
import unnamed.CsvImporter;
import unnamed.DatabaseImporter;
import unnamed.RatingPrompt;
import unnamed.AmmoScanner;
import unnamed.PeriodicAlarmScheduler;
import unnamed.SessionLock;
import unnamed.GunDatabase;
import unnamed.LockDatabase;
import unnamed.SortOption;
import unnamed.UtilitiesFragment;
import unnamed.AppPreferences;
import unnamed.PermitAlerts;

public class MainActivity extends AbstractFragmentActivity {

    /**
     * Builds a label array parallel to options, so label i is the string resource the list reports
     * for options.get(i); showSortDialog relies on this to map a tapped row back to its option.
     */
    private CharSequence[] getSortLabels(SortableList sortable, List<SortOption> options) {
        CharSequence[] result = new CharSequence[options.size()];
        for (int loopCount = 0; loopCount < options.size(); loopCount++) {
            result[loopCount] = getString(sortable.getSortLabelRes(options.get(loopCount)));
        }
        return result;
    }

    /**
     * Declaration order is the drawer order. onCreate adds one row per value in values() order,
     * and both the click listener and setItemChecked convert between row position and ordinal, so
     * reordering constants reorders the drawer.
     */
    public enum Section {Gun, Ammunition, RangeSession, Permit, Accessory, DatabaseUtilities, Preferences, Information}

    class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            // A row position maps straight to a constant only because the rows were built from
            // Section.values().
            switchToSection(Section.values()[position]);
        }
    }

    /**
     * One drawer row: an icon resource and the text shown beside it.
     */
    class DrawerItem {
        int iconRes;
        String label;

        DrawerItem(int iconRes, String label) {
            this.iconRes = iconRes;
            this.label = label;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Draws each DrawerItem with the icon-and-text row layout.
     */
    class DrawerAdapter extends ArrayAdapter<DrawerItem> {

        Context context;

        DrawerAdapter(Context context, int resourceId, List<DrawerItem> objects) {
            super(context, resourceId, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getItem returns null only for a null entry in the backing list; in that case a
            // fallback row with the safe icon is drawn rather than failing.
            DrawerItem item = getItem(position);
            if (item == null) {
                item = new DrawerItem(R.drawable.ic_gunsafe, "Gun Safe");
            }
            ViewHolder viewHolder;
            // View recycling: a new row is inflated once and its child views are cached in a
            // ViewHolder tag, and reused rows fetch that holder instead of searching the layout
            // again.
            if (convertView == null) {
                convertView = View.inflate(MainActivity.this, R.layout.drawer_list_item_with_image, null);
                viewHolder = new ViewHolder();
                viewHolder.text = (TextView) convertView.findViewById(R.id.text1);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.drawer_item_icon);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.text.setText(item.getLabel());
            viewHolder.icon.setImageResource(item.getIconRes());
            return convertView;
        }

        class ViewHolder {
            TextView text;
            ImageView icon;
        }

    }

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private CharSequence appTitle; // used in open state
    private CharSequence currentTitle; // used in closed state

    /**
     * Section whose title, icon, menu items and actions are current. Besides switchToSection,
     * getSectionTitle also assigns it, so any title lookup changes it; after the onCreate drawer
     * loop it holds the last constant until a switch runs.
     */
    protected MainActivity.Section currentSection;
    /**
     * Last section that has a fragment. It is set by getFragment, never for utilities or
     * preferences, and restoreSection shows it again after returning from another activity.
     */
    protected MainActivity.Section contentSection;

    /**
     * Fragment cache, one field per content section. Each fragment is created on first request in
     * getFragment and reused afterwards, so a section keeps its instance across switches.
     */
    protected RangeListFragment rangeSessionFragment = null;
    protected AccessoryListFragment accessoryFragment = null;
    protected AmmoListFragment ammunitionFragment = null;
    protected GunListFragment gunFragment = null;
    protected StatsFragment informationFragment = null;
    protected PermitListFragment permitFragment = null;
    protected UtilitiesFragment utilitiesFragment = null;

    /**
     * Acts only while the ammunition section is current. The cached fragment is preferred; the
     * getFragment fallback is reached only before that fragment is first created.
     */
    private void setAmmoFilterSummary(boolean setting) {
        if (currentSection == Section.Ammunition) {
            AmmoListFragment fragment = (ammunitionFragment == null) ? (AmmoListFragment) getFragment(currentSection) : ammunitionFragment;
            fragment.setFilterSummaryShown(setting);
        }
    }

    /**
     * Order matters here. The fragment is fetched first, which also records contentSection; then
     * getSectionTitle, called for setTitle, sets currentSection to the new section so menu code
     * sees it. For utilities or preferences no transaction is made, and the previous fragment
     * stays in place behind the launched activity.
     */
    private void switchToSection(final MainActivity.Section section) {
        MainActivity.Section oldSection = getCurrentSection();
        Fragment fragment = getFragment(section);
        if (fragment == null) {
            currentSection = oldSection;
        }
        if (fragment != null) {
            // The back-stack entry is named after the section so onCreate can recover the shown
            // section with Section.valueOf after recreation. commitAllowingStateLoss avoids the
            // exception a plain commit throws once the state has been saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(section.name()).commitAllowingStateLoss();
        }
        // The row index equals the ordinal because the drawer rows are built from
        // Section.values().
        drawerList.setItemChecked(section.ordinal(), true);
        setTitle(getSectionTitle(section));
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setIcon(getSectionIcon(section));
        }
        drawerLayout.closeDrawer(drawerList);
        if (section == Section.DatabaseUtilities) {
            startActivity(new Intent(this, UtilityActivity.class));
        }
        else if (section == Section.Preferences) {
            // Request code 4000 makes onActivityResult reapply the text-size style when
            // preferences close.
            startActivityForResult(new Intent(this, PrefActivity.class), 4000);
        }
    }

    /**
     * Runs on every resume, so each extra it handles is removed from the launch intent; otherwise
     * coming back to this screen would repeat the navigation. GO_TO_ACTIVITY takes priority and
     * also drops FIRST_TIME_MARKER, so the startup screen is skipped after a deep link. For
     * PERMIT, the permit list is shown beneath the permit editor, which receives the ID extra.
     */
    private void handleLaunchIntent() {
        if ((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("GO_TO_ACTIVITY"))) {
            getIntent().removeExtra("FIRST_TIME_MARKER");
            if ("PERMIT".equalsIgnoreCase(getIntent().getExtras().getString("GO_TO_ACTIVITY"))) {
                switchToSection(Section.Permit);
                Intent intent = new Intent(this, PermitEditActivity.class);
                intent.putExtra("ID", getIntent().getExtras().getString("ID"));
                intent.putExtra("GO_TO_ACTIVITY", "PERMIT");
                getIntent().removeExtra("GO_TO_ACTIVITY");
                startActivityForResult(intent, 7);
            }
            else if ("DATABASE_EXPORT".equalsIgnoreCase(getIntent().getExtras().getString("GO_TO_ACTIVITY"))) {
                Intent intent = new Intent(this, UtilityActivity.class);
                getIntent().removeExtra("GO_TO_ACTIVITY");
                startActivity(intent);
            }
        }
        else if ((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("FIRST_TIME_MARKER"))) {
            getIntent().removeExtra("FIRST_TIME_MARKER");
            openStartupScreen();
        }
    }

    /**
     * Resolves the startup destination from the continue preference. List categories become one
     * section switch at the end. Single-item categories open the matching editor with the stored
     * ID and return without switching, as do preferences and utilities. None leaves the section
     * onCreate chose, and with the preference off the gun list is shown.
     */
    private void openStartupScreen() {
        Section section;
        if (AppPreferences.isContinueWhereLeftOff(this)) {
            AppPreferences.ContinueCategory category = AppPreferences.getContinueWhereLeftOffCategory(this);
            switch (category) {
                case None:
                    return;
                case AccessoryList:
                    section = Section.Accessory;
                    break;
                case AmmoList:
                    section = Section.Ammunition;
                    break;
                case GunList:
                    section = Section.Gun;
                    break;
                case PermitList:
                    section = Section.Permit;
                    break;
                case RangeList:
                    section = Section.RangeSession;
                    break;
                case InfoPage:
                    section = Section.Information;
                    break;
                case Preferences:
                    startActivityForResult(new Intent(this, PrefActivity.class), 4000);
                    return;
                case DatabaseUtilities:
                    startActivity(new Intent(this, UtilityActivity.class));
                    return;
                case GunItem: {
                    Intent intent = new Intent(this, NewEditGunActivity.class);
                    intent.putExtra("ID", AppPreferences.getContinueWhereLeftOffValue(this));
                    startActivityForResult(intent, 2);
                    return;
                }
                case PermitItem: {
                    Intent intent = new Intent(this, PermitEditActivity.class);
                    intent.putExtra("ID", AppPreferences.getContinueWhereLeftOffValue(this));
                    intent.putExtra("GO_TO_ACTIVITY", "PERMIT");
                    startActivityForResult(intent, 7);
                    return;
                }
                case AmmoItem: {
                    Intent intent = new Intent(this, NewEditAmmoActivity.class);
                    intent.putExtra("ID", AppPreferences.getContinueWhereLeftOffValue(this));
                    startActivityForResult(intent, 3);
                    return;
                }
                case AccessoryItem: {
                    Intent intent = new Intent(this, NewEditAccessoryActivity.class);
                    intent.putExtra("ID", AppPreferences.getContinueWhereLeftOffValue(this));
                    startActivityForResult(intent, 234);
                    return;
                }
                case RangeItem: {
                    Intent intent = new Intent(this, NewEditRangeSessionActivity.class);
                    intent.putExtra("ID", AppPreferences.getContinueWhereLeftOffValue(this));
                    startActivityForResult(intent, 6);
                    return;
                }
                default:
                    return;
            }
        }
        else {
            section = Section.Gun;
        }
        switchToSection(section);
    }

    /**
     * Ends the session before leaving: the lock database is closed and its password cleared, the
     * gun database is closed, and the session lock is asked to finish; then the activity finishes.
     * It is reached from both the lock menu item and the back button.
     */
    private void lockSafe() {
        LockDatabase.getInstance().close();
        LockDatabase.getInstance().setPassword(null);
        GunDatabase.getInstance().close();
        SessionLock.getInstance().requestFinish();
        Toast.makeText(getApplicationContext(), "Safe Closed and Locked", Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Shows the last fragment section again after a resume, for example when the preferences or
     * utilities activity returns. The null check covers a resume before any fragment section was
     * requested. Each call pushes another back-stack entry.
     */
    private void restoreSection() {
        if ((MainActivity.Section.DatabaseUtilities != contentSection) &&
                (MainActivity.Section.Preferences != contentSection) &&
                (contentSection != null)) {
            switchToSection(contentSection);
        }
    }

    private void resetState() {
    }

    @Override
    protected String getOwnerId() {
        return null;
    }

    @Override
    protected AppPreferences.ContinueCategory getContinueCategory() {
        return null;
    }

    public Section getCurrentSection() {
        return currentSection;
    }

    /**
     * Lazily creates and caches the fragment for a section and returns it, or returns null for
     * utilities and preferences, which have no fragment. As side effects, every content section
     * becomes contentSection, and requesting ammunition pushes the stored filter-summary setting
     * to the fragment. The cache field is assigned before that push, so setAmmoFilterSummary takes
     * the field instead of calling back into this method.
     */
    public Fragment getFragment(final MainActivity.Section section) {
        Fragment result = null;
        if (section == Section.Gun) {
            if (gunFragment == null) {
                gunFragment = new GunListFragment();
            }
            result = gunFragment;
        }
        else if (section == Section.Ammunition) {
            if (ammunitionFragment == null) {
                ammunitionFragment = new AmmoListFragment();
            }
            result = ammunitionFragment;
            setAmmoFilterSummary(AppPreferences.isShowAmmoFilter(this));
        }
        else if (section == Section.RangeSession) {
            if (rangeSessionFragment == null) {
                rangeSessionFragment = new RangeListFragment();
            }
            result = rangeSessionFragment;
        }
        else if (section == Section.Information) {
            if (informationFragment == null) {
                informationFragment = new StatsFragment();
            }
            result = informationFragment;
        }
        else if (section == Section.Permit) {
            if (permitFragment == null) {
                permitFragment = new PermitListFragment();
            }
            result = permitFragment;
        }
        else if (section == Section.Accessory) {
            if (accessoryFragment == null) {
                accessoryFragment = new AccessoryListFragment();
            }
            result = accessoryFragment;
        }
        else if (section == Section.DatabaseUtilities) {
            // No fragment; opened as a separate activity.
        }
        else if (section == Section.Preferences) {
            // No fragment; opened as a separate activity.
        }
        if ((section != Section.DatabaseUtilities) && (section != Section.Preferences)) {
            contentSection = section;
        }
        return result;
    }

    /**
     * Applies only while the gun section is current; otherwise the toggle changes nothing here.
     */
    public void setHideSoldGuns(boolean setting) {
        if (currentSection == Section.Gun) {
            GunListFragment fragment = (GunListFragment) getFragment(currentSection);
            fragment.setHideSoldGuns(setting);
        }
    }

    /**
     * Also assigns currentSection as a side effect, which is how switchToSection records the new
     * section. The two activity sections return fixed text instead of string resources, and the
     * default branch cannot be reached with the current constants.
     */
    public CharSequence getSectionTitle(final MainActivity.Section section) {
        int id;
        currentSection = section;
        switch (section) {
            case Gun: {
                id = R.string.title_guns;
                break;
            }
            case Ammunition: {
                id = R.string.title_ammo;
                break;
            }
            case RangeSession: {
                id = R.string.title_range;
                break;
            }
            case Information: {
                id = R.string.title_information;
                break;
            }
            case Permit: {
                id = R.string.title_permit;
                break;
            }
            case Accessory: {
                id = R.string.title_accessory;
                break;
            }
            case DatabaseUtilities: {
                return "Backup Data";
            }
            case Preferences: {
                return "Preferences";
            }
            default: {
                id = R.string.title_guns;
                break;
            }
        }
        return getString(id);
    }

    /**
     * Returns 0 for an unmatched value; every current constant has an icon.
     */
    public int getSectionIcon(final MainActivity.Section section) {
        int id;
        switch (section) {
            case Gun: {
                id = R.drawable.ic_gun;
                break;
            }
            case Ammunition: {
                id = R.drawable.ic_ammo;
                break;
            }
            case RangeSession: {
                id = R.drawable.ic_target;
                break;
            }
            case Information: {
                id = R.drawable.ic_information;
                break;
            }
            case Permit: {
                id = R.drawable.ic_permit;
                break;
            }
            case Accessory: {
                id = R.drawable.ic_gunsafe;
                break;
            }
            case DatabaseUtilities: {
                id = R.drawable.ic_action_save_white;
                break;
            }
            case Preferences: {
                id = android.R.drawable.ic_menu_preferences;
                break;
            }
            default: {
                id = 0;
                break;
            }
        }
        return id;
    }

    /**
     * Shows a single-choice list of the current fragment's sort options with a reverse checkbox.
     * Picking a row applies that option together with the checkbox state read at that moment, then
     * closes the dialog; toggling the checkbox alone changes nothing. If the current order is not
     * among the options, indexOf gives -1 and no row starts checked. Fragments that are not
     * SortableList show no dialog.
     */
    public void showSortDialog() {
        Fragment currentFragment = getFragment(currentSection);
        if (currentFragment instanceof SortableList) {
            final SortableList sortable = (SortableList) currentFragment;
            final List<SortOption> options = sortable.getSortOptions();
            CharSequence[] sortLabels = getSortLabels(sortable, options);
            View reverseView = View.inflate(this, R.layout.reverse_view, null);
            final CheckBox reverseBox = (CheckBox) reverseView.findViewById(R.id.reverse_box);
            reverseBox.setChecked(sortable.isSortReversed());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.sort_by_dialog_title);
            builder.setView(reverseView);
            builder.setSingleChoiceItems(sortLabels, options.indexOf(sortable.getSortOrder()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sortable.setSortOrder(options.get(which), reverseBox.isChecked());
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * The scanner result is checked first, because the integrator parses only its own request code
     * and returns null for all others. Codes 1234 and 8000 carry a file picked in the chooser; it
     * is resolved to a path and handed to the database or CSV importer, but only on RESULT_OK,
     * since a cancel may bring no data. 4000 marks the return from preferences. Editor results
     * fall through to the base class.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (IntentIntegrator.parseActivityResult(requestCode, resultCode, intent) != null) {
            AmmoScanner.handleScanResult(this, requestCode, resultCode, intent, ammunitionFragment);
        }
        else if (requestCode == 1234) {
            if (resultCode == RESULT_OK) {
                String filePath = FileUtils.getFile(this, intent.getData()).getAbsolutePath();
                DatabaseImporter.startImport(this, filePath, false, false);
            }
        }
        else if (requestCode == 4000) {
            getTheme().applyStyle(AppPreferences.getTextSize(this).getStyleResId(), true);
        }
        else if (requestCode == 8000) {
            if (resultCode == RESULT_OK) {
                String filePath = FileUtils.getFile(this, intent.getData()).getAbsolutePath();
                CsvImporter.startImport(this, filePath);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Back never pops the fragment back stack; it locks the safe and finishes.
     */
    @Override
    public void onBackPressed() {
        lockSafe();
    }

    /**
     * Reapplies the text-size style and forwards the change to the drawer toggle so its indicator
     * matches the new configuration.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        getTheme().applyStyle(AppPreferences.getTextSize(this).getStyleResId(), true);
        drawerToggle.onConfigurationChanged(newConfig);
        invalidateOptionsMenu();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The text-size style is applied before setContentView so the inflated views pick it up.
        getTheme().applyStyle(AppPreferences.getTextSize(this).getStyleResId(), true);
        setContentView(R.layout.main_drawer);
        List<DrawerItem> items = new ArrayList<DrawerItem>();
        // Adds one drawer row per section in declaration order. getSectionTitle assigns
        // currentSection on each pass, so it ends on the last constant until the switch below
        // runs.
        for (Section section : Section.values()) {
            items.add(new DrawerItem(getSectionIcon(section), getSectionTitle(section).toString()));
        }
        drawerList = (ListView) findViewById(R.id.left_drawer);
        DrawerAdapter adapter = new DrawerAdapter(this, R.layout.drawer_list_item_with_image, items);
        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        // Captured before any setTitle call, so it is the activity's own label; the drawer shows
        // it while open.
        appTitle = getTitle();
        currentTitle = appTitle;
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // Opening the drawer shows the app title and safe icon; closing it restores the section
        // title and icon and offers the first-run help. Both callbacks invalidate the menu so
        // onPrepareOptionsMenu can hide the new-item action while the drawer is open.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(final View drawerView) {
                ActionBar ab = getActionBar();
                if (ab != null) {
                    ab.setTitle(currentTitle);
                    ab.setIcon(getSectionIcon(currentSection));
                }
                invalidateOptionsMenu();
                HelpDialogs.showInitialHelp(MainActivity.this);
            }

            @Override
            public void onDrawerOpened(final View drawerView) {
                ActionBar ab = getActionBar();
                if (ab != null) {
                    ab.setTitle(appTitle);
                    ab.setIcon(R.drawable.ic_gunsafe);
                }
                invalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }
        // Only a fresh start forces the gun list. On recreation the fragment manager restores the
        // back stack, whose last entry names the section that was shown.
        if (savedInstanceState == null) {
            switchToSection(Section.Gun);
        }
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // If the restored back stack is empty, no switch happens and currentSection keeps the
            // value left by the drawer loop.
            switchToSection(Section.valueOf(getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName()));
        }
        // The drawer opens on every creation, recreation included.
        drawerLayout.openDrawer(drawerList);

        // This is already called on the UI thread, so runOnUiThread runs the block at once; the
        // try keeps a failed rating prompt from aborting onCreate.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    RatingPrompt.showRatingIfNeeded(MainActivity.this);
                }
                catch (Exception e) {
                    Log.e("GunSafe", "Rate Free Failed. DB not initialized yet.", e);
                }
            }
        });

        // Alert the user of permit issues
        PermitAlerts.promptIfNeeded(this);
        PeriodicAlarmScheduler.schedulePeriodicAlarm(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * The drawer toggle gets first claim, so the home button opens and closes the drawer. The
     * new-item action opens the editor for the current section with an empty CHARACTER extra; the
     * accessory editor also receives the fragment's filter type and uses request code 2. Checkable
     * items flip their own check state before applying it, since the framework does not toggle
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item == null) {
            return false;
        }
        if ((drawerToggle != null) && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();
        if (id == R.id.menu_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }
        if (id == R.id.action_new) {
            if (currentSection == Section.Gun) {
                Intent intent = new Intent(this, NewEditGunActivity.class);
                intent.putExtra("CHARACTER", "");
                startActivityForResult(intent, 2);
                return true;
            }
            if (currentSection == Section.Ammunition) {
                Intent intent = new Intent(this, NewEditAmmoActivity.class);
                intent.putExtra("CHARACTER", "");
                startActivityForResult(intent, 3);
                return true;
            }
            if (currentSection == Section.RangeSession) {
                Intent intent = new Intent(this, NewEditRangeSessionActivity.class);
                intent.putExtra("CHARACTER", "");
                startActivityForResult(intent, 6);
                return true;
            }
            if (currentSection == Section.Permit) {
                Intent intent = new Intent(this, PermitEditActivity.class);
                intent.putExtra("CHARACTER", "");
                startActivityForResult(intent, 7);
                return true;
            }
            if (currentSection == Section.Accessory) {
                Intent intent = new Intent(this, NewEditAccessoryActivity.class);
                intent.putExtra("CHARACTER", "");
                intent.putExtra("ACCESSORY_TYPE", accessoryFragment.getFilterType());
                startActivityForResult(intent, 2);
                return true;
            }
            // In a section with no editor the item is still consumed.
            return true;
        }
        if (id == R.id.action_delete_all_items) {
            Fragment fragment = getFragment(currentSection);
            if (fragment instanceof ClearableList) {
                RemoveAllDialogs.showDeleteAllDialog(this, (ClearableList) fragment);
            }
            return true;
        }
        if (id == R.id.action_lock) {
            lockSafe();
            return true;
        }
        if (id == R.id.action_export_csv) {
            CsvExporter.exportCsv(this, currentSection);
            return true;
        }
        if (id == R.id.action_import_csv) {
            // CSV import is refused while the session lock reports suspended; otherwise a file
            // chooser opens under request code 8000.
            if (SessionLock.isSuspended()) {
                showFeatureLockedMessage();
            }
            else {
                startActivityForResult(new Intent(this, FileChooserActivity.class), 8000);
            }
            return true;
        }
        if (id == R.id.action_sort) {
            showSortDialog();
            return true;
        }
        if (id == R.id.action_hide_sold_guns) {
            item.setChecked(!item.isChecked());
            setHideSoldGuns(item.isChecked());
            return true;
        }
        if (id == R.id.action_show_filter_summary) {
            item.setChecked(!item.isChecked());
            setAmmoFilterSummary(item.isChecked());
            return true;
        }
        if (id == R.id.action_scan_ammo) {
            AmmoScanner.confirmExternalScan(this);
            return true;
        }
        if (id == R.id.action_choose_state_to_view) {
            StateLaws.chooseState(this);
            return true;
        }
        if (id == R.id.menu_help) {
            HelpDialogs.showSectionHelp(this, currentSection);
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        resetState();
        super.onPause();
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();

    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        restoreSection();
    }

    /**
     * Rebuilds menu visibility from currentSection each time the menu is invalidated. New-item is
     * hidden while the drawer is open and on the information page, and sort and delete-all follow
     * the interfaces the current fragment implements. Check states are reloaded from preferences,
     * and the stored ammo filter setting is pushed to the fragment too. Calling getFragment here
     * also updates contentSection.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);
        menu.findItem(R.id.action_new).setVisible(!drawerOpen && (Section.Information != currentSection));
        menu.findItem(R.id.action_export_csv).setVisible(Section.Information != currentSection);
        menu.findItem(R.id.action_hide_sold_guns).setVisible(Section.Gun == currentSection);
        menu.findItem(R.id.action_import_csv).setVisible(Section.Gun == currentSection);
        if (Section.Gun == currentSection) {
            menu.findItem(R.id.action_hide_sold_guns).setChecked(AppPreferences.isHideSoldGuns(this));
        }
        menu.findItem(R.id.action_sort).setVisible(getFragment(currentSection) instanceof SortableList);
        menu.findItem(R.id.action_scan_ammo).setVisible(Section.Ammunition == currentSection);
        menu.findItem(R.id.action_show_filter_summary).setVisible(Section.Ammunition == currentSection);
        if (Section.Ammunition == currentSection) {
            boolean showFilter = AppPreferences.isShowAmmoFilter(this);
            menu.findItem(R.id.action_show_filter_summary).setChecked(showFilter);
            setAmmoFilterSummary(showFilter);
        }
        menu.findItem(R.id.action_delete_all_items).setVisible(getFragment(currentSection) instanceof ClearableList);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reapplies the text size and rebuilds the menu on every resume, then handles launch-intent
     * extras; this is why handleLaunchIntent removes what it consumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        getTheme().applyStyle(AppPreferences.getTextSize(this).getStyleResId(), true);
        invalidateOptionsMenu();
        resetState();
        handleLaunchIntent();
    }

    /**
     * Stores the title so the drawer-closed callback can restore it after the open state showed
     * appTitle.
     */
    @Override
    public void setTitle(final CharSequence title) {
        currentTitle = title;
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setTitle(currentTitle);
        }
    }
}
