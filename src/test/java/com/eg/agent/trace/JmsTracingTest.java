/*
 * Drives JMS traffic through an embedded ActiveMQ broker whose client and broker classes, with the
 * sample listener, are loaded and transformed by one shared InstrumentingLoader. The broker,
 * connection and session start once for the class and the connection closes after the last test.
 * Sends and receives are made inside ServletFakes.traced and checked as exit calls of that
 * transaction. Listeners run on broker threads and push their current transaction into the heard
 * queue, which the tests read to follow how the eGGUID message property carries one transaction's
 * identity into the next.
 */
package com.eg.agent.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.InstrumentingLoader;
import com.eg.agent.ServletFakes;
import com.eg.runtime.TraceRegistry;
import com.eg.runtime.TraceTransaction;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.Destination;
import jakarta.jms.JMSContext;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.Queue;
import jakarta.jms.QueueConnection;
import jakarta.jms.QueueSession;
import jakarta.jms.Session;
import jakarta.jms.Topic;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * JMS sends, receives and listeners on an embedded ActiveMQ broker (vm:// transport), through the
 * ActiveMQ classes as the agent's transformer instruments them.
 */
class JmsTracingTest {
    /**
     * Static, so every test uses the same loaded ActiveMQ classes and the one broker started for
     * the class.
     */
    private static final InstrumentingLoader loader = new InstrumentingLoader("sample.", "org.apache.activemq.");
    private static ConnectionFactory factory;
    private static Connection connection;
    private static Session session;
    /**
     * Each test instance has its own queue; listeners registered in earlier tests keep adding to
     * the queue of the instance that created them.
     */
    private final BlockingQueue<TraceTransaction> heard = new LinkedBlockingQueue<>();

    @BeforeAll
    static void startBroker() throws Exception {
        // ActiveMQ finds its transports through the context class loader
        Thread.currentThread().setContextClassLoader(loader);
        factory = (ConnectionFactory) loader.loadClass("org.apache.activemq.ActiveMQConnectionFactory").getConstructor(String.class)
                .newInstance("vm://test?broker.persistent=false&broker.useJmx=false");
        connection = factory.createConnection();
        // Consumers on this connection receive nothing until it is started.
        connection.start();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @AfterAll
    static void stopBroker() throws Exception {
        connection.close();
    }

    // a request through the sample filter, which makes it a transaction
    private static TraceTransaction traced(ServletFakes.Work work) throws Exception {
        return ServletFakes.traced(loader, work);
    }

    /**
     * Properties of the index-th call recorded directly under the root.
     */
    private static Map call(TraceTransaction transaction, int index) {
        return transaction.getRootMethod().getExitCalls().get(index).getProperties();
    }

    private static String prefix(TraceTransaction transaction) {
        // The GUID part before "#~#", e.g. "abc" from "abc#~#1.1".
        return transaction.getGuid().substring(0, transaction.getGuid().indexOf("#~#"));
    }

    private MessageListener listener(Runnable then) throws Exception {
        // SampleListener runs the given Runnable, which records the transaction current at that
        // moment and then runs then.
        return (MessageListener) loader.create("sample.jms.SampleListener", (Runnable) () -> {
            heard.add(TraceRegistry.currentTransaction());
            then.run();
        });
    }

    private void listen(Destination destination) throws Exception {
        // A separate session per listener, because under JMS a session with an asynchronous
        // listener may not also be used for synchronous calls.
        connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(destination).setMessageListener(listener(() -> {
        }));
    }

    private TraceTransaction heard() throws InterruptedException {
        // Waits up to 10 seconds for a listener's transaction, then up to 100 × 20 ms for DURATION
        // to appear on its root, which the recorded transaction may not have yet when it is
        // queued.
        TraceTransaction transaction = heard.poll(10, TimeUnit.SECONDS);
        for (int i = 0; i < 100 && !transaction.getRootMethod().getProperties().containsKey("DURATION"); i++) {
            Thread.sleep(20);
        }
        return transaction;
    }

    @Test
    void sendsInsideRequestAreExitCallsAndTagTheirMessages() throws Exception {
        Queue queue = session.createQueue("orders");
        List<Message> sent = new ArrayList<>();
        // Four send styles: a producer bound to the queue, an anonymous producer given the queue,
        // a QueueSender, and a JMSContext producer.
        TraceTransaction sender = traced(() -> {
            sent.add(session.createTextMessage("1"));
            session.createProducer(queue).send(sent.get(0));
            sent.add(session.createMessage());
            session.createProducer(null).send(queue, sent.get(1));
            QueueSession queueSession = ((QueueConnection) connection).createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            sent.add(queueSession.createTextMessage("3"));
            queueSession.createSender(queue).send(sent.get(2));
            try (JMSContext context = factory.createContext()) {
                sent.add(context.createTextMessage("4"));
                context.createProducer().send(queue, sent.get(3));
            }
        });
        assertEquals(4, sender.getRootMethod().getExitCalls().size());
        for (int i = 0; i < 4; i++) {
            Map call = call(sender, i);
            assertEquals("JMS queue://orders PRODUCER ActiveMQ", call.get("CALL_TYPE") + " " + call.get("JMS-QUEUE") + " " + call.get("TYPE") + " " + call.get("JMS-PROVIDER"));
            // Each send gets the next child node, 1.1 to 1.4, followed by the listener name,
            // provider, queue and consumer type, joined by "!^!".
            assertEquals(prefix(sender) + "#~#1." + (i + 1) + "!^!Async_Listener_queue://orders!^!ActiveMQ!^!queue://orders!^!consumer",
                    sent.get(i).getStringProperty("eGGUID"));
        }
    }

    @Test
    void receivesInsideRequestAreNamedByTheConsumersToken() throws Exception {
        Queue queue = session.createQueue("invoices");
        MessageConsumer consumer = session.createConsumer(queue);
        // Two messages wait before the transaction, so the blocking receive returns at once.
        session.createProducer(queue).send(session.createTextMessage("1"));
        session.createProducer(queue).send(session.createTextMessage("2"));
        TraceTransaction receiver = traced(() -> {
            consumer.receive();
            consumer.receive(5000);
            // No third message exists, so receiveNoWait returns null, yet it is still recorded as
            // a consumer call.
            consumer.receiveNoWait();
        });
        assertEquals(3, receiver.getRootMethod().getExitCalls().size());
        for (int i = 0; i < 3; i++) {
            Map call = call(receiver, i);
            assertEquals("JMS queue://invoices CONSUMER ActiveMQ", call.get("CALL_TYPE") + " " + call.get("JMS-QUEUE") + " " + call.get("TYPE") + " " + call.get("JMS-PROVIDER"));
        }
    }

    @Test
    void listenerContinuesTheSendersTransactionAsItsOwnRecord() throws Exception {
        Queue queue = session.createQueue("shipments");
        Queue next = session.createQueue("deliveries");
        Session relay = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageProducer onward = relay.createProducer(next);
        // This listener forwards each message to deliveries through its own relay session, on the
        // listener's thread.
        connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(queue).setMessageListener(listener(() -> {
            try {
                onward.send(relay.createMessage());
            } catch (JMSException e) {
                throw new IllegalStateException(e);
            }
        }));
        listen(next);
        TraceTransaction sender = traced(() -> session.createProducer(queue).send(session.createMessage()));
        TraceTransaction listener = heard();
        // The listener runs on a broker thread in a transaction of its own, whose GUID extends the
        // sender's node 1.1.
        assertNotSame(sender, listener);
        assertTrue(listener.getGuid().startsWith(prefix(sender) + "#~#1.1."), listener.getGuid());
        Map root = listener.getRootMethod().getProperties();
        assertEquals("JMS_ENTRY Async_Listener_queue://shipments queue://shipments", root.get("CALL_TYPE") + " " + root.get("RequestURI") + " " + root.get("JMS-QUEUE"));
        assertTrue(root.containsKey("DURATION"));

        // the listener's own send carries its GUID, which holds "!~!", on to the next listener
        Map onwardRoot = heard().getRootMethod().getProperties();
        assertTrue(onwardRoot.get("GUID").toString().startsWith(listener.getGuid() + ".1."), onwardRoot.toString());
        assertEquals("Async_Listener_queue://deliveries queue://deliveries ActiveMQ consumer",
                onwardRoot.get("RequestURI") + " " + onwardRoot.get("JMS-QUEUE") + " " + onwardRoot.get("JMS-PROVIDER") + " " + onwardRoot.get("TYPE"));
    }

    @Test
    void temporaryDestinationsShareOneNameAndTopicsAreTypedApart() throws Exception {
        Queue first = session.createTemporaryQueue();
        MessageConsumer consumer = session.createConsumer(session.createTemporaryQueue());
        TraceTransaction temporary = traced(() -> {
            session.createProducer(first).send(session.createTextMessage("1"));
            consumer.receiveNoWait();
        });
        // Both temporary queues report the same name TEMP-QUEUE, whatever name the broker gave
        // them.
        assertEquals("TEMP-QUEUE TEMP-QUEUE", call(temporary, 0).get("JMS-QUEUE") + " " + call(temporary, 1).get("JMS-QUEUE"));

        // a message sent outside any transaction carries no GUID, and still starts one
        Topic topic = session.createTopic("prices");
        Queue queue = session.createQueue("returns");
        listen(topic);
        listen(queue);
        session.createProducer(topic).send(session.createTextMessage("1"));
        Map untagged = heard().getRootMethod().getProperties();
        // A GUID ending "#~#1" is a fresh transaction at its first node, not a continuation.
        assertTrue(untagged.get("GUID").toString().endsWith("#~#1"));
        assertEquals("SUBSCRIBER topic://prices", untagged.get("TYPE") + " " + untagged.get("JMS-QUEUE"));
        session.createProducer(queue).send(session.createTextMessage("2"));
        // The queue message is sent only after the topic one was heard, so this entry belongs to
        // the queue listener.
        assertEquals("CONSUMER", heard().getRootMethod().getProperties().get("TYPE"));

        TraceTransaction publisher = traced(() -> session.createProducer(topic).send(session.createTextMessage("3")));
        assertEquals("PUBLISHER topic://prices", call(publisher, 0).get("TYPE") + " " + call(publisher, 0).get("JMS-QUEUE"));
        // Per the assertions, a listener continuing a publisher's GUID reports lowercase
        // subscriber, while the untagged one above reported SUBSCRIBER.
        assertEquals("subscriber", heard().getRootMethod().getProperties().get("TYPE"));
    }

    @Test
    void listenerCalledInsideATransactionBelongsToIt() throws Exception {
        Message message = session.createTextMessage("1");
        MessageListener listener = listener(() -> {
        });
        // onMessage is called directly on the request thread, so the listener sees the request's
        // transaction and heard is filled before traced returns.
        TraceTransaction request = traced(() -> listener.onMessage(message));
        assertSame(request, heard.poll());
        assertEquals("HTTP_ENTRY", request.getRootMethod().getProperties().get("CALL_TYPE"));
    }
}
