package com.eg.runtime;

/**
 * The state of this JVM's link with the collector, shared by the connection checker, the port
 * holder, the transmit workers and BtmSettings.
 */
public final class OffloadState {
    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final OffloadState instance = new OffloadState();

    /**
     * Each flag is volatile, so a write is seen at once by other threads, but several flags never
     * change as one step.
     */
    private volatile boolean validated;
    private volatile boolean collectorConfigured;
    private volatile boolean dataCollectionEnabled;
    private volatile boolean offloadConnected;
    private volatile boolean dataPending;
    private volatile boolean connectionOpen;
    private volatile boolean discoveryDetailsFinalized;
    private volatile boolean ackReceivedForDiscovery;

    private OffloadState() {
    }

    public static OffloadState getInstance() {
        return instance;
    }

    // true once the collector answered a ping on an offload port
    public boolean isValidated() {
        return validated;
    }

    /**
     * Clears only these two flags. Data collection, discovery and connection flags keep their
     * values.
     */
    public void reset() {
        validated = false;
        offloadConnected = false;
    }

    /**
     * This JVM reports to the collector's offload port: the port is validated and data is
     * collected and sent.
     */
    public void enableOffloadMode() {
        // Readers on other threads may briefly see only some of these three flags set.
        validated = true;
        offloadConnected = true;
        dataCollectionEnabled = true;
    }

    public void setCollectorConfigured(boolean configured) {
        collectorConfigured = configured;
    }

    public boolean isDataCollectionEnabled() {
        return dataCollectionEnabled;
    }

    public void setDataCollectionEnabled(boolean enabled) {
        dataCollectionEnabled = enabled;
    }

    public boolean isOffloadConnected() {
        return offloadConnected;
    }

    public void setOffloadConnected(boolean connected) {
        offloadConnected = connected;
    }

    // true once the collector accepted this JVM's discovery
    public boolean isDataPending() {
        return dataPending;
    }

    public void setDataPending(boolean pending) {
        dataPending = pending;
    }

    // true while a connection to the collector is open
    public boolean isConnectionOpen() {
        return connectionOpen;
    }

    public void setConnectionOpen(boolean open) {
        connectionOpen = open;
    }

    public boolean isDiscoveryDetailsFinalized() {
        return discoveryDetailsFinalized;
    }

    public void setDiscoveryDetailsFinalized(boolean finalized) {
        discoveryDetailsFinalized = finalized;
    }

    public boolean isAckReceivedForDiscovery() {
        return ackReceivedForDiscovery;
    }

    public void setAckReceivedForDiscovery(boolean received) {
        ackReceivedForDiscovery = received;
    }
}
