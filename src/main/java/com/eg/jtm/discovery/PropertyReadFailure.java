package com.eg.jtm.discovery;

/**
 * Unchecked failure that the code around it guards against; nothing in the agent throws it.
 */
public class PropertyReadFailure extends RuntimeException {
}
