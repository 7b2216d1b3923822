package com.eg.agent.matcher;

/**
 * Marks the class visitors that the agent's transformer creates and configures.
 */
public interface ConfigurableVisitor {
}
