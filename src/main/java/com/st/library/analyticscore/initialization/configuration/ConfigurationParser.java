/*
 * Takes a configuration from the retriever and pushes each key it knows into the Analytics object
 * through its setters. Server and local configurations go through the same apply step, so the
 * caller chooses which ones are applied and in which order. A key that is absent leaves the
 * current setting untouched.
 */
package com.st.library.analyticscore.initialization.configuration;

import com.st.library.analyticscore.Analytics;
import com.st.library.requestcontroller.TimeThreshold;

import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Applies a configuration to the analytics service: ValidationMode (a {@link ValidationMode} name),
 * ReportFrequency (seconds), ConnectTimeout and ReadTimeout (milliseconds), in this order.
 */
public class ConfigurationParser {

    private static final Logger logger = LogManager.getLogger("ConfigurationParser");

    private final ConfigurationRetriever retriever;

    public ConfigurationParser(ConfigurationRetriever retriever) {
        this.retriever = retriever;
    }

    public void applyServerConfiguration(Analytics analytics) {
        apply(retriever.getServerConfiguration(), analytics);
    }

    public void applyLocalConfiguration(Analytics analytics) {
        apply(retriever.getLocalConfiguration(), analytics);
    }

    private void apply(Properties configuration, Analytics analytics) {
        // A single try covers all four steps, so the first bad value, such as a non-number or an
        // unknown mode, stops the remaining keys while the settings already applied stay applied.
        try {
            if (configuration.containsKey("ValidationMode")) {
                // The trimmed value must match a constant name exactly, case included, for example
                // "TestServerAndLogFile".
                analytics.setValidationMode(ValidationMode.valueOf(configuration.getProperty("ValidationMode").trim()));
            }
            if (configuration.containsKey("ReportFrequency")) {
                // The value is a number of seconds, so "86400" sets one report a day.
                analytics.setReportFrequency(
                        new TimeThreshold(Long.parseLong(configuration.getProperty("ReportFrequency").trim())));
            }
            if (configuration.containsKey("ConnectTimeout")) {
                analytics.setConnectTimeout(Integer.parseInt(configuration.getProperty("ConnectTimeout").trim()));
            }
            if (configuration.containsKey("ReadTimeout")) {
                analytics.setReadTimeout(Integer.parseInt(configuration.getProperty("ReadTimeout").trim()));
            }
        } catch (IllegalArgumentException e) {
            logger.error("Wrong configuration value: " + e.getMessage());
        }
    }
}
