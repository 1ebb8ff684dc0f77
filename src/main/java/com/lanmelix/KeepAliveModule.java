/*
 * Connects JS to the keep-alive service: start, restart and pollNow send START or POLL intents to
 * KeepAliveService, and stop sends STOP. The "uav_keepalive" preferences are the shared state.
 * startWithRefresh writes the login state and the enabled flag that restart and BootReceiver read
 * back, stop clears the flag, and getStatus reads poll results kept under other keys. The
 * remaining calls are diagnostics and settings shortcuts for notifications, battery optimization,
 * standby bucket and exact alarms, and most of them resolve a fallback value instead of rejecting.
 */
package com.lanmelix;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

/** JS 侧控制后台心跳服务：开始 / 停止 / 查询运行状态 / 电池优化白名单。 */
public class KeepAliveModule extends ReactContextBaseJavaModule {

    KeepAliveModule(ReactApplicationContext reactContext) { super(reactContext); }

    @Override public String getName() { return "KeepAlive"; }

    @ReactMethod
    public void start(String base, String token, String role, double lng, double lat, Promise promise) {
        // Both entry points delegate here, so the state is saved and the service started the same
        // way; refresh is stored as null.
        startWithRefresh(base, token, null, role, lng, lat, promise);
    }

    @ReactMethod
    public void startWithRefresh(String base, String token, String refresh, String role, double lng, double lat, Promise promise) {
        try {
            // The state is saved before the service starts, so if the start throws, the promise
            // rejects but enabled is already true; lng and lat are saved as floats, so later
            // restarts lose precision compared with the doubles sent directly below.
            ReactApplicationContext ctx = getReactApplicationContext();
            // 持久化登录态 —— BootReceiver 开机后凭它把服务重新拉起
            ctx.getSharedPreferences("uav_keepalive", Context.MODE_PRIVATE).edit()
                    .putBoolean("enabled", true)
                    .putString("base", base).putString("token", token).putString("refresh", refresh)
                    .putString("role", role)
                    .putFloat("lng", (float) lng).putFloat("lat", (float) lat).apply();

            Intent intent = new Intent(ctx, KeepAliveService.class);
            intent.setAction("com.lanmelix.KEEPALIVE_START");
            intent.putExtra("base", base);
            intent.putExtra("token", token);
            intent.putExtra("refresh", refresh);
            intent.putExtra("role", role);
            intent.putExtra("lng", lng);
            intent.putExtra("lat", lat);
            // The promise resolves once the intent is handed off, not when the service is
            // confirmed to be running.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent);
            else ctx.startService(intent);
            promise.resolve(true);
        } catch (Throwable t) {
            promise.reject("start_failed", String.valueOf(t.getMessage()));
        }
    }

    @ReactMethod
    public void stop(Promise promise) {
        try {
            Context ctx = getReactApplicationContext();
            // Only the enabled flag is cleared; base, token and coordinates stay stored, so
            // restart reports not_enabled rather than no_token until start is called again.
            ctx.getSharedPreferences("uav_keepalive", Context.MODE_PRIVATE).edit()
                    .putBoolean("enabled", false).apply(); // 不再开机自启
            AlarmReceiver.cancelTick(ctx); // 停止后台保底闹钟
            Intent intent = new Intent(ctx, KeepAliveService.class);
            intent.setAction("com.lanmelix.KEEPALIVE_STOP");
            // STOP goes through startService on every API level, unlike the START paths.
            ctx.startService(intent);
            promise.resolve(true);
        } catch (Throwable t) {
            promise.reject("stop_failed", String.valueOf(t.getMessage()));
        }
    }

