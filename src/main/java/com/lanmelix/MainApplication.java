/*
 * Application entry point that owns the React Native host: it supplies the auto-linked packages
 * plus AppPackage, uses the "index" JS module and the old architecture, and at process start sets
 * up SoLoader before passing the instance manager to ReactInstanceInitializer.
 */
package com.lanmelix;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost reactNativeHost = new DefaultReactNativeHost(this) {
      @Override
      public boolean getUseDeveloperSupport() {
        // Developer support is off, so JavaScript is loaded from the bundled file rather than a
        // development server.
        return false;
      }

      @Override
      protected List<ReactPackage> getPackages() {
        @SuppressWarnings("UnnecessaryLocalVariable")
        List<ReactPackage> packages = new PackageList(this).getPackages();
        // 手动添加应用自己的原生模块包
        packages.add(new AppPackage());
        return packages;
      }

      @Override
      protected String getJSMainModuleName() {
        return "index";
      }

      @Override
      protected boolean isNewArchEnabled() {
        return false;
      }
    };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // SoLoader has to be ready before any React Native native library loads, so it runs before the
    // initializer.
    SoLoader.init(this, /* native exopackage */ false);
    ReactInstanceInitializer.initialize(this, getReactNativeHost().getReactInstanceManager());
  }
}
