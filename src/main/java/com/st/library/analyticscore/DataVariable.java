package com.st.library.analyticscore;

/**
 * A variable of the user specification: the report field its values are sent under.
 */
public class DataVariable {

    private final String reportField;

    public DataVariable(String reportField) {
        this.reportField = reportField;
    }

    public String getReportField() {
        return reportField;
    }
}
