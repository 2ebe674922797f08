/*
 * Reads the anonymous visitor id from the user preferences node of the analytics context package,
 * or makes and stores one with its creation date on the first call, so every later call returns
 * the same id and date.
 */
package com.st.library.analyticscore.initialization;

import com.st.library.analyticscore.AnalyticsContext;
import com.st.library.rawvaluescontainer.UserProfile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.prefs.Preferences;

/**
 * Makes the anonymous user: its visitor id is made once and kept in the user preferences.
 */
public class UserProfileFactory {

    public UserProfile getUserProfile() {
        Preferences preferences = Preferences.userNodeForPackage(AnalyticsContext.class);
        String id = preferences.get("VisitorID", "");
        if (id.isEmpty()) {
            // A random UUID without its four dashes, which leaves 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.put("VisitorID", id);
            preferences.put("VisitorID_Date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        }
        return new UserProfile(id, preferences.get("VisitorID_Date", ""));
    }
}
