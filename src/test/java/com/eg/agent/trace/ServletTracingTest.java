/*
 * Runs requests through a servlet filter and makes outbound Apache HTTP calls inside them, all
 * through classes loaded by an instrumenting loader, then checks the transaction the tracer
 * recorded. serve wraps the test's chain body so the transaction current inside the chain is
 * stored in seen before the body runs. The tests read seen[0] after the filter returns, when the
 * thread should no longer hold a transaction. call reaches the client code by reflection so it
 * goes through the same loader. The last test drives RootTracer's thread, executor and SOAP hooks
 * directly to see whether work handed on joins the transaction.
 */
package com.eg.agent.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.CalleeServer;
import com.eg.agent.InstrumentingLoader;
import com.eg.agent.ServletFakes;
import com.eg.runtime.AgentRefresher;
import com.eg.runtime.MethodInfo;
import com.eg.runtime.TraceRegistry;
import com.eg.runtime.TraceTransaction;

import java.lang.reflect.Method;
import java.util.Map;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import org.junit.jupiter.api.Test;

/**
 * Servlet requests and the outbound Apache HTTP calls made inside them, through classes the
 * agent's transformer instruments.
 */
class ServletTracingTest {
    /**
     * Prefixes for the sample classes and both Apache HTTP client libraries, whose classes the
     * tests load through this loader.
     */
    private final InstrumentingLoader loader = new InstrumentingLoader("sample.", "org.apache.http.", "org.apache.commons.httpclient.");
    /**
     * A one-slot array lets the chain lambda in serve pass the transaction out, since a lambda
     * cannot assign a local. Each serve overwrites it, and tests read it only after the filter has
     * returned.
     */
    private final TraceTransaction[] seen = new TraceTransaction[1];

    /**
     * A fresh TracedFilter and SampleResponse come from the loader on each call. Whatever the work
     * throws leaves doFilter and then serve, which is what the failing-chain case relies on.
     */
    private HttpServletResponse serve(String uri, Map<String, String> headers, FilterChain work) throws Exception {
        Filter filter = (Filter) loader.create("sample.web.TracedFilter");
        HttpServletResponse response = (HttpServletResponse) loader.create("sample.web.SampleResponse", ServletFakes.response());
        filter.doFilter(ServletFakes.request(uri, headers), response, (request, reply) -> {
            // The capture comes before the work runs, so seen[0] is set even when the work throws.
            seen[0] = TraceRegistry.currentTransaction();
            work.doFilter(request, reply);
        });
        return response;
    }

    /**
     * Invokes a static one-String method of the loaded OutboundCalls class, so the target is null.
     * A failure inside it arrives wrapped in InvocationTargetException.
     */
    private Object call(String method, String url) throws Exception {
        Method outbound = loader.loadClass("sample.web.OutboundCalls").getMethod(method, String.class);
        return outbound.invoke(null, url);
    }

    @Test
    void filterRecordsRequestAsTransaction() throws Exception {
        // Even an empty chain produces a full transaction.
        serve("/shop/cart", Map.of(), (request, response) -> {
        });
        MethodInfo root = seen[0].getRootMethod();
        assertEquals("/shop/cart", root.getProperties().get("RequestURI"));
        assertEquals("HTTP_ENTRY", root.getProperties().get("CALL_TYPE"));
        // With no incoming eG-GUID header a new GUID is made, and its node part is 1.
        assertTrue(seen[0].getGuid().endsWith("#~#1"), seen[0].getGuid());
        // The response never sets a status here, yet 200 is recorded.
        assertEquals(200, root.getProperties().get("STATUS"));
        assertNotNull(root.getProperties().get("DURATION"));
        // Once the filter returns, the thread holds no transaction.
        assertNull(TraceRegistry.currentTransaction());
    }

    @Test
    void filterInitFeedsContainerDiscovery() throws Exception {
        ((Filter) loader.create("sample.web.TracedFilter")).init(ServletFakes.filterConfig());
        // A filter init with the fake config puts the container name into the agent's startup
        // properties.
        assertEquals("SampleServer/1.0", AgentRefresher.getStartupProperties().get("CONTAINER_SERVER_NAME"));
    }

    @Test
    void callerGuidContinuesIntoOutboundApacheCall() throws Exception {
        try (CalleeServer callee = new CalleeServer()) {
            // The incoming eG-GUID header is continued rather than replaced. Each outbound call
            // then gets the next child number, so the two calls reach the callee as abc#~#1.2.1
            // and abc#~#1.2.2.
            serve("/shop/pay", Map.of("eG-GUID", "abc#~#1.2"), (request, response) -> {
                try {
                    call("apacheGet", callee.url("/ok/200"));
                    call("apacheGet", callee.url("/ok/200"));
                } catch (Exception e) {
                    throw new ServletException(e);
                }
            });
            assertEquals("abc#~#1.2", seen[0].getGuid());
            assertEquals(java.util.List.of("abc#~#1.2.1", "abc#~#1.2.2"), callee.guids);
            MethodInfo call = seen[0].getRootMethod().getExitCalls().get(0);
            assertEquals(callee.url("/ok/200"), call.getProperties().get("EXTURL"));
            assertEquals("GET", call.getProperties().get("METHOD"));
            assertEquals(200, call.getProperties().get("STATUS"));
            // The callee's JVM id is recorded on the exit call.
            assertEquals("callee-jvm", call.getProperties().get("REMOTE_JVM_GUID"));
            assertEquals(2, seen[0].getRootMethod().getExitCalls().size());
        }
    }

