/*
 * Forwards each static call to one Analytics proxy, made once when the class loads, so all callers
 * in the program share one AnalyticsContext. The proxy's AbortIfNullHandler wraps that context,
 * which starts in the test-server Adobe format. Only getActivationState adds logic of its own: it
 * turns a null result into DISABLED.
 */
package com.st.library.analyticscore;

import com.st.library.dynamicproxy.AbortIfNullHandler;
import com.st.library.layout.DataFormat;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;

/**
 * The entry of the analytics service: each method calls the same method of {@link Analytics}
 * on the one {@link AnalyticsContext}, through a proxy that skips the calls made before it is initialized.
 */
public final class AnalyticsAPI {

    /**
     * Made at class load and never replaced, so initialize and every later call reach the same
     * context.
     */
    private static final Analytics analytics = (Analytics) Proxy.newProxyInstance(Analytics.class.getClassLoader(),
            new Class<?>[] {Analytics.class}, new AbortIfNullHandler(new AnalyticsContext(DataFormat.TEST_SERVER_ADOBE)));

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private AnalyticsAPI() {
    }

    public static void initialize(ToolID toolID, String toolVersion, boolean isReleaseVersion, File toolSpecificationFile) {
        analytics.initialize(toolID, toolVersion, isReleaseVersion, toolSpecificationFile);
    }

    /**
     * For a tool running inside a host tool; the host's name and version are passed on with the
     * tool's own.
     */
    public static void initialize(ToolID toolID, String toolVersion, boolean isReleaseVersion, String hostName,
                                  String hostVersion, File toolSpecificationFile) {
        analytics.initialize(toolID, toolVersion, isReleaseVersion, hostName, hostVersion, toolSpecificationFile);
    }

    /**
     * @return the state of the service, DISABLED while it is not initialized
     */
    public static AnalyticsState getActivationState() {
        AnalyticsState state = analytics.getActivationState();
        // Callers such as RequestController and the preferences panel compare the result with
        // ENABLED, so mapping null to DISABLED keeps them from treating an unset state as enabled.
        return (state == null) ? AnalyticsState.DISABLED : state;
    }

    public static boolean publishLicense(String eventName, List<String> licenses, String releaseNumber) {
        return analytics.publishLicense(eventName, licenses, releaseNumber);
    }

    public static void registerEvent(String eventName) {
        analytics.registerEvent(eventName);
    }

    public static void registerFile(File toolCommonDataFile) {
        analytics.registerFile(toolCommonDataFile);
    }

    public static void addAll(String variableName, Collection<String> values) {
        analytics.addAll(variableName, values);
    }

    public static void registerProject(File projectFile) {
        analytics.registerProject(projectFile);
    }

    public static void registerProp(String prop, Collection<String> values) {
        analytics.registerProp(prop, values);
    }

    public static void registerData(String variableName, String value) {
        analytics.registerData(variableName, value);
    }

    /**
     * Unlike trackAnalyticsData, this sends all stored data at once, whether or not they are due.
     */
    public static void flushAnalyticsData() {
        analytics.flushAnalyticsData();
    }

    public static int getPropSize(String variableName) {
        return analytics.getPropSize(variableName);
    }

    public static void checkAnalyticsUpdater() {
        analytics.checkAnalyticsUpdater();
    }

    public static void save() {
        analytics.save();
    }

    public static void trackAnalyticsData() {
        analytics.trackAnalyticsData();
    }

    public static String getProjectID(File projectFile, String mcuName) {
        return analytics.getProjectID(projectFile, mcuName);
    }

    public static String getProjectIdDate(File projectFile, String mcuName) {
        return analytics.getProjectIdDate(projectFile, mcuName);
    }

    public static void enable() {
        analytics.enable();
    }

    /**
     * While the state is not ENABLED, RequestController deletes the stored data files without
     * reading them, so data saved before disabling are never sent.
     */
    public static void disable() {
        analytics.disable();
    }
}
