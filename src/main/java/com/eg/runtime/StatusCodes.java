package com.eg.runtime;

/**
 * HTTP status rules.
 */
public final class StatusCodes {
    private StatusCodes() {
    }

    // 4xx and 5xx statuses are errors
    public static boolean isError(int status) {
        // Anything from 400 up counts, so 404 and 503 do and 399 does not.
        return status >= 400;
    }
}
