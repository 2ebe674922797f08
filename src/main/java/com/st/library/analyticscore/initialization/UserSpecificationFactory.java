/*
 * Loads a classpath properties resource named after the tool and maps each property key, as a
 * variable name, to a DataVariable whose report field is the property value. The plug-in is mapped
 * onto STM32CUBEMX in the constructor, so both tools read the same resource.
 */
package com.st.library.analyticscore.initialization;

import com.st.library.analyticscore.DataVariable;
import com.st.library.analyticscore.ToolID;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Reads the user specification of a tool, userSpec_TOOL.properties: the report field of each variable.
 * The STM32CubeMX plug-in uses the one of STM32CubeMX.
 */
public class UserSpecificationFactory {

    private static final Logger logger = LogManager.getLogger("UserSpecificationFactory");

    private final ToolID toolID;

    public UserSpecificationFactory(ToolID toolID) {
        // For example, STM32CUBEMX_PLUGIN reads /userSpec_STM32CUBEMX.properties, while OTHER_TOOL
        // reads /userSpec_OTHER_TOOL.properties.
        this.toolID = (toolID == ToolID.STM32CUBEMX_PLUGIN) ? ToolID.STM32CUBEMX : toolID;
    }

    public Map<String, DataVariable> getSpecification() {
        Properties properties = new Properties();
        try (InputStream in = UserSpecificationFactory.class.getResourceAsStream("/userSpec_" + toolID + ".properties")) {
            // A missing resource gives a null stream, and the method then returns an empty map
            // instead of failing.
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            logger.error("User specification not read: " + e.getMessage());
        }
        Map<String, DataVariable> specification = new HashMap<>();
        // Every key of the resource becomes a variable, so the map holds exactly the names listed
        // there.
        for (String name : properties.stringPropertyNames()) {
            specification.put(name, new DataVariable(properties.getProperty(name)));
        }
        return specification;
    }
}
