package com.st.library.analyticscore.initialization;

import com.st.library.analyticscore.ToolID;
import com.st.library.parser.ToolValuesFileParser;

import java.io.File;

/**
 * Makes the parser of the tool's files, from the specification of the values to read.
 */
public class ToolParserFactory {

    private final File toolSpecificationFile;

    public ToolParserFactory(ToolID toolID, File toolSpecificationFile) {
        this.toolSpecificationFile = toolSpecificationFile;
    }

    public ToolValuesFileParser getToolParser() {
        return new ToolValuesFileParser(toolSpecificationFile);
    }
}
