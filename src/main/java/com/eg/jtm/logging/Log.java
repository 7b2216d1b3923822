/*
 * Forwards info, warning and error calls to one shared SLF4J logger named for discovery. Each call
 * passes its placeholder format and arguments unchanged.
 */
package com.eg.jtm.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static front end for the server discovery log.
 */
public final class Log {
    private static final Logger logger = LoggerFactory.getLogger("eG.BTM.discovery");

    private Log() {
    }

    public static void info(String format, Object... args) {
        logger.info(format, args);
    }

    public static void warn(String format, Object... args) {
        logger.warn(format, args);
    }

    public static void error(String format, Object... args) {
        logger.error(format, args);
    }
}
