package org.apache.synapse.core.axis2;

import org.apache.synapse.MessageContext;

// Stands in for Synapse's sender in tests.
public class Axis2Sender {
    public static void sendBack(MessageContext messageContext) {
    }
}
