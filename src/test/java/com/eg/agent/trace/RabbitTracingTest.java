/*
 * Checks RabbitMQ tracing with no broker. The static sample.rabbit.Publisher.publish, called
 * reflectively, sends through the instrumented com.rabbitmq client classes and returns the message
 * properties; brokerGone makes that send fail. deliver hands those properties to
 * SampleConsumer.handleDelivery as a delivery would. The seen field carries the current
 * transaction out of each lambda, so it stays readable even when traced throws.
 */
package com.eg.agent.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.InstrumentingLoader;
import com.eg.agent.ServletFakes;
import com.eg.runtime.TraceRegistry;
import com.eg.runtime.TraceTransaction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.ServletException;
import org.junit.jupiter.api.Test;

/**
 * RabbitMQ publishes through the client's own channel (AMQChannel.transmit) and deliveries to a
 * DefaultConsumer, as the agent's transformer instruments them; no broker runs here.
 */
class RabbitTracingTest {
    /**
     * Per-test loader, so each test defines and transforms the sample and client classes afresh.
     */
    private final InstrumentingLoader loader = new InstrumentingLoader("sample.", "com.rabbitmq.");
    private TraceTransaction seen;

    /**
     * Publishes to exchange orders with routing key new; an exception from publish is unwrapped so
     * callers see its own type.
     */
    private Object publish(Map<String, Object> headers, boolean brokerGone) throws Exception {
        try {
            return loader.loadClass("sample.rabbit.Publisher").getMethod("publish", String.class, String.class, Map.class, boolean.class)
                    .invoke(null, "orders", "new", headers, brokerGone);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    private TraceTransaction traced(boolean brokerGone, Map<String, Object> headers, Object[] properties) throws Exception {
        return ServletFakes.traced(loader, () -> {
            // seen is set before publishing, so a failing publish still leaves the transaction to
            // inspect.
            seen = TraceRegistry.currentTransaction();
            properties[0] = publish(headers, brokerGone);
        });
    }

    // hands the message properties to a consumer, as the client does on a delivery
    private TraceTransaction deliver(Object properties) throws Exception {
        // The consumer runs the Runnable on delivery, replacing seen with the transaction current
        // inside it.
        Object consumer = loader.create("sample.rabbit.SampleConsumer", (Runnable) () -> seen = TraceRegistry.currentTransaction());
        for (Method method : consumer.getClass().getMethods()) {
            // Every public method named handleDelivery is invoked with a consumer tag, null
            // envelope, the properties and an empty body.
            if (method.getName().equals("handleDelivery")) {
                method.invoke(consumer, "tag", null, properties, new byte[0]);
            }
        }
        return seen;
    }

    private static Map headers(Object properties) throws Exception {
        // The properties class comes from the instrumenting loader, so getHeaders is reached
        // reflectively.
        return (Map) properties.getClass().getMethod("getHeaders").invoke(properties);
    }

    @Test
    void publishCarriesTheGuidThatTheConsumerContinues() throws Exception {
        Object[] properties = new Object[1];
        // The headers are a mutable HashMap; the assertions expect the app entry to remain beside
        // the added eGGUID_JMS header.
        TraceTransaction sender = traced(false, new HashMap<>(Map.of("app", "shop")), properties);
        String prefix = sender.getGuid().substring(0, sender.getGuid().indexOf("#~#"));
        Map call = sender.getRootMethod().getExitCalls().get(0).getProperties();
        // The first exit call is the publish, at node 1.1.
        assertEquals("RABBITMQ PRODUCER RabbitMQ 1.1", call.get("CALL_TYPE") + " " + call.get("TYPE") + " " + call.get("JMS-PROVIDER") + " " + call.get("NODE_ORDER"));
        assertTrue(call.get("JMS-QUEUE").toString().endsWith("orders/new"), call.get("JMS-QUEUE").toString());
        assertEquals("shop", headers(properties[0]).get("app"));
        assertTrue(headers(properties[0]).get("eGGUID_JMS").toString().startsWith(prefix + "#~#1.1!^!Async_Listener_orders_new!^!RabbitMQ!^!"));

        TraceTransaction consumer = deliver(properties[0]);
        // The consumer's transaction continues the publisher's node 1.1, so its GUID extends
        // prefix#~#1.1.
        assertTrue(consumer.getGuid().startsWith(prefix + "#~#1.1."), consumer.getGuid());
        Map root = consumer.getRootMethod().getProperties();
        assertEquals("RABBITMQ_ENTRY Async_Listener_orders_new RabbitMQ", root.get("CALL_TYPE") + " " + root.get("RequestURI") + " " + root.get("JMS-PROVIDER"));
        assertTrue(root.containsKey("DURATION"));
    }

    @Test
    void failedTransmitsAndMessagesWithoutHeaders() throws Exception {
        // The failed transmit leaves doFilter as a ServletException, since ServletFakes wraps
        // whatever the work throws.
        assertThrows(ServletException.class, () -> traced(true, null, new Object[1]));
        Map call = seen.getRootMethod().getExitCalls().get(0).getProperties();
        assertEquals("true", call.get("ERROR_CALL"));
        assertTrue(call.get("EXCEPTION").toString().contains("broker gone"));

        // a message without headers gets a header map for the GUID
        Object[] properties = new Object[1];
        // Publishing with null headers inside a transaction still yields a header map holding the
        // GUID.
        traced(false, null, properties);
        assertTrue(headers(properties[0]).containsKey("eGGUID_JMS"));

        // published outside a transaction, a message carries no GUID, and its delivery starts a transaction
        Object untagged = publish(null, false);
        assertEquals(null, headers(untagged));
        TraceTransaction consumer = deliver(untagged);
        // Without a GUID header, the delivery starts a new transaction at its first node, "#~#1".
        assertTrue(consumer.getGuid().endsWith("#~#1"), consumer.getGuid());
        assertEquals("RABBITMQ_ENTRY", consumer.getRootMethod().getProperties().get("CALL_TYPE"));
    }
}
