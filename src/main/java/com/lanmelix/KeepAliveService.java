/*
 * Runs a foreground service that keeps polling the backend while the app is in the background and
 * raises local notifications. onStartCommand takes the base URL, tokens, role and coordinates from
 * the start intent, or from the "uav_keepalive" preferences when they are missing. It then posts
 * the foreground notice, schedules an AlarmReceiver tick and starts one daemon thread that calls
 * poll every 8 seconds. An ACTION_POLL intent runs a single poll on a new thread, and ACTION_STOP
 * ends everything. poll fetches the newest message and, for pilots, the nearby order count, and
 * stores each outcome in preferences for diagnosis.
 */
package com.lanmelix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 后台保活前台服务
 *
 * - 定时轮询服务端，有新消息时发本地通知
 * - 在 startForeground 之前创建通知渠道
 * - 用 START_STICKY，被系统杀掉后尝试自启
 */
public class KeepAliveService extends Service {

  /**
   * Static flag set once the start path reaches the polling stage, and cleared by stopKeepAlive
   * and onDestroy; it is not volatile.
   */
  public static boolean running = false;

  /**
   * The one long-running loop thread; onStartCommand only creates a new one when this is null or
   * dead, so repeated start commands do not stack loops.
   */
  private Thread pollThread;
  /**
   * Volatile because pollLoop reads it on another thread; setting it false ends the loop after the
   * current sleep, unless an interrupt cuts the sleep short.
   */
  private volatile boolean polling = false;
  /**
   * Only the ACTION_POLL branch assigns this and only pollOnce reads it; the main loop receives
   * its base URL as a parameter instead.
   */
  private String baseUrl;
  /**
   * Bearer token sent by requestApi; replaced by every start or poll command that carries one and
   * by a successful refreshSession.
   */
  private String accessToken;
  private String refreshToken;
  /**
   * -1 means no count seen yet, so the first count only sets the baseline; after that a rise
   * notifies (3 then 5 does, 5 then 4 does not).
   */
  private int lastPendingCount = -1;
  /**
   * Bumped on every message notification, giving each PendingIntent its own request code and
   * cycling notification ids over 50 slots.
   */
  private int notifySeq = 0;

