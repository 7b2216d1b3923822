package com.eg.agent.visitor;

/**
 * Unchecked failure that the code around it guards against; nothing in the agent throws it.
 */
public class SetterException extends RuntimeException {
}
