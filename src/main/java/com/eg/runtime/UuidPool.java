/*
 * Keeps a bounded queue of UUID strings filled by one background daemon thread, so callers can
 * take a ready UUID instead of generating one. The first getInstance() builds the pool with the
 * configured capacity and starts the filler thread. If that thread is interrupted, it clears the
 * singleton so the next getInstance() builds a fresh pool and thread.
 */
package com.eg.runtime;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

public final class UuidPool implements Runnable {
    private static volatile UuidPool instance = null;
    
    private ArrayBlockingQueue<String> uuidQueue = null;

    private UuidPool(int capacity) {
        // ArrayBlockingQueue rejects a capacity below 1 with IllegalArgumentException.
        uuidQueue = new ArrayBlockingQueue<>(capacity);
    }

    public static UuidPool getInstance() {
        if (instance == null) {
            synchronized (UuidPool.class) {
                if (instance == null) {
                    int capacity = BtmSettings.getUuidCapacity();
                    instance = new UuidPool(capacity);
                    Thread uuidPoolThread = new Thread(instance);
                    uuidPoolThread.setDaemon(true);
                    uuidPoolThread.setName("eGBTM_UUID_GENERATOR");
                    uuidPoolThread.start();
                }
            }
        }
        return instance;
    }

    public String nextUuid() {
        String uuid = null;                
        // With the same-thread setting on, the queue is bypassed and a UUID is generated on the
        // caller's thread.
        if(BtmSettings.isUuidOnSameThread()) {           
        	uuid = UUID.randomUUID().toString();
        }else {
        	try {
        		// poll() does not wait, so an empty queue hands null back to the caller.
        		uuid = uuidQueue.poll();
        	}catch(Exception e) {
        		Log.LOGGER.info("Exception when pooling UUID from the QUEUE {} ",e);
        	}
        }
        return uuid;
    }

    public void run() {
        Log.LOGGER.debug("Random UUID Generator Thread Started !!!");
        while (true) {            
            try {
                // put() blocks while the queue is full, so the thread generates only as fast as
                // UUIDs are taken. A null string makes put() throw NullPointerException, which is
                // logged below while the loop goes on.
                uuidQueue.put(UuidGenerator.generateUuidString());
            }catch(InterruptedException e) {
            	// An interrupt while waiting on a full queue ends the generator as well.
            	resetInstance();
            	return;
            }catch(Exception e) {
            	Log.LOGGER.info("Exception when adding UUID to the QUEUE {} ",e);
            }
            try {
                // Requests a 50-nanosecond pause between inserts; an interrupt here also ends the
                // thread.
                Thread.sleep(0, 50);
            } catch (InterruptedException exp) {
            	resetInstance();
                return;
            }
        }
    }

    /**
     * Only the singleton reference is cleared. Callers still holding the old pool keep polling its
     * queue, which no longer gets refilled.
     */
    private final void resetInstance() {
        try {
            // Clear the instance so the next getInstance() starts a new generator thread.
        	instance = null;
            Log.LOGGER.debug("Re Initializing Random UUID Generator Thread !!!");
        } catch (UuidPoolException exception) {
        }
    }
}