  /**
   * Sends the refresh token to base + "/auth/refresh" and, on HTTP 200 with a non-empty
   * access_token, swaps in the new tokens and saves them under "token" and "refresh", so a restart
   * from preferences uses them. Returns false without any request when no refresh token is held,
   * and on a non-200 status or any exception. A reply without refresh_token keeps the old one.
   */
  private boolean refreshSession(String base) {
    HttpURLConnection conn = null;
    try {
      if (refreshToken == null || refreshToken.isEmpty()) return false;
      URL url = new URL(base + "/auth/refresh");
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(8000);
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      String bodyStr = "{\"refresh_token\":\"" + refreshToken + "\"}";
      try (OutputStream os = conn.getOutputStream()) {
        os.write(bodyStr.getBytes("utf-8"));
      }
      if (conn.getResponseCode() != 200) return false;
      StringBuilder sb = new StringBuilder();
      // Lines are joined without separators, which is enough for the regex lookups in jsonField.
      try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"))) {
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
      }
      String body = sb.toString();
      String access = jsonField(body, "access_token");
      String refresh = jsonField(body, "refresh_token");
      if (access == null || access.isEmpty()) return false;
      accessToken = access;
      if (refresh != null && !refresh.isEmpty()) refreshToken = refresh;
      // 持久化新 token
      SharedPreferences.Editor e = getPrefs().edit();
      e.putString("token", accessToken);
      if (refreshToken != null) e.putString("refresh", refreshToken);
      e.apply();
      return true;
    } catch (Throwable ignored) {
      return false;
    } finally {
      // Runs on every path, early returns included, so the connection is always released.
      if (conn != null) conn.disconnect();
    }
  }

  /** 极简 JSON 字段提取：从 body 里抠 "key":"value" */
  private String jsonField(String body, String key) {
    // Only quoted string values match, so a numeric field such as "count":5 yields null, which is
    // why poll has its own digit pattern. The first match anywhere in the body wins, even inside
    // nested objects.
    if (body == null) return null;
    try {
      Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
      // group(1) is the text between the quotes, with backslash escapes left as they are.
      if (m.find()) return m.group(1);
    } catch (Throwable ignored) {}
    return null;
  }
  /** 上次看到的最新消息 id（用于判断“新消息”） */
  private String lastMessageId = null;

  /**
   * Message notifications use ids from NOTIF_ID_MESSAGE_BASE to base + 49, so they never replace
   * the ongoing notice with this id.
   */
  private static final int NOTIF_ID_FOREGROUND = 9001;
  private static final int NOTIF_ID_MESSAGE_BASE = 9100;

  private static final String CHANNEL_ID = "uav_keepalive";
  /**
   * Same channel id NotifyModule uses, so service and JavaScript notifications share one
   * user-visible channel.
   */
  private static final String MESSAGE_CHANNEL_ID = "uav_messages";

  @Override
  public IBinder onBind(Intent intent) {
    // Start-only service; binding is not supported.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Checked first so that a stop request never posts the notice, schedules an alarm or starts
    // the loop.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      stopKeepAlive();
      return START_NOT_STICKY;
    }

    // One-shot poll that neither calls startForeground nor touches the loop thread. Tokens and
    // baseUrl are replaced only when both base and token are present.
    if (intent != null && ACTION_POLL.equals(intent.getAction())) {
      final String b = intent.getStringExtra("base");
      final String t = intent.getStringExtra("token");
      final String r = intent.getStringExtra("refresh");
      final String rl = intent.getStringExtra("role");
      // Missing coordinates default to 0, and poll skips the order check when either one is 0.
      final double lng = intent.getDoubleExtra("lng", 0);
      final double lat = intent.getDoubleExtra("lat", 0);
      if (b != null && t != null) {
        baseUrl = b;
        accessToken = t;
        refreshToken = r;
      }
      // When true, poll notifies even without a new message and tells the user when the token
      // refresh fails.
      final boolean force = intent.getBooleanExtra("force", false);
      new Thread(() -> pollOnce(rl, lng, lat, force)).start();
      return START_NOT_STICKY;
    }

    // A null intent here means a sticky restart; all values then come from the preference fallback
    // below.
    String base = intent != null ? intent.getStringExtra("base") : null;
    String token = intent != null ? intent.getStringExtra("token") : null;
    String refresh = intent != null ? intent.getStringExtra("refresh") : null;
    String role = intent != null ? intent.getStringExtra("role") : "user";
    double lng = intent != null ? intent.getDoubleExtra("lng", 0) : 0;
    double lat = intent != null ? intent.getDoubleExtra("lat", 0) : 0;

    // extras 缺失时（如系统以 null Intent 重启），回退用 SharedPreferences
    if (base == null || token == null || token.isEmpty()) {
      SharedPreferences prefs = getPrefs();
      base = prefs.getString("base", null);
      token = prefs.getString("token", null);
      refresh = prefs.getString("refresh", null);
      role = prefs.getString("role", "user");
      // Coordinates are stored as floats, so restored values lose double precision.
      lng = prefs.getFloat("lng", 0);
      lat = prefs.getFloat("lat", 0);
    }
    // Still no credentials: the reason is recorded and the service stops instead of polling
    // without authentication.
    if (base == null || token == null || token.isEmpty()) {
      putPref("last_error", "no token");
      stopKeepAlive();
      return START_NOT_STICKY;
    }

    accessToken = token;
    refreshToken = refresh;

    // 恢复“上次看过的最新消息 id”，避免杀死重启后报警
    if (lastMessageId == null) {
      // poll saves last_msg_id each time it sees an id; restoring it stops an already seen message
      // from counting as new after a restart.
      String saved = getPrefs().getString("last_msg_id", null);
      if (saved != null && !saved.isEmpty()) lastMessageId = saved;
    }

    // 1) 先把前台通知做好（必要条件）
    putPref("notif_ok", startForegroundNotice());

    running = true;
    // 用闹钟定时拉起服务
    AlarmReceiver.scheduleTick(this);

    // The captured values are fixed for the thread's life, so a later start command with a new
    // role or location does not reach a loop that is still alive.
    if (pollThread == null || !pollThread.isAlive()) {
      polling = true;
      final String loopBase = base;
      final String loopRole = role;
      final double loopLng = lng;
      final double loopLat = lat;
      pollThread = new Thread(() -> startPollLoop(loopBase, loopRole, loopLng, loopLat));
      // Daemon, so this thread alone does not keep the JVM running.
      pollThread.setDaemon(true);
      pollThread.start();
    }

    // 关键：返回 START_STICKY，App 被杀后系统尝试按 null Intent 重启 Service
    return START_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // 任务被移除时，若仍启用则用闹钟重新拉起
    try {
      // "enabled" is read here but never written in this class; a new tick is scheduled only when
      // it is true.
      if (getPrefs().getBoolean("enabled", false)) {
        AlarmReceiver.scheduleTick(this);
      }
    } catch (Throwable ignored) {}
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    // 被销毁时，只要 enabled 仍为 true，就用闹钟重新拉起服务
    polling = false;
    running = false;
    try {
      // stopKeepAlive calls stopSelf, which leads here, so a stop while "enabled" is still true
      // still calls scheduleTick.
      if (getPrefs().getBoolean("enabled", false)) {
        AlarmReceiver.scheduleTick(this);
      }
    } catch (Throwable ignored) {}
    super.onDestroy();
  }

  private void startPollLoop(String base, String role, double lng, double lat) {
    pollLoop(base, role, lng, lat);
  }

  /** 轮询主循环：每 8 秒拉取一次，停止或被中断时退出 */
  private void pollLoop(String base, String role, double lng, double lat) {
    // The first poll runs immediately. An interrupt that arrives during a poll leaves the flag
    // set, so the following sleep throws at once and the loop still exits.
    while (polling) {
      // poll catches its own errors, so a failing request does not end the loop.
      poll(base, role, lng, lat, false);
      try {
        Thread.sleep(8000);
      } catch (InterruptedException e) {
        break;
      }
    }
  }

  /** 收到轮询指令时执行的一次轮询 */
  private void pollOnce(String role, double lng, double lat, boolean manual) {
    try {
      // A null role falls back to "user", which skips the pilot order check.
      poll(baseUrl, role == null ? "user" : role, lng, lat, manual);
    } catch (Throwable ignored) {}
  }

  /** 发一条本地通知（新消息 / 附近订单 / 告警统一出口） */
  private void showNotification(String title, String body) {
    try {
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      Intent open = new Intent(this, MainActivity.class);
      open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
      // The request code rises with each call, so FLAG_UPDATE_CURRENT never rewrites an earlier
      // notification's PendingIntent.
      PendingIntent pi = PendingIntent.getActivity(this, notifySeq++ + NOTIF_ID_MESSAGE_BASE, open, flags);
      Notification n =
          new NotificationCompat.Builder(this, MESSAGE_CHANNEL_ID)
              .setSmallIcon(getApplicationInfo().icon)
              .setContentTitle(title)
              .setContentText(body)
              .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
              .setAutoCancel(true)
              .setPriority(NotificationCompat.PRIORITY_HIGH)
              .setDefaults(NotificationCompat.DEFAULT_ALL)
              .setContentIntent(pi)
              .build();
      // notifySeq was already incremented, so the first call uses id 9101 and the fiftieth uses
      // 9100; after that each new notification replaces the oldest slot.
      nm.notify(NOTIF_ID_MESSAGE_BASE + (notifySeq % 50), n);
    } catch (Throwable ignored) {}
  }

  /**
   * 轮询服务端，有新信息就通知到状态栏。
   * - 新消息：最新一条消息的 id 发生变化
   * - 飞手端：附近可接订单数增加时提醒
   * - 非 200 或读取失败：把错误写到 prefs，便于排查
   */
  private synchronized void poll(String base, String role, double lng, double lat, boolean force) {
    // Starts at -1 so the catch block records last_http only when a status was actually received.
    int code = -1;
    try {
      // Written before any request, so they show that a poll ran even when it fails.
      putPref("last_poll_at", System.currentTimeMillis());
      putPref("poll_count", getPrefs().getInt("poll_count", 0) + 1);
      /* 1) 最新消息（同时更新“新消息” id） */
      String respBody = "";
      {
        // page_size=1 fetches only the newest message, whose id is compared with lastMessageId.
        String[] r = requestApi(base + "/messages?page=1&page_size=1");
        code = Integer.parseInt(r[0]); respBody = r[1];
        // token 过期时刷新再试一次，避免永远收不到
        if (code == 401) {
          // One refresh and retry per poll; if the retry returns 401 again, it is recorded below
          // as "http 401".
          boolean ok = refreshSession(base);
          if (ok) {
            r = requestApi(base + "/messages?page=1&page_size=1");
            code = Integer.parseInt(r[0]); respBody = r[1];
          } else {
            putPref("last_error", "token expired, refresh failed");
            putPref("last_http", 401);
            if (force) showNotification("后台提醒异常", "登录已失效，请打开 App 重新登录");
            // This return also skips the pilot order check until credentials change.
            return;
          }
        }
      }
      putPref("last_http", code);
      if (code == 200) {
        String msgId = jsonField(respBody, "id");
        String msgTitle = jsonField(respBody, "title");
        String msgContent = jsonField(respBody, "content");
        if (msgId != null && !msgId.isEmpty()) putPref("last_msg_id", msgId);
        // Example: with lastMessageId "41" and msgId "42", isNewMsg is true and the baseline moves
        // to "42". The next poll that returns "42" stays silent unless force is set.
        if (lastMessageId == null && msgId != null) lastMessageId = msgId; // 首次启动记基线，不报警
        boolean isNewMsg = msgId != null && !msgId.isEmpty() && !msgId.equals(lastMessageId);
        if (isNewMsg) { lastMessageId = msgId; }
        // force shows a notification even with no new message, using fallback texts, so a manual
        // poll confirms that notifications work.
        if (isNewMsg || force) {
          showNotification(msgTitle == null || msgTitle.isEmpty() ? "新消息" : msgTitle,
              msgContent == null || msgContent.isEmpty() ? "后台提醒工作正常" : msgContent);
          putPref("notify_count", getPrefs().getInt("notify_count", 0) + 1);
        }
        // An empty last_error marks the latest poll as successful.
        putPref("last_error", "");
      } else if (code > 0) {
        putPref("last_error", "http " + code);
      }

      /* 2) 附近待接单数变化（飞手端） */
      if ("pilot".equals(role) && lng != 0 && lat != 0) {
        String[] countResp = requestApi(base + "/pilot/orders/available/count?lng=" + lng + "&lat=" + lat + "&radius_km=30");
        if ("200".equals(countResp[0])) {
          String cstr = jsonField(countResp[1], "count");
          // Fallback for a numeric count, which jsonField cannot match.
          if (cstr == null) {
            Matcher m = Pattern.compile("\"count\"\\s*:\\s*(\\d+)").matcher(countResp[1]);
            if (m.find()) cstr = m.group(1);
          }
          if (cstr != null) {
            // A value too large for int throws here, and the catch block stores it as last_error.
            int cnt = Integer.parseInt(cstr);
            if (lastPendingCount >= 0 && cnt > lastPendingCount) {
              showNotification("附近有新订单", "现在有 " + cnt + " 单可接");
            }
            lastPendingCount = cnt;
          }
        }
      }
    } catch (Throwable e) {
      // Any exception ends only this poll; the loop carries on with the next round.
      putPref("last_error", String.valueOf(e.getMessage()));
      if (code > 0) putPref("last_http", code);
    }
  }

  // SharedPreferences：保存轮询状态与登录凭据
  private SharedPreferences getPrefs() {
    // One file holds both the start inputs (base, token, refresh, role, lng, lat) and diagnostics
    // such as last_error, last_http, poll_count and notify_count.
    return getSharedPreferences("uav_keepalive", Context.MODE_PRIVATE);
  }
  private void putPref(String key, Object v) {
    try {
      SharedPreferences.Editor e = getPrefs().edit();
      // Long, Integer and Boolean use typed setters; anything else, null included, is stored as
      // its String.valueOf text.
      if (v instanceof Long) e.putLong(key, (Long) v);
      else if (v instanceof Integer) e.putInt(key, (Integer) v);
      else if (v instanceof Boolean) e.putBoolean(key, (Boolean) v);
      else e.putString(key, String.valueOf(v));
      e.apply();
    } catch (Throwable ignored) {}
  }

  /**
   * Creates both channels on Android 8.0 and later, builds the ongoing minimum-priority notice
   * that reopens MainActivity, and promotes the service to the foreground. Returns false and
   * stores the exception message if any step throws.
   */
  private boolean startForegroundNotice() {
    try {
      NotificationManager mgr =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mgr != null) {
        // 1) 保活通知渠道：要后台持续存活的，MIN（不打扰）
        NotificationChannel keep =
            new NotificationChannel(
                CHANNEL_ID, "后台消息提醒", NotificationManager.IMPORTANCE_MIN);
        keep.setShowBadge(false);
        mgr.createNotificationChannel(keep);
        // 2) 消息通知渠道：新消息/派单/告警要提醒的，HIGH，带震动
        NotificationChannel msg =
            new NotificationChannel(
                MESSAGE_CHANNEL_ID, "消息通知", NotificationManager.IMPORTANCE_HIGH);
        msg.enableVibration(true);
        msg.setShowBadge(true);
        mgr.createNotificationChannel(msg);
      }

      Intent open = new Intent(this, MainActivity.class);
      open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        flags |= PendingIntent.FLAG_IMMUTABLE;
      }
      // Request code NOTIF_ID_FOREGROUND keeps this PendingIntent apart from the per-message ones.
      PendingIntent pi = PendingIntent.getActivity(this, NOTIF_ID_FOREGROUND, open, flags);

      NotificationCompat.Builder b =
          new NotificationCompat.Builder(this, CHANNEL_ID)
              .setSmallIcon(getApplicationInfo().icon)
              .setContentTitle("云鹰正在后台接收消息")
              .setContentText("新消息与订单变化会及时通知，点击可返回应用")
              .setOngoing(true)
              .setPriority(NotificationCompat.PRIORITY_MIN)
              .setContentIntent(pi);

      Notification notification = b.build();

      // From Android 14 the service type must be given, and it must match the type declared for
      // the service, or startForeground throws.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(
            NOTIF_ID_FOREGROUND,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      } else {
        // Android 14 以下用不带类型的重载
        startForeground(NOTIF_ID_FOREGROUND, notification);
      }
      return true;
    } catch (Throwable t) {
      // 记录失败原因
      putPref("last_error", "startForeground: " + t.getMessage());
      return false;
    }
  }

  /**
   * Also interrupts the loop thread so it leaves its sleep at once, then removes the notice and
   * stops the service, after which onDestroy runs.
   */
  private void stopKeepAlive() {
    polling = false;
    running = false;
    try {
      if (pollThread != null) pollThread.interrupt();
    } catch (Throwable ignored) {}
    stopForeground(true);
    stopSelf();
  }

  /**
   * Any other action, or none, takes the full start path in onStartCommand.
   */
  public static final String ACTION_STOP = "com.lanmelix.KEEPALIVE_STOP";

  public static final String ACTION_POLL = "com.lanmelix.KEEPALIVE_POLL";

  /** HTTP 请求：返回 [code, body]，失败时返回 ["-1", ""] */
  private String[] requestApi(String fullUrl) {
    // GET request with the current access token. The body comes from the input stream on 200 and
    // from the error stream otherwise, which may be null. Any exception, such as an 8-second
    // timeout or a bad URL, yields "-1" and an empty body, and poll parses that back to -1.
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(fullUrl).openConnection();
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(8000);
      conn.setRequestProperty("Authorization", "Bearer " + accessToken);
      conn.setRequestProperty("Accept", "application/json");
      int code = conn.getResponseCode();
      StringBuilder sb = new StringBuilder();
      InputStream in = code == 200 ? conn.getInputStream() : conn.getErrorStream();
      if (in != null) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"))) {
          String line;
          while ((line = br.readLine()) != null) sb.append(line);
        }
      }
      return new String[]{String.valueOf(code), sb.toString()};
    } catch (Throwable t) {
      return new String[]{"-1", ""};
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

}
