/*
 * Stand-in for STM32CubeMX, the host program that loads this plug-in: it is not rebuilt.
 * It holds only what AnalyticsPlugin and the host start use.
 */
package com.st.microxplorer.maingui;

import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.plugin.Updater;
import com.st.microxplorer.userpreference.UserPreferences;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The host start: MainPanel [-hosted HOST_NAME HOST_VERSION] [project.ioc]
 */
public final class MainPanel {

  private static String hostName;
  private static String hostVersion;

  private MainPanel() {
  }

  /**
   * @return the name of the program that hosts STM32CubeMX, null when it runs standalone
   */
  public static String getHostName() {
    return hostName;
  }

  public static String getHostVersion() {
    return hostVersion;
  }

  public static void main(String... args) throws Exception {
    int next = 0;
    if ((args.length >= 3) && "-hosted".equals(args[0])) {
      hostName = args[1];
      hostVersion = args[2];
      next = 3;
    }
    PluginView.applicationType = (hostName == null)
        ? PluginView.ApplicationType.STM32CUBEMX : PluginView.ApplicationType.CUBEIDEPLUGIN;
    PluginManage.loadPlugin(Updater.class.getName());
    PluginManage.loadPlugin("com.st.microxplorer.plugins.analytics.AnalyticsPlugin");

    SwingUtilities.invokeAndWait(() -> {
      UserPreferences userPreferences = new UserPreferences();
      for (PluginView plugin : PluginManage.getPlugins()) {
        plugin.addToUserPreferences(userPreferences);
      }
      userPreferences.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      userPreferences.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
          for (PluginView plugin : PluginManage.getPlugins()) {
            plugin.exit();
            plugin.getSpecificTask(2, null);
          }
        }
      });
      userPreferences.setVisible(true);
    });

    if (args.length > next) {
      MxSystem.getMxSystem().openProject(new File(args[next]));
      MxSystem.getMxSystem().saveProject();
    }
  }
}
