package com.eg.runtime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent's loggers: LOGGER for the collector link, logger for settings, agent for tracing and
 * sql for captured statements.
 */
public final class Log {
    /**
     * Each is a named SLF4J logger, so its level can be set by that name in the logging
     * configuration.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("eG.BTM.link");
    public static final Logger logger = LoggerFactory.getLogger("eG.BTM.settings");
    public static final Logger agent = LoggerFactory.getLogger("eG.BTM.agent");
    public static final Logger sql = LoggerFactory.getLogger("eG.BTM.sql");

    private Log() {
    }
}
