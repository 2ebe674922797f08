/*
 * Starts the host with a project path: MainPanel.main loads the plug-ins, shows a UserPreferences
 * window with their panels, then opens and saves the example .ioc, which fires
 * EventMxSystemSaveProject. ReportFrequency=0 in the test settings is expected to let that first
 * save post at once, with fields from the example project.
 */
package com.st.microxplorer.plugins.analytics;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.st.library.recent.ProjectIdentifier;
import com.st.microxplorer.maingui.MainPanel;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.userpreference.UserPreferences;

import java.awt.Frame;
import java.io.File;

import javax.swing.JCheckBox;

import org.junit.Test;

public class MainPanelTest extends HostTestBase {

  @Test
  public void startSendsTheSavedProjectAndRejectsASaveWithinTwoSeconds() throws Exception {
    serverConfiguration("test", "ReportFrequency=0");
    preferences().put(STATE_KEY, "ENABLED");
    MainPanel.main("example/MyProject.ioc");
    await(() -> requests().size() == 1);
    // The expected id is built from the absolute path even though main opens a relative one.
    String projectId = new ProjectIdentifier(new File("example/MyProject.ioc").getAbsolutePath(), "STM32F407VGTx")
        .getProjectId();
    assertThat(requests().get(0), containsString("<eVar1>STM32F407VGTx</eVar1><eVar2>STM32F4</eVar2>"
        + "<eVar3>LQFP100</eVar3><prop2>RCC,SYS,USART2</prop2><eVar4>STM32CubeIDE</eVar4>"
        + "<eVar5>STM32Cube FW_F4 V1.28.0</eVar5>"));
    assertThat(requests().get(0), containsString("<eVar6>" + projectId + "</eVar6><eVar7>"));

    // A second save about one second later must not add a request.
    MxSystem.getMxSystem().saveProject();
    Thread.sleep(1000);
    assertEquals(1, requests().size());
    // The window main showed is expected to have its check box ticked, since the state was
    // ENABLED.
    for (Frame frame : Frame.getFrames()) {
      if (frame instanceof UserPreferences) {
        assertTrue(find(frame, JCheckBox.class, null).isSelected());
      }
    }
  }
}
