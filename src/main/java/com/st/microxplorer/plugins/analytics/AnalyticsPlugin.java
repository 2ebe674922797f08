/*
 * Bridges the application and the analytics core. The constructor decides from the application
 * type and a skip variable whether analytics is allowed. When it is, the constructor registers for
 * save-project property changes, initializes the analytics API, starts a background settings check
 * and prepares the preferences node. Afterwards, getSpecificTask dispatches numeric task IDs to
 * register events, files, data, properties and licenses, or to flush and save collected data,
 * while propertyChange reacts to project saves. Fields such as iocPath, userExitDetected,
 * startFromSelectorToSend and mapForStartSelector carry state between calls, and exit() must come
 * before the save-data task for a project to be published on quit. getSpecificTask,
 * propertyChange, addToUserPreferences and exit do nothing beyond logging when isAllowed is false.
 */
package com.st.microxplorer.plugins.analytics;

import com.lowagie.text.Document;
import com.st.library.analyticscore.AnalyticsAPI;
import com.st.library.analyticscore.AnalyticsState;
import com.st.library.analyticscore.ToolID;
import com.st.microxplorer.maingui.About;
import com.st.microxplorer.maingui.MainPanel;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugin.IPluginMenuBar;
import com.st.microxplorer.plugin.IPluginRibbonBar;
import com.st.microxplorer.plugin.IPluginToolBar;
import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.userpreference.UserPreferences;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Analytics service plugin:
 * This class is the proxy between the GUI elements and the Analytics interface in core.
 * One important thing to handle: which execution mode is allowed to embed the Analytics service.
 */
public final class AnalyticsPlugin extends PluginView implements PropertyChangeListener {

  private final static Logger log = Logger.getLogger(AnalyticsPlugin.class.getName());
  /**
   * Pause between lookups of the updater plugin in getUpdaterPlugin; with MAX_RETRY_COUNT of 30,
   * the lookup can hold its thread for about 90 seconds (30 x 3000 ms) before giving up.
   */
  private static final int SLEEP_INTERVAL = 3000; // in milliseconds.
  /**
   * Pause after the updater returns status 2, which is logged as busy; 30 such retries add up to
   * 18 seconds of waiting.
   */
  private static final int WAIT_WHEN_BUSY = 600;
  /**
   * Shared cap for both the plugin lookup loop and the status polling loops, so a worst-case
   * standalone check can wait through both limits one after the other.
   */
  private static final int MAX_RETRY_COUNT = 30;

  //Indicate if the Analytics service is allowed in the current execution mode
  private boolean isAllowed = false;
  /**
   * Prefix of the per-tool, per-version preference key whose boolean value, when true, stops the
   * constructor from showing BlockingWindow.
   */
  private static final String DO_NOT_ASK_ME_AGAIN = "DO_NOT_ASK_ME_AGAIN";
  /**
   * Suffix that turns a license key into its pending slot, where accepted licenses accumulate
   * until publishing succeeds; the constructor empties two of these slots at startup.
   */
  private static final String TEMPORARY_SLOT = "TEMP";

  /**
   * Null whenever isAllowed is false, so every helper that reads it must only be reached on
   * allowed paths.
   */
  private final Preferences preferences;

  /**
   * Full version string sent as ReleaseNumber and with published licenses; when the full version
   * is absent, it falls back to the short version plus -UNDEFINED.
   */
  private String toolVersionComplete;

  /**
   * Previous input event; case 99 subtracts its timestamp from the new one to compute difference.
   */
  private InputEvent event = null;
  /**
   * Milliseconds between the last two input events, as set by case 99; case 0 records an event
   * only when this exceeds 900, so it starts at 1000 to let the first event through.
   */
  private long difference = 1000;

  /**
   * Time of the last accepted save event, used to drop saves that arrive within 2000 ms of it.
   */
  private Date lastSave = null;
  /**
   * Events recorded by case 0 since the last send; save() adds mcu and series only when this is
   * non-empty, and both send paths clear it.
   */
  private List<String> currentEvents = new ArrayList<>();

  /**
   * While true, propertyChange only stores the saved path and leaves publishing to case 2, which
   * resets the flag only when iocPath is non-empty.
   */
  private boolean userExitDetected = false; // True if the exit event called by the mainPanel is received
  /**
   * Path of the current project file, set by case 9 and by save events and emptied after an
   * exit-time publish; empty means no project is known.
   */
  private String iocPath = "";

  // The execution mode: Standalone or Plugin
  private String executionMode = "";
  /**
   * Start selector value waiting for a project load; case 9 moves it into mapForStartSelector
   * under the loaded path, and an OpenExampleWith cancel clears it.
   */
  private String startFromSelectorToSend = "";
  //Stores FromSelector values waiting to be associated to a project file
  // map<Key=Path, Value=Selector value>
  private Map<String, String> mapForStartSelector = new HashMap<>();

