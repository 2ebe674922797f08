package com.st.library.rawvaluescontainer;

/**
 * The anonymous user: a visitor id and the date it was made.
 */
public class UserProfile {

    private final String id;
    private final String idDate;

    public UserProfile(String id, String idDate) {
        this.id = id;
        this.idDate = idDate;
    }

    public String getId() {
        return id;
    }

    public String getIdDate() {
        return idDate;
    }
}
