/*
 * Instrumented code calls these static methods around its own methods, and they record a tree of
 * records per transaction in TraceRegistry's per-thread current transaction. Each begin that can
 * touch application code runs through guarded, which uses a per-thread busy flag so work the
 * tracer itself triggers is neither traced nor able to throw. Entry points call openTransaction,
 * which makes a transaction current and pushes its root; inner calls go through openCall, which
 * pushes a child under the current record. Ends go through closeCall, which pops the innermost
 * record and, for the root, hands the transaction to endTransaction. That step either parks it on
 * the request for resumeAsync or sets its status and enqueues it. Transactions reach other threads
 * through the handoffs map filled at Thread.start, or through TracedTask wrappers built at
 * executor submission.
 */
package com.eg.agent.trace;

import com.eg.agent.trace.utils.TraceUtils;
import com.eg.runtime.BtmSettings;
import com.eg.runtime.ConfigUtil;
import com.eg.runtime.Log;
import com.eg.runtime.MethodInfo;
import com.eg.runtime.OffloadQueue;
import com.eg.runtime.StatusCodes;
import com.eg.runtime.TraceRegistry;
import com.eg.runtime.TraceTransaction;
import com.eg.runtime.UuidPool;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

/**
 * Receives the calls that instrumented classes make. Entry points (filters, listeners, endpoints)
 * start a transaction on the current thread, or continue the caller's from its GUID; calls made
 * inside it (HTTP, JMS, RabbitMQ, web services, POJO and hooked methods, tasks on other threads)
 * become records inside it. A begin returns true only when it opened a record, which the matching
 * end closes; when the root record closes, the transaction goes to the collector's queue.
 * Nothing here throws into the application, and calls made while the tracer itself runs are not
 * traced.
 */
public final class RootTracer {
    /**
     * JVM opcode for athrow, which end advice receives as its opcode argument when the method
     * exits by throwing; the ends compare against it to skip work that needs a normal result.
     */
    private static final int ATHROW = 191;
    /**
     * JVM opcode for a plain return, passed on where an end or injection step runs as if the
     * method returned normally.
     */
    private static final int RETURN = 177;
    /**
     * Separates a GUID's prefix from its node order, as in prefix#~#1; openTransaction keeps only
     * GUIDs that contain it, so resumeAsync can always split at its last occurrence.
     */
    private static final String GUID_SEPARATOR = "#~#";
    /**
     * Request attribute on which endTransaction parks a transaction whose request went
     * asynchronous, and from which resumeAsync takes it back.
     */
    private static final String ASYNC_TRANSACTION = "eG$asyncTx";
    /**
     * Request attribute that carries the AsyncDispatchContext to the request an
     * AsyncContext.dispatch produces.
     */
    private static final String AUX_CONTEXT = "eG$auxContext";

    // the tracer is at work on this thread
    private static final ThreadLocal<boolean[]> busy = new ThreadLocal<boolean[]>();
    // transaction handed from Thread.start to the started thread's run
    private static final Map<Object, Object[]> handoffs = Collections.synchronizedMap(new WeakHashMap<Object, Object[]>());

    /**
     * Only static methods are used; no instance is made.
     */
    private RootTracer() {
    }

    /**
     * Returns true only to the outermost caller on a thread, which must then call leave; a nested
     * call gets false and must not call leave, or it would clear the outer caller's flag.
     */
    private static boolean enter() {
        // A one-element array per thread lets the flag be flipped without calling set on the
        // ThreadLocal again.
        boolean[] flag = busy.get();
        if (flag == null) {
            flag = new boolean[1];
            busy.set(flag);
        }
        // The tracer is already running on this thread, for example while a TraceUtils helper
        // calls into application objects, so the call is not traced.
        if (flag[0]) {
            return false;
        }
        flag[0] = true;
        return true;
    }

    private static void leave() {
        // Requires an earlier enter on this thread, which created the array.
        busy.get()[0] = false;
    }

    // the tracer's work for one instrumented call: true when it opened a record
    private interface Work {
        /**
         * Returns true only when a record was pushed that a later end must close.
         */
        boolean run() throws Exception;
    }

    /**
     * Does the tracer's work for an instrumented call, unless the tracer is already at work on this
     * thread (so application code it calls is not traced), and never throws into the application.
     */
    private static boolean guarded(String where, Work work) {
        // Busy means this instrumented call came from the tracer's own work, so it opens nothing
        // and returns false.
        if (!enter()) {
            return false;
        }
        try {
            // The work's result becomes the begin's result, telling the instrumented code whether
            // an end must close a record.
            return work.run();
        } catch (Throwable t) {
            // Any failure, including an Error, is logged and turned into false, so no record is
            // assumed open and the application call goes on.
            failed(where, t);
            return false;
        } finally {
            // Runs on every path, so the busy flag never stays set after a failure.
            leave();
        }
    }

    private static void failed(String where, Throwable t) {
        // Logging failures are swallowed too, so reporting a failure can never throw into the
        // application.
        try {
            Log.agent.debug("[RootTracer] {} failed {}", where, t);
        } catch (Throwable ignored) {
        }
    }

    // ---------------------------------------------------------------- records

    private static MethodInfo newRecord(Map details, String type, String owner, String name) {
        // The details are copied first, so the three fixed keys win over any same-named key in the
        // details.
        MethodInfo record = new MethodInfo();
        if (details != null) {
            record.getProperties().putAll(details);
        }
        record.getProperties().put("CALL_TYPE", type);
        record.getProperties().put("CLASS", owner);
        record.getProperties().put("CLASS_METHOD", name);
        return record;
    }

    // calls that leave this JVM; one is never recorded inside another
    private static boolean isExitCall(MethodInfo record) {
        // Each record's CALL_TYPE is set by newRecord, so this checks the four exit types by
        // string.
        Object type = record.getProperties().get("CALL_TYPE");
        return "HTTP".equals(type) || "JMS".equals(type) || "RABBITMQ".equals(type) || "WEBSERVICE".equals(type);
    }

