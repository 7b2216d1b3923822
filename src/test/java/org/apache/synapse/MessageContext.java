package org.apache.synapse;

// Stands in for Synapse's MessageContext in tests.
public class MessageContext {
}
