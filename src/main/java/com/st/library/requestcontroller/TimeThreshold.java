package com.st.library.requestcontroller;

/**
 * The minimum time between two sendings of the stored data.
 */
public class TimeThreshold {

    private final long seconds;

    public TimeThreshold(long seconds) {
        this.seconds = seconds;
    }

    /**
     * @param time a time, in milliseconds
     * @return true when the threshold has passed since that time
     */
    public boolean isElapsedSince(long time) {
        return System.currentTimeMillis() - time >= seconds * 1000;
    }
}