    // opens a record inside the current transaction
    private static boolean openCall(Map details, String type, String owner, String name) {
        // Reads the transaction of the current thread only; without one, inner calls are not
        // recorded.
        TraceTransaction transaction = TraceRegistry.currentTransaction();
        // A null details map, which callers pass straight from TraceUtils helpers, means nothing
        // could be described, so no record opens.
        if (transaction == null || details == null) {
            return false;
        }
        MethodInfo current = transaction.getCurrentMethod();
        // The same four types that isExitCall checks, taken from the type argument because the new
        // record does not exist yet.
        boolean exit = "HTTP".equals(type) || "JMS".equals(type) || "RABBITMQ".equals(type) || "WEBSERVICE".equals(type);
        // An exit call made while another exit call is innermost opens nothing and returns false,
        // so only the outer call is recorded.
        if (exit && isExitCall(current)) {
            return false;
        }
        // The new record becomes innermost, with the record that was current as its parent.
        transaction.push(newRecord(details, type, owner, name), current);
        return true;
    }

    private static String newGuid() {
        // Takes a pooled UUID and falls back to a random one when the pool gives null.
        String uuid = UuidPool.getInstance().nextUuid();
        // A new transaction always starts at node order 1, for example a UUID u becomes u#~#1.
        return (uuid == null ? UUID.randomUUID().toString() : uuid) + GUID_SEPARATOR + "1";
    }

    /**
     * Starts a transaction on this thread, unless one is already current there; an eG-GUID in
     * the details continues the caller's transaction.
     */
    private static boolean openTransaction(Map details, String type, String owner, String name, Object request, Object response) {
        // Only one transaction is current per thread, so a nested entry point, such as a second
        // filter in the same chain, opens nothing.
        if (details == null || TraceRegistry.currentTransaction() != null) {
            return false;
        }
        Object incoming = details.get("eG-GUID");
        // An incoming eG-GUID is kept only if the separator appears after at least one character:
        // abc#~#2 is kept, while xyz or #~#2 gets a new GUID.
        String guid = incoming != null && incoming.toString().indexOf(GUID_SEPARATOR) > 0 ? incoming.toString() : newGuid();
        MethodInfo root = newRecord(details, type, owner, name);
        root.getProperties().put("GUID", guid);
        // The root is both the transaction's root and its first pushed record, so closing that
        // record ends the transaction.
        TraceTransaction transaction = new TraceTransaction(guid, root);
        // Request and response stay on the transaction for endTransaction, which reads async state
        // and status from them; message and CXF entries pass null.
        transaction.setRequest(request);
        transaction.setResponse(response);
        // Made current before the push so that later calls on this thread find it.
        TraceRegistry.setCurrentTransaction(transaction);
        // The root is pushed without a parent.
        transaction.push(root, null);
        return true;
    }

    /**
     * Closes the innermost record of this thread; closing the root ends the transaction. The
     * thread leaves the transaction once it has no open record of it.
     */
    private static void closeCall() {
        // Ends called with no current transaction, such as after a begin that opened nothing, do
        // nothing.
        TraceTransaction transaction = TraceRegistry.currentTransaction();
        if (transaction == null) {
            return;
        }
        // A null pop means no open record was left, so nothing is stamped, though the thread may
        // still leave the transaction below.
        MethodInfo record = transaction.pop();
        if (record != null) {
            // The end time is taken here, so a record's end is when its end advice ran.
            record.end(System.currentTimeMillis());
            // Identity comparison: only popping the very root record ends the transaction.
            if (record == transaction.getRootMethod()) {
                endTransaction(transaction);
            }
        }
        // A thread drops the transaction once it holds no open record of it, for example a task
        // thread after its task record closes, while the thread that started the transaction keeps
        // it.
        if (!transaction.isOpenOnThisThread()) {
            TraceRegistry.setCurrentTransaction(null);
        }
    }

    // a request that went asynchronous waits on the request for AsyncContext.complete or dispatch
    private static void endTransaction(TraceTransaction transaction) {
        // Called when the root record has just been popped; the transaction may still be parked
        // rather than finished.
        Object request = transaction.getRequest();
        Object response = transaction.getResponse();
        MethodInfo root = transaction.getRootMethod();
        // isAsyncStarted is called through reflection, so a request object without that method
        // gives null and the transaction is finished normally.
        if (request != null && Boolean.TRUE.equals(invoke(request, "isAsyncStarted"))) {
            // Parked on the request and not enqueued; resumeAsync finishes it when
            // AsyncContext.dispatch or complete runs.
            invoke(request, "setAttribute", ASYNC_TRANSACTION, transaction);
            Log.agent.debug("[RootTracer] GUID {} waits for its asynchronous completion", transaction.getGuid());
            return;
        }
        // Session and status are read only for servlet-style entries that kept both request and
        // response.
        if (request != null && response != null) {
            TraceUtils.updateSessionId(request, root, transaction.getGuid(), root.getRawURL());
            Object status = root.getProperties().get("STATUS");
            // A STATUS already set on the root is left as it is; otherwise the response's status
            // decides, and only an Integer result is applied.
            if (status == null) {
                status = TraceUtils.getResponseStatus(response);
                if (status instanceof Integer) {
                    applyStatus(transaction, (Integer) status);
                }
            }
        }
        // Reached for every transaction that is not parked, with or without a request.
        finish(transaction);
    }

    private static void finish(TraceTransaction transaction) {
        // Logs every finished transaction, but hands it on only when collection is ready;
        // otherwise it is only logged.
        MethodInfo root = transaction.getRootMethod();
        Log.agent.info("[Transaction] GUID {} finished : {}", transaction.getGuid(), root);
        if (BtmSettings.isDataCollectionReady()) {
            // The root record goes to the queue, and through it the records pushed under it.
            OffloadQueue.getInstance().enqueue(root);
        }
    }

    private static void applyStatus(TraceTransaction transaction, int status) {
        // Each call overwrites the status code, so the last status set wins.
        transaction.setStatusCode(status);
        // The error flags are only ever set, never cleared, so a later success status leaves an
        // earlier error in place.
        if (StatusCodes.isError(status)) {
            transaction.getRootMethod().setErrorURL(true);
            transaction.setErrorTransaction(true);
        }
    }

