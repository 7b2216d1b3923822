package com.eg.agent.matcher;

/**
 * Matches one method of a class whose descriptor is any of the given ones.
 */
public class MethodMatcher {
    private final String desc;
    private final DescriptorMatcher[] matchers;

    public MethodMatcher(String className, String name, String desc, DescriptorMatcher... matchers) {
        this.desc = desc;
        this.matchers = matchers;
    }

    /**
     * Tests the descriptor given at construction against each matcher in turn. With no matchers
     * the result is false. className and name are not kept.
     */
    public boolean matches() {
        for (DescriptorMatcher matcher : matchers) {
            if (matcher.matches(desc)) {
                return true;
            }
        }
        return false;
    }
}
