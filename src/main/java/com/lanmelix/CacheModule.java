/*
 * Gives React Native, under the name DeviceCache, two promise-based calls that measure and empty
 * the app's internal and external cache directories. Sizes are summed recursively over regular
 * files. Clearing deletes every child of each directory but keeps the directories themselves, then
 * measures again to report what was freed. Errors reject the promise with a code instead of
 * throwing into JS.
 */
package com.lanmelix;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.File;

public class CacheModule extends ReactContextBaseJavaModule {
    CacheModule(ReactApplicationContext context) { super(context); }
    @Override public String getName() { return "DeviceCache"; }

    /**
     * Only the children are removed, so the cache directory itself stays in place; a null or
     * missing directory, such as an absent external cache, does nothing.
     */
    private void deleteContents(File dir) {
        if (dir == null || !dir.exists()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            deleteRecursive(f);
        }
    }

    /**
     * Deletion is depth-first because File.delete fails on a directory that is not empty; the
     * result of each delete is ignored.
     */
    private void deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteRecursive(k);
        }
        f.delete();
    }

    /**
     * A directory's size is the sum of the file lengths below it, and the entries themselves add
     * nothing; a directory that cannot be listed (listFiles returns null) counts as 0.
     */
    private long sizeOf(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long total = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) total += sizeOf(k);
        return total;
    }

    @ReactMethod
    public void getCacheSize(Promise promise) {
        try {
            Context ctx = getReactApplicationContext();
            long total = 0;
            total += sizeOf(ctx.getCacheDir());
            total += sizeOf(ctx.getExternalCacheDir()); // 可能为 null
            WritableMap result = Arguments.createMap();
            // The bridge map has no long type, so the total goes out as a double, which stays
            // exact up to 2^53 bytes.
            result.putDouble("bytes", total);
            promise.resolve(result);
        } catch (Throwable t) {
            promise.reject("size_failed", String.valueOf(t.getMessage()));
        }
    }

    @ReactMethod
    public void clearCache(Promise promise) {
        try {
            Context ctx = getReactApplicationContext();
            long before = sizeOf(ctx.getCacheDir()) + sizeOf(ctx.getExternalCacheDir());
            deleteContents(ctx.getCacheDir());
            deleteContents(ctx.getExternalCacheDir());
            // Measuring again, rather than assuming zero, reports any files that could not be
            // deleted. For example, 10 MB before and 1 MB left gives freed 9 MB and bytes 1 MB;
            // Math.max keeps freed at 0 if the cache grew during the call.
            long after = sizeOf(ctx.getCacheDir()) + sizeOf(ctx.getExternalCacheDir());
            WritableMap result = Arguments.createMap();
            result.putDouble("freed", Math.max(0L, before - after));
            result.putDouble("bytes", after);
            promise.resolve(result);
        } catch (Throwable t) {
            promise.reject("clear_failed", String.valueOf(t.getMessage()));
        }
    }
}
