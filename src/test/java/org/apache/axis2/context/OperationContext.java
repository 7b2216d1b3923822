package org.apache.axis2.context;

// Stands in for Axis2's OperationContext in tests.
public class OperationContext {
    private final String service;
    private final String operation;

    public OperationContext(String service, String operation) {
        this.service = service;
        this.operation = operation;
    }

    public String getServiceName() {
        return service;
    }

    public String getOperationName() {
        return operation;
    }
}
