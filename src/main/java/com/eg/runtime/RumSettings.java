package com.eg.runtime;

/**
 * Real user monitoring: RUM_AUTO_INJECT turns on the injection of RUM_SCRIPT into HTML pages,
 * RUM_INCLUDED_URLS and RUM_EXCLUDED_URLS pick the pages by URI pattern.
 */
public final class RumSettings {
    private RumSettings() {
    }

    public static boolean isAutoInjectEnabled() {
        String value = ConfigUtil.getProperty("RUM_AUTO_INJECT");
        // Only "true", in any case and with spaces allowed, turns it on. A missing value means
        // off.
        return value != null && value.trim().equalsIgnoreCase("true");
    }

    public static boolean isIncluded(String uri) {
        return matchesAny(uri, "RUM_INCLUDED_URLS");
    }

    public static boolean isExcluded(String uri) {
        return matchesAny(uri, "RUM_EXCLUDED_URLS");
    }

    private static boolean matchesAny(String uri, String key) {
        // An empty list or a null uri matches nothing.
        for (String pattern : ConfigUtil.getList(key)) {
            if (NetworkUtil.matches(uri, pattern)) {
                return true;
            }
        }
        return false;
    }
}
