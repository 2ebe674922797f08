/*
 * Stand-in for STM32CubeMX, the host program that loads this plug-in: it is not rebuilt.
 * It holds only what AnalyticsPlugin and the host start use.
 */
package com.st.microxplorer.mxsystem;

import com.st.microxplorer.maingui.About;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugin.PluginView;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The host's system: the current project and its MCU.
 */
public final class MxSystem {

  private static final MxSystem mxSystem = new MxSystem();
  private static Mcu mcu = new Mcu("", "");

  private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
  private String projectPath;

  public static MxSystem getMxSystem() {
    return mxSystem;
  }

  public static Mcu getMxMcu() {
    return mcu;
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(listener);
  }

  public String getMxCubeVersion() {
    return About.getVersion();
  }

  /**
   * Opens a project: its .ioc sets the current MCU, and the plug-ins get task 9 with its path.
   */
  public void openProject(File ioc) throws IOException {
    Properties values = new Properties();
    try (InputStream in = new FileInputStream(ioc)) {
      values.load(in);
    }
    mcu = new Mcu(values.getProperty("Mcu.UserName", ""), values.getProperty("Mcu.Family", ""));
    projectPath = ioc.getPath();
    for (PluginView plugin : PluginManage.getPlugins()) {
      plugin.getSpecificTask(9, projectPath);
    }
  }

  /**
   * Saves the current project: the listeners get EventMxSystemSaveProject with its path.
   */
  public void saveProject() {
    changeSupport.firePropertyChange("EventMxSystemSaveProject", null, projectPath);
  }
}
