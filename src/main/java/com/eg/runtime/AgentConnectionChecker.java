/*
 * Runs one of two retry loops on a caller-started thread. Each loop keeps launching daemon threads
 * of the shared AgentPortHolder until a stop condition holds, and trims the shared OffloadQueue as
 * it goes. One instance is shared: a caller sets its state to DISCOVERY or OFFLOAD and then starts
 * a thread on it. run() picks the loop from that state and sets the state back to NONE when the
 * loop ends. The discovery loop stops once BtmSettings reports pending data, and the offload loop
 * stops once OffloadState is validated.
 */
package com.eg.runtime;

public final class AgentConnectionChecker implements Runnable {
    private static volatile AgentConnectionChecker instance;
    /**
     * Read by run() to choose a loop; volatile so a state written by one thread is seen by others
     * reading it through getState().
     */
    private volatile AgentState state = AgentState.NONE;
    /**
     * Shared by both loops: each loop sets it true on entry and clears it after its first wait, so
     * only the first retry of a run uses the shorter delay.
     */
    private boolean firstAttempt = false;

    private AgentConnectionChecker() {
        super();
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check inside the lock stops two racing threads from each creating
     * one.
     */
    public static AgentConnectionChecker getInstance() {
        if (instance == null) {
            synchronized (AgentConnectionChecker.class) {
                if (instance == null) {
                    instance = new AgentConnectionChecker();
                }
            }
        }
        return instance;
    }

    public AgentState getState() {
        return this.state;
    }

    public void setState(AgentState state) {
        try {
            this.state = state;
        } catch (RunException ignore) {
        }
    }

    public void run() {
        try {
            String agentIdentity = "[" + Thread.currentThread().getName() + "]";
            // Any other state, NONE included, makes run() return without looping and without
            // touching the state.
            if (state == AgentState.DISCOVERY) {
                runDiscoveryLoop(agentIdentity);
                // Once this thread is completed, change state to NONE to inform for next request.
                state = AgentState.NONE;
            } else if (state == AgentState.OFFLOAD) {
                runOffloadLoop(agentIdentity);
                // Once this thread is completed, change state to NONE to inform for next request.
                state = AgentState.NONE;
            }
        } catch (RunException throwable) {
        }

    }

    /**
     * count is one more than the number of port-finder threads started since the last reset. After
     * the third thread (count 4), the queue is cleared, offload is marked disconnected, data
     * collection is disabled, and counting starts again at 1.
     */
    private final void runOffloadLoop(String agentIdentity) {
        int count = 1;
        firstAttempt = true;
        long firstWaitMillis = 20000L;// 20 secs
        long retryWaitMillis = 180000L;// 3 min
        final OffloadState offloadState = OffloadState.getInstance();
        while (!(offloadState.isValidated())) {
            
            try {
                Log.LOGGER.trace("{}  Is this JVMGUID / NodeID validated by eG Agent? {} ", agentIdentity, offloadState.isValidated());
                
                AgentPortHolder agentPortHolder = AgentPortHolder.getInstance();
                // A thread is started only when the holder's channel is available; otherwise this
                // pass only checks the queue and waits.
                if (agentPortHolder.getChannel().isAvailable()) {
                    agentPortHolder.setState(AgentState.OFFLOAD);
                    Thread portFinderThread = new Thread(agentPortHolder, "OFFLoad_PortNo_Finder_" + count);
                    portFinderThread.setDaemon(true);
                    portFinderThread.start();
                    // Increment count per thread.
                    count++;
                }
            } catch (Exception exception) {
                BtmSettings.resetConnection();
                Log.LOGGER.warn(agentIdentity + "Exception while trying to find OFFLoad Port No. of eG Agent. ", exception);
            } finally {
                // Runs after an exception too, so the 500-entry cap is applied on every pass.
                checkQueueThreshold(agentIdentity, 500, "agent not reachable");
                if (count > 3) {
                    Log.LOGGER.warn("{} eG Agent not reachable for couple of attempts. So, going to clear collected data.!!!", agentIdentity);
                    OffloadQueue.getInstance().clear();
                    ConfigUtil.setOffloadConnected(false);
                    BtmSettings.setDataCollectionEnabled(false);
                    Log.LOGGER.warn("{} eG Java BTM cleared collected data from the queue.!!!", agentIdentity);
                    // Trigger next attempt with count 1.
                    count = 1;
                }
            }
            // Wait before the next attempt.
            if (firstAttempt) {
                try {
                    Log.LOGGER.info("{} eG Java BTM will try to find the OFFLoad port after 20 seconds.!!!", agentIdentity);
                    Thread.sleep(firstWaitMillis);
                } catch (Exception exception) {
                    Log.LOGGER.warn("{} Unable to do sleep {}", agentIdentity, exception);
                }
                firstAttempt = false;
            } else if (!(BtmSettings.isConnectionOpen())) {
                // Later passes sleep three minutes only while BtmSettings reports the connection
                // closed; while it is open the loop goes straight back to the validation test.
                try {
                    Log.LOGGER.info("{} eG Java BTM will try to find the OFFLoad port after 3 minutes.!!! ", agentIdentity);
                    Thread.sleep(retryWaitMillis);
                } catch (Exception exp) {
                    Log.LOGGER.warn("{} Unable to do sleep {} ", agentIdentity, exp);
                }
            }
        }// End of while loop.
    }

    /**
     * Loops until BtmSettings reports pending data, with a 50-entry queue cap instead of the
     * offload loop's 500. Here count only numbers thread names and is never reset.
     */
    private final void runDiscoveryLoop(String agentIdentity) {
        int count = 1;
        firstAttempt = true;
        long firstWaitMillis = 15000L;// 15 secs
        long retryWaitMillis = 60000L;// 1 min
        // Infinite loop (Will run for every 1 min) until JVM got connected / monitored by manager.
        while (!(BtmSettings.isDataPending())) {
            try {
                AgentPortHolder agentPortHolder = AgentPortHolder.getInstance();
                if (agentPortHolder.getChannel().isAvailable()) {
                    agentPortHolder.setState(AgentState.DISCOVERY);// Implies this JVM is not monitored yet.
                    Thread portFinderThread = new Thread(agentPortHolder, "Discovery_Checker_" + count);
                    portFinderThread.setDaemon(true);
                    portFinderThread.start();
                    // Increment count per thread.
                    count++;
                }
            } catch (Exception exception) {
                // A failed contact clears the discovery state, and the loop carries on to the next
                // pass.
                BtmSettings.clearDiscoveryState();
                Log.LOGGER.warn("{} Exception in Contacting agent {}", agentIdentity, exception);
            } finally {
                checkQueueThreshold(agentIdentity, 50, "this JVM waiting to be monitored[Auto-managed] by eG Manager");
                if (firstAttempt) {
                    try {
                        Log.LOGGER.info("{}  Infinite Discovery check : Waiting for 15 secs and will retry  ", agentIdentity);
                        Thread.sleep(firstWaitMillis);
                    } catch (InterruptedException exception) {
                        Log.LOGGER.warn("{}  Unable to do sleep {} ", agentIdentity, exception);
                    }
                    firstAttempt = false;
                } else if (!BtmSettings.isDataPending()) {
                    // After the first pass the loop sleeps one minute unless data became pending
                    // meanwhile, in which case the while test ends it at once.
                    try {
                        Log.LOGGER.info("{} Infinite Discovery check : Waiting for 1 minute and will retry  ", agentIdentity);
                        Thread.sleep(retryWaitMillis);
                    } catch (InterruptedException exception) {
                        Log.LOGGER.warn("{} Unable to do sleep {}", agentIdentity, exception);
                    }
                }
            }
        }// End of while loop
    }

    /**
     * Clears all the queue elements if the queue size reaches the threshold.
     *
     */
    private final void checkQueueThreshold(String agentIdentity, int threshold, String message) {
        // Get and print current size of the Queue.
        int queueSize = OffloadQueue.getInstance().size();
        Log.LOGGER.debug("{} eG BTM Queue : Current size {} ", agentIdentity, queueSize);
        // If size reaches threshold, then clear all the queue elements.
        if (queueSize >= threshold) {
            // The size is read once; with threshold 50, a size of 49 keeps the queue and 50 clears
            // it.
            Log.LOGGER.warn("{} eG BTM Queue size reached maximum threshold size of [{}] while {}. To avoid overhead, going to clear collected data.!!!", agentIdentity, threshold, message);
            OffloadQueue.getInstance().clear();
            // The logged count is the size read before clear(), so entries added between size()
            // and clear() are removed but not counted.
            Log.LOGGER.warn("{} eG Java BTM cleared collected data from the queue.!!! Cleared count is {}", agentIdentity, queueSize);
        }
    }
}
