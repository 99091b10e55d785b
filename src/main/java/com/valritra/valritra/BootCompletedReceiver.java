/*
 * Reschedules the notification alarm at an hourly interval for any broadcast it receives, passing
 * the application context.
 */
package com.valritra.valritra;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationReceiver.scheduleAlarm(context.getApplicationContext(), AlarmManager.INTERVAL_HOUR);
    }
}