    private static void recordException(Object throwable, boolean entryPoint) {
        // Exceptions outside a transaction, or arguments that are not Throwables, are ignored.
        TraceTransaction transaction = TraceRegistry.currentTransaction();
        if (transaction == null || !(throwable instanceof Throwable)) {
            return;
        }
        // The exception belongs to the innermost open record, which is the record of the method
        // that threw when its end has not yet run.
        MethodInfo record = transaction.getCurrentMethod();
        // The stack trace is cut to the depth ConfigUtil gives.
        record.getProperties().put("EXCEPTION", TraceUtils.getStackTraceLines((Throwable) throwable, ConfigUtil.getStackTraceDepth()));
        record.getProperties().put("ERROR_CALL", "true");
        // Entry-point exceptions, and those thrown while the root is innermost, also mark the
        // whole transaction as failed and keep its message.
        if (entryPoint || record == transaction.getRootMethod()) {
            transaction.setErrorMessage(throwable.toString());
            transaction.setErrorTransaction(true);
            transaction.getRootMethod().setErrorURL(true);
        }
    }

    // a public method of the object by name and arguments, null on any failure
    private static Object invoke(Object target, String name, Object... args) {
        // Takes the first public method, inherited ones included, whose name and argument count
        // match; argument types are not checked, so among overloads with the same count the one
        // getMethods lists first is used.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    // Needed to call a public method declared by a non-public class, as container
                    // implementations often are, from outside its package.
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (Throwable e) {
                    // A failing call gives null, just like a missing method or a void method, so
                    // callers cannot tell these cases apart.
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Pairs the arguments as key and value in order; an odd trailing key is dropped, so
     * details("A", 1, "B") gives {A=1}.
     */
    private static Map details(Object... keysAndValues) {
        // A LinkedHashMap keeps the keys in the order given.
        Map details = new LinkedHashMap();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            details.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return details;
    }

    // ---------------------------------------------------------------- ends and exceptions

    public static void adviceEnd(String owner, String name, String desc, int opcode) {
        // Unlike the begins, an end still closes a record while the tracer is busy, since the
        // record it closes was already opened; enter's result decides only whether this call
        // clears the flag.
        boolean entered = enter();
        try {
            closeCall();
        } catch (Throwable t) {
            failed("adviceEnd", t);
        } finally {
            if (entered) {
                leave();
            }
        }
    }

    public static void recordPOJOException(Object throwable, String owner, String name, String desc) {
        // Returns false because recording an exception opens no record.
        guarded("recordPOJOException", () -> {
            recordException(throwable, false);
            return false;
        });
    }

    public static void recordEntryPointException(Object throwable, String owner, String name, String desc) {
        guarded("recordEntryPointException", () -> {
            recordException(throwable, true);
            return false;
        });
    }

    public static void recordOBHttpCallException(Object throwable, String owner, String name, String desc) {
        // Outbound HTTP exceptions are recorded the same way as POJO ones, on the innermost
        // record.
        recordPOJOException(throwable, owner, name, desc);
    }

    public static void recordSQLException(Object throwable, String owner, String name, String desc) {
        // SQL exceptions are likewise recorded on the innermost record, with no SQL-specific
        // handling.
        recordPOJOException(throwable, owner, name, desc);
    }

    // ---------------------------------------------------------------- servlets

    /**
     * doFilter starts the request's transaction; init feeds container discovery from the filter's
     * configuration.
     */
    public static boolean servletFilterMethodBegin(Object request, Object response, String owner, String name, String desc) {
        // Without a request, neither branch below has anything to work with.
        if (request == null) {
            return false;
        }
        return guarded("servletFilterMethodBegin", () -> {
            // For any method other than doFilter, the first argument only feeds container-name
            // discovery and no record opens.
            if (!"doFilter".equals(name)) {
                TraceUtils.discoverContainerName(null, request);
                return false;
            }
            // Filters nested in the same chain find the transaction already started and return
            // false.
            if (TraceRegistry.currentTransaction() != null) {
                return false;
            }
            Map details = TraceUtils.getRequestDetails(request, response);
            // A request TraceUtils cannot describe is not traced.
            if (details == null) {
                return false;
            }
            // a request that an AsyncContext dispatched keeps the name it was given (ChangeType)
            Object match = details.get("MATCH");
            if (match != null && details.get("ChangeType") == null) {
                // The helper gets the request, the details, the current name and the incoming GUID
                // as text, which is "null" when the key is missing.
                details.put("MATCH", TraceUtils.updateCpcPattern(request, details, match.toString(), String.valueOf(details.get("eG-GUID"))));
            }
            // Discovery runs before the transaction opens, whether or not openTransaction then
            // succeeds.
            TraceUtils.runRequestDiscovery(request, details);
            // Request and response are kept on the transaction so that endTransaction can check
            // for async processing and read the final status.
            return openTransaction(details, "HTTP_ENTRY", owner, name, request, response);
        });
    }

    // setStatus / sendError give the current transaction its status
    public static boolean responseStatusMethodBegin(Object response, int status, String owner, String name, String desc) {
        // Never opens a record, so it always returns false; the status only changes the current
        // transaction's state.
        return guarded("responseStatusMethodBegin", () -> {
            TraceTransaction transaction = TraceRegistry.currentTransaction();
            if (transaction != null) {
                applyStatus(transaction, status);
            }
            return false;
        });
    }

    public static boolean responseOutputMethodBegin(Object response, String owner, String name, String desc) {
        // Not guarded and opens no record: a true result only signals that a transaction exists,
        // and responseOutputMethodEnd closes nothing.
        return TraceRegistry.currentTransaction() != null;
    }

    // keeps the response's writer or stream, into which RUM injection writes
    public static void responseOutputMethodEnd(Object output, String owner, String name, String desc, int opcode) {
        try {
            TraceTransaction transaction = TraceRegistry.currentTransaction();
            // Kept only when the getter returned normally with a non-null writer or stream; a
            // throwing getter leaves any earlier one in place.
            if (transaction != null && opcode != ATHROW && output != null) {
                transaction.setResponseOutput(output);
            }
        } catch (Throwable t) {
            failed("responseOutputMethodEnd", t);
        }
    }

    // a servlet method registered for RUM injection marks the first servlet of the transaction
    public static boolean injectMethodBegin(Object response, String owner, String name, String desc, String marker) {
        // Returns true whenever a transaction exists, although no record is pushed, so the end of
        // such a method must not call closeCall.
        return guarded("injectMethodBegin", () -> {
            if (TraceRegistry.currentTransaction() == null) {
                return false;
            }
            // The marker names the servlet method; markFirstServlet keeps the RUM marking on the
            // response.
            TraceUtils.markFirstServlet(response, owner, marker);
            return true;
        });
    }

    // at the normal return of the first servlet, an HTML response gets the RUM script
    public static void autoInstrumentValidator(Object servlet, Object response, String owner, String name, String desc, String marker, boolean began) {
        // A false began means the matching begin did nothing, so there is nothing to inject.
        if (!began) {
            return;
        }
        guarded("autoInstrumentValidator", () -> {
            TraceTransaction transaction = TraceRegistry.currentTransaction();
            if (transaction == null || response == null) {
                return false;
            }
            // The content type may depend on the root's URL as well as the response.
            String contentType = TraceUtils.getContentType(response, transaction.getRootMethod().getRawURL());
            // A case-insensitive substring test, so text/html;charset=UTF-8 matches, while a null
            // type never does.
            if (contentType != null && contentType.toLowerCase().contains("html")) {
                // RETURN is passed because this runs at the servlet method's normal return.
                TraceUtils.autoInstrumentationStart(transaction, null, response, marker, owner, name, desc, RETURN);
            }
            return false;
        });
    }

    /**
     * AsyncContext.dispatch: the dispatched request continues the transaction (its GUID and name
     * go on the eG$auxContext attribute), which ends here.
     */
    public static boolean asyncDispatchMethodBegin(Object asyncContext, String owner, String name, String desc) {
        // Dispatch and complete share resumeAsync; only dispatch also writes the AUX_CONTEXT
        // attribute.
        return resumeAsync(asyncContext, true);
    }

    // AsyncContext.complete ends the transaction of the asynchronous request
    public static boolean asyncCompleteMethodBegin(Object asyncContext, String owner, String name, String desc) {
        // complete only releases the transaction, with no context for a later request.
        return resumeAsync(asyncContext, false);
    }

    private static boolean resumeAsync(Object asyncContext, boolean dispatch) {
        return guarded("resumeAsync", () -> {
            // The request comes from the AsyncContext through reflection; a null, whether from
            // failure or absence, ends the work here.
            Object request = invoke(asyncContext, "getRequest");
            if (request == null) {
                return false;
            }
            TraceTransaction current = TraceRegistry.currentTransaction();
            // A transaction parked here by endTransaction means the request thread already closed
            // its root.
            TraceTransaction transaction = (TraceTransaction) invoke(request, "getAttribute", ASYNC_TRANSACTION);
            boolean parked = transaction != null;
            if (parked) {
                // Removed so a second dispatch or complete on the same request cannot finish it
                // again.
                invoke(request, "removeAttribute", ASYNC_TRANSACTION);
            } else if (current != null && current.getRequest() == request) {
                transaction = current;
            } else {
                // A request the tracer never traced is left alone.
                return false;
            }
            if (dispatch) {
                // The dispatched request's filter reads this context, so it keeps the same
                // business transaction name, key flag and GUID.
                MethodInfo root = transaction.getRootMethod();
                String guid = transaction.getGuid();
                // openTransaction accepts only GUIDs containing the separator, so the index is
                // always found: for u#~#3 the prefix is u and the node order 3.
                int index = guid.lastIndexOf(GUID_SEPARATOR);
                invoke(request, "setAttribute", AUX_CONTEXT, new AsyncDispatchContext(Thread.currentThread().getName(), guid.substring(0, index),
                        guid.substring(index + GUID_SEPARATOR.length()), (String) root.getProperties().get("MATCH"),
                        "TRUE".equals(root.getProperties().get("KEY_TRANSACTION"))));
            }
            // the transaction ends when its root closes, no longer waiting on the request; a
            // parked one closes its root again here, also on a task thread that carries it
            transaction.setRequest(null);
            // Still running on the request's own thread: its root is still open and will end the
            // transaction through closeCall, now without parking.
            if (transaction == current && !parked) {
                return false;
            }
            // This thread is busy with another transaction, so this one cannot become current
            // here; it is finished at once without its root being closed again.
            if (current != null && current != transaction) {
                finish(transaction);
                return false;
            }
            // The parked transaction becomes this thread's current one, and its root is pushed
            // again so the matching end pops it and, with no request left, enqueues it.
            TraceRegistry.setCurrentTransaction(transaction);
            transaction.push(transaction.getRootMethod(), null);
            return true;
        });
    }

    // ---------------------------------------------------------------- threads and executors

    /**
     * Thread.start hands the current transaction to the thread; run (of that thread, or of the
     * Runnable it runs) takes it up as a record inside the transaction; join is recorded as a
     * call.
     */
    public static boolean threadRunMethodBegin(Object target, String owner, String name, String desc) {
        // start, join and run are told apart by the method name.
        return guarded("threadRunMethodBegin", () -> {
            TraceTransaction transaction = TraceRegistry.currentTransaction();
            if ("start".equals(name)) {
                // a thread that an executor starts while it takes a task is the executor's worker, one
                // that a client library starts inside a call it makes is the library's, and the JDK's
                // own threads (such as the HTTP keep-alive timer) work for no request
                if (transaction != null && target instanceof Thread && !handsOnWork(transaction)
                        && !target.getClass().getName().startsWith("jdk.internal.")) {
                    // The Thread object is the key and the value holds the transaction plus the
                    // record that was current at start, which becomes the parent in run; the
                    // WeakHashMap holds its keys weakly, so a thread that is never run does not
                    // stay in the map for good.
                    handoffs.put(target, new Object[]{transaction, transaction.getCurrentMethod()});
                }
                // start itself opens no record.
                return false;
            }
            if ("join".equals(name)) {
                // join is recorded as a call whether or not the joined thread took a transaction.
                return openCall(details("THREAD", String.valueOf(target)), "THREAD_JOIN", owner, name);
            }
            // A thread already in a transaction, such as one whose run is called directly on the
            // calling thread, keeps it and takes no handoff.
            if (transaction != null) {
                return false;
            }
            // Looked up first by the run target, for Thread subclasses, and then by the running
            // thread, for a Runnable passed to a Thread; remove means only one run takes each
            // handoff.
            Object[] handoff = handoffs.remove(target);
            if (handoff == null) {
                handoff = handoffs.remove(Thread.currentThread());
            }
            if (handoff == null) {
                return false;
            }
            transaction = (TraceTransaction) handoff[0];
            TraceRegistry.setCurrentTransaction(transaction);
            // The run record hangs under the record that was current at Thread.start, not under
            // whatever the starting thread does later.
            transaction.push(newRecord(details("THREAD", Thread.currentThread().getName()), "THREAD", owner, name), (MethodInfo) handoff[1]);
            return true;
        });
    }

    public static void threadRunMethodEnd(Object target, String owner, String name, String desc, int opcode) {
        // run and join end like any other record.
        adviceEnd(owner, name, desc, opcode);
    }

    // work handed on inside an executor's hand-over or a call that leaves this JVM is not the application's
    private static boolean handsOnWork(TraceTransaction transaction) {
        // Reads the starting thread's innermost record at the moment of start.
        MethodInfo current = transaction.getCurrentMethod();
        return "EXECUTOR".equals(current.getProperties().get("CALL_TYPE")) || isExitCall(current);
    }

    // a task handed to an executor inside a transaction runs inside it
    public static Runnable executorMethodBeginForRunnable(Runnable task, String name) {
        try {
            TraceTransaction transaction = TraceRegistry.currentTransaction();
            // A task is left unwrapped outside a transaction, when null, when already wrapped so
            // nested executors do not wrap it twice, when submitted by the tracer's own work, or
            // inside an exit call.
            if (transaction == null || task == null || task instanceof TracedTask || busyNow() || isExitCall(transaction.getCurrentMethod())) {
                return task;
            }
            // The wrapper keeps the transaction and the record current at submission, for
            // taskBegin to use as the parent.
            return new TracedTask(transaction, transaction.getCurrentMethod(), task, null, name);
        } catch (Throwable t) {
            failed("executorMethodBeginForRunnable", t);
            // On failure the application's own task is returned, so the submission goes on
            // untraced.
            return task;
        }
    }

    public static Callable executorMethodBeginForCallable(Callable task, String name) {
        try {
            TraceTransaction transaction = TraceRegistry.currentTransaction();
            if (transaction == null || task == null || task instanceof TracedTask || busyNow() || isExitCall(transaction.getCurrentMethod())) {
                return task;
            }
            // Same as the Runnable case, with the Callable in the other slot of the wrapper.
            return new TracedTask(transaction, transaction.getCurrentMethod(), null, task, name);
        } catch (Throwable t) {
            failed("executorMethodBeginForCallable", t);
            return task;
        }
    }

    private static boolean busyNow() {
        // Reads the flag without setting it, unlike enter, so it can be called from unguarded
        // code.
        boolean[] flag = busy.get();
        return flag != null && flag[0];
    }

    // the hand-over to the executor is recorded as a call
    public static boolean executorMethodBeginForRunnable(Runnable task, String owner, String name, String desc) {
        // These overloads record the submission call itself, while the two-argument overloads
        // above wrap the task.
        return submitBegin(task, owner, name);
    }

    public static boolean executorMethodBeginForCallable(Callable task, String owner, String name, String desc) {
        return submitBegin(task, owner, name);
    }

    private static boolean submitBegin(Object task, String owner, String name) {
        return guarded("submitBegin", () -> {
            TraceTransaction transaction = TraceRegistry.currentTransaction();
            if (transaction == null || isExitCall(transaction.getCurrentMethod())) {
                return false;
            }
            // The record names the application's task class, not the wrapper's; a null task gives
            // "-".
            Object original = task instanceof TracedTask ? ((TracedTask) task).task() : task;
            // Its EXECUTOR type makes handsOnWork true while the submission runs, so worker
            // threads the executor starts are not handed the transaction.
            return openCall(details("TASK", original == null ? "-" : original.getClass().getName()), "EXECUTOR", owner, name);
        });
    }

    // afterExecute sees the task the application handed on, not the tracer's wrapper
    public static Runnable unwrapRunnable(Runnable task, String name) {
        // Only a wrapper holding a Runnable is unwrapped; a wrapped Callable is returned as it is.
        if (task instanceof TracedTask && ((TracedTask) task).runnable != null) {
            return ((TracedTask) task).runnable;
        }
        return task;
    }

    static boolean taskBegin(TracedTask task) {
        return guarded("taskBegin", () -> {
            // The task runs on whatever thread the executor picked, which may already carry a
            // transaction.
            TraceTransaction current = TraceRegistry.currentTransaction();
            // A thread inside a different transaction runs the task untraced rather than mixing
            // two transactions.
            if (current != null && current != task.transaction) {
                return false;
            }
            // On a thread already inside the same transaction, for example the submitting thread
            // running the task itself, the task nests under that thread's current record;
            // otherwise under the record current at submission.
            MethodInfo parent = current == null ? task.parent : current.getCurrentMethod();
            TraceRegistry.setCurrentTransaction(task.transaction);
            // The ASYNC_TASK record is named by the task's class and the wrapper's method name;
            // true tells the wrapper to call taskEnd.
            task.transaction.push(newRecord(details("THREAD", Thread.currentThread().getName()), "ASYNC_TASK",
                    task.task().getClass().getName(), task.methodName), parent);
            return true;
        });
    }

    static void taskFailed(boolean began, Throwable throwable) {
        // Exceptions are recorded only when taskBegin opened a record, so they land on the task's
        // own record.
        if (began) {
            recordPOJOException(throwable, null, null, null);
        }
    }

    static void taskEnd(boolean began) {
        if (began) {
            // Closes the task record, and on a thread that held no other record of the transaction
            // the thread leaves it.
            adviceEnd(null, null, null, RETURN);
        }
    }

    // ---------------------------------------------------------------- outbound HTTP

    // connect, getOutputStream, getInputStream and getErrorStream share one record per connection
    public static boolean httpUrlConnMethodBegin(Object connection, String owner, String name, String desc) {
        // All three begins share connectionBegin, which keeps one record per connection object
        // across them.
        return connectionBegin(connection, owner, name);
    }

    public static boolean httpStreamMethodBegin(Object connection, String owner, String name, String desc) {
        return connectionBegin(connection, owner, name);
    }

    public static boolean httpOtherMethodBegin(Object connection, String owner, String name, String desc) {
        return connectionBegin(connection, owner, name);
    }

    /**
     * The connection object is the key under which the transaction keeps the connection's open
     * record between calls.
     */
    private static boolean connectionBegin(Object connection, String owner, String name) {
        if (connection == null) {
            return false;
        }
        return guarded("connectionBegin", () -> {
            TraceTransaction transaction = TraceRegistry.currentTransaction();
            if (transaction == null) {
                return false;
            }
            MethodInfo current = transaction.getCurrentMethod();
            // A record from an earlier call on this connection is reused, so connect followed by
            // getInputStream yields one HTTP record.
            MethodInfo record = transaction.getOpenCall(connection);
            if (record == null) {
                // The exit check applies only to a new record; a connection with a record already
                // is still reopened.
                if (isExitCall(current)) {
                    return false;
                }
                Map details = TraceUtils.getHttpCallInfo(connection, transaction);
                // Without an EXTURL the call is not recorded.
                if (details == null || !details.containsKey("EXTURL")) {
                    return false;
                }
                record = newRecord(details, "HTTP", owner, name);
                // Remembered until an end clears it, so later calls on the same connection find
                // this record.
                transaction.setOpenCall(connection, record);
                transaction.push(record, current);
            } else if (record == current) {
                return false;
            } else {
                // A later call on the connection pushes the same record again, with no parent
                // given this time.
                transaction.push(record, null);
            }
            return true;
        });
    }

    // a failed connect closes the connection's record; after a connect it waits for the response
    public static void httpUrlConnMethodEnd(Object connection, String owner, String name, String desc, int opcode) {
        try {
            TraceTransaction transaction = TraceRegistry.currentTransaction();
            // A throwing call forgets the connection's record, so the next call on it starts a new
            // one.
            if (transaction != null && opcode == ATHROW) {
                transaction.setOpenCall(connection, null);
            }
            // The record is closed either way; after a normal return it stays mapped to the
            // connection for the call that reads the response.
            closeCall();
        } catch (Throwable t) {
            failed("httpUrlConnMethodEnd", t);
        }
    }

    // the response status (and the callee's JVM GUID) close the connection's record
    public static void inputStreamEnd(Object connection, String owner, String name, String desc, int opcode) {
        // Here an end uses enter's result to skip capture when called from the tracer's own work,
        // but still closes the record.
        boolean entered = enter();
        try {
            TraceTransaction transaction = TraceRegistry.currentTransaction();
            if (transaction != null) {
                if (entered) {
                    // The status and callee details are read from the connection only outside
                    // tracer work, since reading them calls back into the connection.
                    TraceUtils.captureUrlConnectionStatus(connection, transaction);
                }
                // Once the response is read the connection's record is forgotten, so a further
                // call on it records a new call.
                transaction.setOpenCall(connection, null);
            }
            closeCall();
        } catch (Throwable t) {
            failed("inputStreamEnd", t);
        } finally {
            if (entered) {
                leave();
            }
        }
    }

    public static boolean apacheHttpRequestMethodBegin(Object host, Object request, String owner, String name, String desc) {
        // HttpClient 4 execute with an explicit host.
        return apacheBegin(host, request, false, owner, name);
    }

    public static boolean apacheHttpUriMethodBegin(Object request, String owner, String name, String desc) {
        // HttpClient 4 execute with a request that carries its own URI.
        return apacheBegin(null, request, false, owner, name);
    }

    public static boolean apacheCommonHttpMethodBegin(Object method, String owner, String name, String desc) {
        // commons-httpclient's executeMethod, whose HttpMethod is passed as the request.
        return apacheBegin(null, method, true, owner, name);
    }

    private static boolean apacheBegin(Object host, Object request, boolean commons, String owner, String name) {
        if (request == null) {
            return false;
        }
        return guarded("apacheBegin", () -> {
            TraceTransaction transaction = TraceRegistry.currentTransaction();
            // Checked before the details are gathered, so no work is done for an exit call nested
            // inside another.
            if (transaction == null || isExitCall(transaction.getCurrentMethod())) {
                return false;
            }
            // The commons flag picks the helper that matches the library's request type.
            Map details = commons ? TraceUtils.getApacheHttpCommonCallInfo(request, transaction)
                    : TraceUtils.getApacheHttpCallInfo(host, request, transaction);
            // openCall also returns false when the helper gives null details.
            return openCall(details, "HTTP", owner, name);
        });
    }

    // the response (or the exception) of HttpClient 4 execute
    public static void apacheHttpMethodEnd(Object response, String owner, String name, String desc, int opcode) {
        // true makes recordResponseStatus read an HttpClient 4 status line from the response.
        apacheEnd(response, true, opcode);
    }

    // commons-httpclient's HttpMethod holds its own response
    public static void apacheCommonHttpMethodEnd(Object method, String owner, String name, String desc, int opcode) {
        // false makes it read the status from the HttpMethod itself.
        apacheEnd(method, false, opcode);
    }

    private static void apacheEnd(Object response, boolean statusLine, int opcode) {
        boolean entered = enter();
        try {
            TraceTransaction transaction = TraceRegistry.currentTransaction();
            // The status is read only on a normal return with a response object, and outside
            // tracer work.
            if (entered && transaction != null && opcode != ATHROW && response != null) {
                TraceUtils.recordResponseStatus(response, transaction, statusLine);
            }
            // The HTTP record is closed whatever happened above.
            closeCall();
        } catch (Throwable t) {
            failed("apacheEnd", t);
        } finally {
            if (entered) {
                leave();
            }
        }
    }

    // ---------------------------------------------------------------- POJO, hooks, measures

    public static boolean pojoMethodBegin(String owner, String name, String desc) {
        return guarded("pojoMethodBegin", () -> {
            // An empty map rather than null, since openCall opens nothing for null details.
            return openCall(new HashMap(), "POJO", owner, name);
        });
    }

    public static boolean hookMethodBegin(String hookDetails, String owner, String name, String desc) {
        return guarded("hookMethodBegin", () -> {
            // The hook's details string is stored under HOOK on the record.
            return openCall(details("HOOK", hookDetails), "HOOK", owner, name);
        });
    }

    // a measured method's arguments may set the transaction's measure values
    public static void methodArgumentMeasure(Object[] arguments, String name, String className) {
        // A method without arguments has nothing to measure.
        if (arguments == null) {
            return;
        }
        guarded("methodArgumentMeasure", () -> {
            TraceTransaction transaction = TraceRegistry.currentTransaction();
            if (transaction != null) {
                // The helper gets a resizable copy of the arguments, so nothing it does to the
                // list reaches the array.
                TraceUtils.applyMethodArgumentMeasure(new ArrayList(Arrays.asList(arguments)), name, className, transaction);
            }
            // A measure never opens a record.
            return false;
        });
    }

    // ---------------------------------------------------------------- JMS and RabbitMQ

    // send(Destination, Message): the message carries the transaction's GUID to its listener
    public static boolean jms2ProducerMethodBegin(Object producer, Object destination, Object message, String owner, String name, String desc) {
        // A send without producer or message cannot carry the GUID.
        if (producer == null || message == null) {
            return false;
        }
        return guarded("jms2ProducerMethodBegin", () -> {
            TraceTransaction transaction = TraceRegistry.currentTransaction();
            if (transaction == null) {
                return false;
            }
            // The producer details give the queue name at index 0 and the provider at index 2.
            String[] target = TraceUtils.getJmsProducerDetailsForDestination(producer, destination);
            // A destination type of "-" is recorded as PRODUCER; any other type is kept as the
            // helper returns it.
            String type = TraceUtils.getJmsDestinationDetails(producer, destination, target[2], true)[1];
            return jmsSend(transaction, message, target, "-".equals(type) ? "PRODUCER" : type, owner, name);
        });
    }

    // send(Message): the producer's own destination
    public static boolean jmsProducerMethodBegin(Object producer, Object message, String owner, String name, String desc) {
        if (producer == null || message == null) {
            return false;
        }
        return guarded("jmsProducerMethodBegin", () -> {
            TraceTransaction transaction = TraceRegistry.currentTransaction();
            if (transaction == null) {
                return false;
            }
            String[] target = TraceUtils.getJmsProducerDetails(producer);
            if (target == null) {
                return false;
            }
            // The producer's own destination is read through reflection and may be null.
            String type = TraceUtils.getJmsDestinationDetails(producer, invoke(producer, "getDestination"), target[2], true)[1];
            return jmsSend(transaction, message, target, "-".equals(type) ? "PRODUCER" : type, owner, name);
        });
    }

    private static boolean jmsSend(TraceTransaction transaction, Object message, String[] target, String type, String owner, String name) {
        // Checked before the GUID is added, so a message sent inside another exit call is neither
        // stamped nor recorded.
        if (isExitCall(transaction.getCurrentMethod())) {
            return false;
        }
        // Any type other than PRODUCER, such as a topic type, makes the sender a publisher.
        String role = "PRODUCER".equals(type) ? "producer" : "publisher";
        // The GUID goes onto the message as a property, and the node order the helper returns is
        // kept on the record.
        String nodeOrder = TraceUtils.addJmsGuidProperty(message, transaction, target[2], target[0], role);
        return openCall(details("JMS-QUEUE", target[0], "TYPE", type, "JMS-PROVIDER", target[2], "NODE_ORDER", nodeOrder), "JMS", owner, name);
    }

    // receive: named by the consumer's token
    public static boolean jmsConsumerMethodBegin(Object consumer, String owner, String name, String desc) {
        if (consumer == null) {
            return false;
        }
        return guarded("jmsConsumerMethodBegin", () -> {
            if (TraceRegistry.currentTransaction() == null) {
                return false;
            }
            String[] source = TraceUtils.getJmsConsumerDetails(consumer, true);
            // The consumer details give the queue at index 0, its type at 1 and the provider at 2;
            // a null result opens nothing.
            return source != null && openCall(details("JMS-QUEUE", source[0], "TYPE", source[1], "JMS-PROVIDER", source[2]), "JMS", owner, name);
        });
    }

    // a new consumer gets the token of the destination it reads
    public static void jmsCreateConsumerMethodEnd(Object consumer, Object destination, int opcode) {
        // A consumer that was never created, or a create that threw, gets no token.
        if (opcode == ATHROW || consumer == null) {
            return;
        }
        guarded("jmsCreateConsumerMethodEnd", () -> {
            TraceUtils.setJmsToken(consumer, destination);
            return false;
        });
    }

    // all temporary queues (topics) share one name
    public static void jmsTempMethodEnd(Object destination, String token, int opcode) {
        // Skipped when creation threw or gave no destination.
        if (opcode == ATHROW || destination == null) {
            return;
        }
        guarded("jmsTempMethodEnd", () -> {
            TraceUtils.setJmsTempToken(destination, token);
            return false;
        });
    }

    // AMQChannel.transmit of a publish: the message headers carry the transaction's GUID
    public static boolean rabbitTransmitMethodBegin(Object channel, Object command, String owner, String name, String desc) {
        if (channel == null || command == null) {
            return false;
        }
        return guarded("rabbitTransmitMethodBegin", () -> {
            TraceTransaction transaction = TraceRegistry.currentTransaction();
            Object method = invoke(command, "getMethod");
            // Only Publish commands, whose method class name ends with $Publish, are recorded;
            // other AMQP methods pass untraced.
            if (transaction == null || method == null || !method.getClass().getName().endsWith("$Publish")
                    || isExitCall(transaction.getCurrentMethod())) {
                return false;
            }
            // openCall opens nothing if the helper gives null details.
            return openCall(TraceUtils.transmitRabbitMqDetails(channel, command, transaction), "RABBITMQ", owner, name);
        });
    }

    /**
     * MessageListener.onMessage and RabbitMQ handleDelivery start a transaction that continues
     * the sender's.
     */
    public static boolean messageListenerMethodBegin(Object listener, Object message, String owner, String name, String desc) {
        // Without a message there is no GUID to continue from.
        if (message == null) {
            return false;
        }
        return guarded("messageListenerMethodBegin", () -> {
            if (TraceRegistry.currentTransaction() != null) {
                return false;
            }
            // The callback name tells the transports apart: handleDelivery is RabbitMQ, anything
            // else JMS.
            boolean rabbit = "handleDelivery".equals(name);
            Map details = TraceUtils.getJmsEntryCallInfo(listener, message, rabbit ? "RabbitMQ" : "JMS");
            // No request or response is kept, so endTransaction skips the async and status steps
            // for message entries.
            return openTransaction(details, rabbit ? "RABBITMQ_ENTRY" : "JMS_ENTRY", owner, name, null, null);
        });
    }

    // ---------------------------------------------------------------- web services

    // SAAJ SOAPConnection.call(SOAPMessage, endpoint)
    public static boolean soapWebServiceMethodBegin(Object message, Object endpoint, String owner, String name, String desc) {
        return guarded("soapWebServiceMethodBegin", () -> {
            // A null from the SOAP helper makes openCall open nothing.
            return TraceRegistry.currentTransaction() != null && openCall(TraceUtils.getSoapCallInfo(message, endpoint), "WEBSERVICE", owner, name);
        });
    }

    // Axis Call.invoke()
    public static boolean axisWebServiceMethodBegin(Object call, String owner, String name, String desc) {
        if (call == null) {
            return false;
        }
        return guarded("axisWebServiceMethodBegin", () -> {
            // Recorded only inside a transaction, from the details TraceUtils reads off the Call.
            return TraceRegistry.currentTransaction() != null && openCall(TraceUtils.getAxisCallInfo(call), "WEBSERVICE", owner, name);
        });
    }

    // CXF ClientImpl.invoke(BindingOperationInfo, ...)
    public static boolean apacheCxfExitWebServiceMethodBegin(Object client, Object operation, String owner, String name, String desc) {
        if (client == null) {
            return false;
        }
        return guarded("apacheCxfExitWebServiceMethodBegin", () -> {
            // The CXF operation is passed to the helper along with the client to describe the
            // call.
            return TraceRegistry.currentTransaction() != null && openCall(TraceUtils.getCxfCallInfo(client, operation), "WEBSERVICE", owner, name);
        });
    }

    // CXF ServiceInvokerInterceptor.handleMessage: a service invoked outside a traced request
    public static boolean apacheCxfEntryWebServiceMethodBegin(String owner, String name, String desc) {
        return guarded("apacheCxfEntryWebServiceMethodBegin", () -> {
            // The owner's internal class name becomes a dotted one, so a/b/C with handleMessage
            // gives a.b.C.handleMessage, used as both URI and name.
            String service = owner.replace('/', '.') + "." + name;
            // openTransaction opens nothing on a thread that already has a transaction, which is
            // what limits this entry to services outside a traced request.
            return openTransaction(details("RequestURI", service, "MATCH", service, "THREAD", Thread.currentThread().getName()),
                    "WEBSERVICE_ENTRY", owner, name, null, null);
        });
    }

    // Synapse SynapseMessageReceiver.receive(MessageContext)
    public static boolean apacheSynapseMethodBegin(Object messageContext, String owner, String name, String desc) {
        // Synapse and Axis2 entries differ only in the root's call type.
        return webServiceEntry(messageContext, "SYNAPSE_ENTRY", owner, name);
    }

    // Axis2 AbstractMessageReceiver.receive(MessageContext)
    public static boolean axisMethodBegin(Object messageContext, String owner, String name, String desc) {
        return webServiceEntry(messageContext, "AXIS2_ENTRY", owner, name);
    }

    private static boolean webServiceEntry(Object messageContext, String type, String owner, String name) {
        if (messageContext == null) {
            return false;
        }
        return guarded("webServiceEntry", () -> {
            if (TraceRegistry.currentTransaction() != null) {
                return false;
            }
            // The message context is kept as the transaction's request, which
            // apacheSynapseMethodEnd later reads; with no response, endTransaction sets no status
            // from it.
            return openTransaction(TraceUtils.getSynapseRequestDetails(messageContext), type, owner, name, messageContext, null);
        });
    }

    // Synapse send(EndpointDefinition, MessageContext): a call to the endpoint
    public static boolean apacheSynapseExitMethodBegin(Object sender, Object endpoint, String owner, String name, String desc) {
        // The endpoint definition describes the call.
        return synapseExit(endpoint, owner, name);
    }

    // Synapse sendBack(MessageContext): the reply to the client
    public static boolean apacheSynapseExitMethodBegin(Object sender, String owner, String name, String desc) {
        // For sendBack the sender argument is what is passed on as the endpoint.
        return synapseExit(sender, owner, name);
    }

    private static boolean synapseExit(Object endpoint, String owner, String name) {
        if (endpoint == null) {
            return false;
        }
        return guarded("synapseExit", () -> {
            TraceTransaction transaction = TraceRegistry.currentTransaction();
            // The endpoint and transaction are described by the helper, with null for its middle
            // argument.
            return transaction != null && openCall(TraceUtils.getSynapseCallInfo(endpoint, null, transaction), "WEBSERVICE", owner, name);
        });
    }

    // the endpoint's message context tells the REST status and error of the transaction
    public static void apacheSynapseMethodEnd(String owner, String name, String desc, int opcode) {
        boolean entered = enter();
        try {
            TraceTransaction transaction = TraceRegistry.currentTransaction();
            // Only entries that kept a request, as webServiceEntry does with the message context,
            // have REST details to read.
            if (entered && transaction != null && transaction.getRequest() != null) {
                Map error = TraceUtils.getRestMessageDetails(transaction.getRequest(), transaction);
                if (error != null) {
                    // Merged into the root before closeCall, because closing the root enqueues it
                    // and later changes would not be sent.
                    transaction.getRootMethod().getProperties().putAll(error);
                }
            }
            // The record is closed even when the tracer is busy or the details could not be read.
            closeCall();
        } catch (Throwable t) {
            failed("apacheSynapseMethodEnd", t);
        } finally {
            if (entered) {
                leave();
            }
        }
    }

    public static void axisMethodEnd(String owner, String name, String desc, int opcode) {
        // Axis2 receives end the same way as Synapse receives, reading REST details from the kept
        // message context.
        apacheSynapseMethodEnd(owner, name, desc, opcode);
    }
}
