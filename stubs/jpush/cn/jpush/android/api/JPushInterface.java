/*
 * STAND-IN for the push SDK's entry class, which no registry here serves. It is compiled into the
 * app as the SDK's jar would be and has only the static members PushBridgeModule calls. It does not
 * rebuild the push service: init registers this install under a registration id made once and kept
 * in the app's preferences, setAlias records the alias for its sequence number, and isConnected is
 * true once init has run in this process.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {

  private static final String PREFS = "push_sdk_standin";
  private static volatile boolean debugMode = false;
  private static volatile boolean connected = false;

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public static void setDebugMode(boolean debug) {
    debugMode = debug;
  }

  public static void init(Context context) {
    SharedPreferences sp = prefs(context);
    if (sp.getString("registration_id", "").isEmpty()) {
      sp.edit().putString("registration_id", UUID.randomUUID().toString().replace("-", "")).apply();
    }
    connected = true;
    if (debugMode) Log.d("JPushInterface", "registered as " + getRegistrationID(context));
  }

  public static String getRegistrationID(Context context) {
    return prefs(context).getString("registration_id", "");
  }

  public static void setAlias(Context context, int sequence, String alias) {
    prefs(context).edit().putString("alias", alias).putInt("alias_sequence", sequence).apply();
  }

  public static boolean isConnected(Context context) {
    return connected;
  }
}
