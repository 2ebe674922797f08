package com.st.library.layout;

/**
 * Where the reports go: the log file, the Adobe test or production report suite, or both.
 */
public enum DataFormat {
    LOG_FILE_ADOBE,
    TEST_SERVER_ADOBE,
    TEST_SERVER_AND_LOG_ADOBE,
    PRODUCTION_ADOBE,
    PRODUCTION_LOG,
    PRODUCTION_AND_LOG_ADOBE
}
