/*
 * Holds shared string constants: a reply prefix, a separator, the names of configuration settings,
 * and two default naming values.
 */
package com.eg.runtime;

public class ConfigKeys {
	// Is a constant header for default ACK response for data reporting.
	public static final String ACK_PREFIX = "ACK4BTM_";
	public static final String SEPARATOR = "!;-;!";// Used in different places to separate one entity from other entity.

	// Supported Java BTM configuration keys.
	public static final String COMPONENT_GUID_KEY = "COMPONENT_GUID";
	/**
	 * Six settings (component GUID, node ID, application, service, tier and group name) carry a
	 * _PROPERTY name beside their _KEY name; the other settings have only a key.
	 */
	public static final String COMPONENT_GUID_PROPERTY = "eG_Component_GUID";

	public static final String NODE_ID_KEY = "NODE_ID";
	public static final String NODE_ID_PROPERTY = "eG_Node_ID";

	public static final String DISCOVER_AGENT_IP_KEY = "DISCOVER_AGENT_IP";
	public static final String WRITE_CONFIG_IN_DISK_KEY = "WRITE_CONFIG_IN_DISK";
	public static final String DISCOVER_CONTAINER_ON_STARTUP_KEY = "DISCOVER_CONTAINER_ON_STARTUP";

	/**
	 * These keys only name the wait-time settings; no units or default values are defined here.
	 */
	public static final String DISCOVERY_MAX_WAIT_TIME_KEY = "DISCOVERY_MAX_WAIT_TIME";
	public static final String MBEAN_OBJECT_MAX_WAIT_TIME_KEY = "MBEAN_OBJECT_MAX_WAIT_TIME";

    public static final String HEARTBEAT_INTERVAL_TIME_KEY = "HEARTBEAT_INTERVAL_TIME";

	// Agent Host and Port
	public static final String AGENT_IP_KEY = "AGENT_IP";
	public static final String AGENT_CONTAINER_IP_KEY = "AGENT_CONTAINER_IP";
	public static final String AGENT_PORT_KEY = "AGENT_PORT";

	// Auto naming RelatedConfigs
	public static final String APPLICATION_NAME_KEY = "APPLICATION_NAME";
	public static final String APPLICATION_NAME_PROPERTY = "eG_Application_Name";
	public static final String SERVICE_NAME_KEY = "SERVICE_NAME";
	public static final String SERVICE_NAME_PROPERTY = "eG_Service_Name";
	public static final String TIER_NAME_KEY = "TIER_NAME";
	public static final String TIER_NAME_PROPERTY = "eG_Tier_Name";
	public static final String GROUP_NAME_KEY = "GROUP_NAME";
	public static final String GROUP_NAME_PROPERTY = "eG_Group_Name";
	public static final String AUTO_NAMING_KEY = "AUTO_NAMING";
	/**
	 * These are default values, not key names; only application and tier get one, and service and
	 * group names have none in this class.
	 */
	public static final String DEFAULT_APPLICATION_NAME = "MyApp";
	public static final String DEFAULT_TIER_NAME = "MyTier";

	public static final String AGENT_PORT_ORDER_KEY = "AGENT_PORT_ORDER";
	public static final String AGENT_SOCKET_TIMEOUT_KEY = "AGENT_SOCKET_TIMEOUT";
	public static final String PUSH_TO_AGENT_MODE_KEY = "PUSH_TO_AGENT_MODE";
	public static final String BACKWARD_COMPATIBILITY_CHECK_KEY = "BACKWARD_COMPATIBILITY_CHECK";

	// UUID Pool Configurations
	public static final String UUID_CAPACITY_KEY = "UUID_CAPACITY";
	public static final String UUID_ON_SAME_THREAD_KEY = "UUID_ON_SAME_THREAD";

	public static final String ENABLE_SERVICE_NAME_FOR_TRANSACTION_KEY = "ENABLE_SERVICE_NAME_FOR_TRANSACTION";
}
