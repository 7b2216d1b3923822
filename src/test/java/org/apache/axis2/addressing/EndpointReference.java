package org.apache.axis2.addressing;

// Stands in for Axis2's EndpointReference in tests.
public class EndpointReference {
    private final String address;

    public EndpointReference(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
