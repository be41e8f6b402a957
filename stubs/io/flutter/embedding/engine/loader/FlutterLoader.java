/*
 * Stand-in for the Flutter embedding (the host engine that runs the Dart side, which can't run
 * here): only the members that the app and its plugins call. A caller plays the Dart side through
 * BinaryMessenger.
 */
package io.flutter.embedding.engine.loader;

import android.content.Context;

public class FlutterLoader {
  private String appBundlePath;

  public void startInitialization(Context applicationContext) {
    // Only records the asset path; the real loader also loads native code here.
    appBundlePath = "flutter_assets";
  }

  public void ensureInitializationComplete(Context applicationContext, String[] args) {
    if (appBundlePath == null) {
      throw new IllegalStateException("startInitialization() must be called first");
    }
  }

  public String findAppBundlePath() {
    return appBundlePath;
  }
}
