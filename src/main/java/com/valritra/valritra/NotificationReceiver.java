/*
 * Re-arms itself on each broadcast so it fires within hours 6 to 8 of each half of the day. At
 * those times it starts the background service when notifications are enabled and the last sync is
 * over two hours old. Outside that window it only computes the delay to the next window, and
 * because scheduleAlarm reuses one pending intent, each call replaces the earlier alarm.
 */
package com.valritra.valritra;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.Random;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Boolean notifications;

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -120);
        // Defaults to enabled when the setting was never stored.
        notifications = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("EnableNotifications", true);

        // HOUR runs 0 to 11, so the same window holds in both halves of the day. At 10 with a
        // random 0 the delay is (18-10)%12 = 8 hours, landing at 6; at 3 with a 1 it is 16%12 = 4,
        // landing at 7.
        if (Calendar.getInstance().get(Calendar.HOUR) < 6 || Calendar.getInstance().get(Calendar.HOUR) > 8) {
            scheduleAlarm(context, ((18 + (new Random().nextInt(2)) - Calendar.getInstance().get(Calendar.HOUR)) % 12) * AlarmManager.INTERVAL_HOUR);
        } else {
            // The service starts only when notifications are on and there has been no sync in the
            // last two hours.
            if (notifications && (AppState.lastSync == null || cal.getTime().after(AppState.lastSync))) {
                ValritraService.acquireWakeLock(context);
                context.startService(new Intent(context, ValritraService.class));
            }

            // Half a day on, the next alarm falls in the same window of the other half of the day.
            scheduleAlarm(context, AlarmManager.INTERVAL_HALF_DAY);
        }
    }

    public static void scheduleAlarm(Context context, long millis) {
        // Set the alarm here.
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context.getApplicationContext(), NotificationReceiver.class);
        // Request code 0 and this intent give the same pending intent each time, so setting an
        // alarm with it replaces any earlier one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // From API 23 the alarm can also fire in Doze; both paths count from elapsed time since
        // boot, so wall-clock changes don't shift it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millis, alarmIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millis, alarmIntent);
        }
    }
}
