package com.st.library.rawvaluescontainer;

import com.st.library.analyticscore.DataVariable;
import com.st.library.analyticscore.ToolID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The values gathered by variable name, each name with the list of its values in the order given.
 */
public class DataHolder {

    private static ToolID toolID;
    private static String toolVersion;

    private final RawDataHolder rawDataHolder = new RawDataHolder();
    private String projectName = "Unnamed";

    /**
     * Sets the tool whose data are saved; every variable is kept, listed in the specification or not.
     *
     * @param userSpec    the user specification
     * @param toolID      the tool
     * @param toolVersion its version
     */
    public static void initialize(Map<String, DataVariable> userSpec, ToolID toolID, String toolVersion) {
        DataHolder.toolID = toolID;
        DataHolder.toolVersion = toolVersion;
    }

    public void add(String name, String value) {
        if (value != null) {
            rawDataHolder.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        }
    }

    public void add(DataHolder dataHolder) {
        for (Map.Entry<String, List<String>> entry : dataHolder.entrySet()) {
            addAll(entry.getKey(), entry.getValue());
        }
    }

    public void addAll(String name, Collection<String> values) {
        for (String value : values) {
            add(name, value);
        }
    }

    /**
     * @param name the variable
     * @return its values, empty when it has none
     */
    public List<String> get(String name) {
        return rawDataHolder.getOrDefault(name, Collections.emptyList());
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void clear() {
        rawDataHolder.clear();
    }

    public boolean isEmpty() {
        return rawDataHolder.isEmpty();
    }

    public Set<Map.Entry<String, List<String>>> entrySet() {
        return rawDataHolder.entrySet();
    }

    public RawDataHolder getRawDataHolder() {
        return rawDataHolder;
    }

    /**
     * Stores the content in the analytics folder, where the request controller finds it until it is sent.
     *
     * @throws IOException when it cannot be written
     */
    public void save() throws IOException {
        File folder = FilesUtils.getDataFolder(toolID, toolVersion);
        File file = File.createTempFile(System.currentTimeMillis() + "_", ".data", folder);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(rawDataHolder);
        }
    }

    @Override
    public String toString() {
        return "DataHolder of " + projectName + ": " + rawDataHolder;
    }
}
