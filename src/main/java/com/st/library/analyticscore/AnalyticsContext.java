/*
 * Collects analytics values for one tool, turns them into reports and sends or logs them according
 * to the current DataFormat. A caller constructs it with a format, then calls one of the
 * initialize overloads. Initialize probes the network, picks Production or TestServer from the
 * release flag, and builds the parser, request controller, user profile, layout and publisher that
 * the other methods share. Values go into the shared DataHolder through registerData and its
 * wrappers, and save enriches and stores them. trackAnalyticsData or flushAnalyticsData then hand
 * the batches returned by the RequestController to publishAll, which renders each one through the
 * layout and passes it to the publisher.
 */
package com.st.library.analyticscore;

import com.st.library.analyticscore.initialization.DataLayoutFactory;
import com.st.library.analyticscore.initialization.PublisherFactory;
import com.st.library.analyticscore.initialization.ToolParserFactory;
import com.st.library.analyticscore.initialization.UserProfileFactory;
import com.st.library.analyticscore.initialization.UserSpecificationFactory;
import com.st.library.analyticscore.initialization.configuration.ConfigurationParser;
import com.st.library.analyticscore.initialization.configuration.ConfigurationRetriever;
import com.st.library.analyticscore.initialization.configuration.ValidationMode;
import com.st.library.dynamicproxy.AbortIfNull;
import com.st.library.layout.DataFormat;
import com.st.library.layout.IDataLayout;
import com.st.library.parser.ToolValuesFileParser;
import com.st.library.publisher.IPublisher;
import com.st.library.publisher.LogPublisher;
import com.st.library.publisher.SafeAdobePublisher;
import com.st.library.rawvaluescontainer.DataHolder;
import com.st.library.rawvaluescontainer.FilesUtils;
import com.st.library.rawvaluescontainer.RawDataHolder;
import com.st.library.rawvaluescontainer.UserProfile;
import com.st.library.recent.ProjectIdentifier;
import com.st.library.requestcontroller.LocalSettings;
import com.st.library.requestcontroller.RequestController;
import com.st.library.requestcontroller.TimeThreshold;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The AnalyticsContext is used to manage the Analytics for a specific service.
 *
 * It is used to provide:
 * - an easy way to keep track of the information gathered in the different component of the service
 * - a way to send to the server the information
 *
 */
public class AnalyticsContext implements Analytics {

    /**
     * Sent as CubeAnalyticsAPI_version in every record and passed to each ConfigurationRetriever
     * that is built.
     */
    private static final int ANALYTICS_VERSION = 3;
    /**
     * These system properties are read once when the class loads and are added to records by
     * addInitialUserSystemInformation and publishLicense.
     */
    private static final String SYSTEM_JAVA_VERSION = System.getProperty("java.version");
    public static final String SYSTEM_OS_NAME = System.getProperty("os.name");
    private static final String SYSTEM_OS_VERSION = System.getProperty("os.version");
    private static final String SYSTEM_OS_LOCALE = System.getProperty("user.language");
    /**
     * Only its last path component is inspected, by getUserHomeSpecialCharUsage.
     */
    public static final String SYSTEM_USER_HOME = System.getProperty("user.home");
    /**
     * Static, so one value is shared by every instance; it stays 5000 until setConnectTimeout
     * changes it, and the same holds for readTimeout.
     */
    private static int connectTimeout = 5000;
    private static int readTimeout = 5000;

    /**
     * Static accessor, so code without an instance can read the value set through any instance.
     */
    public static int getConnectTimeout() {
        return connectTimeout;
    }

    public static int getReadTimeout() {
        return readTimeout;
    }

    public LocalSettings getLocalSettings() {
    	return localSettings;
    }

    /**
     * Null until initialize runs, because isSTUser is assigned only there.
     */
    public Boolean getIsSTUser() {
        return isSTUser;
    }

    /**
     * Becomes true only through the six-argument initialize, when both host values are non-empty.
     */
    public boolean isHosted() {
        return isHosted;
    }


    @Override
    public void setConnectTimeout(int connectTimeout) {
        // Although this is an instance method, it writes the static field, so the new value
        // applies to every instance.
        AnalyticsContext.connectTimeout = connectTimeout;
    }

