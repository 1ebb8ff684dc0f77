package com.lanmelix;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app from the manifest under Robolectric; modules as JavaScript reaches them, with a Promise. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  private MockedStatic<Arguments> arguments;

  @BeforeClass public static void soLoaderInTestMode() { SoLoader.setInTestMode(); }

  // Arguments.createMap is native code; JavaScript's maps become plain Java ones here.
  @Before public void javaOnlyMaps() {
    arguments = Mockito.mockStatic(Arguments.class);
    arguments.when(Arguments::createMap).thenAnswer(i -> new JavaOnlyMap());
  }

  @After public void closeMaps() { arguments.close(); }

  static MainApplication app() { return (MainApplication) RuntimeEnvironment.getApplication(); }

  /** The module named {@code name} that AppPackage in the React host gives JavaScript. */
  @SuppressWarnings("unchecked")
  static <T extends NativeModule> T module(String name) {
    for (ReactPackage p : app().getReactNativeHost().getReactInstanceManager().getPackages()) {
      if (!(p instanceof AppPackage)) continue;
      for (NativeModule m : p.createNativeModules(new ReactApplicationContext(app()))) {
        if (m.getName().equals(name)) return (T) m;
      }
    }
    throw new AssertionError("no module " + name);
  }

  static Object resolved(Consumer<Promise> call) {
    Promise p = mock(Promise.class);
    call.accept(p);
    ArgumentCaptor<Object> value = ArgumentCaptor.forClass(Object.class);
    verify(p, timeout(5000)).resolve(value.capture());
    return value.getValue();
  }

  static String rejected(Consumer<Promise> call) {
    Promise p = mock(Promise.class);
    call.accept(p);
    ArgumentCaptor<String> code = ArgumentCaptor.forClass(String.class);
    verify(p, timeout(5000)).reject(code.capture(), anyString());
    return code.getValue();
  }
}
