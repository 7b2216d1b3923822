package com.eg.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One record of a transaction: the entry point (the root) or a call made inside it, with its
 * properties, its timing and the calls made inside it.
 */
public class MethodInfo {
    /**
     * A LinkedHashMap keeps insertion order, so toString lists properties in the order they were
     * put. The synchronized wrapper lets several threads add to one record.
     */
    private Map properties = Collections.synchronizedMap(new LinkedHashMap());
    private final List<MethodInfo> exitCalls = Collections.synchronizedList(new ArrayList<MethodInfo>());
    /**
     * Set when the record is created, so DURATION counts from construction.
     */
    private final long startTime = System.currentTimeMillis();
    private boolean errorURL = false;

    public MethodInfo() {
    }

    public void setProperties(Map properties) {
        this.properties = properties;
    }

    public Map getProperties() {
        return properties;
    }

    // the request URI with its query string, if any
    public String getRawURL() {
        Object uri = properties.get("RequestURI");
        Object query = properties.get("QUERYSTRING");
        if (uri == null) {
            return null;
        }
        // A query of "-" counts as none. For example, "/shop" with "a=1" gives "/shop?a=1".
        return query == null || "-".equals(query) ? uri.toString() : uri + "?" + query;
    }

    public void setErrorURL(boolean errorURL) {
        this.errorURL = errorURL;
    }

    public long getStartTime() {
        return startTime;
    }

    public void addExitCall(MethodInfo call) {
        exitCalls.add(call);
    }

    public List<MethodInfo> getExitCalls() {
        return exitCalls;
    }

    // records the time taken up to the given end time
    public void end(long endTime) {
        // Milliseconds: a record made at 1000 and ended at 1250 gets DURATION=250. A second call
        // overwrites the value.
        properties.put("DURATION", endTime - startTime);
    }

    /**
     * The record as it goes to the collector: key=value pairs joined by ';', then ERROR_URL and
     * the calls made inside it, each in brackets.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Iterating a synchronized map needs its lock held, else a concurrent put can throw
        // ConcurrentModificationException.
        synchronized (properties) {
            for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                builder.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
            }
        }
        builder.append("ERROR_URL=").append(errorURL);
        synchronized (exitCalls) {
            if (!exitCalls.isEmpty()) {
                builder.append(";EXIT_CALLS=");
                for (MethodInfo call : exitCalls) {
                    // Each call prints its own properties and calls, so nesting shows as nested
                    // brackets.
                    builder.append('[').append(call).append(']');
                }
            }
        }
        return builder.toString();
    }
}
