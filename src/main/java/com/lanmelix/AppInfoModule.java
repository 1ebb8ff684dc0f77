/*
 * Gives the React Native side fixed build facts as the constants of the AppInfo module, plus a
 * promise method for the flavor. Every value is a literal written in this code, not read from the
 * package manager, so each one has to be edited by hand when the build changes.
 */
package com.lanmelix;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 让 RN 端能拿到当前构建版本：
 *   - flavor
 *   - applicationId
 *   - versionName / versionCode
 */
public class AppInfoModule extends ReactContextBaseJavaModule {

  AppInfoModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "AppInfo";
  }

  @Override
  public Map<String, Object> getConstants() {
    Map<String, Object> constants = new HashMap<>();
    constants.put("flavor", "pilot");
    constants.put("applicationId", "com.lanmelix.pilot");
    constants.put("versionName", "2.5.9");
    constants.put("versionCode", 112);
    // Wrapped read-only so no caller can change the shared constants; versionCode is boxed as an
    // Integer.
    return Collections.unmodifiableMap(constants);
  }

  @ReactMethod
  public void getFlavor(Promise promise) {
    try {
      // Returns the same literal as the "flavor" constant, so both must be changed together.
      promise.resolve("pilot");
    } catch (Throwable t) {
      promise.resolve("user");
    }
  }
}
