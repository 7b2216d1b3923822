package com.eg.jtm.discovery;

import javax.management.ObjectName;

/**
 * WebSphere Liberty: version of the kernel ServerInfo MBean, and the port of each channel
 * framework endpoint MBean.
 */
public class LibertyDiscovery extends MBeanServerDiscovery {
	@Override
	protected void collectServerDetails() {
		String version = null;
		for (final ObjectName name : queryMBeans("WebSphere:feature=kernel,name=ServerInfo")) {
			final String libertyVersion = readAttribute(name, "LibertyVersion");
			// The last ServerInfo MBean wins. A missing LibertyVersion leaves null rather than a
			// bare prefix.
			version = libertyVersion == null ? null : "WebSphere Liberty/" + libertyVersion;
		}
		report("Liberty", version, readPorts("WebSphere:feature=channelfw,type=endpoint,*", "Port"));
	}
}
