package com.eg.runtime;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Bounded queue of what goes to the collector: strings as they are and finished transactions as
 * their MethodInfo. TRANSMIT_WORKERS daemon threads send each item as a DATA request.
 */
public final class OffloadQueue {
    /**
     * Guarded by the class lock through initInstance.
     */
    private static OffloadQueue instance;

    private final ArrayBlockingQueue<Object> queue;
    private boolean workersStarted = false;

    private OffloadQueue(int capacity) {
        queue = new ArrayBlockingQueue<Object>(capacity);
    }

    public static OffloadQueue getInstance() {
        return initInstance(true);
    }

    /**
     * Creates the queue on first use, with the capacity of EVENT_QUEUE_CAPACITY, and starts its
     * transmit workers when asked to and not yet started.
     */
    public static synchronized OffloadQueue initInstance(boolean startWorkers) {
        if (instance == null) {
            // Capacity is read only here, so a later change to EVENT_QUEUE_CAPACITY does not
            // resize the queue.
            instance = new OffloadQueue(BtmSettings.getOffloadQueueCapacity());
        }
        // The flag is set under the class lock, so concurrent callers start only one set of
        // workers.
        if (startWorkers && !instance.workersStarted) {
            instance.workersStarted = true;
            for (int i = 1; i <= BtmSettings.getTransmitWorkers(); i++) {
                Thread worker = new Thread(new Runnable() {
                    public void run() {
                        instance.transmit();
                    }
                }, "eGBTM_Transmit_Worker_" + i);
                // Daemon threads do not keep the JVM alive at shutdown.
                worker.setDaemon(true);
                worker.start();
            }
        }
        return instance;
    }

    // drops the item when the queue is full, so a caller never waits
    public boolean enqueue(Object item) {
        boolean added = queue.offer(item);
        if (!added) {
            Log.LOGGER.warn("eG BTM Queue is full ({} items), dropping {}", queue.size(), item);
        }
        return added;
    }

    public int size() {
        return queue.size();
    }

    public void clear() {
        queue.clear();
    }

    private void transmit() {
        // One channel per worker, so workers share no connection.
        AgentChannel channel = new AgentChannel();
        while (true) {
            try {
                // Blocks until an item arrives. A taken item is never put back, so one whose send
                // throws is lost.
                Object item = queue.take();
                String payload = item.toString();
                String reply = channel.send(BtmSettings.getCollectorPort(), "DATA" + ConfigKeys.SEPARATOR + ConfigUtil.getJvmGuid() + ConfigKeys.SEPARATOR + payload);
                boolean acknowledged = reply != null && reply.startsWith(ConfigKeys.ACK_PREFIX);
                if (acknowledged && payload.startsWith(ConfigKeys.ACK_PREFIX)) {
                    // the collector holds this JVM's discovery details
                    OffloadState.getInstance().setAckReceivedForDiscovery(true);
                    OffloadState.getInstance().setDiscoveryDetailsFinalized(true);
                }
                // Every send updates the connection state, acknowledged or not. A null reply
                // counts as not acknowledged.
                BtmSettings.updateAgentConnectionState(acknowledged);
            } catch (InterruptedException e) {
                // Interruption ends this worker for good.
                return;
            } catch (Exception e) {
                Log.LOGGER.warn("Exception while sending data to eG Agent {}", e);
            }
        }
    }
}
