/*
 * Exercises the keep-alive path under Robolectric. KeepAliveModule saves the login state in the
 * "uav_keepalive" preferences and starts KeepAliveService, which polls the loopback backend for
 * messages and, for pilots, for nearby orders. The service posts to the "uav_messages" channel and
 * records counters and the last HTTP status, while BootReceiver and AlarmReceiver start it again
 * from the saved state. Services are driven by hand through ServiceController, and each poll is
 * wrapped in runAndJoin so its worker thread finishes before preferences or notifications are
 * read. The last tests compare the module's system answers with values set on the shadows.
 */
package com.lanmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.provider.Settings;

import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

public class KeepAliveTest extends AppTestBase {
  KeepAliveModule keepAlive;
  SharedPreferences prefs;
  NotificationManager nm;
  AlarmManager am;

  @Before public void setUp() {
    keepAlive = module("KeepAlive");
    prefs = app().getSharedPreferences("uav_keepalive", Context.MODE_PRIVATE);
    nm = app().getSystemService(NotificationManager.class);
    am = app().getSystemService(AlarmManager.class);
  }

  /** "title: text" of each message notification, oldest first. */
  List<String> shown() {
    // Notifications on other channels, such as the service's foreground notice, are skipped;
    // inserting each at index 0 reverses the shadow's order so the list reads oldest first.
    List<String> out = new ArrayList<>();
    for (Notification n : shadowOf(nm).getAllNotifications()) {
      if ("uav_messages".equals(n.getChannelId())) {
        out.add(0, n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
      }
    }
    return out;
  }

  void saveState(boolean enabled) {
    // The state a restart reads: the enabled flag, base URL, token, role and position; reads
    // through the same SharedPreferences see apply()'s values at once.
    prefs.edit().putBoolean("enabled", enabled).putString("base", "http://127.0.0.1:9").putString("token", "t")
        .putString("role", "pilot").putFloat("lng", 116.5f).putFloat("lat", 39.5f).apply();
  }

  /** One poll, as the service runs it for a KEEPALIVE_POLL intent without force. */
  void poll(ServiceController<KeepAliveService> s, String base, String token, String refresh, String role,
      double lng, double lat) throws InterruptedException {
    // startCommand runs onStartCommand on the test thread; runAndJoin then waits for the thread
    // the service starts for the poll. A null refresh means no refresh token is available.
    runAndJoin(() -> s.withIntent(new Intent(app(), KeepAliveService.class).setAction(KeepAliveService.ACTION_POLL)
        .putExtra("base", base).putExtra("token", token).putExtra("refresh", refresh).putExtra("role", role)
        .putExtra("lng", lng).putExtra("lat", lat)).startCommand(0, 1));
  }

  ServiceController<KeepAliveService> service() {
    // The service is only created here, not started, so each test sends its own intents.
    return Robolectric.buildService(KeepAliveService.class).create();
  }

  @Test public void startRunsTheForegroundServiceThatPollsNotifiesAndReportsStatus() throws Exception {
    String base = backend(-1);
    // Each line holds an id, a title and a text separated by tabs; with last_msg_id at 1, only
    // message 2 is new.
    write("messages.txt", "1\told\tseen\n2\t新派单\t订单 A1 待接\n");
    prefs.edit().putString("last_msg_id", "1").apply(); // what an earlier run had seen
    assertEquals(true, resolved(p -> keepAlive.startWithRefresh(base, "good-access", "good-refresh", "user", 116.4, 39.9, p)));
    assertTrue(prefs.getBoolean("enabled", false));
    assertEquals("good-refresh", prefs.getString("refresh", null));
    assertEquals(39.9f, prefs.getFloat("lat", 0), 0);

    ServiceController<KeepAliveService> s =
        Robolectric.buildService(KeepAliveService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
    // Starting puts the service in the foreground with notification 9001 and arms one alarm tick.
    assertEquals(9001, shadowOf(s.get()).getLastForegroundNotificationId());
    assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    // The poll runs on another thread, so the test waits for the notify counter to reach 1 before
    // reading notifications.
    await(() -> prefs.getInt("notify_count", 0) == 1);
    assertEquals(List.of("新派单: 订单 A1 待接"), shown());

    assertEquals(true, resolved(keepAlive::isRunning));
    ReadableMap status = (ReadableMap) resolved(keepAlive::getStatus);
    assertEquals(200, status.getInt("lastHttp"));
    assertEquals("2", status.getString("lastMsgId"));
    assertEquals(1, status.getInt("pollCount"));
    assertEquals(1, status.getInt("notifyCount"));
    assertTrue(status.getBoolean("notifOk") && status.getBoolean("running") && status.getDouble("lastPollAt") > 0);
    // The stop intent ends the service and clears its static running flag.
    s.withIntent(new Intent().setAction(KeepAliveService.ACTION_STOP)).startCommand(0, 2);
    assertFalse(KeepAliveService.running);
  }

  @Test public void firstPollOnlyTakesTheBaselineThenANewerMessageNotifies() throws Exception {
    String base = backend(-1);
    write("messages.txt", "7\talready there\tx\n");
    ServiceController<KeepAliveService> s = service();
    // With no last id saved, the first poll only records id 7 as the baseline and the second finds
    // nothing newer, so nothing is shown until id 8 appears.
    poll(s, base, "good-access", null, "user", 0, 0);
    poll(s, base, "good-access", null, "user", 0, 0);
    assertEquals(List.of(), shown());
    write("messages.txt", "7\talready there\tx\n8\tnew\tbody\n");
    poll(s, base, "good-access", null, "user", 0, 0);
    assertEquals(List.of("new: body"), shown());
  }

  @Test public void expiredTokenIsRefreshedAndRetriedAndAFailedRefreshIsRecorded() throws Exception {
    String base = backend(-1);
    ServiceController<KeepAliveService> s = service();
    // The backend rejects expired-access with 401; the service refreshes with good-refresh, saves
    // the new token pair, retries and ends at 200 with an empty error.
    poll(s, base, "expired-access", "good-refresh", "user", 0, 0);
    assertEquals(200, prefs.getInt("last_http", 0));
    assertEquals("", prefs.getString("last_error", null));
    assertFalse(prefs.getString("token", "expired-access").equals("expired-access"));
    assertFalse(prefs.getString("refresh", "good-refresh").equals("good-refresh"));

    // The backend accepts that refresh token only once, so this time the refresh fails, 401 stays
    // as the last status and the error says so.
    poll(s, base, "expired-access", "good-refresh", "user", 0, 0); // that refresh token is spent
    assertEquals(401, prefs.getInt("last_http", 0));
    assertEquals("token expired, refresh failed", prefs.getString("last_error", null));
  }

  @Test public void pilotIsToldWhenTheNearbyOrderCountRisesOnly() throws Exception {
    String base = backend(-1);
    // FAR lies well away from the pilot's position near 116.40, 39.90. The nearby count goes 1, 3,
    // 1: the first poll only sets the baseline, the rise to 3 notifies and the drop to 1 does not.
    // The last poll, made as "user", does not notify about orders, so one notification is shown in
    // all.
    write("orders.txt", "A 116.40 39.90\nFAR 121.47 31.23\n");
    ServiceController<KeepAliveService> s = service();
    poll(s, base, "good-access", null, "pilot", 116.397, 39.909);
    write("orders.txt", "A 116.40 39.90\nB 116.41 39.91\nC 116.30 39.99\n");
    poll(s, base, "good-access", null, "pilot", 116.397, 39.909);
    write("orders.txt", "A 116.40 39.90\n");
    poll(s, base, "good-access", null, "pilot", 116.397, 39.909);
    poll(s, base, "good-access", null, "user", 116.397, 39.909);
    assertEquals(List.of("附近有新订单: 现在有 3 单可接"), shown());
  }

  @Test public void pollNowNotifiesEvenWithoutANewMessage() throws Exception {
    String base = backend(-1);
    // pollNow sends a forced poll, so even with no messages file the service posts its
    // working-check notification and counts it.
    assertEquals(true, resolved(p -> keepAlive.pollNow(base, "good-access", null, "user", 0, 0, p)));
    ServiceController<KeepAliveService> s = service();
    // The service runs the intent the module started, so the force flag comes from the module
    // itself.
    runAndJoin(() -> s.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 1));
    assertEquals(List.of("新消息: 后台提醒工作正常"), shown());
    assertEquals(1, prefs.getInt("notify_count", 0));
  }

  @Test public void restartStartsFromSavedStateAndStopEndsItUntilStartedAgain() throws Exception {
    saveState(true);
    assertEquals(true, resolved(keepAlive::restart));
    Intent started = shadowOf(app()).getNextStartedService();
    assertEquals("com.lanmelix.KEEPALIVE_START", started.getAction());
    // The position was saved as a float, hence the tolerance when it comes back as a double.
    assertEquals(116.5, started.getDoubleExtra("lng", 0), 1e-4);
    assertEquals(1, shadowOf(am).getScheduledAlarms().size());

    // stop clears the enabled flag, sends ACTION_STOP to the service and cancels the tick, leaving
    // no alarm.
    assertEquals(true, resolved(keepAlive::stop));
    assertFalse(prefs.getBoolean("enabled", true));
    assertEquals(KeepAliveService.ACTION_STOP, shadowOf(app()).getNextStartedService().getAction());
    assertEquals(0, shadowOf(am).getScheduledAlarms().size());
    // restart refuses with not_enabled first, then with no_token once the flag is back but the
    // token is gone, and starts no service either time.
    assertEquals("not_enabled", rejected(keepAlive::restart));
    prefs.edit().putBoolean("enabled", true).remove("token").apply();
    assertEquals("no_token", rejected(keepAlive::restart));
    assertNull(shadowOf(app()).getNextStartedService());
  }

  @Test public void bootRestartsTheServiceFromSavedStateAndIgnoresOtherBroadcasts() {
    saveState(true);
    // Delivered through the main looper, this boot broadcast makes BootReceiver start the service
    // with the saved token and position. A screen-on intent handed to it directly starts nothing.
    app().sendBroadcast(new Intent("android.intent.action.QUICKBOOT_POWERON"));
    ShadowLooper.idleMainLooper();
    Intent started = shadowOf(app()).getNextStartedService();
    assertEquals("t", started.getStringExtra("token"));
    assertEquals(39.5, started.getDoubleExtra("lat", 0), 1e-4);
    new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_SCREEN_ON));
    assertNull(shadowOf(app()).getNextStartedService());
  }

  @Test public void alarmTickBringsTheServiceBackWhileEnabledOnly() throws Exception {
    saveState(true);
    AlarmReceiver.scheduleTick(app());
    // Firing the armed tick starts the service and arms the next tick in its place, so exactly one
    // alarm remains.
    shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
    ShadowLooper.idleMainLooper();
    assertEquals("com.lanmelix.KEEPALIVE_START", shadowOf(app()).getNextStartedService().getAction());
    assertEquals(1, shadowOf(am).getScheduledAlarms().size());

    resolved(keepAlive::stop);
    // The list of started services is cleared so the stop intent is not read back; with the flag
    // now false, a tick starts nothing.
    shadowOf(app()).clearStartedServices();
    new AlarmReceiver().onReceive(app(), new Intent());
    assertNull(shadowOf(app()).getNextStartedService());
  }

  @Test public void batteryOptimisationIsCheckedAndItsExemptionRequested() {
    assertEquals(false, resolved(keepAlive::isIgnoringBatteryOptimizations));
    // The exemption is set for this app's package id, and the request opens the system dialog for
    // the same package.
    shadowOf(app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.lanmelix.pilot", true);
    assertEquals(true, resolved(keepAlive::isIgnoringBatteryOptimizations));
    assertEquals(true, resolved(keepAlive::requestIgnoreBatteryOptimizations));
    Intent opened = shadowOf(app()).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.getAction());
    assertEquals("package:com.lanmelix.pilot", opened.getDataString());
  }

  @Test public void testNotificationIsPostedOnlyWhileNotificationsAreEnabled() {
    assertEquals(true, resolved(keepAlive::areNotificationsEnabled));
    // Notification 7001 goes to the messages channel while notifications are on; once the shadow
    // turns them off, the call rejects with notifications_disabled.
    assertEquals(true, resolved(keepAlive::testNotification));
    assertEquals("uav_messages", shadowOf(nm).getNotification(7001).getChannelId());
    shadowOf(nm).setNotificationsEnabled(false);
    assertEquals(false, resolved(keepAlive::areNotificationsEnabled));
    assertEquals("notifications_disabled", rejected(keepAlive::testNotification));
  }

  @Test public void standbyBucketAndExactAlarmsAnswerFromTheSystem() {
    shadowOf(app().getSystemService(UsageStatsManager.class)).setCurrentAppStandbyBucket(UsageStatsManager.STANDBY_BUCKET_RARE);
    // Both answers come straight from the shadows; requestExactAlarmPermission resolves true after
    // opening the exact-alarm settings page.
    assertEquals(UsageStatsManager.STANDBY_BUCKET_RARE, resolved(keepAlive::getStandbyBucket));
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    assertEquals(false, resolved(keepAlive::canScheduleExactAlarms));
    assertEquals(true, resolved(keepAlive::requestExactAlarmPermission));
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app()).getNextStartedActivity().getAction());
  }
}
