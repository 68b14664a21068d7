/*
 * Edits one permit. onCreate sets up the two spinners and the date watcher, fills the state with a
 * default, picks the permit ID and loads any stored permit into the form. saveForm reads every
 * field back into a Permit, packs the alert period into one int, saves only what shouldSavePermit
 * accepts, and then sets or cancels that permit's alarm. The spinner listeners show or hide the
 * state and custom-day fields and rewrite the description when the category changes, with
 * loadedCategory keeping a loaded description through the first callback. The date watcher and the
 * notification dialog decide when the alert section appears and whether to ask for the app-wide
 * alert switch.
 */
package com.taltedor.firearmenator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltedor.firearmenator.data.MediaManager;

import java.util.UUID;

import unnamed.AppPreferences;
import unnamed.HelpDialogs;
import unnamed.Permit;
import unnamed.PermitAlerts;
import unnamed.PermitRepository;
import unnamed.SessionLock;
import unnamed.StateLaws;

/**
 * Edits are written to the repository only in saveForm.
 */
public class PermitEditActivity extends AbstractFragmentActivity
{
    /**
     * Kept as a field so populateFields can mute it while writing the stored date.
     */
    private DateTextWatcher dateWatcher;
    // The category populateFields selected; its first selection callback keeps the description.
    private Permit.Category loadedCategory;

