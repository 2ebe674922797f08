/*
 * Stand-in for STM32CubeMX, the host program that loads this plug-in: it is not rebuilt.
 * It holds only what AnalyticsPlugin and the host start use.
 */
package com.st.microxplorer.plugin;

import com.lowagie.text.Document;
import com.st.microxplorer.userpreference.UserPreferences;

import java.awt.Component;
import java.io.PrintWriter;

import javax.swing.JTabbedPane;

/**
 * The base of the host's plug-ins.
 */
public abstract class PluginView {

  /**
   * How the host runs.
   */
  public enum ApplicationType {
    STM32CUBEMX, CUBEIDEPLUGIN, ECLIPSEPLUGIN, STANDALONEUPDATER, STM8CUBEMX, STANDALONEMCUFINDER
  }

  /**
   * Set by the host before it creates plug-ins.
   */
  public static ApplicationType applicationType;

  public abstract Object getSpecificTask(int taskId, Object taskParameter);

  public abstract String getName();

  public Component getUI() {
    return null;
  }

  public boolean isVisible() {
    return false;
  }

  public void resize() {
  }

  public int generatePdfReport(Document document, int chapterNb) {
    return chapterNb;
  }

  public boolean generateTextReport(PrintWriter printWriter) {
    return true;
  }

  public void skipToError(String error) {
  }

  public void addToToolBar(IPluginToolBar toolBar) {
  }

  public void addToMenuBar(IPluginMenuBar menu) {
  }

  public void addToOutputTab(JTabbedPane outputTab) {
  }

  public void addToUserPreferences(UserPreferences userPreferences) {
  }

  public void exit() {
  }

  public void addToRibbonBar(IPluginRibbonBar ribbon) {
  }

  public void UpdateRibbonBar(String newCurrentRibbonLocation, String newMcuButtonLbl,
      String newProjectButtonLbl, String newConfigurationButtonLbl) {
  }

  public String getPathName() {
    return "";
  }

  public String getViewName() {
    return getName();
  }
}
