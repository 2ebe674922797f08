/*
 * Drives AnalyticsPlugin through the tasks a host sends it, its consent dialog and its preferences
 * panel, then checks three results: the analytics state and context, the Java preferences under
 * the analyticscore node, and the POST bodies the loopback server wrote to requests.txt. Each test
 * starts from the clean profile HostTestBase sets up and loads a new instance with startPlugin or
 * startEnabled. It then calls getSpecificTask with task numbers and parameters as the host would.
 * Server settings take effect after start, so tests that depend on them poll with await instead of
 * checking at once.
 */
package com.st.microxplorer.plugins.analytics;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.st.library.analyticscore.AnalyticsAPI;
import com.st.library.analyticscore.AnalyticsContext;
import com.st.library.analyticscore.AnalyticsState;
import com.st.library.recent.ProjectIdentifier;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.userpreference.UserPreferences;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class AnalyticsPluginTest extends HostTestBase {

  /**
   * The name joins the application type and the default version 6.12.0;
   * serverSettingsSetTheValidationMode expects a line written here.
   */
  private static final File LOG_FILE = new File(STMCUBE, "analytics_STM32CUBEMX_6.12.0.log");

  @Test
  public void startInSTM32CubeMXAppliesTheReleaseSettings() throws Exception {
    // With -RC2 and no -SNAPSHOT the version counts as a release, so the settings are expected
    // from the release folder, not the test one.
    System.setProperty("mx.fullVersion", "6.12.0-RC2");
    serverConfiguration("release", "ReadTimeout=4001");
    startEnabled();
    // 4001 is published only here, so reaching it shows the release file was read.
    await(() -> AnalyticsContext.getReadTimeout() == 4001);
  }

  @Test
  public void consentWindowRefusesAcceptsAndIsNotAskedAgain() throws Exception {
    serverConfiguration("test", "ReadTimeout=4002");
    startPlugin();
    // The first start has no stored state, so a consent dialog is expected; await is used because
    // it need not be showing when startPlugin returns.
    await(() -> showingDialog() != null);
    click(find(showingDialog(), JButton.class, "Refuse"));
    await(() -> "DISABLED".equals(preferences().get(STATE_KEY, "")));

    // A refusal without ticking "Do not ask me again" leaves the question open, so the second
    // start is expected to ask again.
    startPlugin();
    await(() -> showingDialog() != null);
    JDialog dialog = showingDialog();
    click(find(dialog, JCheckBox.class, "Do not ask me again"));
    click(find(dialog, JButton.class, "Accept"));
    await(() -> AnalyticsAPI.getActivationState() == AnalyticsState.ENABLED);
    // Once accepted, the test settings apply, because mx.fullVersion is cleared and the version
    // reads 6.12.0-SNAPSHOT.
    await(() -> AnalyticsContext.getReadTimeout() == 4002);

    startPlugin();
    // An empty task run with invokeAndWait returns only after every event queued before it has
    // run, so a dialog queued by this start would be showing by the assertion.
    SwingUtilities.invokeAndWait(() -> { });
    assertNull(showingDialog());
    assertEquals(AnalyticsState.ENABLED, AnalyticsAPI.getActivationState());
  }

  @Test
  public void preferencesPanelShowsAndChangesTheState() throws Exception {
    AnalyticsPlugin plugin = startEnabled();
    UserPreferences userPreferences = new UserPreferences();
    plugin.addToUserPreferences(userPreferences);
    JCheckBox enabled = find(userPreferences, JCheckBox.class, null);
    assertTrue(enabled.isSelected());
    click(enabled);
    // The state is checked right after the click with no await, so the change must happen during
    // the click on the dispatch thread.
    assertEquals(AnalyticsState.DISABLED, AnalyticsAPI.getActivationState());
    click(enabled);
    assertEquals(AnalyticsState.ENABLED, AnalyticsAPI.getActivationState());
  }

  @Test
  public void uiActionsSavedOnExitAreSentAfterARestart() throws Exception {
    AnalyticsPlugin plugin = startEnabled();
    JButton source = new JButton();
    // The two clicks are stamped 10000 and 10900 ms, 900 ms apart; GenerateCode after the first is
    // expected in the report, TooSoon after the second is not.
    plugin.getSpecificTask(99, new MouseEvent(source, MouseEvent.MOUSE_CLICKED, 10000, 0, 0, 0, 1, false));
    plugin.getSpecificTask(0, "GenerateCode");
    plugin.getSpecificTask(99, new MouseEvent(source, MouseEvent.MOUSE_CLICKED, 10900, 0, 0, 0, 1, false));
    plugin.getSpecificTask(0, "TooSoon");
    // Exit followed by task 2 is the order the host's window close uses; the actions are expected
    // to be kept, not posted.
    plugin.exit();
    plugin.getSpecificTask(2, null);
    assertTrue(requests().isEmpty());

    // A new instance, as after a restart, is expected to post what the previous one kept once task
    // 3 runs.
    startEnabled().getSpecificTask(3, null);
    String report = String.join("", requests());
    assertThat(report, containsString("<prop1>GenerateCode</prop1><eVar1>"));
    assertThat(report, not(containsString("TooSoon")));
  }

  @Test
  public void extraDataJoinTheReportAndFromSelectorWaitsForTheProject() throws Exception {
    AnalyticsPlugin plugin = startEnabled();
    HashMap<String, List<String>> map = new HashMap<>();
    map.put("Pack Action", Arrays.asList("install", "remove"));
    // The key becomes the tag Pack_Action, with the space turned into an underscore, and the list
    // is joined with commas, as asserted below.
    plugin.getSpecificTask(4, map);
    // The ampersand is expected escaped as &amp; in the XML report.
    plugin.getSpecificTask(11, Arrays.asList("Board", Collections.singletonList("NUCLEO & more")));
    plugin.getSpecificTask(8, Arrays.asList("FromSelector", "startFromMCU"));
    // Nothing is posted yet: the FromSelector value is held back.
    assertTrue(requests().isEmpty());
    // String.format pads 1 to 86 digits, 85 zeros then 1; this call is expected to post a report
    // that also carries the earlier values.
    plugin.getSpecificTask(8, Arrays.asList("TutorialVideo_ID", String.format("%086d", 1)));
    String report = String.join("", requests());
    assertThat(report, containsString("<Pack_Action>install,remove</Pack_Action><Board>NUCLEO &amp; more</Board>"));
    assertThat(report, containsString("<eVar8>startFromMCU</eVar8>"));

    // Emptying the server folder clears requests.txt, so the next check sees only what was posted
    // after the project opens.
    FileUtils.cleanDirectory(serverFolder);
    // openProject sends task 9 with the .ioc path to every loaded plug-in; the held FromSelector
    // value is then expected to be reported again.
    MxSystem.getMxSystem().openProject(new File("example/MyProject.ioc"));
    plugin.getSpecificTask(3, null);
    plugin.getSpecificTask(10, null);
    assertThat(String.join("", requests()), containsString("<eVar8>startFromMCU</eVar8>"));
  }

  @Test
  public void openExampleCancelDropsTheWaitingFromSelector() throws Exception {
    AnalyticsPlugin plugin = startEnabled();
    plugin.getSpecificTask(8, Arrays.asList("FromSelector", "startFromExample"));
    // Cancelling OpenExampleWith is expected to drop the held startFromExample, so it is absent
    // even after a project opens.
    plugin.getSpecificTask(8, Arrays.asList("OpenExampleWith", "cancel"));
    plugin.getSpecificTask(10, null);
    FileUtils.cleanDirectory(serverFolder);
    MxSystem.getMxSystem().openProject(new File("example/MyProject.ioc"));
    plugin.getSpecificTask(3, null);
    plugin.getSpecificTask(10, null);
    assertThat(String.join("", requests()), not(containsString("FromSelector")));
  }

  @Test
  public void downloadsAreSentAtOnce() throws Exception {
    AnalyticsPlugin plugin = startEnabled();
    // Stamping the last server call now keeps stored data waiting, so a request seen at once shows
    // downloads skip that wait.
    preferences().putLong("lastServerCallSTM32CUBEMX6.12.0", System.currentTimeMillis());
    plugin.getSpecificTask(12, Arrays.asList("PackDownload", "STM32CubeF4"));
    assertThat(String.join("", requests()), containsString("<PackDownload>STM32CubeF4</PackDownload>"));
  }

  @Test
  public void licensesAreSentOnlyWhenEnabledAndThenStored() throws Exception {
    // Do-not-ask avoids the consent dialog while the state stays unset, so the plug-in starts not
    // enabled.
    preferences().putBoolean("DO_NOT_ASK_ME_AGAINSTM32CUBEMX6.12.0", true);
    AnalyticsPlugin plugin = startPlugin();
    plugin.getSpecificTask(5, "SLA0048");
    // The license is kept with a leading comma in the TEMP key, and nothing is posted while not
    // enabled.
    assertEquals(",SLA0048", preferences().get("STM32CubeMXLicenseTEMP", ""));
    assertTrue(requests().isEmpty());

    // Enabling through the preference key and then task 2 lets task 6 post the kept license.
    preferences().put(STATE_KEY, "ENABLED");
    plugin.getSpecificTask(2, null);
    plugin.getSpecificTask(6, "Pack1");
    assertThat(String.join("", requests()), containsString("<prop4>SLA0048</prop4>"));
    assertEquals("SLA0048", preferences().get("STM32CubeMXLicense", ""));
    // The default null makes this fail if the key were removed: the TEMP key must remain, emptied.
    assertEquals("", preferences().get("STM32CubeMXLicenseTEMP", null));
    assertEquals("Pack1", preferences().get("PackLicense", ""));
  }

  @Test
  public void serverSettingsSetTheValidationMode() throws Exception {
    serverConfiguration("test", "ValidationMode=TestServerAndLogFile\nReadTimeout=4009");
    AnalyticsPlugin plugin = startEnabled();
    // Waiting for 4009 ensures the validation mode from the same file is in force before task 10.
    await(() -> AnalyticsContext.getReadTimeout() == 4009);
    plugin.getSpecificTask(10, null);
    assertEquals(1, requests().size());
    // In this mode the report is both posted and logged with "sent: true".
    assertThat(FileUtils.readFileToString(LOG_FILE, StandardCharsets.UTF_8), containsString("sent: true <?xml"));
  }

  @Test
  public void testVersionAppliesTheLocalLogFileMode() throws Exception {
    // mx.version changes every versioned name: 0.01_test gives the state key
    // isEnableSTM32CUBEMX0.01_test and the log analytics_STM32CUBEMX_0.01_test.log.
    System.setProperty("mx.version", "0.01_test");
    // A local configuration in the profile folder sets LogFile mode, expected to log with "sent:
    // false" and post nothing.
    FileUtils.write(new File(STMCUBE, "analyticsConfiguration.properties"), "ValidationMode=LogFile",
        StandardCharsets.UTF_8);
    preferences().put("isEnableSTM32CUBEMX0.01_test", "ENABLED");
    startPlugin().getSpecificTask(10, null);
    assertTrue(requests().isEmpty());
    assertThat(FileUtils.readFileToString(new File(STMCUBE, "analytics_STM32CUBEMX_0.01_test.log"),
        StandardCharsets.UTF_8), containsString("sent: false <?xml"));
  }

  @Test
  public void storedDataWaitForTheThresholdAndAreDroppedWhenDisabled() throws Exception {
    AnalyticsPlugin plugin = startEnabled();
    preferences().putLong("lastServerCallSTM32CUBEMX6.12.0", System.currentTimeMillis());
    plugin.getSpecificTask(8, Arrays.asList("Board", "NUCLEO"));
    // The fresh call stamp makes task 3 hold the data, while task 10 is expected to post them
    // anyway.
    plugin.getSpecificTask(3, null);
    assertTrue(requests().isEmpty());
    plugin.getSpecificTask(10, null);
    assertThat(String.join("", requests()), containsString("<Board>NUCLEO</Board>"));

    FileUtils.cleanDirectory(serverFolder);
    // After disable, new data are expected neither posted nor kept; the data folder must exist, or
    // list() returns null and the length check throws.
    AnalyticsAPI.disable();
    plugin.getSpecificTask(8, Arrays.asList("Board", "NUCLEO"));
    plugin.getSpecificTask(10, null);
    assertTrue(requests().isEmpty());
    assertEquals(0, new File(STMCUBE, "data_STM32CUBEMX_6.12.0").list().length);
  }

  @Test
  public void downloadedSelfUpdateIsRecordedOnce() throws Exception {
    // A downloaded update stored before start is expected reported once over two task 10 calls,
    // then moved to the selfUpdate key.
    preferences().put("selfUpdateDownloadedSTM32CUBEMX6.12.0", "6.13.0");
    AnalyticsPlugin plugin = startEnabled();
    plugin.getSpecificTask(10, null);
    plugin.getSpecificTask(10, null);
    String report = String.join("", requests());
    assertThat(report, containsString("<prop1>installFromCheckForUpdatesW</prop1>"));
    // Equal first and last index means the action appears exactly once across all requests.
    assertEquals(report.indexOf("installFromCheckForUpdatesW"), report.lastIndexOf("installFromCheckForUpdatesW"));
    assertEquals("6.13.0", preferences().get("selfUpdateSTM32CUBEMX6.12.0", ""));
  }

  @Test
  public void projectIdentifierDependsOnTheFileAndTheMcu() {
    // The id must be stable for the same inputs and change when either the file or the MCU
    // changes.
    String id = new ProjectIdentifier("a.ioc", "STM32F407VGTx").getProjectId();
    assertEquals(id, new ProjectIdentifier("a.ioc", "STM32F407VGTx").getProjectId());
    assertNotEquals(id, new ProjectIdentifier("a.ioc", "STM32F401RETx").getProjectId());
    assertNotEquals(id, new ProjectIdentifier("b.ioc", "STM32F407VGTx").getProjectId());
  }

  @Test
  public void mainPrintsTheWelcomeLine() {
    StringWriter out = new StringWriter();
    // The appender collects the plug-in logger's output so the line main prints can be checked.
    Logger.getLogger(AnalyticsPlugin.class.getName()).addAppender(new WriterAppender(new SimpleLayout(), out));
    AnalyticsPlugin.main();
    assertThat(out.toString(), containsString("Welcome here!!!"));
  }

  private static void click(AbstractButton button) throws Exception {
    // invokeAndWait returns only after doClick and the button's listeners finish on the dispatch
    // thread, so the assertions after click see their effect.
    SwingUtilities.invokeAndWait(button::doClick);
  }
}