    /**
     * A permit with a description or state is always saved. If both are empty, it is saved only
     * when notes, date and images are empty as well, and it then gets the description
     * "Unnamed <category>".
     * Otherwise nothing is saved.
     */
    private boolean shouldSavePermit(Permit permit)
    {
        if (permit.getDescription().isEmpty())
        {
            if (permit.getState().isEmpty())
            {
                // Images count as content too; they are listed under owner "permits" and the
                // current item ID.
                if (permit.getNotes().isEmpty() &&
                        permit.getExpirationDate() == 0 &&
                        MediaManager.getInstance().listImageIds(getOwnerId(), getCurrentItemId()).length == 0)
                {
                    permit.setDescription("Unnamed " + permit.getCategory());
                }
                else
                {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected long getNowMillis()
    {
        return Long.MAX_VALUE;
    }

    @Override
    protected String getOwnerId()
    {
        return "permits";
    }

    @Override
    protected AppPreferences.ContinueCategory getContinueCategory()
    {
        return AppPreferences.ContinueCategory.PermitItem;
    }

    private void initPermitId()
    {
        // An existing permit arrives with its ID extra; without one a new UUID is made, so images
        // and the later save share one ID from the start.
        setItemId((String) getIntent().getExtras().get("ID"));
        if (getCurrentItemId() == null) setItemId(UUID.randomUUID().toString());
    }

    @Override
    protected void saveForm()
    {
        // The stored permit is loaded first so a save updates it; when none is stored, a new
        // Permit is started.
        Permit permit = PermitRepository.getInstance().getPermit(getCurrentItemId());
        if (permit == null) permit = new Permit();

        permit.setId(getCurrentItemId());
        permit.setState(getTextById(R.id.permit_state_or_name));
        permit.setDescription(getTextById(R.id.permit_description));
        permit.setExpirationDate(getDateMillisById(R.id.date_permit_expiration_id));
        // The spinner position indexes Permit.Category.values(), so the permit_types array must
        // list its items in the enum's order.
        permit.setCategory(Permit.Category.values()[((Spinner)findViewById(R.id.permit_type)).getSelectedItemPosition()]);
        permit.setNotes(getTextById(R.id.permit_notes));
        permit.setAlertEnabled(isCheckBoxChecked(R.id.useAlert));
        // Period encoding: a value of zero or more is a Period ordinal, and Custom is stored as
        // the negated day count. For example, 14 custom days is stored as -14. Zero custom days
        // keep Custom's own ordinal, which alerts on the date itself.
        int alertPeriod = ((Spinner)findViewById(R.id.alert_date)).getSelectedItemPosition();
        if (alertPeriod == Permit.Period.Custom.ordinal())
        {
            // An empty days field is filled with "0" before parsing, so getIntValueById reads a
            // number and the user sees the 0.
            if (getTextById(R.id.alert_custom_days).isEmpty()) setTextById(R.id.alert_custom_days, "0");
            if (getIntValueById(R.id.alert_custom_days).intValue() != 0) alertPeriod = -getIntValueById(R.id.alert_custom_days).intValue();
        }
        permit.setPeriod(alertPeriod);

        // A rejected permit is neither saved nor given an alarm.
        if (shouldSavePermit(permit))
        {
            PermitRepository.getInstance().savePermit(permit);
            // Alarms change only while alerts are on app-wide. A permit with its box checked and
            // an expiration above Long.MIN_VALUE then has its alarm updated; any other has it
            // cancelled.
            if (PermitAlerts.isAlertsEnabled(this))
            {
                if (permit.isAlertEnabled() && permit.getExpirationDate() > Long.MIN_VALUE) PermitAlerts.updatePermitAlarm(this, permit.getId());
                else PermitAlerts.cancelPermit(this, permit.getId());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Stops here while locked, before any layout is set.
        if (!isUnlocked()) return;

        getTheme().applyStyle(AppPreferences.getTextSize(this).getStyleResId(), true);
        setContentView(R.layout.permit_edit_view);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Spinner spinner = (Spinner) findViewById(R.id.permit_type);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.permit_types, R.layout.list_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new PermitTypeSelectionListener());

        spinner = (Spinner) findViewById(R.id.alert_date);
        adapter = ArrayAdapter.createFromResource(this, R.array.alert_dates, R.layout.list_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AlertDateSelectionListener());

        EditText dateEdit =  (EditText) findViewById(R.id.date_acquired);
        dateWatcher = new DateTextWatcher();
        dateEdit.addTextChangedListener(dateWatcher);

        // A new permit keeps this default state, and populateFields overwrites it for a stored
        // one.
        setTextById(R.id.permit_state_or_name, PermitRepository.getDefaultState());
        initPermitId();
        populateFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.permit, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_picture)
        {
            showPhotoSourceDialog();
            return true;
        }
        else if (id == R.id.action_done)
        {
            // Finishes with RESULT_OK and the starting intent; this branch itself makes no save
            // call.
            setResult(RESULT_OK, getIntent());
            finish();
            return true;
        }
        else if (id == R.id.action_view_state_laws)
        {
            // Shows the laws for whatever text is in the state field at the moment.
            StateLaws.showStateLaws(this, getTextById(R.id.permit_state_or_name));
            return true;
        }
        else if (id == R.id.action_choose_state_to_view)
        {
            StateLaws.chooseState(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Images are reloaded whenever the screen resumes, unless the session is locked.
        if (!SessionLock.getInstance().isLocked()) reloadImages();
        HelpDialogs.showInitialEditHelp(this);
    }

    /**
     * Selects the position equal to the enum's ordinal, so the spinner's items must follow the
     * enum's order.
     */
    protected void setSpinnerEnum(int spinnerId, Enum<?> value)
    {
        Spinner spinner = (Spinner) findViewById(spinnerId);
        spinner.setSelection(value.ordinal());
    }

    private void populateFields()
    {
        Permit permit = PermitRepository.getInstance().getPermit(getCurrentItemId());
        if (permit != null)
        {

            setTextById(R.id.permit_state_or_name, permit.getState());

            // While the watcher is off, its afterTextChanged skips promptNotifications but still
            // calls showAlertLayout.
            dateWatcher.setActive(false);
            setDateMillisById(R.id.date_permit_expiration_id, permit.getExpirationDate());
            dateWatcher.setActive(true);

            setTextById(R.id.permit_description, permit.getDescription());
            setSpinnerEnum(R.id.permit_type, permit.getCategory());
            // Set after setSpinnerEnum so the first category callback finds it and keeps the
            // stored description.
            loadedCategory = permit.getCategory();
            setTextById(R.id.permit_notes, permit.getNotes());
            // A negative period means custom days: a stored -14 selects Custom here, and the line
            // below writes "14" into the days field.
            setSpinnerEnum(R.id.alert_date, permit.getPeriod() >= 0 ? Permit.Period.values()[permit.getPeriod()] : Permit.Period.Custom);
            setCheckBoxChecked(R.id.useAlert, permit.isAlertEnabled());
            if (permit.getPeriod() < 0) setTextById(R.id.alert_custom_days, String.valueOf(-permit.getPeriod()));
        }
        else
        {
            // Focus the name field
            findViewById(R.id.permit_state_or_name).requestFocus();
        }

        // Runs for both new and stored permits, listing images under the current ID.
        reloadImages();
    }

    public void onUseAlertClicked(View view)
    {

    }

    class DateTextWatcher implements TextWatcher
    {
        /**
         * When false, date edits still show the alert layout but never raise the notification
         * prompt.
         */
        private boolean active = true;

        void setActive(boolean active)
        {
            this.active = active;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }
        @Override
        public void afterTextChanged(Editable editable)
        {
            if (active)
            {
                // Only non-empty text counts, so clearing the date triggers nothing.
                if (editable.length() > 0) promptNotifications();
            }
            if (editable.length() > 0) showAlertLayout();
        }
    };

    private void promptNotifications()
    {
        // The dialog appears only while alerts are off and the user has not chosen "don't remind
        // me".
        if (!PermitAlerts.isAlertsEnabled(this) && !PermitAlerts.isDoNotRemind(this))
        {
            showNotificationDialog();
        }
    }

    private void showAlertLayout()
    {
        // The alert section stays hidden until alerts are on app-wide.
        if (PermitAlerts.isAlertsEnabled(this))
        {
            findViewById(R.id.alertLayout).setVisibility(View.VISIBLE);
        }
    }

    private void showNotificationDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Enable Notifications for Expiring Permits?");
        dialog.setMessage("Gun Safe can notify you when a permit or membership is about to expire. " +
                "You can change these settings later " +
                "in the preferences menu. " +
                " \n\nIf enabled, permit description and expiration date will be visible outside of Gun Safe.");
        dialog.setPositiveButton("Enable", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                // Enabling turns on the global switch, reveals the alert section and checks this
                // permit's alert box in one step.
                PermitAlerts.setAlertsEnabled(PermitEditActivity.this, true);
                showAlertLayout();
                setCheckBoxChecked(R.id.useAlert, true);
            }
        });
        // "Not Now" stores nothing, so the next non-empty date edit asks again.
        dialog.setNeutralButton("Not Now", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {

            }
        });
        dialog.setNegativeButton("No, don't remind me", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                // Records the refusal, so promptNotifications stops showing this dialog while that
                // setting holds.
                PermitAlerts.setDoNotRemind(PermitEditActivity.this, true);
            }
        });
        dialog.show();
    }

