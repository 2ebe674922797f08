/*
 * Builds the server URL once from the release flag, the analytics version, the tool and the tool
 * version. It loads a properties file either from that URL or from a file: URL in the analytics
 * folder, and both go through the same URLConnection path. An I/O failure is logged at debug level
 * and gives whatever was loaded, which is empty when the connection fails, so callers never get an
 * exception from loading.
 */
package com.st.library.analyticscore.initialization.configuration;

import com.st.library.analyticscore.AnalyticsContext;
import com.st.library.analyticscore.ToolID;
import com.st.library.rawvaluescontainer.FilesUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Reads the configuration that the settings server (the system property analytics.settingsURL) publishes
 * for an analytics version, tool and tool version, and the local configuration of the analytics folder.
 * A missing configuration is an empty one.
 */
public class ConfigurationRetriever {

    private static final Logger logger = LogManager.getLogger("ConfigurationRetriever");

    private final String serverConfigurationURL;

    public ConfigurationRetriever(boolean isReleaseVersion, int analyticsVersion, ToolID toolID, String toolVersion) {
        // With release true, version 2, tool STM32CUBEIDE and tool version 1.5.0, the base from
        // analytics.settingsURL is followed by /release/v2/STM32CUBEIDE_1.5.0.properties.
        serverConfigurationURL = System.getProperty("analytics.settingsURL", "https://settings.example/analytics")
                + "/" + (isReleaseVersion ? "release" : "test") + "/v" + analyticsVersion + "/" + toolID + "_"
                + toolVersion + ".properties";
    }

    public Properties getServerConfiguration() {
        return load(serverConfigurationURL);
    }

    public Properties getLocalConfiguration() {
        // The local file is passed as a file: URL so the same loader serves both sources, and
        // createStmcubeFolder also makes the folder when it is missing.
        return load(new File(FilesUtils.createStmcubeFolder(), "analyticsConfiguration.properties").toURI().toString());
    }

    private static Properties load(String url) {
        Properties configuration = new Properties();
        try {
            URLConnection connection = new URL(url).openConnection();
            // The timeouts are read from AnalyticsContext on every load, and they apply to the
            // local file URL as well.
            connection.setConnectTimeout(AnalyticsContext.getConnectTimeout());
            connection.setReadTimeout(AnalyticsContext.getReadTimeout());
            try (InputStream in = connection.getInputStream()) {
                configuration.load(in);
            }
        } catch (IOException e) {
            logger.debug("No configuration at " + url + ": " + e);
        }
        // Logs the URL and its content at trace level even when nothing was loaded.
        logger.trace(url + " " + configuration);
        return configuration;
    }
}
