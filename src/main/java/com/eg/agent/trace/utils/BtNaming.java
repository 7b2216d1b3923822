package com.eg.agent.trace.utils;

import com.eg.runtime.ConfigUtil;
import com.eg.runtime.NetworkUtil;

import java.util.Hashtable;
import java.util.Map;

/**
 * Business transaction naming of custom.props. BT_AUTO_NAMING names each transaction from its
 * URI; KEY_TRANSACTION_NAMING names key transactions from their pattern; either way the values of
 * the request parameters in BT_NAME_PARAMETERS and of the headers in BT_NAME_HEADERS are
 * appended. KEY_TRANSACTION_URLS lists the URI patterns of key transactions.
 */
public final class BtNaming {
    private BtNaming() {
    }

    public static boolean isKeyTransaction(String uriWithQuery) {
        // Stops at the first matching pattern. An empty KEY_TRANSACTION_URLS means no request is a
        // key transaction.
        for (String pattern : ConfigUtil.getList("KEY_TRANSACTION_URLS")) {
            if (NetworkUtil.matches(uriWithQuery, pattern)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isKeyTransactionNaming() {
        return "true".equalsIgnoreCase(ConfigUtil.getProperty("KEY_TRANSACTION_NAMING"));
    }

    public static boolean isAutoNaming() {
        return "true".equalsIgnoreCase(ConfigUtil.getProperty("BT_AUTO_NAMING"));
    }

    public static String resolveKeyTransactionName(String uri, String queryString, Map params, Hashtable headers, String pattern) {
        return pattern + namingSuffix(params, headers);
    }

    // the URI plus the naming values, or null when the request has none of them
    public static String resolveTransactionName(String uri, String queryString, Map params, Hashtable headers) {
        String suffix = namingSuffix(params, headers);
        return uri == null || suffix.length() == 0 ? null : uri + suffix;
    }

    // "[name=value]" for each naming parameter and header the request has
    private static String namingSuffix(Map params, Hashtable headers) {
        StringBuilder suffix = new StringBuilder();
        for (String name : ConfigUtil.getList("BT_NAME_PARAMETERS")) {
            // A String[] value, as in a servlet parameter map, adds only its first element. An
            // empty array counts as absent.
            Object value = params == null ? null : params.get(name);
            if (value instanceof String[]) {
                value = ((String[]) value).length > 0 ? ((String[]) value)[0] : null;
            }
            if (value != null) {
                // Parameters come first in list order, then headers. For example, id=5 and header
                // region=eu give "[id=5][region=eu]".
                suffix.append('[').append(name).append('=').append(value).append(']');
            }
        }
        for (String name : ConfigUtil.getList("BT_NAME_HEADERS")) {
            // Hashtable.get with a String key is case-sensitive, so header names must be listed in
            // the case the table holds.
            Object value = headers == null ? null : headers.get(name);
            if (value != null) {
                suffix.append('[').append(name).append('=').append(value).append(']');
            }
        }
        return suffix.toString();
    }
}
