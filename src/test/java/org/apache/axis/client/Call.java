package org.apache.axis.client;

import java.util.function.Supplier;

// Stands in for Axis 1's Call in tests: invoke() sends through the transport; the typed invoke reads the reply after it.
public class Call {
    private final String address;
    private final Supplier<Object> transport;
    private Object reply;

    public Call(String address, Supplier<Object> transport) {
        this.address = address;
        this.transport = transport;
    }

    public String getTargetEndpointAddress() {
        return address;
    }

    public void invoke() {
        reply = transport.get();
    }

    // a fault in the reply is thrown here, after the call itself has returned
    public Object invoke(Object[] params) {
        invoke();
        if (reply instanceof RuntimeException) {
            throw (RuntimeException) reply;
        }
        return reply;
    }
}
