/*
 * Keeps permit expiry reminders in step with AlarmManager and a private preferences file, and asks
 * the user once whether to turn them on. The private file holds the set of expiring permit IDs
 * plus, per ID, keys made by appending "date", "intent", "description" and "alert_date". The
 * "intent" int serves both as the request code of the alarm's PendingIntent and as the
 * notification ID, so cancelling needs the stored code. Every alarm targets AlarmReceiver with the
 * permit ID as both action and "permit_id" extra, and the same intent is rebuilt to cancel it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taltedor.firearmenator.alert.AlarmReceiver;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PermitAlerts {
	/**
	 * Names the private file holding the permit set and per-permit keys; the on/off, do-not-remind
	 * and prompted flags live in the default preferences instead.
	 */
	public static final String PREFS_PERMIT_PREFS = "PERMIT_PREFS";
	/**
	 * Key of the string set listing each permit ID with stored alert data; the scheduling and
	 * cancelling loops iterate over it.
	 */
	public static final String PREFS_PERMITS_KEY = "Expiring_Permits";

	/**
	 * Returns the stored expiration time, or 0 when the permit has no entry.
	 */
	public static long getPermitDate(Context context, String permitID) {
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_PERMIT_PREFS, Context.MODE_PRIVATE);
		return preferences.getLong(permitID + "date", 0);
	}

	/**
	 * Only the two buttons persist anything: Enable Alerts turns the alerts flag on and No Thanks
	 * sets do-not-remind. Neither button schedules or cancels alarms, and dismissing the dialog
	 * stores nothing.
	 */
	public static void showEnableDialog(final Activity activity) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

		alertDialogBuilder.setTitle("Enable Notifications for Expiring Permits?");

		alertDialogBuilder
				.setMessage("Gun Safe can notify you when a permit or membership is about to expire. You can change these " +
						"settings later in the preferences menu.  \n\n" +
						"If enabled, permit description and expiration date will be visible outside of Gun Safe.")
				.setPositiveButton("Enable Alerts", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						PermitAlerts.setAlertsEnabled(activity, true);
					}
				})
				.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						PermitAlerts.setDoNotRemind(activity, true);
					}
				});

		alertDialogBuilder.show();

	}

	/**
	 * Persist the passed in 'expiring' permits.
	 *
	 * @param context the context Android context
	 * @param permitIDs list of expiring permits.
	 */
	public static void savePermits(Context context, Set<String> permitIDs) {
		// Alarms are cancelled before clear() wipes the file, because cancelling needs the old set
		// and request codes. The file is rebuilt with codes numbered in the set's iteration order,
		// so three permits get 0, 1 and 2. Nothing is scheduled here; rescheduleAll sets alarms
		// from what this commits.
		cancelAllAlarms(context);
		int i = 0;
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_PERMIT_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.putStringSet(PREFS_PERMITS_KEY, permitIDs);

		for (String permitID : permitIDs) {
			final Permit reminderEntry = PermitRepository.getInstance().getPermit(permitID);
			editor.putLong(permitID + "date", reminderEntry.getExpirationDate());
			editor.putInt(permitID + "intent", i);
			editor.putString(permitID + "description", reminderEntry.getDescription());
			editor.putLong(permitID + "alert_date", reminderEntry.computeReminderTime());
			i++;
		}
		editor.commit();
	}

	/**
	 * Turn alerts on or off
	 *
	 * @param context
	 */
	public static void setAlertsEnabled(Context context, boolean enabled) {
		// Writes only the flag and touches no alarms.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("use_permit_alerts_preference",
				enabled).commit();
	}

	public static boolean isAlertsEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_permit_alerts_preference",
				false);
	}

	/**
	 * This must equal the code the alarm was set with, since a PendingIntent is matched by its
	 * request code as well as its intent.
	 */
	public static int getRequestCode(Context context, String permitID) {
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_PERMIT_PREFS, Context.MODE_PRIVATE);
		// Returns -1 when nothing is stored, a code no permit holds, so cancelling a permit that
		// has no alert leaves the notification of the permit holding code 0.
		return preferences.getInt(permitID + "intent", -1);
	}

	/**
	 * The checks short-circuit, so checkMainActivityFlag runs, and uses up the prompt, only when
	 * alerts are off and do-not-remind is unset; that chance is spent even when the repository
	 * returns null and no dialog appears.
	 */
	public static void promptIfNeeded(Activity activity) {
		if (!isAlertsEnabled(activity) && !isDoNotRemind(activity) && !checkMainActivityFlag(activity)) {
			//Check if there are any reminders.
			if (PermitRepository.getInstance().getPermits() != null) {
				showEnableDialog(activity);
			}
		}
	}

	/**
	 * Stop the enable prompt from being displayed.
	 *
	 * @param context
	 * @param enabled
	 */
	public static void setDoNotRemind(Context context, boolean enabled) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
				"permit_alerts_do_not_remind_me", enabled)
				.commit();

	}

	public static boolean isDoNotRemind(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("permit_alerts_do_not_remind_me",
				false);
	}

	public static CharSequence getDescription(Context context, String permitID) {
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_PERMIT_PREFS, Context.MODE_PRIVATE);
		return preferences.getString(permitID + "description", "");
	}

	/**
	 * Recreate all the alarms fresh.
	 *
	 * @param context
	 */
	public static void rescheduleAll(Context context) {
		// Cancelling first keeps a permit from ending with two pending alarms. RTC alarms don't
		// wake the device, and an alert_date of 0 or in the past fires as soon as it is set.
		cancelAllAlarms(context);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Set<String> permitIDs = getExpiringPermits(context);

		for (String permitID : permitIDs) {
			Intent intent = new Intent(context, AlarmReceiver.class);
			intent.setAction(permitID);
			intent.putExtra("permit_id", permitID);

			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, getRequestCode(context, permitID), intent,
					PendingIntent.FLAG_ONE_SHOT);

			alarmManager.set(AlarmManager.RTC, getAlertDate(context, permitID), pendingIntent);
		}
	}

	/**
	 * Check to see if the main activity has been started but permits are on yet.
	 *
	 * @param activity
	 * @return true if an alert shouldn't be displayed.
	 */
	private static boolean checkMainActivityFlag(Activity activity) {

		// Reads and sets the flag in one step: the first call sees false and records true, so
		// every later call returns true.
		boolean alreadyPrompted = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		alreadyPrompted = prefs.getBoolean("use_permit_alerts_preference_main_activity", false);
		if (!alreadyPrompted) {
			prefs.edit().putBoolean("use_permit_alerts_preference_main_activity", true).commit();
		}
		return alreadyPrompted;
	}

	public static void clearAll(Context context) {
		// cancelAllAlarms must run before clear(), since it reads the permit set and request codes
		// that clear() removes.
		cancelAllAlarms(context);
		//Remove Prefs
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_PERMIT_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}

	public static void updatePermitAlarm(Context context, String permitID) {
		// storePermit runs first so the permit is in the set with a request code and a fresh
		// alert_date; an already stored permit keeps its code, so the cancel below matches its
		// earlier alarm and notification.
		storePermit(context, permitID);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(permitID);
		intent.putExtra("permit_id", permitID);

		//Cancel this permit if already scheduled.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, getRequestCode(context, permitID), intent,
				PendingIntent.FLAG_ONE_SHOT);
		alarmManager.cancel(pendingIntent);
		notificationManager.cancel(getRequestCode(context, permitID));

		// The alarm is set again under the same request code, for the alert_date storePermit just
		// wrote.
		pendingIntent = PendingIntent.getBroadcast(context, getRequestCode(context, permitID), intent,
				PendingIntent.FLAG_ONE_SHOT);
		alarmManager.set(AlarmManager.RTC, getAlertDate(context, permitID), pendingIntent);

	}

	private static Set<String> getExpiringPermits(Context context) {
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_PERMIT_PREFS, Context.MODE_PRIVATE);
		// Returns an empty set when nothing is stored, so the loops over it do nothing; callers
		// copy the result into a HashSet before adding or removing rather than changing it in
		// place.
		return preferences.getStringSet(PREFS_PERMITS_KEY, Collections.<String>emptySet());
	}

	public static void cancelPermit(Context context, String permitID) {
		AlarmManager alarmManager =
				(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(permitID);
		intent.putExtra("permit_id", permitID);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, getRequestCode(context, permitID), intent,
				PendingIntent.FLAG_ONE_SHOT);
		alarmManager.cancel(pendingIntent);
		notificationManager.cancel(getRequestCode(context, permitID));
		// This must come last: the request code is read twice above, and once these keys are
		// removed getRequestCode returns -1.
		removePermitPrefs(context, permitID);
	}

	private static void cancelAllAlarms(Context context) {
		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Each intent is rebuilt with the same target, action and stored code as when it was
		// scheduled, so AlarmManager can match and drop it; any notification with that code is
		// dismissed too.
		Set<String> permitIds = getExpiringPermits(context);
		for (String permitID : permitIds) {

			final Intent intent = new Intent(context, AlarmReceiver.class);
			intent.setAction(permitID);
			intent.putExtra("permit_id", permitID);

			final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, getRequestCode(context, permitID),
					intent, PendingIntent.FLAG_ONE_SHOT);
			alarmManager.cancel(pendingIntent);
			notificationManager.cancel(getRequestCode(context, permitID));
		}
	}

	private static void storePermit(Context context, String permitID) {
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_PERMIT_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// A permit already in the set keeps this code, so its alarm and notification can still be
		// found; a new permit gets the code computed below, which is 0 when the set is empty.
		int code = getRequestCode(context, permitID);
		if (!getExpiringPermits(context).contains(permitID)) {
			Set<String> permits = getExpiringPermits(context);
			Set<String> editSet = new HashSet<String>(permits);
			editSet.add(permitID);
			editor.putStringSet(PREFS_PERMITS_KEY, editSet);
			// One past the highest stored code: after a removal the set's size can be a code a
			// stored permit still holds. With codes 0 and 2 stored, the new permit gets 3.
			code = 0;
			for (String stored : permits) {
				code = Math.max(code, getRequestCode(context, stored) + 1);
			}
		}
		// Both branches write into one editor, so the updated set and the four per-permit keys
		// land in a single commit.
		Permit reminderEntry = PermitRepository.getInstance().getPermit(permitID);
		editor.putLong(permitID + "date", reminderEntry.getExpirationDate());
		editor.putInt(permitID + "intent", code);
		editor.putString(permitID + "description", reminderEntry.getDescription());
		editor.putLong(permitID + "alert_date", reminderEntry.computeReminderTime());
		editor.commit();
	}

	private static long getAlertDate(Context context, String permitID) {
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_PERMIT_PREFS, Context.MODE_PRIVATE);
		// Gives 0 when nothing is stored; the scheduling methods pass it straight to AlarmManager.
		long alertDate = preferences.getLong(permitID + "alert_date", 0);
		return alertDate;
	}

	private static void removePermitPrefs(Context context, String permitID) {
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_PERMIT_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(permitID + "date");
		editor.remove(permitID + "intent");
		editor.remove(permitID + "description");
		editor.remove(permitID + "alert_date");
		// A copy of the stored set is edited and written back in the same commit as the key
		// removals; an ID that isn't present leaves the set unchanged.
		Set<String> permits = getExpiringPermits(context);
		Set<String> editSet = new HashSet<String>(permits);
		editSet.remove(permitID);
		editor.putStringSet(PREFS_PERMITS_KEY, editSet);
		editor.commit();
	}
}
