package com.eg.runtime;

/**
 * CONFIG_MODE of custom.props: ONE also traces the methods of application classes (POJOs).
 */
public enum ConfigMode {
    /**
     * An unset or unknown CONFIG_MODE reads as NONE; see ConfigUtil.getConfigMode.
     */
    NONE, ONE
}
