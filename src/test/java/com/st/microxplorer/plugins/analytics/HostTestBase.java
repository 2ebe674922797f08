/*
 * Gives every analytics test the same host: the loopback HTTP server from stubs.AnalyticsServer,
 * started once per class; a profile reset before each test; and helpers that load the plug-in,
 * read what the server received, poll for delayed effects and search Swing windows. The server
 * serves configuration files from serverFolder and writes each POST as one line of requests.txt,
 * which requests() reads back. PluginManage keeps loaded plug-ins in a static list that is never
 * cleared, so earlier instances in the same JVM still get host tasks such as openProject's.
 */
package com.st.microxplorer.plugins.analytics;

import static org.junit.Assert.assertTrue;

import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.plugin.Updater;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;

import stubs.AnalyticsServer;

/**
 * Runs the plug-in as the host does, on a fresh profile under target/, with the analytics server stand-in.
 */
public abstract class HostTestBase {

  /**
   * Built from the application type and the default version 6.12.0, so it matches only while
   * mx.version is unset.
   */
  static final String STATE_KEY = "isEnableSTM32CUBEMX6.12.0";
  static final File STMCUBE = new File(System.getProperty("user.home"), ".stmcube");
  static File serverFolder;

  @BeforeClass
  public static void startServer() throws Exception {
    // A temp folder under target holds the published configuration and the recorded requests.
    serverFolder = Files.createTempDirectory(new File("target").toPath(), "server").toFile();
    // Port 0 lets the system pick a free port; getPort reads the one actually bound.
    String url = "http://127.0.0.1:" + AnalyticsServer.start(0, serverFolder).getAddress().getPort();
    // The server handles every path under /, so the tracking path only has to be under this
    // address.
    System.setProperty("analytics.trackingURL", url + "/b/ss//6");
    System.setProperty("analytics.settingsURL", url);
    // Updater is loaded first, as MainPanel.main also does, so it is registered before any
    // analytics instance starts.
    PluginManage.loadPlugin(Updater.class.getName());
  }

  @Before
  public void freshProfile() throws Exception {
    // Tests change these stores and statics, so each starts with no stored state, no profile
    // folder, an empty requests.txt, the About version back to 6.12.0-SNAPSHOT and the STM32CubeMX
    // type.
    preferences().clear();
    Preferences.userRoot().node("/com/st/library/recent").clear();
    FileUtils.deleteDirectory(STMCUBE);
    FileUtils.cleanDirectory(serverFolder);
    System.clearProperty("mx.version");
    System.clearProperty("mx.fullVersion");
    System.clearProperty("MX_ANALYTICS_SKIP");
    PluginView.applicationType = PluginView.ApplicationType.STM32CUBEMX;
  }

  static Preferences preferences() {
    return Preferences.userRoot().node("/com/st/library/analyticscore");
  }

  static AnalyticsPlugin startPlugin() throws Exception {
    // Each call builds and registers one more instance through PluginManage.
    return (AnalyticsPlugin) PluginManage.loadPlugin(AnalyticsPlugin.class.getName());
  }

  static AnalyticsPlugin startEnabled() throws Exception {
    preferences().put(STATE_KEY, "ENABLED");
    return startPlugin();
  }

  /** Publishes a configuration on the settings server stand-in, for STM32CubeMX 6.12.0. */
  static void serverConfiguration(String release, String configuration) throws IOException {
    // The path follows the server's GET layout: release "test" is served as
    // /test/v3/STM32CUBEMX_6.12.0.properties from serverFolder.
    FileUtils.write(new File(serverFolder, release + "/v3/STM32CUBEMX_6.12.0.properties"), configuration,
        StandardCharsets.UTF_8);
  }

  /** The requests the analytics server stand-in received. */
  static List<String> requests() {
    File file = new File(serverFolder, "requests.txt");
    try {
      // No file means no POST arrived yet, returned as an empty list; each line is one request
      // body.
      return file.exists() ? FileUtils.readLines(file, StandardCharsets.UTF_8) : new ArrayList<>();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    // Up to 200 polls 50 ms apart, about ten seconds; the final assert turns a timeout into a test
    // failure.
    for (int i = 0; (i < 200) && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  static JDialog showingDialog() {
    // Returns the first showing JDialog among every window in the JVM, or null.
    for (Window window : Window.getWindows()) {
      if ((window instanceof JDialog) && window.isShowing()) {
        return (JDialog) window;
      }
    }
    return null;
  }

  /** The first component of that type, and with that text for a button, in the container. */
  static <T extends Component> T find(Container container, Class<T> type, String text) {
    for (Component component : container.getComponents()) {
      // Depth-first, a match at this level before its children; text must be null unless T is a
      // button type, or the cast to AbstractButton fails.
      if (type.isInstance(component)
          && ((text == null) || text.equals(((AbstractButton) component).getText()))) {
        return type.cast(component);
      }
      if (component instanceof Container) {
        T found = find((Container) component, type, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
