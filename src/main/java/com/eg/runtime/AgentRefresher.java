package com.eg.runtime;

import com.eg.jtm.discovery.DiscoveryContext;

import java.net.InetAddress;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What this JVM tells the collector about itself: startup properties (sent with each discovery
 * request) and the details that request discovery found.
 */
public final class AgentRefresher {
    /**
     * Concurrent maps, because refresh writes while discovery requests read. They reject null
     * values, which the checks in refresh keep out.
     */
    private static final Map startupProperties = new ConcurrentHashMap();
    private static final Map discoveryProperties = new ConcurrentHashMap();

    private AgentRefresher() {
    }

    public static void printLog(String level, String message) {
        // An empty or null level prints as INFO. A null message prints nothing.
        if (level == null || level.length() == 0) {
            level = "INFO";
        }
        if (message != null) {
            System.out.println(new Date() + " " + level + "  [eG BTM] - " + message);
        }
    }

    /**
     * A startup or discovery property, else a configured one; CONTAINER_NAME defaults to the host
     * name and any other key to "-".
     */
    public static String getProperty(String key) {
        // Lookup order: startup, discovery, configuration, then the host name for CONTAINER_NAME
        // only. Never returns null, since "-" stands in for a missing value.
        Object value = startupProperties.get(key);
        if (value == null) {
            value = discoveryProperties.get(key);
        }
        if (value == null) {
            value = ConfigUtil.getProperty(key);
        }
        if (value == null && "CONTAINER_NAME".equals(key)) {
            try {
                value = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                Log.logger.debug("Unable to find the host name {}", e.toString());
            }
        }
        return value == null ? "-" : value.toString();
    }

    public static Map getDiscoveryProperties() {
        return discoveryProperties;
    }

    public static Map getStartupProperties() {
        return startupProperties;
    }

    /**
     * Copies what server discovery found (component type, server type and version, HTTP/HTTPS
     * ports) into the startup properties, so that the next discovery request carries it; when the
     * collector accepted this JVM before discovery found it, the request is sent again.
     */
    public static void refresh() {
        DiscoveryContext context = DiscoveryContext.getInstance();
        if (context.getComponentType() != null) {
            startupProperties.put("COMPONENT_TYPE", context.getComponentType());
        }
        if (context.getServerTypeAndVersion() != null) {
            startupProperties.put("SERVER_TYPE_AND_VERSION", context.getServerTypeAndVersion());
        }
        if (context.hasPortList()) {
            startupProperties.put("CONTAINER_HTTP_HTTPS_PORT_LIST", context.getPortList());
        }
        // Runs after the puts, so the comparison sees the new values.
        AgentPortHolder.getInstance().rediscover();
    }
}
