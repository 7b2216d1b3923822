package com.eg.runtime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger for the instrumentation: which class and method each adapter wraps.
 */
public final class Log2 {
    /**
     * It has a name of its own, so its level is set apart from the loggers in Log.
     */
    public static final Logger logger = LoggerFactory.getLogger("eG.BTM.instrument");

    private Log2() {
    }
}
