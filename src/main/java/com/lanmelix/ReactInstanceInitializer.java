/*
 * Run once at process start, after SoLoader is ready: begins creating the React context in the
 * background, so that JavaScript is loading before the first activity asks for it.
 */
package com.lanmelix;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public final class ReactInstanceInitializer {
  private ReactInstanceInitializer() {}

  /** Must run on the main thread, as Application.onCreate does; a second call changes nothing. */
  public static void initialize(Context context, ReactInstanceManager reactInstanceManager) {
    if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
      reactInstanceManager.createReactContextInBackground();
    }
  }
}
