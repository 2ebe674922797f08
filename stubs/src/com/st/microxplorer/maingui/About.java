/*
 * Stand-in for STM32CubeMX, the host program that loads this plug-in: it is not rebuilt.
 * It holds only what AnalyticsPlugin and the host start use.
 */
package com.st.microxplorer.maingui;

/**
 * The version of the host, from the system properties mx.version and mx.fullVersion
 * (a release is "-RC" and no "-SNAPSHOT").
 */
public final class About {

  private About() {
  }

  public static String getVersion() {
    return System.getProperty("mx.version", "6.12.0");
  }

  public static String getFullVersion() {
    return System.getProperty("mx.fullVersion", getVersion() + "-SNAPSHOT");
  }
}
