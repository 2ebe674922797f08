package com.st.library.analyticscore.initialization.configuration;

/**
 * Where the reports go; its ordinal is reported as "ValidationMode".
 */
public enum ValidationMode {
    LogFile,
    TestServer,
    TestServerAndLogFile,
    Production,
    ProductionLogFile,
    ProductionAndLogFile
}
