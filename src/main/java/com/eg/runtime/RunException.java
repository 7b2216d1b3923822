package com.eg.runtime;

/**
 * Unchecked failure that the code around it guards against; nothing in the agent throws it.
 */
public class RunException extends RuntimeException {
}
