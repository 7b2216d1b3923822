package com.eg.agent.trace.utils;

import com.eg.runtime.ConfigUtil;

import java.util.HashMap;
import java.util.Properties;

/**
 * Tracing options of custom.props.
 */
public final class TraceProperties {
    private TraceProperties() {
    }

    // serves the given custom.props values at once, without writing the file
    public static void updateProperties(Properties properties) {
        // Copied into a HashMap, so later changes to the given Properties do not reach the
        // settings.
        ConfigUtil.updatePropsInMemory(new HashMap(properties), false);
    }
}
