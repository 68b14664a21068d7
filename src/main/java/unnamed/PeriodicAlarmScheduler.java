/*
 * Sets a roughly daily repeating broadcast to AlarmReceiver, but only if a matching pending intent
 * does not already exist.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.taltedor.firearmenator.alert.AlarmReceiver;

public class PeriodicAlarmScheduler
{
    public static void schedulePeriodicAlarm(final Context context)
    {
        final Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("periodic_alarm");

        // With FLAG_NO_CREATE, getBroadcast returns null when no matching pending intent exists,
        // so this checks without creating one.
        boolean alreadyScheduled = PendingIntent.getBroadcast(context, Integer.MAX_VALUE, intent, PendingIntent.FLAG_NO_CREATE) != null;

        if (!alreadyScheduled)
        {
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.MAX_VALUE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(pendingIntent);
            // A trigger time of 0 is already past, so the first alarm fires soon and then about
            // once a day. RTC does not wake the device.
            alarmManager.setInexactRepeating(AlarmManager.RTC, 0L, AlarmManager.INTERVAL_DAY, pendingIntent);
        }
        else
        {
            Log.i("GunSafe", "Periodic Alarm is on.");
        }
    }
}
