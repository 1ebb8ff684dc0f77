/*
 * The list of linked React Native packages. A React Native build generates this class from the
 * JavaScript side's linked libraries; none are linked here, so it holds React Native's own
 * MainReactPackage alone.
 */
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

public class PackageList {
  /** The generated class reads the host's settings for configurable packages; none is linked here. */
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  /** A new, mutable list on each call, so that the host can add its own packages. */
  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new MainReactPackage()));
  }
}
