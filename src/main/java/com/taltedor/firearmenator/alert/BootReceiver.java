package com.taltedor.firearmenator.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import unnamed.PeriodicAlarmScheduler;

/**
 * Receiver used to respond to the system notification that the device has finished a boot.
 * In this implementation the receiver then directly calls the manager and sets up a scheduled
 * alarm.
 */
public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("GunSafe", "BootReceiver invoked, configuring AlarmManager");
        // AlarmManager alarms are cleared when the device reboots, so the periodic alarm is set up
        // again here.
        PeriodicAlarmScheduler.schedulePeriodicAlarm(context);
    }
}
