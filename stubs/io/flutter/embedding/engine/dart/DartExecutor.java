/*
 * Stand-in for the Flutter embedding (the host engine that runs the Dart side, which can't run
 * here): only the members that the app and its plugins call. A caller plays the Dart side through
 * BinaryMessenger.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
  private final BinaryMessenger binaryMessenger = new BinaryMessenger();

  public BinaryMessenger getBinaryMessenger() {
    return binaryMessenger;
  }

  /** No Dart runs here: whoever plays the Dart side answers on the messenger. */
  public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
  }

  public static class DartEntrypoint {
    public final String pathToBundle;
    public final String dartEntrypointFunctionName;

    public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
      this.pathToBundle = pathToBundle;
      this.dartEntrypointFunctionName = dartEntrypointFunctionName;
    }
  }
}
