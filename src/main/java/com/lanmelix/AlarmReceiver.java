/*
 * The keep-alive service's backup alarm. scheduleTick arms one wake-up alarm a few minutes ahead
 * (exact and allowed while idle where the system lets the app schedule exact alarms, inexact
 * otherwise) whose broadcast comes back here; cancelTick cancels it. On a tick, while the
 * "uav_keepalive" preferences are enabled, the service is started again in the foreground (its
 * start path reads the saved login state when the intent carries none) and the next tick is armed.
 * Like BootReceiver, it never throws.
 */
package com.lanmelix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

public class AlarmReceiver extends BroadcastReceiver {

    static final String ACTION_TICK = "com.lanmelix.KEEPALIVE_TICK";
    static final long TICK_INTERVAL_MS = 5 * 60 * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (!context.getSharedPreferences("uav_keepalive", Context.MODE_PRIVATE)
                    .getBoolean("enabled", false)) return;
            Intent si = new Intent(context, KeepAliveService.class);
            si.setAction("com.lanmelix.KEEPALIVE_START");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(si);
            else context.startService(si);
            scheduleTick(context);
        } catch (Throwable ignored) {
        }
    }

    private static PendingIntent tickIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(ACTION_TICK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /** Arms the next tick; a tick already armed is replaced, so ticks never stack. */
    public static void scheduleTick(Context context) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            long at = SystemClock.elapsedRealtime() + TICK_INTERVAL_MS;
            PendingIntent pi = tickIntent(context);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void cancelTick(Context context) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(tickIntent(context));
        } catch (Throwable ignored) {
        }
    }
}