    class AlertDateSelectionListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

            // Positions index Permit.Period.values(), so the alert_dates array must follow the
            // enum's order.
            switch (Permit.Period.values()[position])
            {
                case Custom:
                    PermitEditActivity.this.findViewById(R.id.alert_custom_days).setVisibility(View.VISIBLE);
                    // Focus moves only when the field is empty, so reselecting Custom after days
                    // were entered leaves focus alone.
                    if (PermitEditActivity.this.getTextById(R.id.alert_custom_days).isEmpty())
                    {
                        // The 100 ms delay lets the field become visible before it takes focus and
                        // the keyboard is requested; a failure there is only logged.
                        PermitEditActivity.this.findViewById(R.id.alert_custom_days).postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                PermitEditActivity.this.findViewById(R.id.alert_custom_days).requestFocus();
                                try
                                {
                                    ((InputMethodManager) PermitEditActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE))
                                            .showSoftInput(PermitEditActivity.this.findViewById(R.id.alert_custom_days),
                                                    InputMethodManager.SHOW_IMPLICIT);
                                }
                                catch (Exception e)
                                {
                                    Log.i("GunSafe", "Ignorning error showing keyboard");
                                    e.printStackTrace();
                                }
                            }
                        }, 100);
                    }
                    break;
                default:
                    PermitEditActivity.this.findViewById(R.id.alert_custom_days).setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {

        }
    }

    class PermitTypeSelectionListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {

        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
        {
            switch (Permit.Category.values()[position])
            {
                case Permit:
                    PermitEditActivity.this.findViewById(R.id.permit_state_or_name_label).setVisibility(View.VISIBLE);
                    PermitEditActivity.this.findViewById(R.id.permit_state_or_name).setVisibility(View.VISIBLE);
                    PermitEditActivity.this.findViewById(R.id.more_choices_state).setVisibility(View.VISIBLE);
                    break;
                default:
                    PermitEditActivity.this.findViewById(R.id.permit_state_or_name_label).setVisibility(View.GONE);
                    PermitEditActivity.this.findViewById(R.id.permit_state_or_name).setVisibility(View.GONE);
                    PermitEditActivity.this.findViewById(R.id.more_choices_state).setVisibility(View.GONE);
                    ((TextView)PermitEditActivity.this.findViewById(R.id.permit_state_or_name)).setText("");
                    break;
            }

            // Every category selection replaces the description text with that category's default,
            // except the selection of the category just loaded.
            boolean justLoaded = Permit.Category.values()[position] == loadedCategory;
            // Cleared after one use, so any later selection, even of the same category again,
            // replaces the description.
            loadedCategory = null;
            if (!justLoaded) setTextById(R.id.permit_description, PermitRepository.getDescriptionFor(Permit.Category.values()[position]));
        }
    }
}
