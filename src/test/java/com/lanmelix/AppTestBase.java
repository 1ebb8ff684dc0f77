/*
 * Base for the app tests: Robolectric builds MainApplication from the manifest, module() reaches
 * modules through the React host's packages as JavaScript would, and resolved and rejected turn
 * Promise answers into return values. Each test gets Arguments.createMap mocked to return
 * JavaOnlyMap. A test may also start a loopback backend over a fresh temporary data folder, which
 * is stopped after the test. runAndJoin and await let tests wait for work that modules move onto
 * other threads.
 */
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

import backend.BackendServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app from the manifest under Robolectric; modules as JavaScript reaches them, with a Promise. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Opened before and closed after every test; Mockito refuses a second static mock of the same
   * class on a thread while the first is still open.
   */
  private MockedStatic<Arguments> arguments;
  private BackendServer backend;
  /**
   * The backend's data folder; it stays null until backend() runs, so write() needs backend()
   * first.
   */
  Path data;

  /**
   * In test mode SoLoader lets the React host start without loading its native libraries.
   */
  @BeforeClass public static void soLoaderInTestMode() { SoLoader.setInTestMode(); }

  // Arguments.createMap is native code; JavaScript's maps become plain Java ones here.
  @Before public void javaOnlyMaps() {
    arguments = Mockito.mockStatic(Arguments.class);
    arguments.when(Arguments::createMap).thenAnswer(i -> new JavaOnlyMap());
  }

  @After public void closeMapsAndBackend() {
    arguments.close();
    if (backend != null) backend.stop();
  }

  /** Starts the backend stand-in on loopback over a new data folder; returns its base URL. */
  String backend(long cutAfterBytes) throws IOException {
    // Each call gets a fresh folder; tokens.txt lists the access and refresh tokens that the
    // backend accepts, which the tests pass as good-access and good-refresh. start(0) picks a free
    // port and returns it.
    data = tmp.newFolder().toPath();
    write("tokens.txt", "access good-access\nrefresh good-refresh\n");
    backend = new BackendServer(data, 60, cutAfterBytes);
    return "http://127.0.0.1:" + backend.start(0);
  }

  void write(String name, String text) throws IOException {
    Files.createDirectories(data.resolve(name).getParent());
    Files.write(data.resolve(name), text.getBytes(StandardCharsets.UTF_8));
  }

  /** Runs {@code call}, then waits for the worker threads ("Thread-N") that it started. */
  static void runAndJoin(Runnable call) throws InterruptedException {
    // Threads alive before the call are left alone, and only new ones with the default "Thread-N"
    // name are joined, each for up to 30 seconds, so other new threads are not waited on.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    call.run();
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(30000);
    }
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    // Checks every 50 ms, up to 200 times (about 10 seconds), then checks once more and fails if
    // the condition still does not hold.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    if (!condition.getAsBoolean()) throw new AssertionError("timed out");
  }

  static MainApplication app() { return (MainApplication) RuntimeEnvironment.getApplication(); }

  /** The module named {@code name} that AppPackage in the React host gives JavaScript. */
  @SuppressWarnings("unchecked")
  static <T extends NativeModule> T module(String name) {
    // Each call builds new module instances over a new ReactApplicationContext, so modules taken
    // in different calls share no fields.
    for (ReactPackage p : app().getReactNativeHost().getReactInstanceManager().getPackages()) {
      if (!(p instanceof AppPackage)) continue;
      for (NativeModule m : p.createNativeModules(new ReactApplicationContext(app()))) {
        if (m.getName().equals(name)) return (T) m;
      }
    }
    throw new AssertionError("no module " + name);
  }

  static Object resolved(Consumer<Promise> call) {
    // Waits up to 5 seconds for resolve, so modules that answer from a worker thread still count;
    // a reject instead ends in a failed verification.
    Promise p = mock(Promise.class);
    call.accept(p);
    ArgumentCaptor<Object> value = ArgumentCaptor.forClass(Object.class);
    verify(p, timeout(5000)).resolve(value.capture());
    return value.getValue();
  }

  static String rejected(Consumer<Promise> call) {
    Promise p = mock(Promise.class);
    call.accept(p);
    // Only the reject code is returned; the message may be any string.
    ArgumentCaptor<String> code = ArgumentCaptor.forClass(String.class);
    verify(p, timeout(5000)).reject(code.capture(), anyString());
    return code.getValue();
  }
}
