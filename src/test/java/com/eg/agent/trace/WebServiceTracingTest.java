/*
 * Publishes one CXF echo endpoint for the whole class. The port comes from a socket opened and
 * closed at once, and the service is a proxy for sample.ws.Echo that stores the transaction
 * serving it in served and returns its argument. Client tests run SAAJ, CXF and Axis calls inside
 * a traced request and check the exit calls. Axis2 and Synapse tests build messages whose Runnable
 * stores the serving transaction in seen. All reflective calls go through invoke, so exceptions
 * keep their own type. The context class loader is swapped for the class and restored at the end.
 */
package com.eg.agent.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.InstrumentingLoader;
import com.eg.agent.ServletFakes;
import com.eg.runtime.MethodInfo;
import com.eg.runtime.TraceRegistry;
import com.eg.runtime.TraceTransaction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Web-service clients and endpoints through classes the agent's transformer instruments: SAAJ,
 * Axis and CXF clients against a CXF endpoint on a free local port, and Axis2 and Synapse
 * receiving in-process, the Synapse proxy sending on to that endpoint.
 */
class WebServiceTracingTest {
    /**
     * Prefixes for the sample classes and each web-service library the tests reach through this
     * shared static loader.
     */
    private static final InstrumentingLoader loader = new InstrumentingLoader("sample.", "org.apache.cxf.", "com.sun.xml.messaging.saaj.client.p2p.",
            "org.apache.axis.", "org.apache.axis2.", "org.apache.synapse.");
    /**
     * The endpoint's handler may run on a server thread, so the value is passed through an
     * AtomicReference for visibility.
     */
    private static final AtomicReference<TraceTransaction> served = new AtomicReference<>();
    /**
     * Written by the Runnables built in message and in the fault test, and read after the call
     * returns.
     */
    private static final TraceTransaction[] seen = new TraceTransaction[1];
    private static String url;
    private static ClassLoader previous;

    @BeforeAll
    static void publish() throws Exception {
        // The old context loader is kept so shutdown can put it back; until then the test thread's
        // context loader is the instrumenting one.
        previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        // Port 0 gets a free port, and the socket is closed again before the endpoint binds that
        // port.
        try (ServerSocket socket = new ServerSocket(0)) {
            url = "http://127.0.0.1:" + socket.getLocalPort() + "/echo";
        }
        Class<?> echo = loader.loadClass("sample.ws.Echo");
        // The proxy's handler records the transaction and returns the first argument, so
        // echo("hi") gives back "hi".
        soap("publish", echo, Proxy.newProxyInstance(loader, new Class<?>[]{echo}, (service, method, args) -> {
            served.set(TraceRegistry.currentTransaction());
            return args[0];
        }), url);
    }

    @AfterAll
    static void shutdown() throws Exception {
        soap("shutdown");
        Thread.currentThread().setContextClassLoader(previous);
    }

    private static Object soap(String name, Object... args) throws Exception {
        return invoke(loader.loadClass("sample.ws.SoapCalls"), name, args);
    }

