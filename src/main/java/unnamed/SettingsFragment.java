/*
 * Shows the preferences screen from R.xml.preferences and keeps the list and size summaries in
 * step with the chosen values. The two ListPreferences save their new value themselves and then
 * rebuild the summary from the entry label. The text and image size summaries come from the
 * incoming value, because the listener runs before the framework saves it. Toggling permit alerts
 * refreshes them, toggling export reminders reschedules them, and resuming recomputes summaries
 * and records Preferences as the screen to continue from.
 */
package unnamed;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.taltedor.firearmenator.R;

public class SettingsFragment extends PreferenceFragment {



    /**
     * Reads the saved ImageSize, so it shows Medium when nothing is stored; creation and resume
     * call it, while changes go through setImageSizeSummary.
     */
    private void updateImageSizeSummary() {
        String val = AppPreferences.getImageSize(getActivity()).name();
        Preference pref = findPreference("image_size_preference");
        pref.setSummary(val);
    }


    private void updateCacheDaysSummary(ListPreference pref) {
        Resources res = getResources();
        String[] humanReadableDays = res.getStringArray(
                R.array.handgunlaw_cache_pdf_days_human_value);
        // The summary uses the selected entry's label; a label L gives the
        // preference_handgunlaw_cached_day text plus " L.". When the label equals the last entry
        // of the human-readable array, the never-re-download wording replaces that text.
        String summary = res.getString(R.string.preference_handgunlaw_cached_day) +
                " " +
                pref.getEntry().toString() +
                ".";
        if (pref.getEntry().equals(humanReadableDays[humanReadableDays.length - 1])) {
            summary = "Use Cached version of files " +
                    pref.getEntry().toString() +
                    ". (Never re-download)";
        }


        pref.setSummary(summary);
    }

    private void setImageSizeSummary(String s) {
        Preference pref = findPreference("image_size_preference");
        pref.setSummary(s);
    }
    private void updateTextSizeSummary() {
        String val = AppPreferences.getTextSize(getActivity()).name();
        Preference pref = findPreference("text_size_preference");
        pref.setSummary(val);
    }

    private void updateExportReminderSummary(ListPreference pref) {
        Resources res = getResources();
        String summary = res.getString(R.string.preference_export_reminder) + " " + pref.getEntry().toString() + ".";
        pref.setSummary(summary);
    }

    private void setTextSizeSummary(String s) {
        Preference pref = findPreference("text_size_preference");
        pref.setSummary(s);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);


        final ListPreference pref = (ListPreference) findPreference("handgunlaw_cache_pdf_days");


        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // setValue saves the selection so getEntry() returns the new label when the
                // summary is rebuilt; returning false then stops the framework from saving the
                // same value again.
                pref.setValue(newValue.toString());
                updateCacheDaysSummary(pref);
                return false;
            }
        });


        updateCacheDaysSummary(pref);

        final ListPreference reminderPref = (ListPreference) findPreference("export_reminder_months");


        reminderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same pattern as the cache-days listener: save first, rebuild the summary, return
                // false.
                reminderPref.setValue(newValue.toString());
                updateExportReminderSummary(reminderPref);
                return false;
            }
        });
        updateExportReminderSummary(reminderPref);

        Preference textPref = findPreference("text_size_preference");
        textPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The summary comes from newValue because the preference is not yet saved while
                // this listener runs; returning true lets the framework store it.
                if (newValue instanceof String) {
                    setTextSizeSummary((String) newValue);
                }
                return true;
            }
        });
        updateTextSizeSummary();
        Preference imageSizePref = findPreference("image_size_preference");
        imageSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same pattern as the text size listener.
                if (newValue instanceof String) {
                    setImageSizeSummary((String) newValue);
                }
                return true;
            }
        });
        updateImageSizeSummary();


        findPreference("use_permit_alerts_preference").
                setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // Refreshes permit alerts on every toggle; returning true lets the
                        // framework save the new value.
                        PermitRepository.getInstance().refreshPermitAlerts(
                              getActivity());
                        return true;
                    }
                });
        // The new value is stored first, since scheduleExportReminder reads it.
        findPreference("use_export_reminders_alerts_preference").
                setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        preference.getSharedPreferences().edit().putBoolean(preference.getKey(), (Boolean) newValue).commit();
                        DatabaseExportHelper.scheduleExportReminder(getActivity());
                        return true;
                    }
                });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Summaries are recomputed from the stored values each time the screen returns to the
        // foreground.
        updateTextSizeSummary();
        updateImageSizeSummary();

        // Remember this screen for continuing where the user left off
        AppPreferences.setContinueWhereLeftOffCategory(getActivity(),
                         AppPreferences.ContinueCategory.Preferences);
    }



}
