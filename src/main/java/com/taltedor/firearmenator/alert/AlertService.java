package com.taltedor.firearmenator.alert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.util.Log;

import com.taltedor.firearmenator.LoginActivity;
import com.taltedor.firearmenator.R;

import java.util.Calendar;
import java.util.Date;

import unnamed.PermitAlerts;
import unnamed.SessionLock;

/**
 * Handles the issuance of permit expiration notifications in Android's notification area.
 */
public class AlertService extends JobIntentService
{
    /**
     * Called before every notification. Creating an existing channel again only updates its name
     * and description, so repeats are harmless. The id must match the one given to the builder.
     */
    private void createPermitChannel()
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel channel = new NotificationChannel("PERMITS", "Expiring Permits", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Notifications for permits and memberships that are about to expire");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * A JobIntentService needs one fixed job id per service class. 26 keeps this apart from
     * ExportAlertService's 27.
     */
    public static void enqueue(Context context, Intent intent)
    {
        // Job ID for the work of this service.
        enqueueWork(context, AlertService.class, 26, intent);
    }

    private void showExpiryNotification(Context context, String id, String action)
    {
        createPermitChannel();

        Calendar now = Calendar.getInstance();
        // isInQuietHours always returns false, so only the alerts preference gates the
        // notification.
        if( !isInQuietHours(now) && isAlarmEnabled(context) ) {
            Log.i("GunSafe", "Creating Notification.");
            NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            String lines[] = new String[2];
            String permitDescription = PermitAlerts.getDescription(context, id).toString();
            lines[0] = "Permit '" + permitDescription + "'";
            // getPermitDate is treated as epoch milliseconds.
            lines[1] = "expires on " + DateFormat.getMediumDateFormat(context).format(new Date(PermitAlerts.getPermitDate(context, id)));

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "PERMITS")
                    .setSmallIcon(R.drawable.ic_gunsafelauncher)
                    .setContentTitle("Permit Expiring")
                    .setContentText("Touch to visit Gun Safe")
                    .setTicker("Permit Expiring")
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if( isVibrateEnabled() ) {
                // The first value is the delay before vibrating: wait 1000 ms, then vibrate 1000
                // ms.
                builder.setVibrate(new long[]{1000, 1000});
            }

            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            style.setBigContentTitle("Permit Expiring");
            style.addLine(lines[0]);
            style.addLine(lines[1]);
            builder.setStyle(style);

            // Intent to be sent when the notification is pressed.
            Intent intent = new Intent(this, getLoginActivityClass());
            // The extras tell the opened activity to go to the permit screen for this id.
            intent.setAction(action);
            intent.putExtra("GO_TO_ACTIVITY", "PERMIT");
            intent.putExtra("ID", id);

            // One code per permit serves as both the PendingIntent request code and the
            // notification id. A repeat alert for the same permit replaces its earlier
            // notification. FLAG_CANCEL_CURRENT swaps in the new extras instead of keeping the old
            // ones.
            int requestCode = PermitAlerts.getRequestCode(this, id);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);

            Notification notification = builder.build();

            // Cause the notification to self-cancel when it is pushed.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            manager.notify(requestCode, notification);

            recordAlertSent(now);
        }
        else {
            Log.i("GunSafe", "Alert already sent or alarm is off");
        }
    }

    /**
     * Determine if an alert can be sent at this moment based on quiet hours settings.
     *
     * @param time Time to be used to evaluate if messages can be sent.
     * @return Boolean indicating if quiet hours are being enforced.
     */
    private boolean isInQuietHours(Calendar time)
    {
        return false;
    }

    /**
     * Record the date and time that the alert notification was issued.
     *
     * @param now Time to be recorded.
     */
    private void recordAlertSent(Calendar now)
    {

    }

    /**
     * Check preferences if permit alarms are enabled.
     *
     * @param context Context for preference setting.
     * @return Boolean true or false indicating if the alarm is enabled.
     */
    public static boolean isAlarmEnabled(Context context)
    {
        return PermitAlerts.isAlertsEnabled(context);
    }
    /**
     * Find the login activity class to be opened from the notification, taking the one of the
     * free package when SessionLock says so.
     *
     * @return The login activity class, or null if it can't be loaded.
     */
    private Class<?> getLoginActivityClass()
    {
        Class<?> landingPage;
        if( SessionLock.isSuspended() ) {
            try {
                landingPage = Class.forName("com.taltedor.firearmenator.free.LoginActivity");
            } catch( ClassNotFoundException e ) {
                e.printStackTrace();
                landingPage = null;
            }
        } else {
            landingPage = LoginActivity.class;
        }
        return landingPage;
    }

    /**
     * Check preferences if alarms should cause the phone to vibrate.
     *
     * @return Boolean indicating if we should include vibration.
     */
    private boolean isVibrateEnabled()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("vibrate_preference", true);
    }

    /**
     * Show the permit notification for the queued intent.
     *
     * @param intent Intent carrying the permit id and action.
     */
    @Override
    protected void onHandleWork(Intent intent)
    {
        try {
            // A missing permit_id extra arrives here as null.
            showExpiryNotification(this, intent.getStringExtra("permit_id"), intent.getAction());
        } catch( Exception e ) {
            // This is non-fatal. Log it off.
            Log.e("GunSafe", "Error creating the notification", e);
        }
    }
}
