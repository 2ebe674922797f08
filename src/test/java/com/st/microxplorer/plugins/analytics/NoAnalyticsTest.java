/*
 * Checks setups where the plug-in is expected to do nothing: the STM8CubeMX type, the
 * MX_ANALYTICS_SKIP property, and the hosted type with no host name. In each, assertNothingTracked
 * sends data and the tasks that post in other tests, and expects requests.txt to stay empty.
 */
package com.st.microxplorer.plugins.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.userpreference.UserPreferences;

import java.util.Arrays;

import org.junit.Test;

/**
 * The modes where analytics is never initialized, in a JVM of their own.
 */
public class NoAnalyticsTest extends HostTestBase {

  @Test
  public void modesWithoutAnalyticsTrackNothingAndAddNoPanel() throws Exception {
    PluginView.applicationType = PluginView.ApplicationType.STM8CUBEMX;
    assertNothingTracked(startPlugin());
    PluginView.applicationType = PluginView.ApplicationType.STM32CUBEMX;
    System.setProperty("MX_ANALYTICS_SKIP", "yes");
    AnalyticsPlugin plugin = startPlugin();
    assertNothingTracked(plugin);
    UserPreferences userPreferences = new UserPreferences();
    plugin.addToUserPreferences(userPreferences);
    // Skipped analytics adds no panel to the preferences window and never creates the profile
    // folder.
    assertEquals(0, userPreferences.getContentPane().getComponentCount());
    assertFalse(STMCUBE.exists());
  }

  @Test
  public void hostedWithoutHostNameTracksNothingAndThrowsNothing() throws Exception {
    // This class never calls MainPanel.main, so the hosted type comes with a null host name.
    PluginView.applicationType = PluginView.ApplicationType.CUBEIDEPLUGIN;
    AnalyticsPlugin plugin = startPlugin();
    plugin.addToUserPreferences(new UserPreferences());
    plugin.getSpecificTask(5, "SLA0048");
    plugin.exit();
    assertNothingTracked(plugin);
  }

  private static void assertNothingTracked(AnalyticsPlugin plugin) throws Exception {
    // Task 2 then task 10 post kept data in other tests, so an empty requests.txt shows nothing
    // was kept or sent.
    plugin.getSpecificTask(8, Arrays.asList("Board", "NUCLEO"));
    plugin.getSpecificTask(2, null);
    plugin.getSpecificTask(10, null);
    assertTrue(requests().isEmpty());
  }
}
