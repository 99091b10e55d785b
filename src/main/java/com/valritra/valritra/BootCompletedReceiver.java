package com.valritra.valritra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot, so the notification alarm is rescheduled here.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
        NotificationReceiver.scheduleAlarm(context.getApplicationContext(), 60 * 60 * 1000L);
    }
}
