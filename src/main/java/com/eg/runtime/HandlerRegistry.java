/*
 * Finds the handler of a collector reply by the text before its first SEPARATOR, or by the whole
 * reply when it has none. Only UNMONITORED HOST is registered.
 */
package com.eg.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * The handler of each collector reply that has one, found by the reply's first field.
 */
public final class HandlerRegistry {
    private static final HandlerRegistry instance = new HandlerRegistry();

    private final Map<String, MessageHandler> handlers = new HashMap<String, MessageHandler>();

    private HandlerRegistry() {
        handlers.put("UNMONITORED HOST", new UnmonitoredHostHandler());
    }

    public static HandlerRegistry getInstance() {
        return instance;
    }

    public MessageHandler getHandler(String message) {
        if (message == null) {
            return null;
        }
        int index = message.indexOf(ConfigKeys.SEPARATOR);
        // The key is trimmed, so " UNMONITORED HOST " alone or followed by SEPARATOR and more
        // fields both match. Any other first field gives null.
        return handlers.get((index >= 0 ? message.substring(0, index) : message).trim());
    }
}
