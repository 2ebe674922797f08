package com.st.library.parser;

import com.st.library.rawvaluescontainer.DataHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the values of a tool file (a properties file, such as a project's .ioc) that the specification lists:
 * each variable element of the specification names a variable and the pattern of the keys that give its values.
 */
public class ToolValuesFileParser {

    private static final Logger logger = LogManager.getLogger("ToolValuesFileParser");

    private final Map<String, Pattern> keyPatterns = new LinkedHashMap<>();

    public ToolValuesFileParser(File toolSpecificationFile) {
        try {
            NodeList variables = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(toolSpecificationFile).getElementsByTagName("variable");
            for (int i = 0; i < variables.getLength(); i++) {
                Element variable = (Element) variables.item(i);
                keyPatterns.put(variable.getAttribute("name"), Pattern.compile(variable.getAttribute("key")));
            }
        } catch (Exception e) {
            logger.error("Tool specification not read: " + toolSpecificationFile + " " + e);
        }
    }

    /**
     * @param toolValuesFile the tool file
     * @return the values of the variables of the specification, empty when the file cannot be read
     */
    public DataHolder parseToolValuesFile(File toolValuesFile) {
        DataHolder dataHolder = new DataHolder();
        Properties values = new Properties();
        try (InputStream in = new FileInputStream(toolValuesFile)) {
            values.load(in);
        } catch (IOException e) {
            logger.debug("Tool file not read: " + e.getMessage());
        }
        for (Map.Entry<String, Pattern> keyPattern : keyPatterns.entrySet()) {
            for (String key : new TreeSet<>(values.stringPropertyNames())) {
                if (keyPattern.getValue().matcher(key).matches()) {
                    dataHolder.add(keyPattern.getKey(), values.getProperty(key));
                }
            }
        }
        return dataHolder;
    }
}
