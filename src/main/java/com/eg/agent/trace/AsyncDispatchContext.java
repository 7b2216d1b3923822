package com.eg.agent.trace;

/**
 * What an AsyncContext.dispatch hands to the dispatched request, on its eG$auxContext attribute:
 * the transaction's GUID parts and its business transaction name.
 */
public class AsyncDispatchContext {
    private final String threadGuid;
    private final String guidPrefix;
    private final String nodeOrder;
    private final String matchName;
    private final boolean keyTransaction;

    /**
     * RootTracer.resumeAsync fills this: threadGuid gets the dispatching thread's name, and
     * guidPrefix and nodeOrder get the GUID split at its last "#~#". So "abc#~#1" gives "abc" and
     * "1".
     */
    public AsyncDispatchContext(String threadGuid, String guidPrefix, String nodeOrder, String matchName, boolean keyTransaction) {
        this.threadGuid = threadGuid;
        this.guidPrefix = guidPrefix;
        this.nodeOrder = nodeOrder;
        this.matchName = matchName;
        this.keyTransaction = keyTransaction;
    }

    public String getThreadGuid() {
        return threadGuid;
    }

    public String getGuidPrefix() {
        return guidPrefix;
    }

    public String getNodeOrder() {
        return nodeOrder;
    }

    public String getMatchName() {
        return matchName;
    }

    public boolean isKeyTransaction() {
        return keyTransaction;
    }
}