  /**
   * Decides whether analytics runs and, if so, performs one-time setup; the final field
   * preferences is assigned in both branches of the last if.
   */
  public AnalyticsPlugin() {
    // Stays OTHER_TOOL for every type that does not enable analytics.
    ToolID toolID = ToolID.OTHER_TOOL;
    log.trace("CONSTRUCTOR: applicationType: " + applicationType);

    // Only two application types enable analytics, each fixing the execution mode string and the
    // tool ID later passed to initialize; all other types, including unknown ones, disable it.
    switch (applicationType) {

      case STM32CUBEMX:
        log.trace("The Analytics service is allowed in this mode: " + applicationType);
        isAllowed = true;
        executionMode = "Standalone";
        toolID = ToolID.STM32CUBEMX;
        break;

      case CUBEIDEPLUGIN:
        log.trace("The Analytics service is now allowed in this mode: " + applicationType);
        isAllowed = true;
        executionMode = "Plugin";
        toolID = ToolID.STM32CUBEMX_PLUGIN;
        break;

      case ECLIPSEPLUGIN:
      case STANDALONEUPDATER:
      case STM8CUBEMX:
      case STANDALONEMCUFINDER:
        log.trace("The Analytics service is not allowed in this mode: " + applicationType);
        isAllowed = false;
        break;

      default:
        log.debug("Unexpected type discovered. The Analytics service is not allowed: " + applicationType);
        isAllowed = false;
    }

    // The environment variable takes precedence, and the system property is read only when the
    // variable is absent, so an environment value of false hides a property of true.
    String skipAnalytics = System.getenv("MX_ANALYTICS_SKIP");
    if (skipAnalytics == null) {
      skipAnalytics = System.getProperty("MX_ANALYTICS_SKIP");
    }
    if (skipAnalytics != null) {
      // The match ignores case, so TRUE or Yes also disable analytics; any other value, such as 1
      // or on, leaves the mode decision unchanged.
      if ("true".equalsIgnoreCase(skipAnalytics) || "yes".equalsIgnoreCase(skipAnalytics)) {
        log.trace("SKIP analytics variable set: analytics disabled");
        isAllowed = false;
      } else {
        log.trace("SKIP analytics variable not set: keep going");
      }
    } else {
        log.trace("SKIP analytics variable not set: keep going");
    }

    // The setup below runs only in allowed modes; otherwise preferences is set to null and no
    // listener is registered.
    if (isAllowed) {
      //register listener to MXSystem (EVENT_MXSYSTEM_SAVE_PROJECT)
      MxSystem.getMxSystem().addPropertyChangeListener(this);

      File iocSpec = null;
      try {
        // A failure to extract the spec leaves iocSpec null, and initialization continues with
        // that null value.
        iocSpec = getIocSpecFile();
      } catch (IOException e) {
        log.error("IocSpec.xml not found " + e);
      }

      String cubeVersion = MxSystem.getMxSystem().getMxCubeVersion();
      log.trace("cubeVersion: " + cubeVersion);

      log.trace("about version: " + About.getVersion());
      toolVersionComplete = About.getFullVersion();
      // With no full version, a short version V becomes V-UNDEFINED.
      if (toolVersionComplete == null || toolVersionComplete.isEmpty()) {
        toolVersionComplete = cubeVersion + "-UNDEFINED";
      }
      log.trace("cubeVersion (full one): " + toolVersionComplete);
      // A string containing -RC counts as a release only if it lacks -SNAPSHOT; the -UNDEFINED
      // fallback counts only if the short version itself contains -RC.
      boolean isReleaseVersion = (toolVersionComplete.contains("-RC")
          && !(toolVersionComplete.contains("-SNAPSHOT")));

      log.trace("isReleaseVersion: " + isReleaseVersion);

      // Only send this if running in Standalone mode!
      if (executionMode.equalsIgnoreCase("Standalone")) {
        // Standalone initialization passes no host details.
        AnalyticsAPI.initialize(toolID, cubeVersion, isReleaseVersion,
          iocSpec);
      } else {
        // Plugin mode needs both the host name and the host version; if either is null, initialize
        // is skipped, yet the rest of the setup below still runs.
        String hostName = MainPanel.getHostName();
        String hostVersion = MainPanel.getHostVersion();
        if ( (hostName != null) && (hostVersion !=  null) ){
          log.debug(hostName);
          log.debug(hostVersion);
          AnalyticsAPI.initialize(toolID, cubeVersion, isReleaseVersion,
              hostName, hostVersion, iocSpec);
        }
        else {
          if (hostName == null){
            log.debug("Host name is null!");
          }
          if (hostVersion == null){
            log.debug("Host version is null!");
          }
        }
      }

      // Starts a background thread and returns at once, so the preference setup below proceeds
      // without waiting for the updater.
      updateSettingsFromServerFile(executionMode.equalsIgnoreCase("Standalone"));
      // Fixed user-level node; the license keys and the do-not-ask flag read and written below all
      // live in it.
      preferences = Preferences.userRoot().node("/com/st/library/analyticscore");
      log.trace(preferences.absolutePath());

      if (executionMode.equalsIgnoreCase("Standalone")) {
        // The key joins the prefix, tool ID and short version, so a flag set for an earlier
        // version does not apply to a new one.
        final String doNotAskMeAgainKey = DO_NOT_ASK_ME_AGAIN + toolID + cubeVersion;
        final boolean isDoNotAskMeAgain = preferences.getBoolean(doNotAskMeAgainKey, false);
        // The window is queued on the Swing event thread only when analytics is not ENABLED and
        // the flag is unset.
        if ((!AnalyticsAPI.getActivationState().equals(AnalyticsState.ENABLED))
            && (!isDoNotAskMeAgain)) {
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              new BlockingWindow(preferences, doNotAskMeAgainKey).show();
            }
          });
        }
      }

      //log the licenses already stored
      String swLicenses = preferences.get("STM32CubeMXLicense", "");
      log.info("Accepted Software Licenses: " + swLicenses);
      String packLicenses = preferences.get("PackLicense", "");
      log.info("Accepted CMSIS Pack Licenses: " + packLicenses);
      String fwLicenses = preferences.get("STM32CubeFWLicense", "");
      log.info("Accepted Firmware Licenses: " + fwLicenses);

      // Empties the pending slots of the pack and firmware keys at startup, dropping entries left
      // from a previous run; the slot of the key used by case 5 is not reset here, and case 2
      // tries to publish whatever it holds.
      preferences.put("PackLicense" + TEMPORARY_SLOT, "");
      preferences.put("STM32CubeFWLicense" + TEMPORARY_SLOT, "");

    } else {
      // Disallowed mode: preferences stays null, and every reader of it is reached only from
      // allowed paths.
      preferences = null;
    }
  }

  /**
   * Appends one accepted license to the pending slot for licenseKey, then tries to publish the
   * whole pending set; for example, an empty slot plus L1 becomes ",L1", which parses to [L1].
   */
  private void handleLicense(String licenseKey, String taskParameter) {
    log.trace(Preferences.MAX_KEY_LENGTH + " " + Preferences.MAX_VALUE_LENGTH);

    String temporaryLocationKey = licenseKey + TEMPORARY_SLOT;
    log.trace(temporaryLocationKey);

    // The leading comma produced from an empty slot does no harm, because parseSerializedLicense
    // drops empty tokens.
    String toWrite = preferences.get(temporaryLocationKey, "") + "," + taskParameter;
    log.trace(toWrite);

    // Each failure is only logged; if put itself throws, the new license is not recorded in either
    // the pending or the accepted storage.
    try {
      preferences.put(temporaryLocationKey, toWrite);
      List<String> licenses = parseSerializedLicense(temporaryLocationKey);
      log.debug(licenses);
      trackLicenses(licenseKey, temporaryLocationKey, licenses);
    } catch (NullPointerException e) {
      log.error("key or value is null.");
    } catch (IllegalArgumentException e) {
      //value.length exceeds MAX_VALUE_LENGTH(8192 Chars)
      log.error("key.length() exceeds MAX_KEY_LENGTH or value.length exceeds MAX_VALUE_LENGTH.");
    } catch (IllegalStateException e) {
      log.error("this node (or an ancestor) has been removed with the removeNode() method.");
    }
  }

  /**
   * Splits the comma-separated pending slot into unique, non-empty names, losing order through the
   * HashSet; a missing key gives an empty list, and ",A,,B,A" gives A and B.
   */
  private List<String> parseSerializedLicense(String temporaryLocationKey) {
    String licenseString = preferences.get(temporaryLocationKey, null);
    if (licenseString == null) {
      return new ArrayList<>();
    }
    String[] parsed = licenseString.split(",");
    Set<String> result = new HashSet<>();
    for (String license : parsed) {
      if (!("".equals(license))) {
        result.add(license);
      }
    }

    return new ArrayList<>(result);
  }

  /**
   * Publishes pending licenses only when analytics is ENABLED, and moves them to permanent storage
   * only when publishing succeeds; otherwise they stay in the pending slot for a later attempt
   * such as case 2.
   */
  private void trackLicenses(String analyticsKey, String temporaryLocationKey, List<String> licenses) {
    // if not empty, it is a new one to push to analytics
    if (licenses.isEmpty()) {
      return;
    }
    log.debug(analyticsKey + " not empty: pushing to analytics");

    if (AnalyticsAPI.getActivationState().equals(AnalyticsState.ENABLED)) {
      boolean isSuccess = AnalyticsAPI.publishLicense(analyticsKey, licenses, toolVersionComplete);
      log.debug(analyticsKey + " pushed with result: " + isSuccess);
      if (isSuccess) {
        storeLicensesInPreferences(analyticsKey, temporaryLocationKey, licenses);
      }
    } else {
      log.info("Accepted License(s) without tracking enabled: " + licenses);
    }
  }

  /**
   * Merges licenses into the comma-separated value under analyticsKey, rereading it on each pass
   * so that earlier additions in the same loop are seen, then empties the pending slot.
   */
  private void storeLicensesInPreferences(String analyticsKey, String temporaryLocationKey,
      List<String> licenses) {
    //reaching this method means we have accepted the licenses
    log.info("Accepted License(s): " + licenses);

    for (String toStore : licenses) {
      String alreadyStored = preferences.get(analyticsKey, "");
      log.trace("Size of current storage for: " + analyticsKey + " ==> " + alreadyStored.length());
      // The presence test is a substring match on the whole stored string, so with AB stored, A is
      // also treated as present.
      if (alreadyStored.contains(toStore)) {
        log.trace(toStore + " already stored in the preferences!");
        continue;
      }
      String toWrite = alreadyStored + "," + toStore;
      // Strips the comma added when nothing was stored yet: empty plus A gives ",A", which is
      // written as "A".
      if (toWrite.startsWith(",")) {
        toWrite = toWrite.substring(1);
      }
      preferences.put(analyticsKey, toWrite);
    }

    //cleaning of the temporary preference key
    preferences.put(temporaryLocationKey, "");
  }

  /**
   * Dispatches on numeric task IDs and always returns null; unknown IDs are ignored, and
   * disallowed modes only log. Casts of taskParameter are unchecked, so callers must pass the type
   * each case expects.
   */
  @SuppressWarnings("unchecked")
  @Override
  public Object getSpecificTask(int taskId, Object taskParameter) {

    if (isAllowed) {
      switch (taskId) {

        // Registers an event only if the previous case 99 measured a gap above 900 ms; a rejected
        // event resets difference to 1000, so it blocks no further event unless another close case
        // 99 follows.
        case 0:
          //Case for mouse event tracking
          if (difference > 900) {
            // String.valueOf turns a null parameter into the text null instead of failing.
            String localEvent = String.valueOf(taskParameter);
            AnalyticsAPI.registerEvent(localEvent);
            //list of registered mouse actions
            currentEvents.add(localEvent);
            log.debug(localEvent);
          } else {
            log.debug(String.valueOf(taskParameter) + " KO");
            difference = 1000;
          }
          break;

        case 1:
          AnalyticsAPI.registerFile((File) taskParameter);
          break;

        case 2:
          //case for user exit event
          log.trace("SAVE DATA received (sent by FileManagerView, on a user exit)");

          // Pending licenses for the case 5 key are published first, through the same path
          // handleLicense uses but without adding a new entry.
          String locationKey = "STM32CubeMXLicense" + TEMPORARY_SLOT;
          List<String> licenses = parseSerializedLicense(locationKey);
          trackLicenses("STM32CubeMXLicense", locationKey, licenses);

          // A full project publish needs both a prior exit() and a known project path; otherwise
          // only non-project data is saved, and userExitDetected stays set.
          if ((userExitDetected) && (!iocPath.isEmpty())) {
            log.trace("Need to save the project data as well!");
            log.trace(iocPath);
            File toolValuesFile = new File(iocPath);
            AnalyticsAPI.registerFile(toolValuesFile);
            trackAnalyticsData();
            // Both fields are reset, so a later save-data request without a new exit only saves
            // non-project data.
            iocPath = "";
            userExitDetected = false;
          } else {
            log.trace("Just need to save the non-project data!");
            save();
          }
          break;

        case 3:
          trackAnalyticsData();
          break;

        case 4:
          // Expects a HashMap from type names to value lists, each list passed to addAll under its
          // key.
          HashMap<String, List<String>> map = (HashMap<String, List<String>>) taskParameter;
          log.debug(map);
          for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            String type = entry.getKey();
            List<String> collection = entry.getValue();
            AnalyticsAPI.addAll(type, collection);
          }
          break;

        // Cases 5, 6 and 7 differ only in the preference key passed to handleLicense.
        case 5:
          handleLicense("STM32CubeMXLicense", ((String) taskParameter));
          break;

        case 6:
          handleLicense("PackLicense", ((String) taskParameter));
          break;

        case 7:
          handleLicense("STM32CubeFWLicense", ((String) taskParameter));
          break;

        case 8:
          try {
            List<String> params = (List<String>) taskParameter;
            // Exactly two strings are required, name then value; other sizes are ignored without a
            // message, and cast or runtime errors inside are logged at debug level.
            if ((!params.isEmpty()) && (params.size() == 2)) {
              String varName = params.get(0);
              String value = params.get(1);
              log.trace("REGISTER DATA: " + varName + " " + value);
              userRegisterData(varName, value);
            }
          } catch (Exception e) {
            log.debug("Exception while executing the register data case: " + e.getMessage());
          }
          break;

        case 9:
          //this case is called when an IOC file has been loaded
          iocPath = (String) taskParameter;
          log.debug(iocPath);

          File project = new File(iocPath);
          AnalyticsAPI.registerProject(project);

          if (!startFromSelectorToSend.isEmpty()) {
            log.trace(startFromSelectorToSend + " :: " + iocPath);
            mapForStartSelector.put(iocPath, startFromSelectorToSend);
            log.trace("We have stored the FromSelector value in the map");
            startFromSelectorToSend = "";
            log.trace("Reset the value just stored");
          }
          break;

        case 10:
          // Flush the data in analytics
          flushData();
          break;

        case 11:
          // List: property name (String), list of values
          try {
            // Expects a two-element list holding a String name and a list of strings; other shapes
            // are skipped, or the resulting exception is caught and logged.
            List<Object> list = (List<Object>) taskParameter;
            if ((!list.isEmpty()) && (list.size() == 2)) {
              String propName = (String) list.get(0);
              List<String> values = (List<String>) list.get(1);
              log.debug("REGISTER_PROP: " + propName + " " + values);
              AnalyticsAPI.registerProp(propName, values);
            }
          } catch (Exception e) {
            log.debug("Exception while executing the register prop case: " + e.getMessage());
          }
          break;

        case 12:
          // Unlike cases 8 and 11, no try block wraps these casts, so a wrong type propagates to
          // the caller; a valid pair is registered and flushed at once.
          List<String> list = (List<String>) taskParameter;
          log.debug(list);
          if ((!list.isEmpty()) && (list.size() == 2)) {
            String downloadKind = list.get(0);
            String packName = list.get(1);
            log.trace(packName + " " + downloadKind);
            AnalyticsAPI.registerData(downloadKind, packName);
            flushData();
          }
          break;

        // Only records timing; events at 5000 ms and then 5400 ms set difference to 400, so the
        // next case 0 call logs KO.
        case 99:
          //tracking of mouse actions
          InputEvent inputEvent = (InputEvent) taskParameter;
          // Note: getWhen returns a long, which is the time (in milliseconds!)
          log.debug(inputEvent.getWhen());
          // With no earlier event there is no gap to measure, so 1000 is used, which is above the
          // 900 threshold.
          if (event != null) {
            difference = inputEvent.getWhen() - event.getWhen();
          } else {
            difference = 1000;
          }
          // Kept for the next comparison whatever the gap was.
          event = inputEvent;
          break;

        default:
          break;
      }
    } else {
      log.trace("Id: " + taskId + " taskParameter: " + taskParameter);
    }
    return null;
  }

  /**
   * Adds the execution mode and release number before each flush, so every flushed batch carries
   * them.
   */
  private void flushData() {
    addMandatoryData();
    AnalyticsAPI.flushAnalyticsData();
  }

  /**
   * Registers a name/value pair, then applies side effects that depend on the name.
   */
  private void userRegisterData(String varName, String value) {
    AnalyticsAPI.registerData(varName, value);

    if ("TutorialVideo_ID".equals(varName)) {
      int length = AnalyticsAPI.getPropSize(varName);
      log.trace(length);

      // When getPropSize reports more than 85 for TutorialVideo_ID, collected data is sent: saved
      // without a project when no path is known, otherwise published with the project, and then
      // flushed in both cases.
      if (length > 85) {
        if (iocPath.isEmpty()) {
          log.trace("no project");
          save();
        } else {
          log.trace("project opened");
          File toolValuesFile = new File(iocPath);
          AnalyticsAPI.registerFile(toolValuesFile);
          trackAnalyticsData();
        }
        // Flush the data in analytics
        flushData();
      }
    }
    // Only values containing start, in any case, are held for the next project load.
    if ("FromSelector".equals(varName) && (value.toLowerCase().contains("start"))) {
      startFromSelectorToSend = value;
      log.trace("START VALUE SET (to be sent after load project): " + startFromSelectorToSend);

      // These two values are also stored under NEW_PROJECT, which trackAnalyticsData uses when the
      // project path has no entry of its own.
      switch (value) {
        case "startFromMCU":
        case "startFromBoard":
          mapForStartSelector.put("NEW_PROJECT", startFromSelectorToSend);
          break;

        default:
          break;
      }
    }

    // Cancelling an example open discards the waiting start value so a later load does not pick it
    // up; an entry already placed under NEW_PROJECT remains.
    if ("OpenExampleWith".equals(varName) && (value.toLowerCase().contains("cancel"))) {
      startFromSelectorToSend = "";
      log.trace("START VALUE RESET (project not loaded)");
    }
  }

  /**
   * Handles only the save-project property from Mcu or MxSystem sources; during an exit it just
   * records the path, otherwise it debounces saves and publishes in the background.
   */
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    //Sent by Mcu or MXSystem
    if (isAllowed) {
      if (((evt.getSource() instanceof Mcu) || (evt.getSource() instanceof MxSystem))
        && (evt.getPropertyName().equals("EventMxSystemSaveProject"))) {
        if (userExitDetected) {
          log.trace("EVENT_MXSYSTEM_SAVE_PROJECT received "
            + "but action to be handled by the SAVE DATA (user exit on-going)!");
          // A new value that is not a String empties iocPath, which makes case 2 skip the project
          // publish.
          try {
            iocPath = (String) evt.getNewValue();
            log.debug(iocPath);
          } catch (ClassCastException e) {
            iocPath = "";
          }
        } else {
          log.trace("EVENT_MXSYSTEM_SAVE_PROJECT received");

          // Reject a save event that follows the previous one too closely
          boolean canPublish = true;
          Date newSave = new Date();
          // The first save is always accepted, and later ones need 2000 ms since the last accepted
          // save; for example, accepted at 0, rejected at 1500, and accepted at 2100, measured
          // from 0.
          if (lastSave == null) {
            lastSave = newSave;
          } else {
            if ((newSave.getTime() - lastSave.getTime()) < 2000) {
              log.trace("Last save occurred too recently, this one rejected!");
              log.trace("lastSave: " + lastSave.toString());
              log.trace("newSave: " + newSave.toString());
              canPublish = false;
            } else {
              lastSave = newSave;
            }
          }
          if (canPublish) {
            // iocPath is read later by the thread that updateSettingsThenPublishData starts; it is
            // not captured here.
            iocPath = (String) evt.getNewValue();
            updateSettingsThenPublishData(executionMode.equalsIgnoreCase("Standalone"));
          }
        }
      }
    } else {
      log.trace("nothing handled in this mode (not allowed)");
    }
  }

  /**
   * Runs on a new thread so the caller is not blocked. In standalone mode it waits for the updater
   * plugin and polls its task 28 until status 10, then calls checkAnalyticsUpdater; in plugin mode
   * it calls checkAnalyticsUpdater directly.
   */
  private void updateSettingsFromServerFile (boolean standAlone) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        if (standAlone) {
          PluginView updaterPlugin = getUpdaterPlugin("updateSettingsFromServerFile");
          if (updaterPlugin == null) {
            log.debug("Couldn't get the updater plugin");
            return;
          }
          int retryCount = 0;
          // Status 2 waits 600 ms and retries, 9 stops, and 10 runs the check and stops; other
          // values retry immediately. After 30 retries the loop gives up without running the
          // check.
          while (retryCount < MAX_RETRY_COUNT) {
            int retStatus = (Integer) updaterPlugin.getSpecificTask(28, null);
            switch (retStatus) {
              case 2:
                log.debug("Updater is busy, retry again in a moment " + retryCount);
                try {
                  Thread.sleep(WAIT_WHEN_BUSY);
                } catch (InterruptedException e) {
                  log.debug("Exception: " + e.getMessage());
                }
                retryCount++;
                break;
              case 9:
                log.error("Error occurred proxy setting failed.");
                return;
              case 10:
                //TODO should also send the project here
                log.debug("Proxy Setting successfully applied");
                AnalyticsAPI.checkAnalyticsUpdater();
                return;
              default:
                log.error("Apply proxy Unexpected result (" + retStatus + ")");
                retryCount++;
            }
          }
          // Reached only by exhausting the retries, since every other way out returns, so this
          // condition always holds here.
          if (retryCount == MAX_RETRY_COUNT) {
            log.debug("MAX_RETRY_COUNT reached!!!");
          }
        } else {
          AnalyticsAPI.checkAnalyticsUpdater();
        }
      }
    };

    new Thread(runnable).start();
  }

  /**
   * Uses the same polling as updateSettingsFromServerFile, but on status 10, or in plugin mode, it
   * also registers the project file at iocPath and runs trackAnalyticsData.
   */
  private void updateSettingsThenPublishData(boolean standAlone) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        if (standAlone) {
          PluginView updaterPlugin = getUpdaterPlugin("updateSettingsThenPublishData");
          if (updaterPlugin == null) {
            log.debug("Couldn't get the updater plugin");
            return;
          }
          int retryCount = 0;
          while (retryCount < MAX_RETRY_COUNT) {
            int retStatus = (Integer) updaterPlugin.getSpecificTask(28, null);
            switch (retStatus) {
              case 2:
                log.debug("Updater is busy, retry again in a moment " + retryCount);
                try {
                  Thread.sleep(WAIT_WHEN_BUSY);
                } catch (InterruptedException e) {
                  log.debug("Exception: " + e.getMessage());
                }
                retryCount++;
                break;
              case 9:
                log.error("Error occurred proxy setting failed.");
                return;
              case 10:
                log.debug("Proxy Setting successfully applied");
                AnalyticsAPI.checkAnalyticsUpdater();

                // iocPath is read only when this thread reaches this point.
                File toolValuesFile = new File(iocPath);
                AnalyticsAPI.registerFile(toolValuesFile);
                trackAnalyticsData();
                return;
              default:
                log.error("Apply proxy Unexpected result (" + retStatus + ")");
                retryCount++;
            }
          }
          if (retryCount == MAX_RETRY_COUNT) {
            log.debug("MAX_RETRY_COUNT reached!!!");
          }
        } else {
          AnalyticsAPI.checkAnalyticsUpdater();
          File toolValuesFile = new File(iocPath);
          AnalyticsAPI.registerFile(toolValuesFile);
          trackAnalyticsData();
        }
      }
    };

    new Thread(runnable).start();
  }

  /**
   * Looks up the plugin named Updater up to 30 times, 3 seconds apart, holding the calling
   * background thread meanwhile; interrupts are ignored, and null is returned if the plugin never
   * appears.
   */
  private PluginView getUpdaterPlugin(String caller) {
    log.debug(caller + " calling getUpdaterPlugin");
    int retryCount = 0;
    while (retryCount < MAX_RETRY_COUNT) {
      PluginView updaterPlugin = PluginManage.getPlugin("Updater");
      if (updaterPlugin != null) {
        return updaterPlugin;
      }
      log.debug("Updater plugin not ready yet waiting... " + retryCount);
      try {
        Thread.sleep(SLEEP_INTERVAL);
      } catch (InterruptedException e ) {
        // ignored
      }

      retryCount++;
      if (retryCount == MAX_RETRY_COUNT) {
        log.debug("MAX_RETRY_COUNT reached!!!");
      }
    }
    return null;
  }

  /**
   * Copies the bundled iocSpec.xml resource into a temporary file that is deleted at JVM exit; a
   * failure to create or write the file surfaces as IOException, which the constructor logs.
   */
  private File getIocSpecFile() throws IOException {
    InputStream iocSpecStream = AnalyticsPlugin.class.getClassLoader().getResourceAsStream("iocSpec.xml");
    File iocSpec = File.createTempFile("iocSpec", ".xml");
    iocSpec.deleteOnExit();
    try (FileOutputStream out = new FileOutputStream(iocSpec)) {
      IOUtils.copy(iocSpecStream, out);
    }
    return iocSpec;
  }

  /**
   * Returns the UI component of the plugin, or null if the plugin has no UI component.
   */
  @Override
  public Component getUI() {
    return null;
  }

  /**
   * Inform if the plugin UI is displayed or not.
   */
  @Override
  public boolean isVisible() {
    return true;
  }

  /**
   * Resize UI.
   */
  @Override
  public void resize() {
    //Empty method
  }

  /**
   * Adds any content to the PDF document.
   */
  @Override
  public int generatePdfReport(Document document, int chapterNb) {
    // Adds no chapter, so the chapter number comes back unchanged.
    return chapterNb;
  }

  /**
   * Writes any content to the text report.
   */
  @Override
  public boolean generateTextReport(PrintWriter printWriter) {
    return true;
  }

  /**
   * Instructs the plugin viewer to go to the given error.
   */
  @Override
  public void skipToError(String error) {
    // Empty method
  }

  /**
   * Fill toolbar with plugin buttons if necessary.
   */
  @Override
  public void addToToolBar(IPluginToolBar toolBar) {
    // Empty method
  }

  /**
   * Fill menuBar with plugin buttons if necessary.
   */
  @Override
  public void addToMenuBar(IPluginMenuBar menu) {
    // Empty method
  }

  /**
   * Add output associated with the plugin to the JTabbedPane.
   */
  @Override
  public void addToOutputTab(JTabbedPane outputTab) {
    // Empty method
  }

  /**
   * Gets the name of this plugin.
   */
  @Override
  public String getName() {
    return "AnalyticsPlugin";
  }

  /**
   * Adds the analytics preference page only in allowed modes.
   */
  @Override
  public void addToUserPreferences(UserPreferences userPreferences) {
    if (isAllowed) {
      userPreferences.addToUserPreferencesView(new AnalyticsUserPreferences());
    } else {
      log.trace("user preferences not added (not allowed in this mode");
    }
  }

  /**
   * Function used when quitting the application.
   */
  @Override
  public void exit() {
    log.trace("Calling exit() in the plugin");

    // Only flags the exit; the publish itself happens when case 2 arrives later, and save events
    // received in between only update iocPath.
    if (isAllowed) {
      //To be sure that the SAVE DATA will handle all the data including the generated mouse actions
      userExitDetected = true;
    } else {
      log.trace("Simple exit (nothing saved)");
    }
  }

  @Override
  public void addToRibbonBar(IPluginRibbonBar ribbon) {
    // Empty method
  }

  @Override
  public void UpdateRibbonBar(String newCurrentRibbonLocation, String newMcuButtonLbl,
      String newProjectButtonLbl, String newConfigurationButtonLbl) {
    // Empty method
  }

  @Override
  public String getPathName() {
    return "";
  }

  @Override
  public String getViewName() {
    return "Updater";
  }

  /**
   * Builds and sends one project record: the start selector value for the current path, or failing
   * that the NEW_PROJECT one, then mandatory data and project ID fields derived from iocPath and
   * the current MCU name; it then clears currentEvents.
   */
  private void trackAnalyticsData() {
    log.trace("trackAnalyticsData");

    String valueFromSelector = getStartValueForPath(iocPath);
    if (!(valueFromSelector.isEmpty())) {
      log.trace(valueFromSelector);
      AnalyticsAPI.registerData("FromSelector", valueFromSelector);
    } else {
      valueFromSelector = getStartValueForPath("NEW_PROJECT");
      if (!(valueFromSelector.isEmpty())) {
        log.trace(valueFromSelector);
        AnalyticsAPI.registerData("FromSelector", valueFromSelector);
        // The NEW_PROJECT value is blanked after use, so it goes with at most one project record,
        // while per-path entries stay in the map.
        mapForStartSelector.put("NEW_PROJECT", "");
      }
    }
    addMandatoryData();

    File project = new File(iocPath);
    // Both the ID and its date come from the same file and MCU name; the File is built even when
    // iocPath is empty.
    String projectId = AnalyticsAPI.getProjectID(project, MxSystem.getMxMcu().getName());
    AnalyticsAPI.registerData("projectID", projectId);
    String projectIdDate = AnalyticsAPI.getProjectIdDate(project, MxSystem.getMxMcu().getName());
    AnalyticsAPI.registerData("projectID_Date", projectIdDate);

    // Send the data in analytics
    AnalyticsAPI.trackAnalyticsData();
    currentEvents.clear();
  }

  private void addMandatoryData() {
    AnalyticsAPI.registerData("ExecutionMode", executionMode);
    AnalyticsAPI.registerData("ReleaseNumber", toolVersionComplete);
  }

  /**
   * Sends non-project data; mcu and series are added only when case 0 recorded events since the
   * last send, while mandatory data and the save call happen every time.
   */
  private void save() {

    log.trace("save");
    log.trace(MxSystem.getMxMcu().getName() + " " + MxSystem.getMxMcu().getFamily());

    if (currentEvents.isEmpty()) {
      log.trace("nothing to save, events are empty");
    } else {
      log.trace("CURRENT EVENTS: " + currentEvents);
      AnalyticsAPI.registerData("mcu", MxSystem.getMxMcu().getName());
      AnalyticsAPI.registerData("series", MxSystem.getMxMcu().getFamily());
    }
    addMandatoryData();

    // Send the data in analytics
    AnalyticsAPI.save();
    currentEvents.clear();
  }

  /**
   * Scans entries for an exact key match and defaults to an empty string; an entry whose value was
   * blanked also returns empty, which callers treat as having no value.
   */
  private String getStartValueForPath(String iocPath) {
    log.trace("-----------------------------------------------------------------------");
    for (Map.Entry<String, String> entry : mapForStartSelector.entrySet()) {
      log.trace(entry.getKey() + " --- " + entry.getValue());

      if (entry.getKey().equals(iocPath)) {
        return entry.getValue();
      }
    }
    return "";
  }

  /**
   * Only logs a message and creates no plugin instance.
   */
  public static void main(String... args) {
    log.info("Welcome here!!! Have a nice and pleasant stay in our java code...");
  }

}
