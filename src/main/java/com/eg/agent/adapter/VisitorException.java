package com.eg.agent.adapter;

/**
 * Unchecked failure that the code around it guards against; nothing in the agent throws it.
 */
public class VisitorException extends RuntimeException {
}
