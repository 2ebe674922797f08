/*
 * Stand-in for STM32CubeMX, the host program that loads this plug-in: it is not rebuilt.
 * It holds only what AnalyticsPlugin and the host start use.
 */
package com.st.microxplorer.plugin;

/**
 * The Updater plug-in: task 28 applies the proxy settings (none here) and answers 10, done.
 */
public final class Updater extends PluginView {

  @Override
  public Object getSpecificTask(int taskId, Object taskParameter) {
    return (taskId == 28) ? 10 : null;
  }

  @Override
  public String getName() {
    return "Updater";
  }
}
