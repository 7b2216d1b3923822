package org.apache.synapse.core.axis2;

import org.apache.axis2.context.MessageContext;
import org.apache.synapse.endpoints.EndpointDefinition;

// Stands in for Synapse's receiver in tests: a proxy service sends the request on to the ENDPOINT property and the reply back.
public class SynapseMessageReceiver {
    public void receive(MessageContext messageContext) {
        messageContext.run();
        org.apache.synapse.MessageContext synapseContext = new org.apache.synapse.MessageContext();
        Axis2SynapseEnvironment environment = new Axis2SynapseEnvironment();
        environment.send(new EndpointDefinition((String) messageContext.getProperty("ENDPOINT")), synapseContext);
        environment.send(null, synapseContext);
    }
}
