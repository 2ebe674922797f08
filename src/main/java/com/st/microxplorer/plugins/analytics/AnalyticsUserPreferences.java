package com.st.microxplorer.plugins.analytics;

import com.st.library.analyticscore.AnalyticsAPI;
import com.st.library.analyticscore.AnalyticsState;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The Analytics panel of the user preferences: it shows whether analytics is enabled, and changes it.
 */
public final class AnalyticsUserPreferences extends JPanel {

  private static final long serialVersionUID = 1L;

  public AnalyticsUserPreferences() {
    setName("Analytics");
    final JCheckBox enabled = new JCheckBox("Allow STM32CubeMX to collect and send anonymous usage data",
        AnalyticsState.ENABLED == AnalyticsAPI.getActivationState());
    enabled.addActionListener(e -> {
      if (enabled.isSelected()) {
        AnalyticsAPI.enable();
      } else {
        AnalyticsAPI.disable();
      }
    });
    add(enabled);
  }
}
