/*
 * Stand-in for STM32CubeMX, the host program that loads this plug-in: it is not rebuilt.
 * It holds only what AnalyticsPlugin and the host start use.
 */
package com.st.microxplorer.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The loaded plug-ins.
 */
public final class PluginManage {

  private static final List<PluginView> plugins = new CopyOnWriteArrayList<>();

  private PluginManage() {
  }

  /**
   * Loads a plug-in by its class name, as the host does.
   */
  public static PluginView loadPlugin(String className) throws ReflectiveOperationException {
    PluginView plugin = (PluginView) Class.forName(className).getDeclaredConstructor().newInstance();
    plugins.add(plugin);
    return plugin;
  }

  public static List<PluginView> getPlugins() {
    return plugins;
  }

  /**
   * @return the loaded plug-in of that name, else null
   */
  public static PluginView getPlugin(String name) {
    for (PluginView plugin : plugins) {
      if (name.equals(plugin.getName())) {
        return plugin;
      }
    }
    return null;
  }
}
