package com.eg.jtm.discovery;

import com.eg.runtime.AgentRefresher;

import java.util.ArrayList;
import java.util.List;

/**
 * What server discovery found: the component type, the server's name and version, and its
 * HTTP/HTTPS ports (one list, read as getPorts, getPortList or getHttpPortList).
 */
public final class DiscoveryContext {
	/**
	 * Created eagerly, so getInstance never returns null.
	 */
	private static final DiscoveryContext instance = new DiscoveryContext();

	private volatile String componentType;
	private volatile String serverTypeName;
	private volatile ArrayList<String> ports;
	private volatile boolean discoveryCompleted;

	private DiscoveryContext() {
	}

	public static DiscoveryContext getInstance() {
		return instance;
	}

	public String getComponentType() {
		return componentType;
	}

	public void setComponentType(final String componentType) {
		this.componentType = componentType;
		// a name given once discovery is done (a custom server name) goes to the collector too
		if (discoveryCompleted) {
			AgentRefresher.refresh();
		}
	}

	public void setServerTypeName(final String serverTypeName) {
		this.serverTypeName = serverTypeName;
	}

	// the server's name and version, for example "Apache Tomcat/11.0.2"
	public String getServerTypeAndVersion() {
		return serverTypeName;
	}

	public List<String> getPorts() {
		// Returns the stored list itself. A caller that changes it changes what containsPort and
		// hasPortList see.
		return ports;
	}

	public void setPorts(final List<String> ports) {
		// Stores a copy, so later changes to the caller's list do not show here. Null stays null.
		this.ports = ports == null ? null : new ArrayList<String>(ports);
	}

	public boolean containsPort(final String port) {
		// Reads the volatile field once so the null check and the lookup use the same list.
		final List<String> known = ports;
		return known != null && known.contains(port);
	}

	public boolean hasPortList() {
		final List<String> known = ports;
		return known != null && !known.isEmpty();
	}

	public List getPortList() {
		return ports;
	}

	public Object getHttpPortList() {
		return ports;
	}

	/**
	 * Marks discovery done; what it found goes into the startup properties for the collector.
	 */
	public void setDiscoveryCompleted(final boolean completed) {
		// Set before the refresh, so a later setComponentType also refreshes. Passing false only
		// clears the flag.
		this.discoveryCompleted = completed;
		if (completed) {
			AgentRefresher.refresh();
		}
	}
}
