package com.eg.jtm.discovery;

import com.eg.runtime.AgentRefresher;
import com.eg.jtm.logging.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * DiscoverySettings class is used to define the configuration needed by
 * discovery.
 */
public class DiscoverySettings {

	/**
	 * instance is used to store this instance of DiscoverySettings.
	 */
	private static DiscoverySettings instance = null;

	/**
	 * serverPort is used to hold the port number of application server/system.
	 */

	private String serverPort;
	/**
	 * serverType is used to hold the server type either Weblogic or Jboss or
	 * Websphere. 
	 */

	private String serverType;

	/**
	 * mbeanPortDiscoveryEnabled is used to hold boolean value for enabling mbean
	 * port number discovery.
	 */
	private boolean mbeanPortDiscoveryEnabled;
	/**
	 * mbeanTypeDiscoveryEnabled is used to hold boolean value for enabling mbean
	 * server type discovery.
	 */
	private boolean mbeanTypeDiscoveryEnabled;

	/**
	 * Creates an instance of DiscoverySettings class.
	 */
	private DiscoverySettings() {
	}

	/**
	 * getInstance() method will instantiate DiscoverySettings instance and return
	 * the object of DiscoverySettings class.
	 * 
	 * @return DiscoverySettings object.
	 */
	public static DiscoverySettings getInstance() {
		// The first null check skips the lock once the instance exists; the second one inside the
		// lock keeps two racing first callers from creating two instances.
		if (instance == null) {
			synchronized (DiscoverySettings.class) {
				if (instance == null) {
					instance = new DiscoverySettings();
				}
			}
		}
		return instance;
	}

	/**
	 * getServerPort() method is used to get application port number.
	 * 
	 * @return String serverPort object.
	 */
	public String getServerPort() {
		return this.serverPort;
	}

	/**
	 * getServerType() method is used to get server type of application.
	 * 
	 * @return String serverType object.
	 */
	public String getServerType() {
		return this.serverType;
	}

	/**
	 * isMbeanPortDiscoveryEnabled() method is used to determine whether the port
	 * discovery is enabled.
	 * 
	 * @return boolean .
	 */
	public boolean isMbeanPortDiscoveryEnabled() {
		return this.mbeanPortDiscoveryEnabled;
	}

	/**
	 * isMbeanTypeDiscoveryEnabled() method is used to determine whether the ServerType
	 * discovery is enabled.
	 * @return boolean .
	 */
	public boolean isMbeanTypeDiscoveryEnabled() {
		return this.mbeanTypeDiscoveryEnabled;
	}

	/**
	 * sets the server port.
	 * 
	 * @param port
	 *            The server port.
	 */
	public void setServerPort(final String port) {
		try {
			this.serverPort = port;
		} catch (final SettingsFailure e) {
			// Ignored
		}
	}

	/**
	 * sets the server type.
	 * 
	 * @param type
	 *            The server type.
	 */
	public void setServerType(final String type) {
		try {
			this.serverType = type;
		} catch (final SettingsFailure e) {
			// Ignored
		}
	}

	/**
	 * sets whether mbean port discovery is enabled.
	 * 
	 * @param enabled
	 *            The port discovery setting.
	 */
	public void setMbeanPortDiscoveryEnabled(final boolean enabled) {
		try {
			this.mbeanPortDiscoveryEnabled = enabled;
		} catch (final SettingsFailure e) {
			// Ignored
		}
	}

	/**
	 * This method sets whether mbean server type discovery is enabled.
	 * 
	 * @param enabled
	 *            The server type discovery setting.
	 */
	public void setMbeanTypeDiscoveryEnabled(final boolean enabled) {
		try {
			this.mbeanTypeDiscoveryEnabled = enabled;
		} catch (final SettingsFailure e) {
			// Ignored
		}
	}

	/**
	 * Applies the configured port and type directly when automatic discovery gives up. Nothing
	 * happens without a port; without a type the component is managed as Java_virtual_machine.
	 */
	public void forceManualDiscovery() {
		try {
			final String port = getServerPort();
			final String type = getServerType();
			if (port != null) {
				final DiscoveryContext context = DiscoveryContext.getInstance();
				final String componentType = type != null ? type : "Java_virtual_machine";
				// A component type already set by discovery is kept; the configured or default
				// type only fills an empty slot.
				if (context.getComponentType() == null) {
					context.setComponentType(componentType);
					context.setServerTypeName(componentType);
				}
				final ArrayList<String> ports = new ArrayList<String>();
				// A comma means a list, for example "8080,8443,abc" gives the ports 8080 and 8443
				// if both are valid and not already known. A single value is added only if valid,
				// otherwise the context ports are left unchanged.
				if ((port != null) && (port.indexOf(",") > -1)) {
					context.setPorts(getMultiplePortDetails(port, ports));
				} else if ((port != null) && PortUtils.isValidPort(port)) {
					ports.add(port);
					context.setPorts(ports);
				}
				// Discovery is marked complete even when no valid port was added.
				context.setDiscoveryCompleted(true);
				AgentRefresher.refresh();
				Log.warn(
						"INFO:- [Server Type Discovery] Forced Manual Discovery Using System Property or Environment Variable where Compnent Type is  : {} with port {}",
						context.getComponentType(), context.getPorts());
				logMessage("INFO",
						"[Server Type Discovery] Forced Manual Discovery Using System Property or Environment Variable where Compnent Type is  :"
								+ context.getComponentType() + " with port " + context.getPorts());
			} else {
				Log.warn(
						"INFO:- [Server Type Discovery] please provide value for system property [egbtm.instance.port] to manage the component, if the system property[egbtm.instance.type] not available component will be managed as : {} ",
						"Java_virtual_machine");
			}
		} catch (final Exception err) {
			Log.error("exception in forced Manual Discovery Using System Property method {} ", err);
		}
	}

