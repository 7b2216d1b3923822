package com.eg.jtm.discovery;

import javax.management.ObjectName;

/**
 * GlassFish: version of the J2EEServer MBean, and the port of each HTTP listener MBean.
 */
public class GlassFishDiscovery extends MBeanServerDiscovery {
	@Override
	protected void collectServerDetails() {
		String version = null;
		// With several J2EEServer MBeans the last version read is kept. With none, version stays
		// null.
		for (final ObjectName name : queryMBeans("com.sun.appserv:j2eeType=J2EEServer,*")) {
			version = readAttribute(name, "serverVersion");
		}
		report("GlassFish", version, readPorts("com.sun.appserv:type=http-listener,*", "port"));
	}
}
