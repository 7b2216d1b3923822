package com.eg.agent.trace.utils;

/**
 * Running totals of requests that were not traced because of their status: errors and pages not
 * found.
 */
public final class ErrorStats {
    private static double errors = 0.0D;
    private static double notFound = 0.0D;

    private ErrorStats() {
    }

    /**
     * Synchronized because += on a double field is not atomic across concurrent request threads.
     */
    public static synchronized void record(double errorCount, double notFoundCount) {
        errors += errorCount;
        notFound += notFoundCount;
    }
}
