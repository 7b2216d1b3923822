package com.eg.runtime;

/**
 * Transaction flow tracing: when TFT_ENABLED, exit calls carry the TFT_KEY of their target.
 */
public final class TftSettings {
    private TftSettings() {
    }

    public static boolean isEnabled() {
        String value = ConfigUtil.getProperty("TFT_ENABLED");
        // Only "true", ignoring case and spaces, enables it. A missing value means off.
        return value != null && value.trim().equalsIgnoreCase("true");
    }
}
