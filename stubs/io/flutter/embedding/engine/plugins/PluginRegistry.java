/*
 * Stand-in for the Flutter embedding (the host engine that runs the Dart side, which can't run
 * here): only the members that the app and its plugins call. A caller plays the Dart side through
 * BinaryMessenger.
 */
package io.flutter.embedding.engine.plugins;

import java.util.HashMap;
import java.util.Map;

/** The plugins attached to one engine, at most one of each class. */
public class PluginRegistry {
  private final Map<Class<?>, FlutterPlugin> plugins = new HashMap<>();
  private final FlutterPlugin.FlutterPluginBinding binding;

  public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
    this.binding = binding;
  }

  /**
   * Unlike the real registry, add never attaches ActivityAware plugins to an activity.
   */
  public void add(FlutterPlugin plugin) {
    if (plugins.containsKey(plugin.getClass())) {
      return;
    }
    plugins.put(plugin.getClass(), plugin);
    plugin.onAttachedToEngine(binding);
  }

  public void remove(Class<? extends FlutterPlugin> pluginClass) {
    FlutterPlugin plugin = plugins.remove(pluginClass);
    if (plugin != null) {
      plugin.onDetachedFromEngine(binding);
    }
  }

  public boolean has(Class<? extends FlutterPlugin> pluginClass) {
    return plugins.containsKey(pluginClass);
  }
}
