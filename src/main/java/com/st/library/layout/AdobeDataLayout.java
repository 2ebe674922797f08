/*
 * Turns the collected values into one XML request string. The values of each variable are joined
 * and escaped, then placed either in an element named after the report field from the user
 * specification or as an element inside contextData. The report suite, visitor id and tool name
 * head every request, and a holder with no values gives an empty string instead of a request.
 */
package com.st.library.layout;

import com.st.library.analyticscore.DataVariable;
import com.st.library.analyticscore.ToolID;
import com.st.library.rawvaluescontainer.RawDataHolder;
import com.st.library.rawvaluescontainer.UserProfile;

import java.util.List;
import java.util.Map;

/**
 * Lays out the data as an Adobe data insertion request: a variable of the user specification
 * goes under its report field, any other one in the context data, its values joined by commas.
 */
public class AdobeDataLayout implements IDataLayout {

    private final String reportSuiteID;

    public AdobeDataLayout(String reportSuiteID) {
        this.reportSuiteID = reportSuiteID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String generateReport(Map<String, DataVariable> userSpec, RawDataHolder rawDataHolder, UserProfile user,
                                 ToolID toolID) {
        StringBuilder fields = new StringBuilder();
        StringBuilder contextData = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : rawDataHolder.entrySet()) {
            // A variable with no values is dropped, so it counts toward neither the fields nor the
            // context data.
            if (entry.getValue().isEmpty()) {
                continue;
            }
            // The values are joined before escaping, and & is replaced first so the entities made
            // by the later replacements are not escaped again, for example ["a&b", "c<d"] becomes
            // a&amp;b,c&lt;d.
            String value = String.join(",", entry.getValue())
                    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            DataVariable variable = userSpec.get(entry.getKey());
            if (variable != null) {
                fields.append(element(variable.getReportField(), value));
            } else {
                // A name that is not in the specification becomes an element name by replacing
                // each character other than a letter, a digit or an underscore, so "Mcu.Family"
                // gives Mcu_Family.
                contextData.append(element(entry.getKey().replaceAll("[^A-Za-z0-9_]", "_"), value));
            }
        }
        if ((fields.length() == 0) && (contextData.length() == 0)) {
            return "";
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><scXmlVer>1.0</scXmlVer>"
                + element("reportSuiteID", reportSuiteID) + element("visitorID", user.getId())
                + element("pageName", toolID.name()) + fields + element("contextData", contextData.toString())
                + "</request>";
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }
}
