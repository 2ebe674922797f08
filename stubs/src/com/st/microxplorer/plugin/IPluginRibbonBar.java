/*
 * Stand-in for STM32CubeMX, the host program that loads this plug-in: it is not rebuilt.
 * It holds only what AnalyticsPlugin and the host start use.
 */
package com.st.microxplorer.plugin;

public interface IPluginRibbonBar {
}
