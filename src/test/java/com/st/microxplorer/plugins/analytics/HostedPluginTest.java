/*
 * Runs the host start with -hosted STM32CUBEIDE 1.16.0, which sets MainPanel's host name and the
 * CUBEIDEPLUGIN type before loading the plug-in. It checks that the host's stored ENABLED state
 * holds even after AnalyticsAPI.disable, and that a report is tagged as sent from a plug-in.
 */
package com.st.microxplorer.plugins.analytics;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.st.library.analyticscore.AnalyticsAPI;
import com.st.library.analyticscore.AnalyticsState;
import com.st.microxplorer.maingui.MainPanel;
import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugin.PluginView;

import java.util.Arrays;

import org.junit.Test;

public class HostedPluginTest extends HostTestBase {

  @Test
  public void hostedInSTM32CubeIDEKeepsTheHostStateAndReportsAsPlugin() throws Exception {
    // In hosted mode the state key takes the host's name and version.
    preferences().put("isEnableSTM32CUBEIDE1.16.0", "ENABLED");
    MainPanel.main("-hosted", "STM32CUBEIDE", "1.16.0");
    AnalyticsAPI.disable();
    assertEquals(AnalyticsState.ENABLED, AnalyticsAPI.getActivationState());

    PluginView plugin = PluginManage.getPlugin("AnalyticsPlugin");
    plugin.getSpecificTask(8, Arrays.asList("Board", "NUCLEO"));
    plugin.getSpecificTask(10, null);
    String report = String.join("", requests());
    assertThat(report, containsString("<pageName>STM32CUBEMX</pageName><eVar10>Plugin"));
    assertThat(report, containsString("<Board>NUCLEO</Board>"));
  }
}