    @Override
    public void setReadTimeout(int readTimeout) {
        // Same as setConnectTimeout: the write goes to the shared static field.
        AnalyticsContext.readTimeout = readTimeout;
    }

    private static final Logger logger = LogManager.getLogger("AnalyticsContext");

    @AbortIfNull
    private DataHolder dataHolder;
    @AbortIfNull
    private Map<String, DataVariable> userSpec; // Depends only on the toolID
    @AbortIfNull
    private ToolValuesFileParser toolValuesFileParser;
    @AbortIfNull
    private UserProfile user; // Dependency to a single user
    @AbortIfNull
    private IDataLayout dataLayout; // Depends on the DataFormat
    @AbortIfNull
    private RequestController requestController;
    @AbortIfNull
    private LocalSettings localSettings;
    @AbortIfNull
    private IPublisher publisher; // Depends on the DataFormat
    @AbortIfNull
    private DataFormat format; // Depends on the development/production mode
    @AbortIfNull
    private ToolID toolID;
    @AbortIfNull
    private String toolVersion;
    /**
     * Rebuilt on every data format change, so it matches the release or test choice of the current
     * format.
     */
    private ConfigurationParser configurationParser;
    /**
     * Boxed so it can be null before initialize; String.valueOf then yields "null" in the ST_User
     * field.
     */
    private Boolean isSTUser; // is used internally (not extracted from the user profile)

    /**
     * When true, checkAnalyticsUpdater and getActivationState use host-based keys, and enable and
     * disable do nothing.
     */
    private boolean isHosted;
    private String hostName = "";
    private String hostVersion = "";
    /**
     * Host name probed by canRunInFullMode to decide isSTUser.
     */
    private static final String ST_INTRANET_UPDATER_SERVER = "updater.intranet.example";

    public String getHostName() {
        return hostName;
    }

    public String getHostVersion() {
        return hostVersion;
    }

