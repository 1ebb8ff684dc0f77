/*
 * Downloads an APK from a URL into the app's external files directory and installs it, exposed to
 * React Native as the ApkInstaller module. upgrade starts a background thread that fetches the
 * file over up to six attempts, resuming with an HTTP Range request from whatever bytes are
 * already on disk, while the JavaScript side polls getProgress. install copies the finished file
 * into the cache directory and tries a PackageInstaller session on Android 8.0 and later, falling
 * back to an ACTION_VIEW intent. The volatile fields are written by the download thread, the
 * session broadcast receiver and the bridge methods, and read by the bridge methods. install only
 * checks that the file is non-empty, not the download state.
 */
package com.lanmelix;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 直接下载 APK + PackageInstaller session 安装
 */
public class ApkInstallerModule extends ReactContextBaseJavaModule {

    /**
     * Shared by the download target in apkFile and the copy made by copyToInstallCache, so both
     * live at upgrade/app-update.apk under their own root directories.
     */
    private static final String FILE_NAME = "app-update.apk";

    /**
     * While this is "running", upgrade refuses to start a second download; after the thread
     * starts, only the thread moves it on to "successful" or "failed".
     */
    private volatile String state = "idle";  // idle / running / successful / failed
    private volatile long downloaded = 0;
    private volatile long total = 0;
    private volatile String lastError = "";
    private volatile boolean installed = false;

    /**
     * Static, so every module instance sees the same flag, unlike sessionReceiver, which belongs
     * to one instance.
     */
    private static volatile boolean sessionUiPending = false;
    /**
     * Created on the first session commit and reused for every later session of this instance.
     */
    private BroadcastReceiver sessionReceiver = null;
    private PowerManager.WakeLock downloadLock = null;

    ApkInstallerModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "ApkInstaller";
    }

    private File apkFile() {
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files directory is used instead.
        File dir = getReactApplicationContext().getExternalFilesDir(null);
        if (dir == null) dir = getReactApplicationContext().getFilesDir();
        File upgrade = new File(dir, "upgrade");
        if (!upgrade.exists()) upgrade.mkdirs();
        return new File(upgrade, FILE_NAME);
    }

    private PendingIntent buildInstallIntent(Context context, int sessionId) {
        Intent intent = new Intent("com.lanmelix.INSTALL_RESULT");
        intent.setPackage(context.getPackageName());
        // The session id doubles as the request code, so each session gets its own PendingIntent;
        // on Android 12+ it must be mutable so the system can add the status extras the receiver
        // reads.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(context, sessionId, intent, flags);
    }

    private File copyToInstallCache(Context context, File source) throws IOException {
        // Always overwrites one fixed cache path, so only the latest copy is kept and a stale copy
        // is never installed.
        File upgrade = new File(context.getCacheDir(), "upgrade");
        if (!upgrade.exists()) upgrade.mkdirs();
        File target = new File(upgrade, FILE_NAME);
        if (target.exists()) target.delete();
        InputStream input = new FileInputStream(source);
        OutputStream output = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[65536];
            int read;
            // FileInputStream returns -1 at end of file, which ends the loop; both streams are
            // closed even when the copy throws.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            output.flush();
            return target;
        } finally {
            try { input.close(); } catch (Throwable ignored) {}
            try { output.close(); } catch (Throwable ignored) {}
        }
    }

    private void installBySession(Context context, File apk) throws IOException {
        // Limits the session to updating this app's own package, so an APK with another package
        // name fails the commit.
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            try (
                    InputStream input = new FileInputStream(apk);
                    OutputStream output = session.openWrite("uav", 0, apk.length())
            ) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
                // Forces the bytes to disk before commit reads them.
                session.fsync(output);
            }
            // Registered before commit so a result broadcast sent right after commit reaches the
            // receiver.
            registerSessionReceiver(context);
            PendingIntent pi = buildInstallIntent(context, sessionId);
            session.commit(pi.getIntentSender());
        } catch (IOException | RuntimeException e) {
            // Abandoning releases the half-written session; the original exception still reaches
            // the caller, and close runs in every case.
            session.abandon();
            throw e;
        } finally {
            session.close();
        }
    }

    private void openInstallSettingsInternal(Context context) {
        try {
            // Below Android 8.0 there is no per-app unknown-sources screen, so nothing opens; any
            // launch failure is swallowed, so callers cannot tell whether the screen appeared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(
                        android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Throwable ignored) {}
    }

    private void registerSessionReceiver(Context context) {
        // Each new commit clears the pending flag, even when the receiver already exists and
        // registration is skipped.
        sessionUiPending = false;
        if (sessionReceiver != null) return;
        sessionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // -1 stands for a missing status extra; it matches no branch, so such a broadcast
                // changes nothing.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    sessionUiPending = true;
                    // The system supplies the confirmation activity in EXTRA_INTENT; NEW_TASK is
                    // needed because ctx is not an Activity.
                    Intent act = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (act != null) {
                        act.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try { ctx.startActivity(act); } catch (Throwable ignored) {}
                    }
                } else if (status == PackageInstaller.STATUS_SUCCESS) {
                    // Success also counts as pending, so isSessionPending stays true after the
                    // install has gone through.
                    sessionUiPending = true;
                    installed = true;
                } else if (status == PackageInstaller.STATUS_FAILURE
                        || status == PackageInstaller.STATUS_FAILURE_ABORTED
                        || status == PackageInstaller.STATUS_FAILURE_BLOCKED
                        || status == PackageInstaller.STATUS_FAILURE_CONFLICT
                        || status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE
                        || status == PackageInstaller.STATUS_FAILURE_INVALID
                        || status == PackageInstaller.STATUS_FAILURE_STORAGE) {
                    // Recorded as "install_status_<code>:<message>" so getProgress and
                    // getDownloadedInfo can show which failure code the installer returned.
                    lastError = "install_status_" + status + ":"
                            + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    sessionUiPending = false;
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.lanmelix.INSTALL_RESULT");
        try {
            // Android 13+ requires an exported or not-exported flag for runtime receivers; the
            // action is only broadcast to this package by the PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(sessionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(sessionReceiver, filter);
            }
        } catch (Throwable ignored) {}
    }

    // ============ RN 暴露接口 ============

    @ReactMethod
    public void upgrade(String url, Promise promise) {
        // A running download makes this call a no-op that still resolves true; the new url is
        // ignored.
        if ("running".equals(state)) {
            promise.resolve(true);
            return;
        }
        // Counters reset before the thread starts so the first getProgress poll shows no progress
        // left over from an earlier run.
        state = "running";
        downloaded = 0;
        total = 0;
        lastError = "";
        installed = false;

        // 下载期间持有 WakeLock
        try {
            PowerManager pm = (PowerManager) getReactApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // Not reference-counted, so one release frees it however often it was acquired;
                // the 600000 ms timeout (10 minutes) frees it even if the thread never releases
                // it.
                downloadLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lanmelix:download");
                downloadLock.setReferenceCounted(false);
                downloadLock.acquire(10 * 60 * 1000);
            }
        } catch (Throwable ignored) {}

        new Thread(() -> {
            HttpURLConnection conn = null;
            InputStream input = null;
            FileOutputStream output = null;
            try {
                File file = apkFile();
                // Each upgrade call starts from an empty file; resuming happens only between
                // attempts inside this call.
                file.delete();
                int retry = 0;
                // Up to six attempts, each followed by a 1.2 s pause unless it ended in success.
                while (retry < 6 && !"failed".equals(state)) {
                    // Bytes already on disk decide whether this attempt asks for a resume.
                    long received = file.exists() ? file.length() : 0;
                    try {
                        conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(30000);
                        conn.setInstanceFollowRedirects(true);
                        conn.setRequestProperty("Accept", "*/*");
                        if (received > 0) {
                            // With 1000 bytes on disk the header becomes "bytes=1000-", asking for
                            // everything from offset 1000.
                            conn.setRequestProperty("Range", "bytes=" + received + "-");
                        }
                        conn.connect();
                        int code = conn.getResponseCode();
                        boolean isPartial = code == 206;
                        if (code == 200 || code == 206) {
                            // A 200 means the server ignored Range and sent the whole file, so the
                            // partial data is dropped and writing starts over instead of appending
                            // a duplicate head.
                            if (!isPartial && received > 0) {
                                file.delete();
                                received = 0;
                            }
                            // The total comes from Content-Range when present: "bytes
                            // 1000-4999/5000" gives 5000. Otherwise Content-Length plus bytes
                            // already held is used: 4000 + 1000 = 5000. If neither yields a
                            // positive number, the earlier total is kept.
                            long cr = -1;
                            String contentRange = conn.getHeaderField("Content-Range");
                            if (contentRange != null && contentRange.contains("/")) {
                                try {
                                    int s = contentRange.lastIndexOf('/');
                                    cr = Long.parseLong(contentRange.substring(s + 1).trim());
                                } catch (Throwable ignored) {}
                            }
                            if (cr <= 0) {
                                long cl = conn.getContentLength();
                                if (cl > 0) cr = cl + received;
                            }
                            if (cr > 0) {
                                total = cr;
                            }
                            input = conn.getInputStream();
                            // Appends only when resuming from a non-empty file.
                            output = new FileOutputStream(file, received > 0);
                            byte[] buf = new byte[32768];
                            int len;
                            while ((len = input.read(buf)) > 0) {
                                output.write(buf, 0, len);
                                // Taken from the file length, so progress counts bytes from
                                // earlier attempts as well.
                                downloaded = file.length();
                                if (input.available() == 0) {
                                    output.flush();
                                }
                            }
                            output.flush();
                            output.close();
                            output = null;
                            downloaded = file.length();
                            // Success needs a known total that matches exactly; with an unknown
                            // total the loop keeps making attempts, each resuming from the current
                            // file length.
                            if (total > 0 && downloaded == total) {
                                state = "successful";
                                break;
                            }
                            // More bytes than the total is treated like any other failed attempt
                            // and retried.
                            if (total > 0 && downloaded > total) {
                                throw new RuntimeException("下载溢出");
                            }
                        } else {
                            // Any other status code, such as 416 or 404, becomes an attempt
                            // failure with message "HTTP <code>".
                            throw new RuntimeException("HTTP " + code);
                        }
                    } catch (Throwable e) {
                        // Only the latest attempt's message is kept, and the loop continues.
                        lastError = String.valueOf(e.getMessage());
                    } finally {
                        if (output != null) { try { output.close(); } catch (Throwable ignored) {} }
                        if (input != null) { try { input.close(); } catch (Throwable ignored) {} }
                        if (conn != null) { try { conn.disconnect(); } catch (Throwable ignored) {} }
                    }
                    retry++;
                    try { Thread.sleep(1200); } catch (Throwable ignored) {}
                }
                // After the loop, an empty file fails with the last attempt's error (or "file
                // empty" when there is none), and a size differing from the total fails as
                // incomplete, e.g. 4000 of 5000 reports "4000/5000".
                if (!"successful".equals(state)) {
                    long length = file.length();
                    if (length <= 0) {
                        throw new RuntimeException("下载失败：" + (lastError.isEmpty() ? "文件为空" : lastError));
                    }
                    if (total <= 0 || length != total) {
                        throw new RuntimeException("下载不完整：" + length + "/" + (total > 0 ? total : 0) + " 字节");
                    }
                    state = "successful";
                }
            } catch (Throwable e) {
                // Any error escaping the loop marks the download failed with its message.
                lastError = String.valueOf(e.getMessage());
                state = "failed";
            } finally {
                if (output != null) { try { output.close(); } catch (Throwable ignored) {} }
                if (input != null) { try { input.close(); } catch (Throwable ignored) {} }
                if (conn != null) { conn.disconnect(); }
                try {
                    // Released here whether the download succeeded or failed, instead of waiting
                    // for the 10-minute timeout.
                    if (downloadLock != null && downloadLock.isHeld()) downloadLock.release();
                } catch (Throwable ignored) {}
            }
        }).start();

        // Resolves as soon as the thread starts; completion is only visible through getProgress or
        // getDownloadedInfo.
        promise.resolve(true);
    }

    @ReactMethod
    public void getProgress(Promise promise) {
        try {
            WritableMap map = Arguments.createMap();
            map.putString("status", state);
            map.putDouble("downloaded", downloaded);
            map.putDouble("total", total);
            // Clamped to 0..100 and 0 while the total is unknown; 2500 of 5000 bytes gives 50.0.
            map.putDouble("percent", Math.min(100, Math.max(0, total > 0 ? (double) downloaded * 100 / total : 0)));
            map.putString("error", lastError);
            promise.resolve(map);
        } catch (Throwable e) {
            promise.reject("progress_failed", String.valueOf(e.getMessage()));
        }
    }

    @ReactMethod
    public void install(Promise promise) {
        ReactApplicationContext context = getReactApplicationContext();
        try {
            File apk = apkFile();
            // Only existence and a non-zero size are checked, not whether the download reached
            // "successful".
            if (!apk.exists() || apk.length() <= 0) {
                promise.reject("no_file", "安装包不存在：" + apk.getAbsolutePath());
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageManager pm = context.getPackageManager();
                // Without the install-unknown-apps permission, the settings screen is opened and
                // the call rejects, so the user grants access and calls install again.
                if (!pm.canRequestPackageInstalls()) {
                    openInstallSettingsInternal(context);
                    promise.reject("need_permission", "请先允许「安装未知应用」");
                    return;
                }
            }

            // 安装前点亮屏幕
            try {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // Only wakes a non-interactive screen; the lock times out after 8000 ms and is
                // never released by hand.
                if (powerManager != null && !powerManager.isInteractive()) {
                    PowerManager.WakeLock wl = powerManager.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                        "lanmelix:install"
                    );
                    wl.setReferenceCounted(false);
                    wl.acquire(8000);
                }
            } catch (Throwable ignored) {}

            // Copy and URI are made before the session attempt so the intent fallback below can
            // reuse them.
            File installFile = copyToInstallCache(context, apk);
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", installFile);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // On success, installed is set when the commit returns, and the promise
                    // resolves "session"; the actual outcome arrives later through the receiver.
                    installBySession(context, installFile);
                    installed = true;
                    promise.resolve("session");
                    return;
                } catch (Throwable e) {
                    // A session error is recorded and control falls through to the intent path
                    // instead of rejecting.
                    lastError = "session:" + e.getMessage();
                }
            }

            // Posted to the main thread and run after the promise resolves, so a failed launch
            // shows up only in lastError.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                    installed = true;
                } catch (Throwable e) {
                    lastError = String.valueOf(e.getMessage());
                }
            });
            // Resolves "intent" on Android below 8.0 and whenever the session attempt threw.
            promise.resolve("intent");
        } catch (Throwable e) {
            lastError = String.valueOf(e.getMessage());
            promise.reject("install_failed", lastError);
        }
    }

    @ReactMethod
    public void installViaIntent(Promise promise) {
        // 兜底：直接用 Intent 安装
        try {
            ReactApplicationContext context = getReactApplicationContext();
            context.getExternalFilesDir(File.separator + "upgrade");
            File apk = apkFile();
            if (!apk.exists() || apk.length() <= 0) {
                promise.reject("no_file", "安装包不存在");
                return;
            }
            // Unlike install, this path does not check the install permission or wake the screen.
            File cache = copyToInstallCache(context, apk);
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", cache);
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    // ACTION_INSTALL_PACKAGE is tried first; if starting it throws, a plain
                    // ACTION_VIEW with the same URI is tried, and a second failure is silently
                    // dropped.
                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, context.getPackageName());
                    context.startActivity(intent);
                } catch (Throwable e) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(intent);
                    } catch (Throwable ignored) {}
                }
            });
            // Resolves true as soon as the launch is queued, whatever happens to it on the main
            // thread.
            promise.resolve(true);
        } catch (Throwable e) {
            promise.reject("fallback_failed", String.valueOf(e.getMessage()));
        }
    }

    @ReactMethod
    public void isSessionPending(Promise promise) {
        // True after the installer asked for confirmation or reported success, false after a
        // failure or before the first status of a new commit.
        promise.resolve(sessionUiPending);
    }

    @ReactMethod
    public void openInstallSettings(Promise promise) {
        try {
            Context context = getReactApplicationContext();
            openInstallSettingsInternal(context);
            // openInstallSettingsInternal swallows its own errors, so this resolves true even when
            // no screen opened.
            promise.resolve(true);
        } catch (Throwable e) {
            promise.reject("settings_failed", String.valueOf(e.getMessage()));
        }
    }

    @ReactMethod
    public void canInstall(Promise promise) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageManager pm = getReactApplicationContext().getPackageManager();
                // Only Android 8.0+ has a per-app permission; older versions, and any error here,
                // report true.
                promise.resolve(pm.canRequestPackageInstalls());
            } else {
                promise.resolve(true);
            }
        } catch (Throwable e) {
            promise.resolve(true);
        }
    }

    @ReactMethod
    public void getDownloadedInfo(Promise promise) {
        try {
            File file = apkFile();
            WritableMap map = Arguments.createMap();
            map.putString("path", file.getAbsolutePath());
            map.putBoolean("exists", file.exists());
            // File.length is 0 for a missing file, so size is 0 whenever exists is false.
            map.putDouble("size", file.length());
            map.putString("state", state);
            map.putString("error", lastError);
            map.putBoolean("installed", installed);
            promise.resolve(map);
        } catch (Throwable e) {
            promise.reject("info_failed", String.valueOf(e.getMessage()));
        }
    }
}
