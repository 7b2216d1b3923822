package org.apache.synapse.endpoints;

// Stands in for Synapse's EndpointDefinition in tests.
public class EndpointDefinition {
    private final String address;

    public EndpointDefinition(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
