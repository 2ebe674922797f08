/*
 * Stand-in for STM32CubeMX, the host program that loads this plug-in: it is not rebuilt.
 * It holds only what AnalyticsPlugin and the host start use.
 */
package com.st.microxplorer.mcu;

/**
 * The MCU of the current project.
 */
public final class Mcu {

  private final String name;
  private final String family;

  public Mcu(String name, String family) {
    this.name = name;
    this.family = family;
  }

  public String getName() {
    return name;
  }

  public String getFamily() {
    return family;
  }
}
