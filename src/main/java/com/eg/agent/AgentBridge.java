/*
 * Lazily fetches the platform MBean server for one shared instance: isMBeanServerReady tries the
 * lookup until it succeeds and caches the result, and getMBeanServer returns that cached server,
 * which stays null until a ready check has succeeded.
 */
package com.eg.agent;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

/**
 * Hands the platform MBean server to server discovery once it can be had.
 */
public final class AgentBridge {
    private static final AgentBridge instance = new AgentBridge();

    private volatile MBeanServer mbeanServer;

    private AgentBridge() {
    }

    public static AgentBridge getInstance() {
        return instance;
    }

    public boolean isMBeanServerReady() {
        if (mbeanServer == null) {
            try {
                mbeanServer = ManagementFactory.getPlatformMBeanServer();
            } catch (Throwable e) {
                com.eg.runtime.Log.agent.debug("Platform MBean server not available yet {}", e.toString());
            }
        }
        return mbeanServer != null;
    }

    public MBeanServer getMBeanServer() {
        return mbeanServer;
    }
}
