/*
 * Stand-in for the Flutter embedding (the host engine that runs the Dart side, which can't run
 * here): only the members that the app and its plugins call. A caller plays the Dart side through
 * BinaryMessenger.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/** An Activity that owns a FlutterEngine, made and configured in onCreate. */
public class FlutterActivity extends Activity {
  private static final String TAG = "FlutterActivity";
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Unlike the real FlutterActivity, onCreate here builds no view and starts no Dart entrypoint;
    // it only makes the engine and registers plugins.
    flutterEngine = new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
  }

  /** Registers the plugins that the Flutter tool listed in GeneratedPluginRegistrant. */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    try {
      Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
          .getDeclaredMethod("registerWith", FlutterEngine.class)
          .invoke(null, flutterEngine);
    } catch (Exception e) {
      Log.w(TAG, "Could not register the generated plugins", e);
    }
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  public Activity getActivity() {
    return this;
  }
}
