package com.eg.runtime;

/**
 * Whether requests feed the collector's discovery of this JVM, or only its data collection.
 */
public enum OffLoadMode {
    /**
     * Reordering these changes their ordinal() values.
     */
    OFFLOAD_DISCOVERY, OFFLOAD_DATA_COLLECTION
}
