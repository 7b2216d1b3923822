package org.apache.axis2.receivers;

import org.apache.axis2.context.MessageContext;

// Stands in for Axis2's message receiver in tests: receive runs the service's work.
public class AbstractMessageReceiver {
    public void receive(MessageContext messageContext) {
        messageContext.run();
    }
}
