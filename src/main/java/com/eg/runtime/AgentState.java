package com.eg.runtime;

/**
 * What the connection checker and the port holder are doing: nothing, discovering this JVM, or
 * looking for the collector's offload port.
 */
public enum AgentState {
    /**
     * AgentPremain starts the connection checker in DISCOVERY.
     */
    NONE, DISCOVERY, OFFLOAD;

    // no offload loop is running, so a new one may start (discovery may still be going on)
    public boolean isIdle() {
        return this != OFFLOAD;
    }
}
