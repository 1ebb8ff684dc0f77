/*
 * Drives ApkInstallerModule through the Promise helpers of AppTestBase: a background download from
 * the loopback backend that has to resume after being cut, a download that ends in an HTTP error,
 * and the install path. That path runs from the permission check through a committed
 * PackageInstaller session and its broadcast result to the intent fallback. Each test starts with
 * installs not allowed and a 100,000-byte payload whose byte i is (byte)(i * 31), so a gap or a
 * misordered resume shows up in the byte-for-byte comparisons.
 */
package com.lanmelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class ApkInstallerTest extends AppTestBase {
  ApkInstallerModule installer;
  byte[] apk = new byte[100_000];

  @Before public void setUp() {
    installer = module("ApkInstaller");
    // The shadow keeps this setting in a static, so it is reset to false before every test;
    // without the reset, a test run after one that called allowInstalls would start with installs
    // already allowed.
    shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false); // a static of the shadow
    for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
  }

  /**
   * The module's download state as a map; tests read it after runAndJoin so the worker thread has
   * finished writing it.
   */
  ReadableMap progress() { return (ReadableMap) resolved(installer::getProgress); }

  /**
   * Puts the payload where a finished download lands, upgrade/app-update.apk under the external
   * files folder, without running a download; install rejects with no_file until a file is there.
   */
  void downloaded() throws Exception {
    File f = new File(app().getExternalFilesDir(null), "upgrade/app-update.apk");
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), apk);
  }

  /** The system's answer to the committed session, as it broadcasts it to the app. */
  void sessionResult(int status, Intent confirm) {
    // Addressed to the app's own package with the action its install-result receiver takes; the
    // status message "conflict" is what ends up in the recorded error, and idling the main looper
    // delivers the broadcast before the caller asserts.
    app().sendBroadcast(new Intent("com.lanmelix.INSTALL_RESULT").setPackage("com.lanmelix.pilot")
        .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict")
        .putExtra(Intent.EXTRA_INTENT, confirm));
    ShadowLooper.idleMainLooper();
  }

  void allowInstalls() { shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true); }

  @Test public void upgradeDownloadsInTheBackgroundAndResumesACutDownload() throws Exception {
    // The backend cuts the transfer after 30,000 bytes, yet the test expects all 100,000, so the
    // module has to continue from what it already wrote. The first upgrade call resolves at once
    // while the download is still running, and runAndJoin waits for every worker thread before the
    // final state is read.
    String base = backend(30_000);
    Files.write(Files.createDirectories(data.resolve("files")).resolve("app-update.apk"), apk);
    runAndJoin(() -> {
      assertEquals(true, resolved(p -> installer.upgrade(base + "/files/app-update.apk", p)));
      assertEquals("running", progress().getString("status"));
      assertEquals(true, resolved(p -> installer.upgrade(base + "/files/app-update.apk", p)));
    });
    ReadableMap p = progress();
    assertEquals("successful", p.getString("status"));
    assertEquals(apk.length, p.getDouble("downloaded"), 0);
    assertEquals(apk.length, p.getDouble("total"), 0);
    assertEquals(100, p.getDouble("percent"), 0);
    ReadableMap info = (ReadableMap) resolved(installer::getDownloadedInfo);
    assertTrue(info.getBoolean("exists"));
    assertEquals(apk.length, info.getDouble("size"), 0);
    assertArrayEquals(apk, Files.readAllBytes(new File(info.getString("path")).toPath()));
  }

  @Test public void anHttpErrorEndsTheDownloadAsFailed() throws Exception {
    // With no cut; missing.apk is absent from the data folder, so the backend answers 404 and the
    // module ends as failed with that status in its error.
    String base = backend(-1);
    runAndJoin(() -> resolved(p -> installer.upgrade(base + "/files/missing.apk", p)));
    ReadableMap p = progress();
    assertEquals("failed", p.getString("status"));
    assertTrue(p.getString("error"), p.getString("error").contains("HTTP 404"));
  }

  @Test public void installWritesACommittedSessionFollowsItsResultAndFallsBackToAnIntent() throws Exception {
    // The gates are checked in order: no downloaded file first, then no install permission, which
    // also opens the unknown-sources settings page for this package.
    assertEquals("no_file", rejected(installer::install));
    downloaded();
    assertEquals("need_permission", rejected(installer::install));
    Intent settings = shadowOf(app()).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.lanmelix.pilot", settings.getDataString());

    allowInstalls();
    // With permission, the APK is copied into upgrade/ under the cache folder and exactly one
    // PackageInstaller session is committed, and the call resolves "session".
    assertEquals("session", resolved(installer::install));
    assertArrayEquals(apk, Files.readAllBytes(new File(app().getCacheDir(), "upgrade/app-update.apk").toPath()));
    assertEquals(1, app().getPackageManager().getPackageInstaller().getAllSessions().size());

    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // A pending-user-action result marks the session pending and starts the confirm intent that
    // the system supplied; a failure result then clears the pending flag and records
    // install_status_<code>:<message>.
    sessionResult(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent(confirm));
    assertEquals(true, resolved(installer::isSessionPending));
    assertEquals(confirm.getAction(), shadowOf(app()).getNextStartedActivity().getAction());
    sessionResult(PackageInstaller.STATUS_FAILURE_CONFLICT, null);
    assertEquals(false, resolved(installer::isSessionPending));
    String error = ((ReadableMap) resolved(installer::getDownloadedInfo)).getString("error");
    assertEquals("install_status_" + PackageInstaller.STATUS_FAILURE_CONFLICT + ":conflict", error);

    // FileProvider keeps its roots in a static, so the intent fallback is seen in this same test.
    assertEquals(true, resolved(installer::installViaIntent));
    // The main looper is idled before the started activity is read. The opened intent hands the
    // system installer the APK as a content URI under the app's FileProvider authority, not as a
    // file path.
    ShadowLooper.idleMainLooper();
    Intent opened = shadowOf(app()).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, opened.getAction());
    assertEquals("content://com.lanmelix.pilot.fileprovider/upgrade/app-update.apk", opened.getDataString());
  }

  @Test public void installPermissionAnswersFromTheSystem() {
    // canInstall reports the package manager's setting, false from setUp until allowInstalls;
    // openInstallSettings resolves true after starting the settings page.
    assertEquals(false, resolved(installer::canInstall));
    allowInstalls();
    assertEquals(true, resolved(installer::canInstall));
    assertEquals(true, resolved(installer::openInstallSettings));
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app()).getNextStartedActivity().getAction());
  }
}
