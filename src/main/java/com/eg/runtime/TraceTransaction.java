package com.eg.runtime;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * One traced transaction: its GUID (prefix#~#node order), its root record, and on each thread that
 * works for it the stack of records that are open there.
 */
public class TraceTransaction {
    private final String guid;
    private final MethodInfo rootMethod;
    /**
     * Each thread that works for this transaction keeps its own stack of open records.
     */
    private final ThreadLocal<ArrayDeque<MethodInfo>> stacks = new ThreadLocal<ArrayDeque<MethodInfo>>();
    /**
     * Keys compare by identity, so equal but distinct objects keep separate records. Access is
     * synchronized because several threads may call in.
     */
    private final Map<Object, MethodInfo> openCalls = new IdentityHashMap<Object, MethodInfo>();
    private final Map<Object, String> ldapUrls = new IdentityHashMap<Object, String>();
    /**
     * Volatile because threads other than the writer may read it.
     */
    private volatile String nodeOrder;
    private boolean connectionStatusCapture = false;
    private String firstServlet;
    private Object firstServletObject;
    private volatile boolean rumInjectionPending = false;
    private volatile boolean rumInjected = false;
    private volatile Object responseOutput;
    private volatile Object request;
    private volatile Object response;

    public TraceTransaction(String guid, MethodInfo rootMethod) {
        this.guid = guid;
        this.rootMethod = rootMethod;
    }

    public String getGuid() {
        return guid;
    }

    // node order of the last call that carried this transaction's GUID on, null before the first
    public String getNodeOrder() {
        return nodeOrder;
    }

    public void setNodeOrder(String nodeOrder, String url) {
        this.nodeOrder = nodeOrder;
        Log.agent.debug("GUID {} : node order {} goes to {}", guid, nodeOrder, url);
    }

    public MethodInfo getRootMethod() {
        return rootMethod;
    }

    // the innermost record open on the calling thread, else the root
    public MethodInfo getCurrentMethod() {
        ArrayDeque<MethodInfo> stack = stacks.get();
        // A thread with no open record of its own adds to the root.
        return stack == null || stack.isEmpty() ? rootMethod : stack.peek();
    }

    // true when the calling thread has an open record of this transaction
    public boolean isOpenOnThisThread() {
        ArrayDeque<MethodInfo> stack = stacks.get();
        return stack != null && !stack.isEmpty();
    }

    /**
     * Opens a record on the calling thread; a record other than the root is added to the calls
     * of the given parent, once.
     */
    public void push(MethodInfo method, MethodInfo parent) {
        // MethodInfo does not override equals, so contains checks identity. A record pushed again,
        // such as on a second thread, joins its parent only once.
        if (method != rootMethod && parent != null && !parent.getExitCalls().contains(method)) {
            parent.addExitCall(method);
        }
        ArrayDeque<MethodInfo> stack = stacks.get();
        if (stack == null) {
            stack = new ArrayDeque<MethodInfo>();
            stacks.set(stack);
        }
        stack.push(method);
    }

    // closes the innermost record of the calling thread
    public MethodInfo pop() {
        ArrayDeque<MethodInfo> stack = stacks.get();
        if (stack == null || stack.isEmpty()) {
            // Popping with nothing open returns null instead of throwing.
            return null;
        }
        MethodInfo method = stack.pop();
        if (stack.isEmpty()) {
            // Dropping the empty stack frees the thread-local entry on pooled threads.
            stacks.remove();
        }
        return method;
    }

    // the record of a call that spans several methods of one object, such as a URL connection
    public synchronized MethodInfo getOpenCall(Object key) {
        return openCalls.get(key);
    }

    public synchronized void setOpenCall(Object key, MethodInfo call) {
        if (call == null) {
            openCalls.remove(key);
        } else {
            openCalls.put(key, call);
        }
    }

    public Object getRequest() {
        return request;
    }

    // the entry point's request (a servlet request or a message context), while it is needed
    public void setRequest(Object request) {
        this.request = request;
    }

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    private void putCurrent(String key, Object value) {
        // Null values are skipped, so they never overwrite what the record holds.
        if (value != null) {
            // Goes to the innermost open record, not the root. Compare setStatusCode.
            getCurrentMethod().getProperties().put(key, value);
        }
    }

    // status of an Apache HTTP client call
    public void setHttpError(int status, String reason) {
        putCurrent("STATUS", status);
        putCurrent("ERROR", reason);
        // STATUS and ERROR are put first. Whether the call is marked as an error depends on its
        // EXTURL.
        markCallError(status);
    }

    public void setHttpStatus(int status) {
        putCurrent("STATUS", status);
    }

    // status of a URL connection call
    public void setConnectionError(int code, String message) {
        // URL connection errors are recorded exactly like Apache client errors.
        setHttpError(code, message);
    }

    public void setConnectionStatus(int status) {
        setHttpStatus(status);
    }

    // an outbound error status marks the call as an error unless the settings ignore it
    private void markCallError(int status) {
        // With no EXTURL, the URL passed on is the text "null".
        Object url = getCurrentMethod().getProperties().get("EXTURL");
        if (BtmSettings.isMarkOutboundHttpErrors() && !BtmSettings.isOutboundCallIgnored(String.valueOf(url), status)) {
            putCurrent("ERROR_CALL", "true");
        }
    }

    public synchronized boolean isConnectionStatusCaptured() {
        return connectionStatusCapture;
    }

    public synchronized void beginConnectionStatusCapture() {
        connectionStatusCapture = true;
    }

    public synchronized void endConnectionStatusCapture() {
        connectionStatusCapture = false;
    }

    public void cacheServerDetails(Object client, String[] details) {
        if (details != null) {
            // For example, {"db1", "5432"} gives SERVER=db1:5432.
            putCurrent("SERVER", String.join(":", details));
        }
    }

    public void setRedisDetails(RedisDetails details) {
        // details must not be null. Fields of it that are null are left out.
        putCurrent("REDIS_HOST", details.host);
        putCurrent("REDIS_PORT", details.port);
        putCurrent("REDIS_DB", details.db);
        putCurrent("REDIS_COMMAND", details.command);
    }

    public synchronized String getCachedLdapUrl(Object context) {
        return ldapUrls.get(context);
    }

    public synchronized void cacheLdapUrl(Object context, String url) {
        ldapUrls.put(context, url);
    }

    public String getFirstServlet() {
        return firstServlet;
    }

    public void setFirstServlet(String servletKey, Object servlet) {
        this.firstServlet = servletKey;
        this.firstServletObject = servlet;
    }

    public boolean isRumInjectionPending() {
        return rumInjectionPending;
    }

    public void setRumInjectionPending(boolean pending) {
        this.rumInjectionPending = pending;
    }

    public boolean isRumInjected() {
        return rumInjected;
    }

    public void setRumInjected(boolean injected) {
        this.rumInjected = injected;
    }

    // the writer or stream that the response body goes through
    public Object getResponseOutput() {
        return responseOutput;
    }

    public void setResponseOutput(Object output) {
        this.responseOutput = output;
    }

    // the JVM that answered the current call
    public void setRemoteJvmGuid(String jvmGuid) {
        putCurrent("REMOTE_JVM_GUID", jvmGuid);
    }

    public boolean hasRemoteJvmGuid() {
        // Looks only at the innermost open record.
        return getCurrentMethod().getProperties().get("REMOTE_JVM_GUID") != null;
    }

    public void setCalleeJvmGuid(String jvmGuid) {
        putCurrent("CALLEE_JVM_GUID", jvmGuid);
    }

    public boolean isMeasureValueSet() {
        // Measure values live on the root record, whatever call is open.
        return rootMethod.getProperties().get("MEASURE_VALUE") != null;
    }

    public boolean isSecondaryMeasureValueSet() {
        return rootMethod.getProperties().get("SECONDARY_MEASURE_VALUE") != null;
    }

    public void setMeasureValue(String value) {
        rootMethod.getProperties().put("MEASURE_VALUE", value);
    }

    public void setSecondaryMeasureValue(String value) {
        rootMethod.getProperties().put("SECONDARY_MEASURE_VALUE", value);
    }

    // status of the transaction's own response
    public void setStatusCode(int status) {
        // The transaction's own status goes on the root, while setHttpStatus marks the innermost
        // call.
        rootMethod.getProperties().put("STATUS", status);
    }

    public void setErrorMessage(String message) {
        // A null message leaves any earlier one in place.
        if (message != null) {
            rootMethod.getProperties().put("ERROR_MESSAGE", message);
        }
    }

    public void setErrorTransaction(boolean error) {
        // Stored even when false.
        rootMethod.getProperties().put("ERROR_TRANSACTION", error);
    }
}