	/**
	 * Fills and returns the list passed in; on an exception the ports gathered so far are still
	 * returned.
	 */
	private final List<String> getMultiplePortDetails(final String port, final ArrayList<String> ports) {
		try {
			final StringTokenizer token = new StringTokenizer(port, ",");
			while (token.hasMoreElements()) {
				final String listedPort = (String) token.nextElement();
				// Ports already present in the context are skipped, so repeated calls add no
				// duplicates.
				if (!DiscoveryContext.getInstance().containsPort(listedPort) && PortUtils.isValidPort(listedPort)) {
					ports.add(listedPort);
				}
			}
		} catch (final Exception err) {
			Log.error("exception in forced Manual Discovery Using System Property getMultiplePortDetails method {} ",
					err);
		}
		return ports;
	}

	/**
	 * This will initialize instance port and type.
	 */
	public void readInstanceProperties() {
		// The environment variable wins over the system property; the property is read only when
		// the variable is absent.
		String port = System.getenv("EGBTM_INSTANCE_PORT");
		String type = System.getenv("EGBTM_INSTANCE_TYPE");
		if (port == null) {
			port = System.getProperty("egbtm.instance.port");
		}
		if (type == null) {
			type = System.getProperty("egbtm.instance.type");
		}
		// Null values are not stored, so an earlier setting survives when neither source is
		// present.
		if (port != null) {
			this.setServerPort(port);
		}
		if (type != null) {
			this.setServerType(type);
		}
	}

	/**
	 * This initialize discovery configuration for both Type and Port.
	 */
	public void readDiscoveryFlags() {

		// Same precedence as the instance properties: environment first, then system property.
		String portDiscEnabled = System.getenv("EGBTM_PORT_DISCOVERY_ENABLED");
		String serverDiscEnabled = System.getenv("EGBTM_SERVERTYPE_DISCOVERY_ENABLED");
		if (portDiscEnabled == null) {
			portDiscEnabled = System.getProperty("egbtm.port.discovery.enabled");
		}
		if (serverDiscEnabled == null) {
			serverDiscEnabled = System.getProperty("egbtm.servertype.discovery.enabled");
		}
		if (portDiscEnabled != null) {
			// Boolean.parseBoolean gives true only for "true" ignoring case; any other text sets
			// the flag false.
			this.setMbeanPortDiscoveryEnabled(Boolean.parseBoolean(portDiscEnabled));
		}
		if (serverDiscEnabled != null) {
			this.setMbeanTypeDiscoveryEnabled(Boolean.parseBoolean(serverDiscEnabled));
		}
	}

	/**
	 * This method will check whether port or type are configured or not.
	 * 
	 * @return true if port or type are configured.
	 */
	public boolean isConfigured() {
		boolean configured = false;
		// Either a port or a type alone counts as configured.
		if ((this.getServerPort() != null) || (this.getServerType() != null)) {
			configured = true;
		}
		return configured;
	}

	/**
	 * This method will check whether discovery is enabled.
	 * 
	 * @return true if discovery is enabled.
	 */
	public boolean isDiscoveryEnabled() {
		return this.isMbeanPortDiscoveryEnabled() || this.isMbeanTypeDiscoveryEnabled();
	}

	/**
	 * Writes straight to standard output so the message appears on the console whatever the logger
	 * is set to; an empty or null level becomes INFO and a null message prints nothing.
	 */
	private final void logMessage(String level, final String message) {
		if (level == null || level.length() == 0) {
			level = "INFO";
		}
		if (message != null) {
			System.out.println(new Date() + " " + level + "  [Acme Monitor] - " + message);
		}
	}

	/**
	 * This method will display settings in Console window.
	 */
	public void logSettings() {
		if (this != null) {
			logMessage("INFO", this.toString());
			Log.warn("INFO:- {}", this.toString());
		}
	}

	/**
	 * To get the port, type and discovery flags as String.
	 * 
	 * @return the settings as text, or null on failure.
	 */
	@Override
	public String toString() {
		try {
			final StringBuilder builder = new StringBuilder();
			builder.append("[Acme Monitor Discovery]").append(" [serverPort=");
			builder.append(this.serverPort);
			builder.append(", serverType=");
			builder.append(this.serverType);
			builder.append(", isEnabledMbeanPortDiscovery=");
			builder.append(this.mbeanPortDiscoveryEnabled);
			builder.append(", isEnabledMbeanTypeDiscovery=");
			builder.append(this.mbeanTypeDiscoveryEnabled);

			builder.append("]");
			return builder.toString();
		} catch (final SettingsFailure e) {
			// Ignored
		}
		return null;
	}
}
