package com.st.library.layout;

import com.st.library.analyticscore.DataVariable;
import com.st.library.analyticscore.ToolID;
import com.st.library.rawvaluescontainer.RawDataHolder;
import com.st.library.rawvaluescontainer.UserProfile;

import java.util.Map;

/**
 * Lays out the gathered data as a report for the server.
 */
public interface IDataLayout {

    /**
     * @param userSpec      the report field of each variable
     * @param rawDataHolder the values of each variable
     * @param user          the anonymous user
     * @param toolID        the tool the data come from
     * @return the report, "" when the data hold no value
     */
    String generateReport(Map<String, DataVariable> userSpec, RawDataHolder rawDataHolder, UserProfile user,
                          ToolID toolID);
}
