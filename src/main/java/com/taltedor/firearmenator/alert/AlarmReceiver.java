/*
 * Routes alarm broadcasts by content. The "periodic_alarm" action reschedules every permit alert
 * and the export reminder. Any other intent with a permit_id extra goes to AlertService, and the
 * rest go to ExportAlertService.
 */
package com.taltedor.firearmenator.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import unnamed.PermitAlerts;
import unnamed.DatabaseExportHelper;

/**
 * Accepts alarms when they're triggered and spawns the AlertService.
 */
public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("GunSafe", "Starting service");
        if( intent.getAction().equals("periodic_alarm") ){
            PermitAlerts.rescheduleAll(context);
            DatabaseExportHelper.scheduleExportReminder(context);
        }
        else if( intent.getStringExtra("permit_id") != null ) {
            // Permit alert.
            Intent serviceIntent = new Intent(context, AlertService.class);
            serviceIntent.putExtra("permit_id", intent.getStringExtra("permit_id"));
            // The action is copied to the service intent so the notification's tap intent can
            // carry it.
            serviceIntent.setAction(intent.getAction());
            AlertService.enqueue(context, serviceIntent);
        }
        else {
            // Export alert.
            Intent serviceIntent = new Intent(context, ExportAlertService.class);
            serviceIntent.setAction(intent.getAction());
            ExportAlertService.enqueue(context, serviceIntent);
        }
    }
}
