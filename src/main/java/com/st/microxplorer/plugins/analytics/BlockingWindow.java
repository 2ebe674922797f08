/*
 * Shows a modal dialog asking whether usage data may be collected, enables or disables analytics
 * through AnalyticsAPI from the button chosen, and stores true in the given Preferences under the
 * given key when the checkbox is ticked.
 */
package com.st.microxplorer.plugins.analytics;

import com.st.library.analyticscore.AnalyticsAPI;

import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * The modal window that asks the user whether STM32CubeMX may collect and send anonymous usage data.
 */
public final class BlockingWindow {

  private final static Logger log = Logger.getLogger(BlockingWindow.class.getName());
  private static final String ACCEPT = "Accept";
  private static final String REFUSE = "Refuse";

  private final Preferences preferences;
  private final String doNotAskMeAgainKey;

  public BlockingWindow(Preferences preferences, String doNotAskMeAgainKey) {
    this.preferences = preferences;
    this.doNotAskMeAgainKey = doNotAskMeAgainKey;
  }

  /**
   * Shows the window until the user answers: Accept enables analytics, Refuse disables it.
   */
  public void show() {
    JCheckBox doNotAskMeAgain = new JCheckBox("Do not ask me again");
    // The dialog stacks the array items vertically, so the checkbox appears below the two text
    // lines.
    Object[] message = {
        "Do you allow STM32CubeMX to collect and send anonymous usage data to STMicroelectronics,",
        "to help improve the tool? You can change your choice in the user preferences.",
        doNotAskMeAgain};
    // The result is the index of the button pressed: 0 (YES_OPTION) for Accept, 1 (NO_OPTION) for
    // Refuse, or CLOSED_OPTION (-1) when the window is closed, which leaves analytics unchanged.
    int choice = JOptionPane.showOptionDialog(null, message, "STM32CubeMX usage data collection",
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] {ACCEPT, REFUSE}, ACCEPT);
    log.debug("Data collection choice: " + choice);
    if (choice == JOptionPane.YES_OPTION) {
      AnalyticsAPI.enable();
    } else if (choice == JOptionPane.NO_OPTION) {
      AnalyticsAPI.disable();
    }
    // The flag is stored even if the window was closed without a choice, and this code never sets
    // it back to false.
    if (doNotAskMeAgain.isSelected()) {
      preferences.putBoolean(doNotAskMeAgainKey, true);
    }
  }
}
