/*
 * Covers AppPackage's other modules one at a time. AppInfo's constants are checked against the
 * package manager, DeviceCache's size and clearing over both cache folders, and PushBridge's key
 * and its calls into the push SDK. LocalNotify is checked for the notifications it posts and
 * clears. Each test takes its module through AppTestBase.module and reads results from Promise
 * answers or Robolectric shadows.
 */
package com.lanmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ModulesTest extends AppTestBase {

  @Test public void appInfoReportsTheBuildTheManifestDescribes() throws Exception {
    AppInfoModule info = module("AppInfo");
    // The build's flavor, application id, version name 2.5.9 and code 112 must also match what the
    // package manager reports for the installed package.
    Map<String, Object> c = info.getConstants();
    assertEquals(Map.of("flavor", "pilot", "applicationId", "com.lanmelix.pilot", "versionName", "2.5.9",
        "versionCode", 112), c);
    PackageInfo pkg = app().getPackageManager().getPackageInfo(app().getPackageName(), 0);
    assertEquals(List.of(pkg.packageName, pkg.versionName, pkg.versionCode),
        List.of(c.get("applicationId"), c.get("versionName"), c.get("versionCode")));
    assertEquals("pilot", resolved(info::getFlavor));
  }

  /**
   * Writes a zero-filled file of the given size, creating parent folders, so the sizes add up to
   * known totals.
   */
  void cacheFile(File dir, String path, int bytes) throws Exception {
    File f = new File(dir, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), new byte[bytes]);
  }

  @Test public void cacheSizeCountsNestedFilesOfBothCacheFolders() throws Exception {
    CacheModule cache = module("DeviceCache");
    cacheFile(app().getCacheDir(), "a.bin", 100);
    cacheFile(app().getCacheDir(), "img/x/b.bin", 50);
    // A context with no external cache folder, as on a device without external storage;
    // getApplicationContext returns the wrapper itself so that code asking for the application
    // context still gets the override.
    Context noExternalStorage = new ContextWrapper(app()) {
      @Override public Context getApplicationContext() { return this; }
      @Override public File getExternalCacheDir() { return null; }
    };
    CacheModule internalOnly = new CacheModule(new ReactApplicationContext(noExternalStorage));
    // Only the internal folder counts here, the nested file included: 100 + 50 = 150. With the
    // real context, the 7-byte external file brings the total to 157.
    assertEquals(150.0, ((ReadableMap) resolved(internalOnly::getCacheSize)).getDouble("bytes"), 0);
    cacheFile(app().getExternalCacheDir(), "c.bin", 7);
    assertEquals(157.0, ((ReadableMap) resolved(cache::getCacheSize)).getDouble("bytes"), 0);
  }

  @Test public void clearCacheEmptiesBothFoldersButKeepsThem() throws Exception {
    CacheModule cache = module("DeviceCache");
    cacheFile(app().getCacheDir(), "img/x/b.bin", 50);
    cacheFile(app().getExternalCacheDir(), "c.bin", 7);
    // freed is the total removed, 50 + 7 = 57, and bytes is what is left, 0; list() returning a
    // zero-length array shows that both folders still exist and are empty.
    ReadableMap result = (ReadableMap) resolved(cache::clearCache);
    assertEquals(57.0, result.getDouble("freed"), 0);
    assertEquals(0.0, result.getDouble("bytes"), 0);
    assertEquals(0, app().getCacheDir().list().length);
    assertEquals(0, app().getExternalCacheDir().list().length);
  }

  @Test public void pushAppKeyComesFromTheManifest() {
    // The app key is read from the manifest, and packageName is the flavor's application id.
    ReadableMap key = (ReadableMap) resolved(((PushBridgeModule) module("PushBridge"))::getAppKey);
    assertEquals("JPUSH_APPKEY_PLACEHOLDER", key.getString("appKey"));
    assertEquals("com.lanmelix.pilot", key.getString("packageName"));
  }

  @Test public void pushCallsReachTheSdk() {
    PushBridgeModule push = module("PushBridge");
    assertEquals(true, resolved(push::init));
    // The registration id is not empty and stays the same on a second call; setAlias reaches the
    // SDK, which keeps the alias in its preferences.
    String id = (String) resolved(push::getRegistrationId);
    assertNotEquals("", id);
    assertEquals(id, resolved(push::getRegistrationId));
    assertEquals(true, resolved(p -> push.setAlias("pilot-42", p)));
    assertEquals("pilot-42", app().getSharedPreferences("push_sdk_standin", 0).getString("alias", null));
    assertEquals(true, resolved(push::isConnected));
  }

  @Test public void showAddsATappableNotificationOnTheMessagesChannel() {
    NotifyModule notify = module("LocalNotify");
    NotificationManager nm = app().getSystemService(NotificationManager.class);
    // The first call carries extras with an order id, the second has a null title and no extras;
    // here they get ids 1001 and 1002. The messages channel is created with the default
    // notification sound.
    assertEquals(true, resolved(p -> notify.show("派单", "订单 A1", JavaOnlyMap.of("orderId", "A1"), p)));
    assertEquals(true, resolved(p -> notify.show(null, "无单号", null, p)));
    assertEquals("uav_messages", nm.getNotificationChannel("uav_messages").getId());
    assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, nm.getNotificationChannel("uav_messages").getSound());
    List<Notification> all = shadowOf(nm).getAllNotifications();
    assertEquals(2, all.size());
    Notification first = shadowOf(nm).getNotification(1001);
    assertEquals("派单", first.extras.getString(Notification.EXTRA_TITLE));
    // Tapping opens MainActivity marked fromNotification, with the order id copied from the
    // extras; with null extras the tap intent has no orderId and the default title is used.
    Intent tap = shadowOf(first.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("A1", tap.getStringExtra("orderId"));
    assertTrue(tap.getBooleanExtra("fromNotification", false));
    Notification second = shadowOf(nm).getNotification(1002);
    assertEquals("云鹰", second.extras.getString(Notification.EXTRA_TITLE));
    assertFalse(shadowOf(second.contentIntent).getSavedIntent().hasExtra("orderId"));
  }

  @Test public void clearAllRemovesEveryNotification() {
    NotifyModule notify = module("LocalNotify");
    resolved(p -> notify.show("a", "b", null, p));
    resolved(p -> notify.show("c", "d", null, p));
    // clearAll cancels both posted notifications, leaving none in the shadow.
    assertEquals(true, resolved(notify::clearAll));
    assertEquals(0, shadowOf(app().getSystemService(NotificationManager.class)).size());
  }
}
