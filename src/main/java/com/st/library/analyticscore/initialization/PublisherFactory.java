package com.st.library.analyticscore.initialization;

import com.st.library.layout.DataFormat;
import com.st.library.publisher.IPublisher;
import com.st.library.publisher.LogPublisher;
import com.st.library.publisher.SafeAdobePublisher;

/**
 * Makes the publisher of a data format: the log formats write to the log file, the server formats
 * post to the tracking URL (the system property analytics.trackingURL), the "and log" formats do both.
 */
public class PublisherFactory {

    private final DataFormat format;

    public PublisherFactory(DataFormat format) {
        this.format = format;
    }

    public IPublisher getPublisher() {
        final SafeAdobePublisher serverPublisher = new SafeAdobePublisher(
                System.getProperty("analytics.trackingURL", "https://tracking.example/b/ss//6"));
        switch (format) {
            case LOG_FILE_ADOBE:
            case PRODUCTION_LOG:
                return new LogPublisher();
            case TEST_SERVER_AND_LOG_ADOBE:
            case PRODUCTION_AND_LOG_ADOBE:
                return new IPublisher() {
                    @Override
                    public boolean publish(String report) {
                        boolean sent = serverPublisher.publish(report);
                        new LogPublisher().publish(report, sent);
                        return sent;
                    }

                    @Override
                    public String getTrackingURL() {
                        return serverPublisher.getTrackingURL();
                    }
                };
            default:
                return serverPublisher;
        }
    }
}
