package com.eg.agent.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.ChildJvm;
import org.junit.jupiter.api.Test;

/**
 * Under the packaged agent, JDK classes are instrumented: work handed to an executor and to a
 * thread, and an HttpURLConnection call, are recorded in the request's transaction.
 */
class ThreadsAndHttpIT {
    @Test
    void executorThreadAndUrlConnectionJoinTheRequest() throws Exception {
        // Runs the sample app in a child JVM under the packaged agent, with "../conf" as its
        // configuration, and returns its output.
        String output = ChildJvm.runWithAgent("../conf", "sample.app.ThreadsAndHttpApp");
        assertNotNull(ChildJvm.line(output, "POOL task done"), output);
        assertNotNull(ChildJvm.line(output, "SCHEDULED task done"), output);
        assertNotNull(ChildJvm.line(output, "THREAD work done"), output);
        assertNotNull(ChildJvm.line(output, "HTTP 200"), output);

        // the pool's thread, started in the first request, takes up the second request's task too
        String record = ChildJvm.line(output, "RequestURI=/app/order");
        assertNotNull(record, output);
        // Pulls the guid out of the "[Transaction] GUID <guid> finished" part of the record.
        String guid = record.replaceAll(".*\\[Transaction] GUID (\\S+) finished.*", "$1");
        assertTrue(record.contains("CALL_TYPE=EXECUTOR;CLASS=java/util/concurrent/ThreadPoolExecutor;"), record);
        assertTrue(record.contains("[THREAD=pool-1-thread-1;CALL_TYPE=ASYNC_TASK;"), record);
        assertTrue(record.matches(".*\\[THREAD=pool-2-thread-1;CALL_TYPE=ASYNC_TASK;CLASS=sample.app.ThreadsAndHttpApp\\S+;CLASS_METHOD=schedule;.*"), record);
        assertTrue(record.contains("[THREAD=Thread-"), record);
        // The two HTTP calls are the first and second exit calls under root 1, so their NODE_ORDER
        // values are 1.1 and 1.2.
        assertTrue(record.matches(".*\\[EXTURL=http://127.0.0.1:\\d+/ok/200;NODE_ORDER=1.1;METHOD=GET;HTTP=HTTP;CALL_TYPE=HTTP;.*STATUS=200.*"), record);
        assertTrue(record.matches(".*\\[EXTURL=http://127.0.0.1:\\d+/ok/200;NODE_ORDER=1.2;METHOD=GET;HTTP=HTTP;CALL_TYPE=HTTP;.*"), record);
        // The callee has to receive the same prefix with the orders 1.1 and 1.2, matching the
        // NODE_ORDER values above.
        String prefix = guid.substring(0, guid.indexOf("#~#"));
        assertEquals("CALLEE_GUIDS [" + prefix + "#~#1.1, " + prefix + "#~#1.2]", ChildJvm.line(output, "CALLEE_GUIDS"));
    }
}
