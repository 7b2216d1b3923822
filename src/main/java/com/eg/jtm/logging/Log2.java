package com.eg.jtm.logging;

/**
 * Static front end for the instrumentation log, the same logger as com.eg.runtime.Log2.
 */
public final class Log2 {
    private Log2() {
    }

    public static void info(String format, Object... args) {
        // Goes through the runtime class, so both front ends share one logger and one level.
        com.eg.runtime.Log2.logger.info(format, args);
    }
}
