package com.eg.jtm.discovery;

import java.util.List;

import javax.management.ObjectName;

/**
 * JBoss / WildFly: product name and version of the management root, and the bound port of the
 * http and https socket bindings.
 */
public class JBossDiscovery extends MBeanServerDiscovery {
	@Override
	protected void collectServerDetails() {
		String product = null;
		for (final ObjectName name : queryMBeans("jboss.as:management-root=server")) {
			final String productName = readAttribute(name, "productName");
			final String version = readAttribute(name, "productVersion");
			// Null when productName is missing, otherwise name and version joined by '/'. The last
			// matching MBean wins.
			product = productName == null ? null : productName + "/" + version;
		}
		final List<String> ports = readPorts("jboss.as:socket-binding-group=*,socket-binding=http", "boundPort");
		// http ports come first, then https. addAll does not drop an https port that equals an
		// http one.
		ports.addAll(readPorts("jboss.as:socket-binding-group=*,socket-binding=https", "boundPort"));
		report("JBoss", product, ports);
	}
}
