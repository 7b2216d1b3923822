package org.apache.synapse.core.axis2;

import org.apache.synapse.MessageContext;
import org.apache.synapse.endpoints.EndpointDefinition;

// Stands in for Synapse's environment in tests: without an endpoint the message is a reply.
public class Axis2SynapseEnvironment {
    public void send(EndpointDefinition endpoint, MessageContext messageContext) {
        if (endpoint == null) {
            Axis2Sender.sendBack(messageContext);
        }
    }
}
