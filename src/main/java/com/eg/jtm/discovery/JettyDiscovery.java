package com.eg.jtm.discovery;

import java.util.List;

import javax.management.ObjectName;

/**
 * Jetty (with its JMX MBeanContainer): version of the Server MBean, and the port of each
 * ServerConnector MBean.
 */
public class JettyDiscovery extends MBeanServerDiscovery {
	@Override
	protected void collectServerDetails() {
		String version = null;
		for (final ObjectName name : queryMBeans("org.eclipse.jetty.server:type=server,*")) {
			final String jettyVersion = readAttribute(name, "version");
			// The last Server MBean wins. A missing version leaves null rather than a bare
			// "Jetty/".
			version = jettyVersion == null ? null : "Jetty/" + jettyVersion;
		}
		List<String> ports = readPorts("org.eclipse.jetty.server:type=serverconnector,*", "localPort");
		// Falls back to the port attribute only when no connector yields a localPort, not per
		// connector.
		if (ports.isEmpty()) {
			ports = readPorts("org.eclipse.jetty.server:type=serverconnector,*", "port");
		}
		report("Jetty", version, ports);
	}
}
