/*
 * Handles an agent reply that reports this host as unmonitored. It logs a block of troubleshooting
 * hints and, if the shared AgentConnectionChecker is idle, starts it in OFFLOAD mode on a daemon
 * thread so it keeps trying to reach the agent.
 */
package com.eg.runtime;

class UnmonitoredHostHandler implements MessageHandler {
    @Override
    public boolean handleReply(String message) {
        // The message text is never read, so any reply routed here gets the same handling; true is
        // returned unless a HandlerException escapes.
        try {
            reportUnmonitoredHost();
            return true;
        } catch (HandlerException throwable) {
            return false;
        }
    }

    private final void reportUnmonitoredHost(){
        try {
            // The hint banner is written only when warn logging is on, but the checker start below
            // runs either way.
            if(Log.LOGGER.isWarnEnabled()) {
                Log.LOGGER.warn(" eG BTM Profiler able to communicate with eG Agent, eG Agent replied this message : {} ", "UNMONITORED HOST");
                Log.LOGGER.warn("----------------------------------------------------------------------------------");
                Log.LOGGER.warn("             Suggestion(s) : Why Java BTM metrics are not reporting?              ");
                Log.LOGGER.warn("----------------------------------------------------------------------------------");
                Log.LOGGER.warn("  1. Verify this JVM (or) Server is monitored by eG Manager.");
                Log.LOGGER.warn("  2. Verify Java BTM test(s) are enabled for this JVM.");
                Log.LOGGER.warn("  3. Verify this JVM is assigned with valid GUID {} & NODE ID {} by referring config.props file.",ConfigUtil.getComponentGuid(),BtmSettings.getNodeId());
                Log.LOGGER.warn("  4. Not reporting Java BTM metrics due to recent restart of eG Agent. Pls, wait until BTM Test(s) are initialized.");
                Log.LOGGER.warn("  5. Restarting eG Agent may solve the issue.");
                Log.LOGGER.warn("----------------------------------------------------------------------------------");
            }    
            final AgentConnectionChecker agentPortFinder = AgentConnectionChecker.getInstance();
            if (agentPortFinder.getState().isIdle()) {
                // The state must be set before start() because run() picks its loop from it;
                // starting first could let run() read an idle state and return at once.
                // OffloadState is reset before the thread starts, so the loop's validation test
                // begins from the reset state.
                agentPortFinder.setState(AgentState.OFFLOAD);
                OffloadState.getInstance().reset();
                String agentIdentity = "eGInfinite OFFLoad Check";
                final Thread offloadThread = new Thread(agentPortFinder, agentIdentity);
                offloadThread.setDaemon(true);
                offloadThread.start();
                Log.LOGGER.warn(" {} Started, when this JVM is not monitored by eG Agent either OFFLoad or Non-OFFLoad mode", agentIdentity);
            }
        } catch (HandlerException throwable) {
        }
    }
}