    @Test
    void errorStatusAndExceptionsMarkTheTransaction() throws Exception {
        try (CalleeServer callee = new CalleeServer()) {
            serve("/shop/missing", Map.of(), (request, response) -> {
                try {
                    call("commonsGet", callee.url("/gone/404"));
                } catch (Exception e) {
                    throw new ServletException(e);
                }
                ((HttpServletResponse) response).sendError(503, "down");
            });
            MethodInfo root = seen[0].getRootMethod();
            assertEquals(503, root.getProperties().get("STATUS"));
            // The transaction flag is the Boolean true, while the call flag below is the String
            // "true".
            assertEquals(true, root.getProperties().get("ERROR_TRANSACTION"));
            MethodInfo call = root.getExitCalls().get(0);
            assertEquals(404, call.getProperties().get("STATUS"));
            assertEquals("true", call.getProperties().get("ERROR_CALL"));

            // The chain throws after seen[0] is captured, so the failed transaction can still be
            // inspected once serve rethrows.
            assertThrows(ServletException.class, () -> serve("/shop/fail", Map.of(), (request, response) -> {
                throw new ServletException("broken");
            }));
            assertTrue(String.valueOf(seen[0].getRootMethod().getProperties().get("EXCEPTION")).contains("broken"));
            assertNull(TraceRegistry.currentTransaction());
        }
    }

    @Test
    void callsOutsideTransactionAndNestedFiltersAreNotRecordedTwice() throws Exception {
        try (CalleeServer callee = new CalleeServer()) {
            // With no transaction on the thread the call still goes out, and the callee receives
            // the marker "none" as its GUID.
            call("apacheGet", callee.url("/ok/200"));
            assertEquals("none", callee.guids.get(0));

            // A second TracedFilter nested inside the first sees the outer transaction, so it
            // opens no second one. The recorded URI stays the outer one.
            Filter inner = (Filter) loader.create("sample.web.TracedFilter");
            serve("/shop/outer", Map.of(), (request, response) -> inner.doFilter(request, response, (req, resp) -> {
                assertSame(seen[0], TraceRegistry.currentTransaction());
            }));
            assertNull(TraceRegistry.currentTransaction());
            assertEquals("/shop/outer", seen[0].getRootMethod().getProperties().get("RequestURI"));
        }
    }

    // the run of a thread started after handing a transaction on, as the instrumented Thread.run reports it
    private static boolean runTakesUpTransaction() throws InterruptedException {
        // The array lets the new thread hand its result back. join makes sure it is written before
        // it is read.
        boolean[] taken = new boolean[1];
        Thread thread = new Thread(() -> {
            // The begin hook runs on the new thread and reports whether it took up a handed-on
            // transaction. The end hook is paired with it only in that case.
            taken[0] = RootTracer.threadRunMethodBegin(Thread.currentThread(), "java/lang/Thread", "run", "()V");
            if (taken[0]) {
                RootTracer.threadRunMethodEnd(Thread.currentThread(), "java/lang/Thread", "run", "()V", 177);
            }
        });
        // The start hook runs on the calling thread and receives the thread object before start,
        // so the handover is in place before run begins.
        RootTracer.threadRunMethodBegin(thread, "java/lang/Thread", "start", "()V");
        thread.start();
        thread.join();
        return taken[0];
    }

    @Test
    void workHandedOnInsideAnExitCallStaysOutOfTheTransaction() throws Exception {
        Runnable task = () -> {
        };
        serve("/shop/soap", Map.of(), (request, response) -> {
            try {
                // Before any exit call is open, a started thread takes up the transaction, and
                // execute swaps the task for a different object.
                assertTrue(runTakesUpTransaction());
                assertNotSame(task, RootTracer.executorMethodBeginForRunnable(task, "execute"));
                // Opening the SOAP call makes it the current exit call until adviceEnd. While it
                // is open, execute returns the task itself and a new thread takes up nothing.
                assertTrue(RootTracer.soapWebServiceMethodBegin(null, "http://127.0.0.1/ws", "javax/xml/soap/SOAPConnection", "call", "()V"));
                assertSame(task, RootTracer.executorMethodBeginForRunnable(task, "execute"));
                assertFalse(runTakesUpTransaction());
                RootTracer.adviceEnd("javax/xml/soap/SOAPConnection", "call", "()V", 177);
            } catch (InterruptedException e) {
                throw new ServletException(e);
            }
        });
        assertEquals(2, seen[0].getRootMethod().getExitCalls().size());
    }
}
