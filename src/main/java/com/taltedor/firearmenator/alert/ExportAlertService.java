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
import android.util.Log;

import com.taltedor.firearmenator.LoginActivity;
import com.taltedor.firearmenator.R;

import unnamed.SessionLock;
import unnamed.DatabaseExportHelper;

/**
 * Posts the reminder to export the database. AlarmReceiver enqueues it for alarms that are neither
 * periodic nor carry a permit_id.
 */
public class ExportAlertService extends JobIntentService {
    private void createExportChannel()
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // On Android O and later, low importance means the notification makes no sound,
            // whatever setSound asks for below.
            NotificationChannel channel = new NotificationChannel("EXPORT_ALERT", "Backup Database", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Notification to remind you to backup the database.");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Job id 27 must stay distinct from AlertService's 26.
     */
    public static void enqueue(Context context, Intent intent)
    {
        // Job ID for the work of this service.
        enqueueWork(context, ExportAlertService.class, 27, intent);
    }

    private void showExportNotification(Context context, String action)
    {
        createExportChannel();

        // There is no quiet-hours check here; only the export reminder preference gates it.
        if( isExportAlarmEnabled(context) ) {
            Log.i("GunSafe", "Creating Export Notification.");
            NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            String lines[] = new String[2];
            lines[0] = "Gun Safe Backup Reminder.";
            lines[1] = "It has been a while since last database export.";

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "EXPORT_ALERT")
                    .setSmallIcon(R.drawable.ic_gunsafelauncher)
                    .setContentTitle("Data Export Reminder")
                    .setContentText("Touch to visit Gun Safe")
                    .setTicker("Data Export Reminder")
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if( isVibrateEnabled() ) {
                builder.setVibrate(new long[]{1000, 1000});
            }

            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            style.setBigContentTitle("Data Export Reminder");
            style.addLine(lines[0]);
            style.addLine(lines[1]);
            builder.setStyle(style);

            // Intent to be sent when the notification is pressed.
            Intent intent = new Intent(this, getLoginActivityClass());
            intent.setAction(action);
            // There is no ID extra, because the target is the export screen, not an item.
            intent.putExtra("GO_TO_ACTIVITY", "DATABASE_EXPORT");

            // Fixed code 2147483615 is used as both the request code and the notification id, so
            // repeated reminders replace one notification. A permit request code equal to it would
            // share that slot.
            int requestCode = Integer.MAX_VALUE - 32;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);

            Notification notification = builder.build();

            // Cause the notification to self-cancel when it is pushed.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            manager.notify(requestCode, notification);
        }
        else {
            Log.i("GunSafe", "Export Alert already sent or alarm is off");
        }
    }

    /**
     * Check preferences if export reminders are enabled.
     *
     * @param context Context for preference setting.
     * @return Boolean true or false indicating if the alarm is enabled.
     */
    public static boolean isExportAlarmEnabled(Context context)
    {
        return DatabaseExportHelper.isExportRemindersEnabled(context);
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
     * Show the export reminder notification for the queued intent.
     *
     * @param intent Intent carrying the action.
     */
    @Override
    protected void onHandleWork(Intent intent)
    {
        try {
            showExportNotification(this, intent.getAction());
        } catch( Exception e ) {
            // This is non-fatal. Log it off.
            Log.e("GunSafe", "Error creating the notification", e);
        }
    }
}
