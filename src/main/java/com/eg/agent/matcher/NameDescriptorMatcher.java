/*
 * Pairs a method name with a DescriptorMatcher; matches needs both to be equal and checks the name
 * first, so a different name skips the descriptor comparison.
 */
package com.eg.agent.matcher;

/**
 * Matches a method by its name and exact descriptor.
 */
public class NameDescriptorMatcher {
    private final String name;
    private final DescriptorMatcher descriptor;

    public NameDescriptorMatcher(String name, String descriptor) {
        this.name = name;
        this.descriptor = new DescriptorMatcher(descriptor);
    }

    public boolean matches(String name, String desc) {
        return this.name.equals(name) && descriptor.matches(desc);
    }
}
