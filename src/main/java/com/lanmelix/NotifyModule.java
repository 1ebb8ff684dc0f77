/*
 * Native module exposed to JavaScript as "LocalNotify" that posts heads-up local notifications and
 * clears them. show makes sure the high-importance "uav_messages" channel exists, then builds a
 * notification whose tap reopens MainActivity with an optional orderId and a fromNotification
 * flag. It then settles the promise. clearAll cancels the app's notifications. KeepAliveService
 * posts its message notifications to the same channel id.
 */
package com.lanmelix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class NotifyModule extends ReactContextBaseJavaModule {

  private static final String CHANNEL_ID = "uav_messages";
  private static final String CHANNEL_NAME = "消息通知";
  /**
   * Pre-incremented on each show and used as both request code and notification id, so every call
   * adds a new notification instead of replacing one. Ids start at 1001 and reach the service's
   * 9001 only after 8000 calls. The counter starts again for each module instance.
   */
  private int seq = 1000;

  NotifyModule(ReactApplicationContext ctx) { super(ctx); }

  @Override
  public String getName() { return "LocalNotify"; }

  private void ensureChannel(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // An existing channel returns early, so these settings apply only if this code creates it
    // first; if KeepAliveService created it, its settings remain.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel ch = new NotificationChannel(
        CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription("订单状态、派单与新消息提醒");
    ch.enableVibration(true);
    ch.setShowBadge(true);
    // Kept in its own try so a failure setting the sound still lets the channel be created, just
    // without it.
    try {
      AudioAttributes aa = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .build();
      ch.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, aa);
    } catch (Throwable ignored) {}
    nm.createNotificationChannel(ch);
  }

  @ReactMethod
  public void show(String title, String body, ReadableMap options, Promise promise) {
    try {
      ReactApplicationContext ctx = getReactApplicationContext();
      ensureChannel(ctx);
      // options may be null or lack orderId; then no orderId extra is added.
      String orderId = options != null && options.hasKey("orderId") ? options.getString("orderId") : null;

      Intent open = new Intent(ctx, MainActivity.class);
      open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      if (orderId != null) open.putExtra("orderId", orderId);
      open.putExtra("fromNotification", true);
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
      PendingIntent pi = PendingIntent.getActivity(ctx, ++seq, open, flags);

      int icon = ctx.getApplicationInfo().icon;
      Notification n = new NotificationCompat.Builder(ctx, CHANNEL_ID)
          .setSmallIcon(icon)
          .setContentTitle(title == null ? "云鹰" : title)
          .setContentText(body == null ? "" : body)
          .setStyle(new NotificationCompat.BigTextStyle().bigText(body == null ? "" : body))
          .setAutoCancel(true)
          .setPriority(NotificationCompat.PRIORITY_HIGH)
          .setDefaults(NotificationCompat.DEFAULT_ALL)
          .setContentIntent(pi)
          .build();
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      // Rejected with code no_nm; the notification was built but is never shown.
      if (nm == null) { promise.reject("no_nm", "通知服务不可用"); return; }
      nm.notify(seq, n);
      promise.resolve(true);
    } catch (Throwable e) {
      promise.reject("notify_failed", String.valueOf(e.getMessage()));
    }
  }

  /** 清空本应用全部通知 */
  @ReactMethod
  public void clearAll(Promise promise) {
    try {
      ReactApplicationContext ctx = getReactApplicationContext();
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.cancelAll();
      promise.resolve(true);
    } catch (Throwable e) { promise.resolve(false); }
  }
}
