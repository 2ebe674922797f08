/*
 * Stand-in for STM32CubeMX, the host program that loads this plug-in: it is not rebuilt.
 * It holds only what AnalyticsPlugin and the host start use.
 */
package com.st.microxplorer.userpreference;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The host's user preferences window.
 */
public final class UserPreferences extends JFrame {

  private static final long serialVersionUID = 1L;

  public UserPreferences() {
    super("User Preferences");
  }

  public void addToUserPreferencesView(JPanel view) {
    getContentPane().add(view);
    pack();
  }
}
