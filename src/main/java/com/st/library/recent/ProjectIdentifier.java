package com.st.library.recent;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.prefs.Preferences;

/**
 * The anonymous identifier of a project: the same project file with the same MCU keeps
 * its identifier and the date it was first seen.
 */
public class ProjectIdentifier {

    private final String projectId;
    private final String projectIdDate;

    public ProjectIdentifier(String projectPath, String mcuName) {
        projectId = UUID.nameUUIDFromBytes((projectPath + "|" + mcuName).getBytes(StandardCharsets.UTF_8)).toString();
        Preferences preferences = Preferences.userNodeForPackage(ProjectIdentifier.class);
        String date = preferences.get(projectId, "");
        if (date.isEmpty()) {
            date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            preferences.put(projectId, date);
        }
        projectIdDate = date;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getProjectIdDate() {
        return projectIdDate;
    }
}
