package com.eg.runtime;

/**
 * Acts on one kind of reply from the collector.
 */
public interface MessageHandler {
    /**
     * Returns true when the reply was handled.
     */
    boolean handleReply(String message);
}
