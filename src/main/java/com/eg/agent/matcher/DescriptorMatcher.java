/*
 * Holds one descriptor and compares candidates with String.equals, so a null candidate gives
 * false.
 */
package com.eg.agent.matcher;

/**
 * Matches a method descriptor exactly.
 */
public class DescriptorMatcher {
    private final String descriptor;

    public DescriptorMatcher(String descriptor) {
        this.descriptor = descriptor;
    }

    public boolean matches(String desc) {
        return descriptor.equals(desc);
    }
}
