package com.st.library.requestcontroller;

import com.st.library.analyticscore.AnalyticsContext;
import com.st.library.analyticscore.AnalyticsState;
import com.st.library.analyticscore.ToolID;

import java.util.prefs.Preferences;

/**
 * The settings kept in the user preferences for each tool and version:
 * the analytics state and the date of the last server call.
 */
public class LocalSettings {

    private final Preferences preferences = Preferences.userNodeForPackage(AnalyticsContext.class);

    public void setEnable(ToolID toolID, String toolVersion, AnalyticsState state) {
        preferences.put("isEnable" + toolID.name() + toolVersion, state.name());
    }

    /**
     * @param toolID      the tool
     * @param toolVersion its version
     * @return the state of the tool, DISABLED when none is set
     */
    public AnalyticsState getState(ToolID toolID, String toolVersion) {
        String state = preferences.get("isEnable" + toolID.name() + toolVersion, "");
        return AnalyticsState.ENABLED.name().equals(state) ? AnalyticsState.ENABLED : AnalyticsState.DISABLED;
    }

    public void updateLastServerCallDate(ToolID toolID, String toolVersion) {
        preferences.putLong("lastServerCall" + toolID.name() + toolVersion, System.currentTimeMillis());
    }

    /**
     * @param toolID      the tool
     * @param toolVersion its version
     * @return the time of the last server call in milliseconds, 0 when there was none
     */
    public long getLastServerCallDate(ToolID toolID, String toolVersion) {
        return preferences.getLong("lastServerCall" + toolID.name() + toolVersion, 0);
    }
}
