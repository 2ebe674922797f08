package com.st.library.analyticscore;

/**
 * The tools that use the analytics service.
 */
public enum ToolID {
    STM32CUBEMX,
    STM32CUBEMX_PLUGIN,
    STM32CUBEIDE,
    OTHER_TOOL
}
