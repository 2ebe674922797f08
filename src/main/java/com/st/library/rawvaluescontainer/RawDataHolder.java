package com.st.library.rawvaluescontainer;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The plain content of a {@link DataHolder}: the values of each variable, as they are stored and laid out.
 */
public class RawDataHolder extends LinkedHashMap<String, List<String>> {

    private static final long serialVersionUID = 1L;
}
