package com.eg.runtime;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One attempt of the connection checker: in DISCOVERY state it asks the collector to discover
 * this JVM, in OFFLOAD state it pings the offload ports in AGENT_PORT_ORDER until one answers.
 */
public final class AgentPortHolder implements Runnable {
    /**
     * Created eagerly; every caller shares this holder and its channel.
     */
    private static final AgentPortHolder instance = new AgentPortHolder();

    private final AgentChannel channel = new AgentChannel();
    private volatile AgentState state = AgentState.NONE;
    /**
     * Starts at the configured collector port. setPort changes where later discovery requests go.
     */
    private volatile int port = BtmSettings.getCollectorPort();
    // the properties of the last discovery request the collector accepted
    private Map acceptedProperties;

    private AgentPortHolder() {
    }

    public static AgentPortHolder getInstance() {
        return instance;
    }

    public AgentChannel getChannel() {
        return channel;
    }

    public void setState(AgentState state) {
        this.state = state;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void run() {
        try {
            // The state is read once per run. NONE does nothing.
            if (state == AgentState.DISCOVERY) {
                discover();
            } else if (state == AgentState.OFFLOAD) {
                findOffloadPort();
            }
        } catch (Exception e) {
            // Failures are only logged, so no exception leaves run.
            Log.LOGGER.warn("[{}] Exception while contacting eG Agent {}", Thread.currentThread().getName(), e);
        }
    }

    // the startup properties and those request discovery found
    private static Map discoveredProperties() {
        // Startup properties go in first, so a discovery property with the same key replaces them.
        // A fresh map on each call means acceptedProperties keeps what was sent, even after the
        // sources change.
        Map properties = new HashMap(AgentRefresher.getStartupProperties());
        properties.putAll(AgentRefresher.getDiscoveryProperties());
        return properties;
    }

    /**
     * Synchronized with rediscover, so requests are built and sent one at a time and
     * acceptedProperties has one writer at a time.
     */
    private synchronized void discover() {
        String guid = ConfigUtil.getJvmGuid();
        // Layout: DISCOVERY, the GUID (NONE when there is none), node, application and tier, each
        // after the separator, then key=value pairs joined by ';'. Two properties end as A=1;B=2,
        // with no trailing ';'.
        StringBuilder request = new StringBuilder("DISCOVERY");
        request.append(ConfigKeys.SEPARATOR).append(guid == null ? "NONE" : guid);
        request.append(ConfigKeys.SEPARATOR).append(BtmSettings.getNodeId());
        request.append(ConfigKeys.SEPARATOR).append(BtmSettings.getApplicationName());
        request.append(ConfigKeys.SEPARATOR).append(BtmSettings.getTierName());
        request.append(ConfigKeys.SEPARATOR);
        Map properties = discoveredProperties();
        for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            request.append(entry.getKey()).append('=').append(entry.getValue()).append(it.hasNext() ? ";" : "");
        }
        String reply = channel.send(port, request.toString());
        Log.LOGGER.info("Discovery request to eG Agent port {} got the reply {}", port, reply);
        // The sent properties are remembered only when handleDiscoveryMessage returns true. A null
        // reply leaves them as they were.
        if (reply != null && BtmSettings.handleDiscoveryMessage(reply, channel, reply)) {
            acceptedProperties = properties;
            OffloadState.getInstance().setDataPending(true);
        }
    }

    /**
     * Once the collector accepted this JVM, sends the discovery request again when what this JVM
     * tells about itself changed since (server discovery ended after the collector's answer).
     */
    synchronized void rediscover() {
        // Sends again only once data is pending and only when the properties differ from those
        // last accepted.
        if (BtmSettings.isDataPending() && !discoveredProperties().equals(acceptedProperties)) {
            discover();
        }
    }

    private void findOffloadPort() {
        String guid = ConfigUtil.getJvmGuid();
        // Ports are tried in the configured order, and the first one whose reply
        // processAgentMessage accepts ends the search. When none is accepted, each port was tried
        // once in this run.
        for (Object entry : BtmSettings.getAgentPortOrder()) {
            int offloadPort;
            try {
                // Entries are trimmed first, so " 9001 " is read as 9001.
                offloadPort = Integer.parseInt(entry.toString().trim());
            } catch (NumberFormatException e) {
                Log.LOGGER.warn("Skipping the invalid port {} of AGENT_PORT_ORDER", entry);
                continue;
            }
            String reply = channel.send(offloadPort, "OFFLOAD - PING" + ConfigKeys.SEPARATOR + guid);
            if (reply != null && BtmSettings.processAgentMessage(reply, channel, offloadPort, reply)) {
                return;
            }
        }
    }
}
