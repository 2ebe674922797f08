package com.st.library.publisher;

import com.st.library.rawvaluescontainer.FilesUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Appends the reports to the analytics log file, with whether they were sent.
 */
public class LogPublisher implements IPublisher {

    private static final Logger logger = LogManager.getLogger("LogPublisher");

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean publish(String report) {
        return publish(report, false);
    }

    /**
     * Appends the report to the log file.
     *
     * @param report the report
     * @param sent   whether the report was sent to the server
     * @return true when the report is written
     */
    public boolean publish(String report, boolean sent) {
        try (PrintWriter writer = new PrintWriter(new FileWriter(FilesUtils.getLogFile(), true))) {
            writer.println(new Date() + " sent: " + sent + " " + report);
            return true;
        } catch (IOException e) {
            logger.error("Report not logged: " + e.getMessage());
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTrackingURL() {
        return null;
    }
}
