/*
 * Sends one report per call by HTTP POST to the tracking URL fixed at construction, with timeouts
 * read from AnalyticsContext. A report counts as accepted only when the server answers 200 with a
 * body containing SUCCESS. Every exception, including a malformed URL or an I/O error, is caught
 * and logged and gives false.
 */
package com.st.library.publisher;

import com.st.library.analyticscore.AnalyticsContext;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Posts the reports to the Adobe data insertion server; it never throws.
 */
public class SafeAdobePublisher implements IPublisher {

    private static final Logger logger = LogManager.getLogger("SafeAdobePublisher");

    private final String trackingURL;

    public SafeAdobePublisher(String trackingURL) {
        this.trackingURL = trackingURL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean publish(String report) {
        try {
            // The cast needs an http or https URL, and any other scheme throws a
            // ClassCastException, which the catch below turns into false.
            HttpURLConnection connection = (HttpURLConnection) new URL(trackingURL).openConnection();
            connection.setConnectTimeout(AnalyticsContext.getConnectTimeout());
            connection.setReadTimeout(AnalyticsContext.getReadTimeout());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            // The output stream is closed before the response code is read, so the whole body has
            // been sent by then.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(report.getBytes(StandardCharsets.UTF_8));
            }
            // Because of the short-circuit, the body is read only after a 200, and a 200 whose
            // body lacks SUCCESS still counts as not accepted.
            boolean isAccepted = (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    && IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8).contains("SUCCESS");
            logger.debug("Report accepted by " + trackingURL + ": " + isAccepted);
            return isAccepted;
        } catch (Exception e) {
            logger.error("Report not sent to " + trackingURL + ": " + e);
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTrackingURL() {
        return trackingURL;
    }
}
