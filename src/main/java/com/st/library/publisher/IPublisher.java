package com.st.library.publisher;

/**
 * Publishes the reports.
 */
public interface IPublisher {

    /**
     * @param report the report
     * @return true when the report is published
     */
    boolean publish(String report);

    /**
     * @return the URL the reports are sent to, null when they are not sent
     */
    String getTrackingURL();
}
