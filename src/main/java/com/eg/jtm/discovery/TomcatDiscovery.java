package com.eg.jtm.discovery;

import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

/**
 * Tomcat: serverInfo of the Server MBean, and the port of each HTTP/HTTPS Connector MBean (domain
 * Catalina, or Tomcat when embedded).
 */
public class TomcatDiscovery extends MBeanServerDiscovery {
	@Override
	protected void collectServerDetails() {
		String serverInfo = null;
		for (final ObjectName name : queryMBeans("*:type=Server")) {
			serverInfo = readAttribute(name, "serverInfo");
		}
		final List<String> ports = new ArrayList<String>();
		for (final ObjectName name : queryMBeans("*:type=Connector,*")) {
			final String scheme = readAttribute(name, "scheme");
			// localPort is tried first. port is read when localPort is missing or invalid, for
			// example "-1" or "0".
			String port = readAttribute(name, "localPort");
			if (port == null || !PortUtils.isValidPort(port)) {
				port = readAttribute(name, "port");
			}
			// Only schemes "http" and "https" count, case-sensitively. Each port is kept once, in
			// the order the MBeans are returned.
			if (("http".equals(scheme) || "https".equals(scheme)) && port != null && PortUtils.isValidPort(port)
					&& !ports.contains(port)) {
				ports.add(port);
			}
		}
		report("Tomcat", serverInfo, ports);
	}
}
