package com.eg.agent.trace.utils;

/**
 * Unchecked failure that the code around it guards against; nothing in the agent throws it.
 */
public class IgnoredException extends RuntimeException {
}
