package com.eg.runtime;

import java.util.Timer;

/**
 * Re-runs PropertyFileTask once per minute on a daemon timer so tracked property files are
 * rechecked.
 */
public class PropertyFileTracker {
    // Every 60 seconds
    final static long INTERVAL_MILLIS = 1000 * 60;
    
    static Timer timer;
    static PropertyFileTask task;
    
    static { 
        try { 
            // Daemon timer, so it does not keep the JVM alive.
            timer = new Timer("PropFilesTracker", true);
            task = new PropertyFileTask(); 
        } catch (TrackerException e) { 
            // Don't throw the exception 
        } 
    }
    
    static void start() {
        try {
            // start timer now and every minute
            timer.schedule(task, 0, INTERVAL_MILLIS);
            Log.LOGGER.info("Property files : {} being tracked every {} milliseconds. ", ConfigUtil.getTrackedPropertyFiles(), INTERVAL_MILLIS);
        } catch (TrackerException throwable) {
            // Don't stop it from running.
        }
    }

    static void stop() {
        try {
            // A cancelled Timer cannot be rescheduled, so start() after stop() does not restart
            // tracking.
            timer.cancel();
            task.cancel();
            Log.LOGGER.info("Stopping logging properties file tracker task");
        } catch (TrackerException throwable) {
            // Don't stop it from running.
        }
    }
}
