/*
 * The list of linked React Native packages. A React Native build generates this class from the
 * JavaScript side's linked libraries; none are linked here, so it holds React Native's own
 * MainReactPackage alone.
 */
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PackageList {
  private final ReactNativeHost reactNativeHost;

  public PackageList(ReactNativeHost reactNativeHost) {
    this.reactNativeHost = reactNativeHost;
  }

  /** A new, mutable list on each call, so that the host can add its own packages. */
  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new MainReactPackage()));
  }
}
