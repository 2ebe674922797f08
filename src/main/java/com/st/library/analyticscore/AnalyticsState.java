package com.st.library.analyticscore;

/**
 * Whether the user allows the analytics service to collect and send data.
 */
public enum AnalyticsState {
    ENABLED,
    DISABLED
}
