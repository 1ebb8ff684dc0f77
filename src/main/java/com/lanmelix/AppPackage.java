/*
 * The app's own React Native package: it hands JavaScript the six native modules of this package
 * and adds no view managers. MainApplication adds it to the linked packages.
 */
package com.lanmelix;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext context) {
    return Arrays.<NativeModule>asList(
        new AppInfoModule(context),
        new CacheModule(context),
        new PushBridgeModule(context),
        new NotifyModule(context),
        new KeepAliveModule(context),
        new ApkInstallerModule(context));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext context) {
    return Collections.emptyList();
  }
}
