package com.eg.jtm.discovery;

import javax.management.ObjectName;

/**
 * WebSphere (traditional): name and version of the Server MBean, and the port of each transport
 * endpoint MBean.
 */
public class WebSphereDiscovery extends MBeanServerDiscovery {
	@Override
	protected void collectServerDetails() {
		// Stays null when no Server MBean is found or the last one queried has no platformName.
		String version = null;
		// With several Server MBeans, the last one queried decides the version.
		for (final ObjectName name : queryMBeans("WebSphere:type=Server,*")) {
			final String platform = readAttribute(name, "platformName");
			version = platform == null ? null : platform + "/" + readAttribute(name, "platformVersion");
		}
		report("WebSphere", version, readPorts("WebSphere:type=Endpoint,*", "port"));
	}
}
