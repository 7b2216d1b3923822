package com.eg.agent.ux;

/**
 * A method-argument measure: the first argument of a class's method becomes the transaction's
 * measure value (type 1) or secondary measure value (type 2) for requests whose URL matches.
 */
public class MeasureDefinition {
    private final String id;
    private final String className;
    private final String methodName;
    private final int measureType;
    private final String urlPattern;
    private final boolean numeric;

    /**
     * className is an internal name with '/', as VisitorDecorator.reload builds it. measureType is
     * 1 or 2 as in the class comment.
     */
    public MeasureDefinition(String id, String className, String methodName, int measureType, String urlPattern, boolean numeric) {
        this.id = id;
        this.className = className;
        this.methodName = methodName;
        this.measureType = measureType;
        this.urlPattern = urlPattern;
        this.numeric = numeric;
    }

    public String getId() {
        return id;
    }

    boolean isFor(String className, String methodName) {
        // Both names must match exactly and case-sensitively. Overloads sharing a method name all
        // match.
        return this.className.equals(className) && this.methodName.equals(methodName);
    }

    public int getMeasureType() {
        return measureType;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    public boolean isNumeric() {
        return numeric;
    }
}
