/*
 * Native module exposed as "PushBridge" that reaches the push SDK only by reflection on the class
 * named in PUSH_SDK_CLASS, so there is no compile-time dependency on it. getAppKey reads the
 * JPUSH_APPKEY manifest meta-data. getRegistrationId and setAlias run the SDK init again before
 * each call, while isConnected does not. When the class is missing, init, getRegistrationId and
 * setAlias reject, and isConnected resolves false.
 */
package com.lanmelix;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.lang.reflect.InvocationTargetException;

/**
 * 推送通道桥接。
 *
 * 通过反射调用 JPushInterface 的初始化、注册 ID、别名与连接状态接口。
 */
public class PushBridgeModule extends ReactContextBaseJavaModule {

  private static final String PUSH_SDK_CLASS = "cn.jpush.android.api.JPushInterface";

  PushBridgeModule(ReactApplicationContext ctx) {
    super(ctx);
  }

  @Override
  public String getName() {
    return "PushBridge";
  }

  @ReactMethod
  public void getAppKey(Promise promise) {
    try {
      Context ctx = getReactApplicationContext();
      String key = null;
      ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(
          ctx.getPackageName(), PackageManager.GET_META_DATA);
      // A missing or non-string entry gives an empty appKey, not a rejection.
      if (ai != null && ai.metaData != null) key = ai.metaData.getString("JPUSH_APPKEY");
      WritableMap out = Arguments.createMap();
      out.putString("appKey", key == null ? "" : key);
      out.putString("packageName", ctx.getPackageName());
      promise.resolve(out);
    } catch (Throwable t) {
      promise.reject("appkey_failed", String.valueOf(t.getMessage()));
    }
  }

  @ReactMethod
  public void init(Promise promise) {
    try {
      initInternal(getReactApplicationContext());
      promise.resolve(true);
    } catch (Throwable t) {
      promise.reject("init_failed", t.getMessage());
    }
  }

  private void initInternal(Context ctx)
      throws ClassNotFoundException, NoSuchMethodException,
             IllegalAccessException, InvocationTargetException {
    // Throws ClassNotFoundException when the SDK is absent, and every caller turns that into a
    // rejection.
    Class<?> cls = Class.forName(PUSH_SDK_CLASS);
    // setDebugMode(false)：关闭 SDK 调试日志
    try {
      // Optional: if setDebugMode is missing or fails, init still goes ahead.
      cls.getMethod("setDebugMode", boolean.class).invoke(null, false);
    } catch (Throwable ignored) {}
    // Static call with a null receiver. It also runs before getRegistrationId and setAlias, so
    // those work even if JavaScript never called init.
    cls.getMethod("init", Context.class).invoke(null, ctx);
  }

  @ReactMethod
  public void getRegistrationId(Promise promise) {
    try {
      Context ctx = getReactApplicationContext();
      initInternal(ctx);
      Class<?> cls = Class.forName(PUSH_SDK_CLASS);
      Object rid = cls.getMethod("getRegistrationID", Context.class).invoke(null, ctx);
      promise.resolve(rid == null ? "" : String.valueOf(rid));
    } catch (Throwable t) {
      promise.reject("regid_failed", t.getMessage());
    }
  }

  @ReactMethod
  public void setAlias(String alias, Promise promise) {
    try {
      Context ctx = getReactApplicationContext();
      initInternal(ctx);
      Class<?> cls = Class.forName(PUSH_SDK_CLASS);
      // Time modulo 100000 keeps the value within 0 to 99999; two calls in the same millisecond,
      // or exactly 100 seconds apart, get the same number.
      int seq = (int) (System.currentTimeMillis() % 100000);
      cls.getMethod("setAlias", Context.class, int.class, String.class)
         .invoke(null, ctx, seq, alias);
      // Resolves once the call is handed to the SDK; the result of the alias operation is not
      // awaited.
      promise.resolve(true);
    } catch (Throwable t) {
      promise.reject("alias_failed", t.getMessage());
    }
  }

  @ReactMethod
  public void isConnected(Promise promise) {
    try {
      Context ctx = getReactApplicationContext();
      Class<?> cls = Class.forName(PUSH_SDK_CLASS);
      Object ok = cls.getMethod("isConnected", Context.class).invoke(null, ctx);
      // Any value other than Boolean.TRUE resolves false, and so does any failure below, so this
      // method never rejects.
      promise.resolve(Boolean.TRUE.equals(ok));
    } catch (Throwable t) {
      promise.resolve(false);
    }
  }
}