    /**
     * Creates the AnalyticsContext with the given format.
     *
     * @param format the DataFormat to be used.
     */
    public AnalyticsContext(DataFormat format) {
        // This is only the starting format; initialize replaces it through setValidationMode.
        this.format = format;
        FilesUtils.createStmcubeFolder();
        logger.trace("End of constructor with initial DataFormat: " + this.format);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(ToolID toolID, String toolVersion, boolean isReleaseVersion, String hostName, String hostVersion,
                           File toolSpecificationFile) {
        // Delegates first because the four-argument overload ends by resetting isHosted to false,
        // so the host fields must be set afterwards to survive.
        initialize(toolID, toolVersion, isReleaseVersion, toolSpecificationFile);
        // Both values must be non-null and non-empty; otherwise the context stays standalone with
        // empty host strings.
        if ((hostName != null) && (hostVersion != null) && !hostName.isEmpty() && !hostVersion.isEmpty()) {
            isHosted = true;
            this.hostName = hostName;
            this.hostVersion = hostVersion;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(ToolID toolID, String toolVersion, boolean isReleaseVersion,
                           File toolSpecificationFile) {
        // Returns before building any component, so the fields guarded by AbortIfNull stay null.
        if ((toolID == null) || (toolVersion == null)) {
            logger.error("null pointer argument in initialization");
            return;
        }

        // Both probes run on every initialize; canRunInFullMode may wait for a name lookup plus up
        // to 1000 for reachability, so this call can block.
        boolean canRunFullMode = canRunInFullMode();

        // isSTUser becomes true if either the intranet probe or the host name check succeeds.
        boolean checkUser = checkSTUser();

        logger.trace("canRunFullMode ==> " + canRunFullMode);
        logger.trace("checkUser ==> " + checkUser);

        // check for st user
        isSTUser = (canRunFullMode || checkUser);

        logger.trace("Is a ST User: ==> " + isSTUser);

        // Release builds use Production and others TestServer; either call rebuilds the layout,
        // publisher and configuration parser from the new format.
        if (isReleaseVersion) {
            setValidationMode(ValidationMode.Production);
            logger.trace("set to: " + ValidationMode.Production);
        } else {
            setValidationMode(ValidationMode.TestServer);
            logger.trace("set to: " + ValidationMode.TestServer);
        }

        // The tool identity is stored in FilesUtils before the components below are created.
        FilesUtils.setToolId(toolID);
        FilesUtils.setToolVersion(toolVersion);

        this.toolID = toolID;
        this.toolVersion = toolVersion;
        // Layout and publisher are built again here from format, the same way setValidationMode
        // built them a few lines earlier.
        userSpec = new UserSpecificationFactory(toolID).getSpecification();
        toolValuesFileParser = new ToolParserFactory(toolID, toolSpecificationFile).getToolParser();
        requestController = new RequestController(toolID, toolVersion);
        user = new UserProfileFactory().getUserProfile();
        dataLayout = new DataLayoutFactory(format).getDataLayout();
        publisher = new PublisherFactory(format).getPublisher();

        // The static DataHolder setup with the user specification is called before the shared
        // instance is created.
        DataHolder.initialize(userSpec, toolID, toolVersion);
        dataHolder = new DataHolder();

        localSettings = new LocalSettings();

        // The configuration parser is recreated here, now that toolID and toolVersion are
        // assigned.
        ConfigurationRetriever confRetriever = new ConfigurationRetriever(isReleaseVersion, ANALYTICS_VERSION, toolID, toolVersion);

        configurationParser = new ConfigurationParser(confRetriever);
        // For tool version "0.01_test", in any letter case, the local configuration is applied at
        // once instead of through checkAnalyticsUpdater.
        if ("0.01_test".equalsIgnoreCase(toolVersion)) { // apply always the local configuration
            configurationParser.applyLocalConfiguration(this);
        }
        isHosted = false;
        logger.trace("init done for: " + toolID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataFormat getValidationMode() {
        // Returns the DataFormat, not a ValidationMode; getValidationModeValue performs the
        // mapping back.
        return format;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValidationMode(ValidationMode validationMode) {
        // Each call rebuilds the layout, publisher and configuration parser, even when the mode is
        // unchanged.
        updateDataFormat(getDataFormat(validationMode));
    }

    /**
     * Any ValidationMode without its own case falls back to TEST_SERVER_ADOBE, the same result as
     * TestServer.
     */
    private DataFormat getDataFormat(ValidationMode validationMode) {
        switch (validationMode) {
            case LogFile:
                return DataFormat.LOG_FILE_ADOBE;
            case TestServer:
                return DataFormat.TEST_SERVER_ADOBE;
            case TestServerAndLogFile:
                return DataFormat.TEST_SERVER_AND_LOG_ADOBE;
            case Production:
                return DataFormat.PRODUCTION_ADOBE;
            case ProductionLogFile:
                return DataFormat.PRODUCTION_LOG;
            case ProductionAndLogFile:
                return DataFormat.PRODUCTION_AND_LOG_ADOBE;
            default:
                return DataFormat.TEST_SERVER_ADOBE;
        }
    }

    /**
     * Inverse of getDataFormat: it gives the ordinal of the ValidationMode that produces the
     * current format, e.g. PRODUCTION_LOG gives ProductionLogFile's ordinal, and unlisted formats
     * give TestServer's ordinal; the number is sent as ValidationMode.
     */
    private int getValidationModeValue() {
        switch (format) {
            case LOG_FILE_ADOBE:
                return ValidationMode.LogFile.ordinal();
            case TEST_SERVER_ADOBE:
                return ValidationMode.TestServer.ordinal();
            case TEST_SERVER_AND_LOG_ADOBE:
                return ValidationMode.TestServerAndLogFile.ordinal();
            case PRODUCTION_ADOBE:
                return ValidationMode.Production.ordinal();
            case PRODUCTION_LOG:
                return ValidationMode.ProductionLogFile.ordinal();
            case PRODUCTION_AND_LOG_ADOBE:
                return ValidationMode.ProductionAndLogFile.ordinal();
            default:
                return ValidationMode.TestServer.ordinal();
        }
    }

    private void updateDataFormat(DataFormat dataFormat) {
        format = dataFormat;
        logger.trace("Updated DataFormat: " + format);
        dataLayout = new DataLayoutFactory(format).getDataLayout();
        publisher = new PublisherFactory(format).getPublisher();

        // Only the three production formats count as release; for example
        // TEST_SERVER_AND_LOG_ADOBE passes false to the retriever.
        boolean isReleaseVersion = (format == DataFormat.PRODUCTION_ADOBE ||
                format == DataFormat.PRODUCTION_LOG ||
                format == DataFormat.PRODUCTION_AND_LOG_ADOBE);
        ConfigurationRetriever confRetriever = new ConfigurationRetriever(isReleaseVersion, ANALYTICS_VERSION, toolID, toolVersion);
        configurationParser = new ConfigurationParser(confRetriever);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkAnalyticsUpdater() {
        // Stays null when no preferences node is available, which later counts as not enabled.
        String isEnable = null;

        Preferences preferences = Preferences.userNodeForPackage(AnalyticsContext.class);

        if (preferences != null) {
            String key;
            // The hosted key joins host name and version, e.g. host "H" and version "1.0" give
            // "isEnableH1.0"; the standalone key uses the tool enum name plus the tool version.
            if (isHosted) {
                key = "isEnable" + hostName + hostVersion;
            } else {
                key = "isEnable" + toolID.name() + toolVersion;
                // Read only for trace logging; it does not affect the outcome.
                String doNotAskMeAgain = preferences.get("DO_NOT_ASK_ME_AGAIN" + toolID.name() + toolVersion, "");
                logger.trace(" x " + doNotAskMeAgain + " x ");
            }

            logger.trace("KEY to check: " + key);

            isEnable = preferences.get(key, "");
            logger.trace(isEnable);
        }

        // Exact, case-sensitive match; a missing key yields "" and skips the configuration step.
        if ("ENABLED".equals(isEnable)) {

            logger.trace(toolID + " " + toolVersion);

            // The server configuration is applied first, and for isSTUser the local configuration
            // is applied after it.
            configurationParser.applyServerConfiguration(this);
            // so if st user apply local setting
            if (getIsSTUser()) {
                configurationParser.applyLocalConfiguration(this);
            }

        } else {
            logger.debug("ANALYTICS SERVICE NOT ENABLED: no need to check settings on server!!! * " + isEnable + " * ");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addAll(String variableName, Collection<String> values) {
        // Each value becomes a separate registerData call under the same name, in the collection's
        // iteration order; an empty collection adds nothing.
        for (String value : values)
            registerData(variableName, value);

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void registerProp(String prop, Collection<String> values) {
        // Behaves exactly like addAll: one registerData call per value under prop.
        for (String value : values) {
            registerData(prop, value);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerData(String variableName, String value) {
        // Every registration path ends here, writing into the shared holder that save, the publish
        // paths and clear all use.
        dataHolder.add(variableName, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPropSize(String variableName) {
        // Sums each value's length plus one, as if the values were joined with a one-character
        // separator; e.g. "ab" and "cde" give 3 + 4 = 7, and no values give 0.
        int size = 0;
        List<String> values = dataHolder.get(variableName);
        logger.trace("***" + values + "***");
        for (String value : values) {
            size += (value.length() + 1);
        }
        logger.trace(size);
        return size;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerEvent(String eventName) {
        // Events are stored as values of the "event" variable, the same key save logs.
        registerData("event", eventName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerProject(File projectFile) {
        // Done only if the file have been selected (no null call)
        if (projectFile != null) {
            // The absolute path is stored, so relative and absolute references to the same file
            // give the same project name.
            dataHolder.setProjectName(projectFile.getAbsolutePath());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unRegisterProject() {
        // Resets to the fixed name "Unnamed" rather than to null.
        dataHolder.setProjectName("Unnamed");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getProjectID(File projectFile, String mcuName) {
        logger.trace("projectFile: " + projectFile);
        logger.trace("mcuName: " + mcuName);
        String projectID;
        // Any missing input (null file, or null or empty MCU name) yields an empty string instead
        // of an identifier.
        if ((projectFile != null) && (mcuName != null) && !mcuName.isEmpty()) {
            ProjectIdentifier projectIdentifier = new ProjectIdentifier(projectFile.getAbsolutePath(), mcuName);
            projectID = projectIdentifier.getProjectId();
        } else {
            projectID = "";
        }
        return projectID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getProjectIdDate(File projectFile, String mcuName) {
        logger.trace("projectFile: " + projectFile);
        logger.trace("mcuName: " + mcuName);
        String projectIdDate;
        // Same guard as getProjectID; the date comes from a separate ProjectIdentifier built from
        // the same path and MCU name.
        if ((projectFile != null) && (mcuName != null) && !mcuName.isEmpty()) {
            ProjectIdentifier projectIdentifier = new ProjectIdentifier(projectFile.getAbsolutePath(), mcuName);
            projectIdDate = projectIdentifier.getProjectIdDate();
        } else {
            projectIdDate = "";
        }
        return projectIdDate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerFile(File toolCommonDataFile) {
        // Does not save; parsed values wait in the holder until save or one of the publish paths
        // runs.
        registerFileWithoutSave(toolCommonDataFile);
    }

    /**
     * register the file content but does not automatically save
     *
     * @param toolCommonDataFile the given file
     */
    void registerFileWithoutSave(File toolCommonDataFile) {
        if (toolCommonDataFile == null)
            return;

        // Values read by the tool-specific parser are merged into the shared holder.
        DataHolder dataToAdd = toolValuesFileParser.parseToolValuesFile(toolCommonDataFile);
        dataHolder.add(dataToAdd);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void trackAnalyticsData() {
        // save first enriches and stores the pending values and clears the holder; only then does
        // the request controller return the batches to publish, possibly none.
        save();

        List<RawDataHolder> rawDataHolderList = requestController.notifyRequestController();
        publishAll(rawDataHolderList);

        // This final clear drops anything registered while publishing.
        dataHolder.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flushAnalyticsData() {
        logger.trace("Should be called on exit only (exceptions to the rule to be carefully handled)");
        // Same sequence as trackAnalyticsData, except that the controller is asked to flush
        // instead of being notified.
        save();

        List<RawDataHolder> rawDataHolderList = requestController.flushAnalyticsData();
        publishAll(rawDataHolderList);

        dataHolder.clear();
        // Only STM32CUBEMX looks for orphan self-update records; any exception there is only
        // traced, so the exit path goes on.
        if (toolID == ToolID.STM32CUBEMX) {
            try {
                flushOrphanSelfUpdates();
            } catch (Exception e) {
                logger.trace("Something wrong happened while trying to flush possible orphans requests!!!");
            }
        }
    }

    /**
     * Send a request when there are still preferences containing an info about an already downloaded selfUpdate:
     * in that case only an installFromCheckForUpdatesW request is sent
     */
    private void flushOrphanSelfUpdates() {
        // The guard amounts to at least two entries: index 0 is the tool version and index 1 the
        // downloaded self-update value.
        List<RawDataHolder> rawDataHolderList = new ArrayList<>();
        List<String> preferencesData = requestController.flushOrphanSelfUpdates();
        if ((!preferencesData.isEmpty()) && (preferencesData.size() > 1)) {
            //add usual data for any installFromCheckForUpdatesW request
            addInitialUserSystemInformation();
            // The record is built in the shared holder, captured with getRawDataHolder, published
            // and cleared, so it must not be mixed with other pending data.
            registerData("tool version", preferencesData.get(0));
            registerData("STM32CubeMX SelfUpdate downloaded", preferencesData.get(1));
            registerData("VisitorID_Date", "");
            registerEvent("installFromCheckForUpdatesW");
            // Two specific versions get a fixed ReleaseNumber; other versions send none.
            if ("5.6.0".equals(preferencesData.get(0)))
                registerData("ReleaseNumber", "5.6.0-RC6");
            if ("5.6.1".equals(preferencesData.get(0)))
                registerData("ReleaseNumber", "5.6.1-RC1");
            logger.trace(dataHolder);
            rawDataHolderList.add(dataHolder.getRawDataHolder());
            logger.trace(rawDataHolderList);
            publishAll(rawDataHolderList);
            //finally clear dataholder & record the update in the preferences
            dataHolder.clear();
            Preferences preferences = Preferences.userNodeForPackage(AnalyticsContext.class);
            // Written after publishing, under "selfUpdate" plus the tool enum name plus the
            // version, with the downloaded value as its value.
            preferences.put("selfUpdate" + toolID.name() + preferencesData.get(0), preferencesData.get(1));
        } else
            logger.trace("Nothing to do.");
    }

    /**
     * Send the given list of rawDataHolder to the related publishers
     *
     * @param rawDataHolderList list of raw data holder to send
     */
    private void publishAll(List<RawDataHolder> rawDataHolderList) {
        // Each batch is rendered and published separately, in list order.
        for (RawDataHolder rawDataHolder : rawDataHolderList) {
            logger.trace(rawDataHolder.toString());

            // candidates
            ToolID toolIDForPublication = getToolID();
            // Plugin data is rendered under the STM32CUBEMX id, but the toolID field is unchanged,
            // so the last call date below is still kept under the plugin id.
            if (toolIDForPublication == ToolID.STM32CUBEMX_PLUGIN) {
                toolIDForPublication = ToolID.STM32CUBEMX;
            }

            String candidateForPublication = dataLayout.generateReport(userSpec, rawDataHolder,
                    getUser(), toolIDForPublication);
            // An empty report is skipped: nothing is published and the last server call date is
            // not updated.
            if (candidateForPublication.isEmpty()) {
                logger.debug("Part of the request not published: empty!!!");
                continue;
            }

            publisher.publish(candidateForPublication);
            localSettings.updateLastServerCallDate(toolID, toolVersion);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean publishLicense(String eventName, List<String> licenses, String releaseNumber) {
        logger.trace("publishLicense");
        // This local holder shadows the field, so pending data in the shared holder is neither
        // sent nor cleared here.
        DataHolder dataHolder = new DataHolder();

        logger.trace(licenses);
        logger.trace(eventName);

        // add java version
        dataHolder.add("java version", SYSTEM_JAVA_VERSION);

        // add OS name
        dataHolder.add("os", SYSTEM_OS_NAME);

        // add OS version
        dataHolder.add("os version", SYSTEM_OS_VERSION);

        // add OS locale
        dataHolder.add("os locale", SYSTEM_OS_LOCALE);

        dataHolder.add("VisitorID", getUser().getId());
        dataHolder.add("VisitorID_Date", getUser().getIdDate());

        dataHolder.add("tool version", toolVersion);

        dataHolder.add("ST_User", String.valueOf(isSTUser));

        dataHolder.add("ReleaseNumber", releaseNumber);

        dataHolder.add("CubeAnalyticsAPI_version", Integer.toString(ANALYTICS_VERSION));
        dataHolder.add("ValidationMode", Integer.toString(getValidationModeValue()));

        // Add the screen resolution
        if (!GraphicsEnvironment.isHeadless()) {
            // Only with a display: a headless JVM omits both resolution fields, and sizes are cut
            // to int, e.g. 1920.0 by 1080.0 gives "1920x1080".
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            double height = screenSize.getHeight();
            double width = screenSize.getWidth();
            logger.trace(height + " " + width);
            dataHolder.add("DisplayResolution", String.valueOf((int) width) + "x" + String.valueOf((int) height));

            dataHolder.add("screen resolution dpi", String.valueOf(Toolkit.getDefaultToolkit().getScreenResolution()));
        }

        if (isHosted()) {
            dataHolder.add("ExecutionMode", "Plugin");
        } else {
            dataHolder.add("ExecutionMode", "Standalone");
        }

        // Every license becomes a value of the variable named by eventName.
        dataHolder.addAll(eventName, licenses);

        // Unlike publishAll, the plugin id is not mapped, and the report skips the request
        // controller and is sent at once.
        String report = dataLayout.generateReport(userSpec, dataHolder.getRawDataHolder(), getUser(), getToolID());
        logger.trace(getValidationMode());


        LogPublisher logPublisher = new LogPublisher();

        // Log-only formats write the report and return true without a network call; server formats
        // return the SafeAdobePublisher result for the current publisher's tracking URL; combined
        // formats send first and then log with that result; any other format returns false.
        switch (getValidationMode()) {
            case LOG_FILE_ADOBE:
            case PRODUCTION_LOG:
                logger.info("Accepted License(s) without sending the request: " + licenses);
                logPublisher.publish(report);
                return true;
            case TEST_SERVER_ADOBE:
            case PRODUCTION_ADOBE:
                return (new SafeAdobePublisher(publisher.getTrackingURL())).publish(report);
            case TEST_SERVER_AND_LOG_ADOBE:
            case PRODUCTION_AND_LOG_ADOBE:
                boolean resp = (new SafeAdobePublisher(publisher.getTrackingURL())).publish(report);
                logPublisher.publish(report, resp);
                return resp;
            default:
                return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReportFrequency(TimeThreshold timeThreshold) {
        // The reporting interval is held by the request controller, not by this class.
        requestController.setTimeThreshold(timeThreshold);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // Only the pending values are dropped; the components and settings stay as they are.
        dataHolder.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserProfile getUser() {
        return user;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ToolID getToolID() {
        return toolID;
    }

    /**
     * save the content of the current dataHolder into a persistent storage
     */
    @Override
    public void save() {
        // Failures are logged and not rethrown; in that case clear() is skipped and the holder
        // keeps its values.
        try {
            logger.trace(dataHolder.entrySet());
            logger.trace(dataHolder.get("event"));
            // System information is added only when something was registered, so an empty holder
            // never yields a record with system data alone.
            if (!dataHolder.isEmpty()) {
                addInitialUserSystemInformation();
                this.dataHolder.save();
                logger.trace("saved");
            } else {
                logger.trace("Empty dataHolder");
            }
            // Runs after both branches, so the holder is empty on every normal return.
            clear();
        } catch (NullPointerException e) {
            logger.error("NullPointerException caught while saving in the analytics library");
            logger.debug(e.getStackTrace());
        } catch (Exception e) {
            logger.error("Exception caught while saving in the analytics library");
            logger.debug(e.getStackTrace());
        }

    }

    /**
     * Writes through registerData into the shared holder, so callers clear it afterwards; used by
     * save and flushOrphanSelfUpdates.
     */
    private void addInitialUserSystemInformation() {
        // add java version
        registerData("java version", SYSTEM_JAVA_VERSION);

        // add OS name
        registerData("os", SYSTEM_OS_NAME);

        // add OS version
        registerData("os version", SYSTEM_OS_VERSION);

        // add OS locale
        registerData("os locale", SYSTEM_OS_LOCALE);

        registerData("VisitorID", getUser().getId());
        registerData("VisitorID_Date", getUser().getIdDate());

        registerData("CubeAnalyticsAPI_version", Integer.toString(ANALYTICS_VERSION));
        registerData("ValidationMode", Integer.toString(getValidationModeValue()));

        registerData("tool version", toolVersion);

        registerData("ST_User", String.valueOf(isSTUser));

        // Add info here for user home that might contain whitespace
        String userHomeSpecialCharUsage = getUserHomeSpecialCharUsage();
        // The field is omitted when the home folder name has neither a blank nor a special
        // character.
        if (userHomeSpecialCharUsage != null) {
            registerData("Cube_usernameFormat", userHomeSpecialCharUsage);
        }

        // Add the screen resolution
        if (!GraphicsEnvironment.isHeadless()) {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

            double height = screenSize.getHeight();
            double width = screenSize.getWidth();
            logger.trace(height + " " + width);
            registerData("DisplayResolution", String.valueOf((int) width) + "x" + String.valueOf((int) height));

            registerData("screen resolution dpi", String.valueOf(Toolkit.getDefaultToolkit().getScreenResolution()));
        }

        // if plugin or standalone mode
        checkExecutionModeNeeded();
    }

    /**
     * Only the toString names are used, as values of Cube_usernameFormat.
     */
    private enum UserHomeSpecialCharEnum {
        BLANK_CHAR_USAGE,
        SPECIAL_CHAR_USAGE,
        BLANK_AND_SPECIAL_CHAR_USAGE
    }

    /**
     * A blank in the last component of user.home sets one flag, and any character other than
     * letters, digits, space, underscore, dot or hyphen sets the other. E.g. "/home/my user" gives
     * BLANK_CHAR_USAGE, "/home/my user!" gives BLANK_AND_SPECIAL_CHAR_USAGE and "/home/user1"
     * gives null. An empty name, as for "/", fails the pattern and counts as special.
     */
    public static String getUserHomeSpecialCharUsage() {
        boolean isUserHomeIncludeBlankChar = false;
        boolean isUserHomeIncludeSpecialChar = false;
        String userHome = SYSTEM_USER_HOME;

        logger.trace(SYSTEM_USER_HOME);

        // FILE NAME SHOULD NOT CONTAIN ANY SPECIAL CHARACTER
        if (userHome != null) {
            if (new File(userHome).getName().contains(" ")) {
                isUserHomeIncludeBlankChar = true;
            }
        }

        if (userHome != null) {
            if (!new File(userHome).getName().matches("[ A-Za-z0-9_.-]+")) {
                isUserHomeIncludeSpecialChar = true;
            }
        }

        logger.trace(String.valueOf(isUserHomeIncludeBlankChar) + " " + String.valueOf(isUserHomeIncludeSpecialChar));

        if (isUserHomeIncludeBlankChar && isUserHomeIncludeSpecialChar) {
            return UserHomeSpecialCharEnum.BLANK_AND_SPECIAL_CHAR_USAGE.toString();
        } else {
            if (isUserHomeIncludeBlankChar) {
                return UserHomeSpecialCharEnum.BLANK_CHAR_USAGE.toString();
            } else {
                if (isUserHomeIncludeSpecialChar) {
                    return UserHomeSpecialCharEnum.SPECIAL_CHAR_USAGE.toString();
                }
            }
        }

        logger.trace("USER HOME FOUND WITHOUT SPECIAL CHARACTERS!");
        return null;
    }

    /**
     * Only the two CubeMX ids get ExecutionMode here, while publishLicense adds it for every tool.
     */
    private void checkExecutionModeNeeded() {
        ToolID toolIDForPublication = getToolID();

        if ((toolIDForPublication == ToolID.STM32CUBEMX_PLUGIN) || (toolIDForPublication == ToolID.STM32CUBEMX)) {
            if (isHosted()) {
                registerData("ExecutionMode", "Plugin");
            } else {
                registerData("ExecutionMode", "Standalone");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enable() {
        // In hosted mode the state cannot be changed from here, matching getActivationState, which
        // reads the host entry instead.
        if (isHosted) {
            logger.trace("ENABLE CANNOT BE DONE IN HOSTED MODE!!!");
        } else {
            logger.trace("Analytics service enabled in the User Preferences Menu");
            localSettings.setEnable(toolID, toolVersion, AnalyticsState.ENABLED);
            // The test version skips checkAnalyticsUpdater, which would apply server
            // configuration.
            if ("0.01_test".equalsIgnoreCase(toolVersion)) {
                logger.trace("No need to get settings while running tests");
            } else {
                checkAnalyticsUpdater();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void disable() {
        if (isHosted) {
            logger.trace("DISABLE CANNOT BE DONE IN HOSTED MODE!!!");
        } else {
            localSettings.setEnable(toolID, toolVersion, AnalyticsState.DISABLED);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AnalyticsState getActivationState() {
        // In hosted mode the state is read for STM32CUBEIDE at hostVersion; hostName plays no part
        // in the lookup.
        if (isHosted) {
            logger.trace("Check for state of: " + ToolID.STM32CUBEIDE + hostVersion);
            return localSettings.getState(ToolID.STM32CUBEIDE, hostVersion);
        }
        return localSettings.getState(toolID, toolVersion);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getToolVersion() {
        return toolVersion;
    }

    /**
     * Package-private access to the live shared holder, used directly rather than copied.
     */
    DataHolder getDataHolder() {
        return dataHolder;
    }

    private boolean checkSTUser() {
        boolean isSTUser = false;
        try {
            // True only when the canonical local host name, lowercased, contains the fixed domain
            // suffix; any lookup failure leaves it false.
            String hostname = InetAddress.getLocalHost().getCanonicalHostName();
            isSTUser = hostname.toLowerCase().contains(".corp.example");
        } catch (UnknownHostException e) {
            logger.trace("UnknownHostException: could not check the user is st or not!");
        } catch (Exception e) {
            logger.trace("could not check the user is st or not!"); // for safety
        }
        return isSTUser;
    }

    /**
     * Checks if the server-related features can be implemented.
     * First check on inet address for the ST intranet domain
     *
     * @return true if the tool can run, false otherwise
     */
    private boolean canRunInFullMode() {
        try {
            // Name lookup, then a reachability check with a 1000 timeout; any failure returns
            // false, so network errors never escape initialize.
            InetAddress inetAddress = InetAddress.getByName(ST_INTRANET_UPDATER_SERVER);
            if (!inetAddress.isReachable(1000))
                return false;
        } catch (UnknownHostException ex) {
            logger.trace("The ST intranet updater server is unknown: " + ST_INTRANET_UPDATER_SERVER);
            return false;
        } catch (IOException ex) {
            logger.trace("The ST intranet updater server is unreachable");
            return false;
        } catch (SecurityException ex) {
            logger.trace("SecurityException faced!!!");
            return false;
        }

        return true;
    }
}
