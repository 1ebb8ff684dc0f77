/*
 * Restarts the keep-alive service after the device boots, using the login state that
 * KeepAliveModule saves in the "uav_keepalive" preferences and passing it on as extras of a START
 * intent. It only acts when that store is marked enabled and holds a base URL and a non-empty
 * token, and it swallows every error.
 */
package com.lanmelix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * 开机自启：手机重启（或快速开机）后，按上次保存的登录态自动恢复后台心跳服务。
 * 启动失败也绝不抛异常。
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        try {
            String action = intent.getAction();
            // Ordinary boot and the fast-boot action are both accepted, and any other broadcast
            // returns at once.
            if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                    && !"android.intent.action.QUICKBOOT_POWERON".equals(action)) return;
            SharedPreferences sp = context.getSharedPreferences("uav_keepalive", Context.MODE_PRIVATE);
            if (!sp.getBoolean("enabled", false)) return;
            String base = sp.getString("base", null);
            String token = sp.getString("token", null);
            // This check is stricter than KeepAliveModule.restart, which accepts an empty token
            // and rejects only a null one.
            if (base == null || token == null || token.isEmpty()) return;

            Intent si = new Intent(context, KeepAliveService.class);
            si.setAction("com.lanmelix.KEEPALIVE_START");
            si.putExtra("base", base);
            si.putExtra("token", token);
            si.putExtra("refresh", sp.getString("refresh", null));
            si.putExtra("role", sp.getString("role", "user"));
            // The coordinates were saved as floats; they travel as doubles, which the service reads.
            si.putExtra("lng", (double) sp.getFloat("lng", 0f));
            si.putExtra("lat", (double) sp.getFloat("lat", 0f));
            // From API 26 a service started from the background must be a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(si);
            else context.startService(si);
        } catch (Throwable ignored) {
        }
    }
}
