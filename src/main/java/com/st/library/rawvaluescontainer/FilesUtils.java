package com.st.library.rawvaluescontainer;

import com.st.library.analyticscore.ToolID;

import java.io.File;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The analytics folder, ".stmcube" in the user home, and the files of the tools in it.
 */
public final class FilesUtils {

    private static final Logger logger = LogManager.getLogger("FilesUtils");

    private static ToolID toolId;
    private static String toolVersion;

    private FilesUtils() {
    }

    /**
     * @return the analytics folder, made when missing
     */
    public static File createStmcubeFolder() {
        return createFolder(new File(System.getProperty("user.home"), ".stmcube"));
    }

    public static void setToolId(ToolID toolId) {
        FilesUtils.toolId = toolId;
    }

    public static void setToolVersion(String toolVersion) {
        FilesUtils.toolVersion = toolVersion;
    }

    /**
     * @return the analytics log file of the current tool
     */
    public static File getLogFile() {
        return new File(createStmcubeFolder(), "analytics_" + toolId + "_" + toolVersion + ".log");
    }

    /**
     * @param toolID      the tool
     * @param toolVersion its version
     * @return the folder of the data saved and not yet sent, made when missing
     */
    public static File getDataFolder(ToolID toolID, String toolVersion) {
        return createFolder(new File(createStmcubeFolder(), "data_" + toolID + "_" + toolVersion));
    }

    private static File createFolder(File folder) {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            logger.error("Could not create the folder " + folder);
        }
        return folder;
    }
}
