package com.st.library.requestcontroller;

import com.st.library.analyticscore.AnalyticsAPI;
import com.st.library.analyticscore.AnalyticsContext;
import com.st.library.analyticscore.AnalyticsState;
import com.st.library.analyticscore.ToolID;
import com.st.library.rawvaluescontainer.FilesUtils;
import com.st.library.rawvaluescontainer.RawDataHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Decides when the data saved by the tool are sent: nothing leaves while the service is not enabled.
 */
public class RequestController {

    private static final Logger logger = LogManager.getLogger("RequestController");

    private final ToolID toolID;
    private final String toolVersion;
    private final LocalSettings localSettings = new LocalSettings();
    private TimeThreshold timeThreshold = new TimeThreshold(24 * 3600);

    public RequestController(ToolID toolID, String toolVersion) {
        this.toolID = toolID;
        this.toolVersion = toolVersion;
    }

    public void setTimeThreshold(TimeThreshold timeThreshold) {
        this.timeThreshold = timeThreshold;
    }

    /**
     * @return the stored data, when the last server call is older than the time threshold
     */
    public List<RawDataHolder> notifyRequestController() {
        long lastServerCall = localSettings.getLastServerCallDate(toolID, toolVersion);
        return takeStoredData((lastServerCall == 0) || timeThreshold.isElapsedSince(lastServerCall));
    }

    /**
     * @return all the stored data
     */
    public List<RawDataHolder> flushAnalyticsData() {
        return takeStoredData(true);
    }

    /**
     * @return the tool version and the downloaded version of a self-update not yet recorded, else an empty list
     */
    public List<String> flushOrphanSelfUpdates() {
        Preferences preferences = Preferences.userNodeForPackage(AnalyticsContext.class);
        String downloaded = preferences.get("selfUpdateDownloaded" + toolID.name() + toolVersion, "");
        if (!isEnabled() || downloaded.isEmpty()
                || downloaded.equals(preferences.get("selfUpdate" + toolID.name() + toolVersion, ""))) {
            return new ArrayList<>();
        }
        return Arrays.asList(toolVersion, downloaded);
    }

    private boolean isEnabled() {
        return AnalyticsAPI.getActivationState() == AnalyticsState.ENABLED;
    }

    /**
     * Takes the stored data out of the store: all of them when they are due, none else;
     * while the service is not enabled, they are dropped.
     */
    private List<RawDataHolder> takeStoredData(boolean isDue) {
        List<RawDataHolder> rawDataHolderList = new ArrayList<>();
        boolean isEnabled = isEnabled();
        if (isEnabled && !isDue) {
            return rawDataHolderList;
        }
        File[] files = FilesUtils.getDataFolder(toolID, toolVersion).listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (isEnabled) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    rawDataHolderList.add((RawDataHolder) in.readObject());
                } catch (Exception e) {
                    logger.error("Stored data not read: " + file + " " + e);
                }
            }
            if (!file.delete()) {
                logger.error("Stored data not removed: " + file);
            }
        }
        return rawDataHolderList;
    }
}
