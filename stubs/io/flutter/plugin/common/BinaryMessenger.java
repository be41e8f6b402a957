/*
 * Stand-in for the Flutter embedding (the host engine that runs the Dart side, which can't run
 * here): only the members that the app and its plugins call. A caller plays the Dart side through
 * BinaryMessenger.
 */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each channel's handler on both sides. No codec: arguments and results pass as they are.
 */
public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> appHandlers = new ConcurrentHashMap<>();
  private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

  void setAppHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      appHandlers.remove(channel);
    } else {
      appHandlers.put(channel, handler);
    }
  }

  void invokeDart(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
    if (handler != null) {
      // Handlers run at once on the caller's thread, where the real messenger delivers replies
      // through the engine on the platform thread.
      handler.onMethodCall(call, result != null ? result : MethodChannel.NO_REPLY);
    } else if (result != null) {
      result.notImplemented();
    }
  }

  /** The Dart side calls a method on a channel; with no handler there, it is not implemented. */
  public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = appHandlers.get(channel);
    if (handler != null) {
      handler.onMethodCall(call, result);
    } else {
      result.notImplemented();
    }
  }

  /** The Dart side listens on a channel for what the app invokes there. */
  public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
    dartHandlers.put(channel, handler);
  }
}
