package com.st.library.analyticscore;

import com.st.library.analyticscore.initialization.configuration.ValidationMode;
import com.st.library.layout.DataFormat;
import com.st.library.rawvaluescontainer.UserProfile;
import com.st.library.requestcontroller.TimeThreshold;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * The analytics service of a tool: it gathers the data of the tool and sends them to the server.
 */
public interface Analytics {

    /**
     * Initializes the service for a tool.
     *
     * @param toolID                the tool
     * @param toolVersion           the version of the tool
     * @param isReleaseVersion      true for a release (production server), false for the test server
     * @param toolSpecificationFile the specification of the values read in the tool's files
     */
    void initialize(ToolID toolID, String toolVersion, boolean isReleaseVersion, File toolSpecificationFile);

    /**
     * Initializes the service for a tool hosted in another one, whose state applies.
     *
     * @param toolID                the tool
     * @param toolVersion           the version of the tool
     * @param isReleaseVersion      true for a release (production server), false for the test server
     * @param hostName              the name of the host tool
     * @param hostVersion           the version of the host tool
     * @param toolSpecificationFile the specification of the values read in the tool's files
     */
    void initialize(ToolID toolID, String toolVersion, boolean isReleaseVersion, String hostName, String hostVersion,
                    File toolSpecificationFile);

    /**
     * @param connectTimeout the connect timeout of the server calls, in milliseconds
     */
    void setConnectTimeout(int connectTimeout);

    /**
     * @param readTimeout the read timeout of the server calls, in milliseconds
     */
    void setReadTimeout(int readTimeout);

    /**
     * @return the format in which the data are published
     */
    DataFormat getValidationMode();

    /**
     * @param validationMode where the data are published: log file, test or production server
     */
    void setValidationMode(ValidationMode validationMode);

    /**
     * Applies the settings of the server when the service is enabled.
     */
    void checkAnalyticsUpdater();

    /**
     * Registers each value of the collection for the variable.
     *
     * @param variableName the variable
     * @param values       its values
     */
    void addAll(String variableName, Collection<String> values);

    /**
     * Registers each value of a property.
     *
     * @param prop   the property
     * @param values its values
     */
    void registerProp(String prop, Collection<String> values);

    /**
     * Registers a value of a variable.
     *
     * @param variableName the variable
     * @param value        the value
     */
    void registerData(String variableName, String value);

    /**
     * @param variableName the variable
     * @return the length of the registered values of the variable, each with its separator
     */
    int getPropSize(String variableName);

    /**
     * Registers a user action.
     *
     * @param eventName the action
     */
    void registerEvent(String eventName);

    /**
     * Sets the current project.
     *
     * @param projectFile the project file
     */
    void registerProject(File projectFile);

    /**
     * Forgets the current project.
     */
    void unRegisterProject();

    /**
     * @param projectFile the project file
     * @param mcuName     the MCU of the project
     * @return the anonymous identifier of the project, "" without MCU
     */
    String getProjectID(File projectFile, String mcuName);

    /**
     * @param projectFile the project file
     * @param mcuName     the MCU of the project
     * @return the date the project was first seen, "" without MCU
     */
    String getProjectIdDate(File projectFile, String mcuName);

    /**
     * Registers the values of a tool file, as its specification lists them.
     *
     * @param toolCommonDataFile the tool file
     */
    void registerFile(File toolCommonDataFile);

    /**
     * Saves the registered data and sends the stored data when they are due.
     */
    void trackAnalyticsData();

    /**
     * Saves the registered data and sends all the stored data.
     */
    void flushAnalyticsData();

    /**
     * Sends the accepted licenses at once.
     *
     * @param eventName     the kind of license
     * @param licenses      the licenses
     * @param releaseNumber the full version of the tool
     * @return true when the licenses are published
     */
    boolean publishLicense(String eventName, List<String> licenses, String releaseNumber);

    /**
     * @param timeThreshold the minimum time between two sendings of the stored data
     */
    void setReportFrequency(TimeThreshold timeThreshold);

    /**
     * Drops the registered data.
     */
    void clear();

    /**
     * @return the anonymous user
     */
    UserProfile getUser();

    /**
     * @return the tool
     */
    ToolID getToolID();

    /**
     * Saves the registered data, to be sent later.
     */
    void save();

    /**
     * Enables the service.
     */
    void enable();

    /**
     * Disables the service.
     */
    void disable();

    /**
     * @return whether the service is enabled
     */
    AnalyticsState getActivationState();

    /**
     * @return the version of the tool
     */
    String getToolVersion();
}