    /** 按已保存的登录态重新拉起服务并补上后台闹钟。 */
    @ReactMethod
    public void restart(Promise promise) {
        try {
            ReactApplicationContext ctx = getReactApplicationContext();
            SharedPreferences sp = ctx.getSharedPreferences("uav_keepalive", Context.MODE_PRIVATE);
            // The rejection codes tell JS which precondition failed: not_enabled after stop or
            // before any start, no_token when the credentials were never saved.
            if (!sp.getBoolean("enabled", false)) { promise.reject("not_enabled", "后台提醒未开启"); return; }
            String base = sp.getString("base", null);
            String token = sp.getString("token", null);
            if (base == null || token == null) { promise.reject("no_token", "缺少登录信息"); return; }

            Intent intent = new Intent(ctx, KeepAliveService.class);
            intent.setAction("com.lanmelix.KEEPALIVE_START");
            intent.putExtra("base", base);
            intent.putExtra("token", token);
            intent.putExtra("refresh", sp.getString("refresh", null));
            // A role that was never saved defaults to "user", the same as in BootReceiver.
            intent.putExtra("role", sp.getString("role", "user"));
            intent.putExtra("lng", (double) sp.getFloat("lng", 0f));
            intent.putExtra("lat", (double) sp.getFloat("lat", 0f));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent);
            else ctx.startService(intent);
            // Restart also re-arms the backup alarm, which the boot path does not do.
            AlarmReceiver.scheduleTick(ctx);
            promise.resolve(true);
        } catch (Throwable t) {
            promise.reject("restart_failed", String.valueOf(t.getMessage()));
        }
    }

    @ReactMethod
    public void isRunning(Promise promise) {
        // Reads the static flag on KeepAliveService directly, not the preferences, so it reflects
        // only the service in this process.
        promise.resolve(KeepAliveService.running);
    }

    /** 让原生心跳立刻轮询一次，不阻塞 JS。 */
    @ReactMethod
    public void pollNow(String base, String token, String refresh, String role, double lng, double lat, Promise promise) {
        // Nothing is saved and the enabled flag is not checked; the credentials passed in go
        // straight to the service with force set.
        try {
            Context ctx = getReactApplicationContext();
            Intent intent = new Intent(ctx, KeepAliveService.class);
            intent.setAction("com.lanmelix.KEEPALIVE_POLL");
            intent.putExtra("base", base);
            intent.putExtra("token", token);
            intent.putExtra("refresh", refresh);
            intent.putExtra("role", role);
            intent.putExtra("lng", lng);
            intent.putExtra("lat", lat);
            intent.putExtra("force", true);
            ctx.startService(intent);
            promise.resolve(true);
        } catch (Throwable t) {
            promise.reject("poll_failed", String.valueOf(t.getMessage()));
        }
    }

    /** 原生服务运行状态：最近一次轮询(http/通知结果)、最近消息 id、轮询计数等。 */
    @ReactMethod
    public void getStatus(Promise promise) {
        try {
            SharedPreferences sp = getReactApplicationContext().getSharedPreferences("uav_keepalive", Context.MODE_PRIVATE);
            WritableMap m = Arguments.createMap();
            m.putBoolean("running", KeepAliveService.running);
            // lastPollAt is stored as a long and sent as a double; when a key was never written,
            // the defaults (0, false, "") are returned.
            m.putDouble("lastPollAt", sp.getLong("last_poll_at", 0));
            m.putInt("lastHttp", sp.getInt("last_http", 0));
            m.putString("lastError", sp.getString("last_error", ""));
            m.putString("lastMsgId", sp.getString("last_msg_id", ""));
            m.putBoolean("notifOk", sp.getBoolean("notif_ok", false));
            m.putInt("pollCount", sp.getInt("poll_count", 0));
            m.putInt("notifyCount", sp.getInt("notify_count", 0));
            promise.resolve(m);
        } catch (Throwable t) { promise.reject("status_failed", String.valueOf(t.getMessage())); }
    }

    @ReactMethod
    public void isIgnoringBatteryOptimizations(Promise promise) {
        try {
            // Battery optimization does not exist below Android M, so the app counts as already
            // exempt.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { promise.resolve(true); return; }
            PowerManager pm = (PowerManager) getReactApplicationContext().getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager counts as not exempt, and any error resolves false rather
            // than rejecting.
            promise.resolve(pm != null && pm.isIgnoringBatteryOptimizations(getReactApplicationContext().getPackageName()));
        } catch (Throwable t) { promise.resolve(false); }
    }

    @ReactMethod
    public void requestIgnoreBatteryOptimizations(Promise promise) {
        try {
            Context ctx = getReactApplicationContext();
            String pkg = ctx.getPackageName();
            Intent intent;
            // On M and later the system dialog is opened for this package directly; otherwise the
            // general settings list is opened.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + pkg));
            } else {
                intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            }
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            promise.resolve(true);
        } catch (Throwable t) {
            // 兜底：跳到系统电池优化总设置页
            try {
                // Reached when the first launch throws, for example when no activity handles the
                // request; the promise rejects only if this one fails too.
                Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getReactApplicationContext().startActivity(intent);
                promise.resolve(true);
            } catch (Throwable t2) { promise.reject("battery_failed", String.valueOf(t2.getMessage())); }
        }
    }

    @ReactMethod
    public void areNotificationsEnabled(Promise promise) {
        try {
            // An error while checking is reported as disabled.
            promise.resolve(NotificationManagerCompat.from(getReactApplicationContext()).areNotificationsEnabled());
        } catch (Throwable t) { promise.resolve(false); }
    }

    // ─── 原生诊断 ────────────────────────────────────────────

    /** 当前应用所在的 App Standby 分桶。
     *  getAppStandbyBucket 是 API 28+；更低 API 返回 -1，无服务返回 -2，异常返回 -3。 */
    @ReactMethod
    public void getStandbyBucket(Promise promise) {
        try {
            ReactApplicationContext ctx = getReactApplicationContext();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) { promise.resolve(-1); return; }
            UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usm == null) { promise.resolve(-2); return; }
            // On API 28 and later this resolves the platform bucket constant unchanged.
            promise.resolve(usm.getAppStandbyBucket());
        } catch (Throwable t) { promise.resolve(-3); }
    }

    /** 判断系统是否允许调度精确闹钟（API 31+ 如此；更低 API 恒为 true）。 */
    @ReactMethod
    public void canScheduleExactAlarms(Promise promise) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) { promise.resolve(true); return; }
            AlarmManager am = (AlarmManager) getReactApplicationContext().getSystemService(Context.ALARM_SERVICE);
            promise.resolve(am != null && am.canScheduleExactAlarms());
        } catch (Throwable t) { promise.resolve(false); }
    }

    /** 跳到「精确闹钟」权限设置页（申请 SCHEDULE_EXACT_ALARM）。 */
    @ReactMethod
    public void requestExactAlarmPermission(Promise promise) {
        try {
            ReactApplicationContext ctx = getReactApplicationContext();
            // Below S nothing is opened but the promise still resolves true, consistent with
            // canScheduleExactAlarms counting older versions as allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                intent.setData(Uri.parse("package:" + ctx.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
            promise.resolve(true);
        } catch (Throwable t) { promise.resolve(false); }
    }

    /**
     * 绕过 JS 的测试通知：发一条高优先级通知，用于确认
     * 「通知权限 + 渠道 + PendingIntent」整条链路是否通。返回是否系统允许通知。
     */
    @ReactMethod
    public void testNotification(Promise promise) {
        try {
            ReactApplicationContext ctx = getReactApplicationContext();
            boolean sys = true;
            // If the query itself throws, sys stays true and the test goes ahead.
            try { sys = NotificationManagerCompat.from(ctx).areNotificationsEnabled(); } catch (Throwable ignored) {}
            if (!sys) { promise.reject("notifications_disabled", "系统已关闭本应用的通知权限"); return; }

            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not reset its importance, so user
            // changes to this channel survive repeated tests.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
                NotificationChannel ch = new NotificationChannel(
                        "uav_messages", "消息通知", NotificationManager.IMPORTANCE_HIGH);
                nm.createNotificationChannel(ch);
            }
            Intent open = new Intent(ctx, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The same value is reused as the notification id below; FLAG_IMMUTABLE is added from
            // M, where it exists, because newer Android versions require the mutability to be
            // declared.
            PendingIntent pi = PendingIntent.getActivity(ctx, 7001, open,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                            : PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder b =
                    new NotificationCompat.Builder(ctx, "uav_messages")
                    .setSmallIcon(ctx.getApplicationInfo().icon)
                    .setContentTitle("云鹰通知测试")
                    .setContentText("能看到这条说明通知权限正常")
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setContentIntent(pi);
            // Because the id is fixed, each test replaces the previous test notification instead
            // of adding another.
            if (nm != null) nm.notify(7001, b.build());
            // sys is always true at this point, because the disabled case returned earlier.
            promise.resolve(sys);
        } catch (Throwable t) { promise.reject("test_failed", String.valueOf(t.getMessage())); }
    }
}