    // a public method of the class (static) or of the object, by name
    private static Object invoke(Object target, String name, Object... args) throws Exception {
        // A Class target means a static method, called with a null receiver; anything else is
        // searched on its runtime class. The first public method matching by name and argument
        // count is used, without checking types.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(target instanceof Class ? null : target, args);
                } catch (InvocationTargetException e) {
                    // Unwrapping lets tests assert the exception the target really threw, as
                    // assertThrows does below.
                    throw (Exception) e.getCause();
                }
            }
        }
        // Reached only when no public method has that name and argument count.
        throw new NoSuchMethodException(name);
    }

    // the exit calls of a traced request that does the work
    private static List<MethodInfo> inRequest(ServletFakes.Work work) throws Exception {
        // Only the root's exit calls are returned, so each client test sees just what the work
        // inside the request recorded.
        return ServletFakes.traced(loader, work).getRootMethod().getExitCalls();
    }

    // an echo request to the service's operation that records the transaction serving it
    private static Object message(String operation, Map<String, Object> properties) throws Exception {
        // The message goes to the EchoProxy service at /services/EchoProxy, and its Runnable
        // stores whatever transaction is current when it runs.
        return axis2("message", "EchoProxy", operation, "/services/EchoProxy", properties, (Runnable) () -> seen[0] = TraceRegistry.currentTransaction());
    }

    private static Object axis2(String name, Object... args) throws Exception {
        return invoke(loader.loadClass("sample.ws.Axis2Services"), name, args);
    }

    private static void assertExitCall(MethodInfo call, String owner, String name, String target) {
        assertEquals("WEBSERVICE", call.getProperties().get("CALL_TYPE"));
        // CLASS and CLASS_METHOD are joined with a dot so the expected owner/method pair can be
        // compared in one step.
        assertEquals(owner + "." + name, call.getProperties().get("CLASS") + "." + call.getProperties().get("CLASS_METHOD"));
        assertEquals(target, call.getProperties().get("TargetUrl"));
        assertEquals("-", call.getProperties().get("OperationName"));
    }

    @Test
    void saajCallInRequestIsExitCall() throws Exception {
        List<MethodInfo> calls = inRequest(() -> assertEquals("hi", soap("saajCall", url, "http://ws.sample/", "hi")));
        assertEquals(1, calls.size());
        assertExitCall(calls.get(0), "com/sun/xml/messaging/saaj/client/p2p/HttpSOAPConnection", "call", url);
    }

    @Test
    void cxfClientCallInRequestIsExitCall() throws Exception {
        // The client is built outside the request, so only the echo call lands in the request as
        // an exit call.
        Object client = soap("cxfClient", loader.loadClass("sample.ws.Echo"), url);
        List<MethodInfo> calls = inRequest(() -> assertEquals("hi", invoke(client, "echo", "hi")));
        assertEquals(1, calls.size());
        assertExitCall(calls.get(0), "org/apache/cxf/endpoint/ClientImpl", "invoke", url);
    }

    @Test
    void cxfEndpointStartsTransaction() throws Exception {
        // Cleared first so a transaction left by an earlier test cannot satisfy the checks.
        served.set(null);
        assertEquals("hi", invoke(soap("cxfClient", loader.loadClass("sample.ws.Echo"), url), "echo", "hi"));
        MethodInfo root = served.get().getRootMethod();
        assertEquals("WEBSERVICE_ENTRY", root.getProperties().get("CALL_TYPE"));
        // For a CXF entry the RequestURI holds the interceptor's class and method, not a path.
        assertEquals("org.apache.cxf.interceptor.ServiceInvokerInterceptor.handleMessage", root.getProperties().get("RequestURI"));
        assertTrue(served.get().getGuid().endsWith("#~#1"));
        assertTrue(root.getProperties().containsKey("DURATION"));
    }

    @Test
    void axisCallInRequestIsExitCall() throws Exception {
        List<MethodInfo> calls = inRequest(() -> assertEquals("hi", soap("axisCall", url, "http://ws.sample/", "hi")));
        assertEquals(1, calls.size());
        assertExitCall(calls.get(0), "org/apache/axis/client/Call", "invoke", url);
    }

    @Test
    void synapseReceiveContinuesCallerWithSendAndSendBackAsExitCalls() throws Exception {
        // The caller's GUID travels in a mutable transport header map; Synapse continues it, as
        // the GUID check below shows.
        Map<String, Object> properties = Map.of("TRANSPORT_HEADERS", new HashMap<>(Map.of("eG-GUID", "abc#~#1.3")));
        assertTrue(axis2("proxy", message("mediate", properties), url).toString().contains(">hi<"));
        assertEquals("abc#~#1.3", seen[0].getGuid());
        MethodInfo root = seen[0].getRootMethod();
        assertEquals("SYNAPSE_ENTRY", root.getProperties().get("CALL_TYPE"));
        assertEquals("/services/EchoProxy", root.getProperties().get("RequestURI"));
        // The forward to the endpoint is recorded with its URL, and the reply going back is
        // recorded with "-" as target.
        assertEquals(2, root.getExitCalls().size());
        assertExitCall(root.getExitCalls().get(0), "org/apache/synapse/core/axis2/Axis2SynapseEnvironment", "send", url);
        assertExitCall(root.getExitCalls().get(1), "org/apache/synapse/core/axis2/Axis2Sender", "sendBack", "-");
        assertNull(TraceRegistry.currentTransaction());
    }

    @Test
    void axis2ReceiveStartsTransactionWithRestStatus() throws Exception {
        // The status code is passed as the String "503" but is recorded as the integer 503, which
        // also flags the URL as an error.
        Map<String, Object> properties = Map.of("REST_METHOD", "POST", "REST_API_CONTEXT", "/orders", "HTTP_RESPONSE_STATUS_CODE", "503");
        axis2("receive", message("echo", properties));
        MethodInfo root = seen[0].getRootMethod();
        assertTrue(seen[0].getGuid().endsWith("#~#1"));
        assertEquals("AXIS2_ENTRY", root.getProperties().get("CALL_TYPE"));
        assertEquals("POST", root.getProperties().get("METHODTYPE"));
        assertEquals("/orders", root.getProperties().get("CONTEXT"));
        assertEquals(503, root.getProperties().get("STATUS"));
        assertTrue(root.toString().contains("ERROR_URL=true"));
    }

    @Test
    void callsOutsideTransactionsAndAnonymousOperationsAreNotTraced() throws Exception {
        assertEquals("hi", soap("axisCall", url, "http://ws.sample/", "hi"));
        assertNull(TraceRegistry.currentTransaction());
        // seen[0] is cleared first, so the null check passes only if no transaction is stored
        // during the anonymous-operation call.
        seen[0] = null;
        axis2("proxy", message("anonOutInOp", Map.of()), url);
        assertNull(seen[0]);
    }

    @Test
    void faultsAreRecordedAndRethrown() throws Exception {
        String closed;
        // The socket is closed before the call, so connecting to its port is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/echo";
        }
        List<MethodInfo> calls = inRequest(() -> assertThrows(Exception.class, () -> soap("axisCall", closed, "http://ws.sample/", "hi")));
        // A refused call is still recorded, with the error flag and the exception text, and the
        // exception still reaches the caller.
        assertEquals("true", calls.get(0).getProperties().get("ERROR_CALL"));
        assertTrue(String.valueOf(calls.get(0).getProperties().get("EXCEPTION")).contains("Connection refused"));

        Object failing = axis2("message", "Echo", "echo", "/services/Echo", Map.of(), (Runnable) () -> {
            seen[0] = TraceRegistry.currentTransaction();
            throw new IllegalStateException("service down");
        });
        // The service's exception comes back out of receive unchanged, after the transaction
        // records it.
        assertThrows(IllegalStateException.class, () -> axis2("receive", failing));
        MethodInfo root = seen[0].getRootMethod();
        assertTrue(String.valueOf(root.getProperties().get("EXCEPTION")).contains("service down"));
        assertEquals(true, root.getProperties().get("ERROR_TRANSACTION"));
        assertNull(TraceRegistry.currentTransaction());
    }
}
