package com.st.library.analyticscore.initialization;

import com.st.library.layout.AdobeDataLayout;
import com.st.library.layout.DataFormat;
import com.st.library.layout.IDataLayout;

/**
 * Makes the layout of a data format: the production formats report to the production report suite,
 * the others to the test one.
 */
public class DataLayoutFactory {

    private final DataFormat format;

    public DataLayoutFactory(DataFormat format) {
        this.format = format;
    }

    public IDataLayout getDataLayout() {
        switch (format) {
            case PRODUCTION_ADOBE:
            case PRODUCTION_LOG:
            case PRODUCTION_AND_LOG_ADOBE:
                return new AdobeDataLayout("stmicroelectronics-tools");
            default:
                return new AdobeDataLayout("stmicroelectronics-tools-test");
        }
    }
}
