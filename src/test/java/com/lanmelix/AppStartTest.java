/*
 * Checks the state that process start leaves behind. MainApplication's React host has already
 * begun creating its context, and AppPackage hands out its six modules under the names JavaScript
 * uses, in order. MainActivity shows a ReactRootView as the first child of its content view.
 */
package com.lanmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestBase {

  @Test public void appStartsReactHostAndMainActivity() {
    ReactInstanceManager manager = app().getReactNativeHost().getReactInstanceManager();
    assertTrue(manager.hasStartedCreatingInitialContext());
    List<String> names = new ArrayList<>();
    // Only AppPackage is asked, so the modules of the other linked packages stay out of the list.
    manager.getPackages().stream().filter(p -> p instanceof AppPackage).forEach(p -> {
      for (NativeModule m : p.createNativeModules(new ReactApplicationContext(app()))) names.add(m.getName());
    });
    assertEquals(List.of("AppInfo", "DeviceCache", "PushBridge", "LocalNotify", "KeepAlive", "ApkInstaller"), names);

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    assertTrue(content.getChildAt(0) instanceof ReactRootView);
  }
}
