package org.apache.axis2.context;

import org.apache.axis2.addressing.EndpointReference;

import java.util.Map;

// Stands in for Axis2's MessageContext in tests, with the getters TraceUtils reads; run() is the service's work.
public class MessageContext implements Runnable {
    private final OperationContext operation;
    private final EndpointReference to;
    private final Map<String, Object> properties;
    private final Runnable work;

    public MessageContext(String service, String operation, String to, Map<String, Object> properties, Runnable work) {
        this.operation = new OperationContext(service, operation);
        this.to = new EndpointReference(to);
        this.properties = properties;
        this.work = work;
    }

    public OperationContext getOperationContext() {
        return operation;
    }

    public EndpointReference getTo() {
        return to;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void run() {
        work.run();
    }
}
