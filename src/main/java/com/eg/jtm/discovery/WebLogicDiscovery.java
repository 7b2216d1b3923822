/*
 * Reads the version and the plain and SSL listen ports of the ServerRuntime MBeans and reports
 * them as WebLogic.
 */
package com.eg.jtm.discovery;

import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

/**
 * WebLogic: version and listen ports of the ServerRuntime MBean.
 */
public class WebLogicDiscovery extends MBeanServerDiscovery {
	@Override
	protected void collectServerDetails() {
		String version = null;
		final List<String> ports = new ArrayList<String>();
		for (final ObjectName name : queryMBeans("com.bea:Type=ServerRuntime,*")) {
			// With several ServerRuntime MBeans the last version read wins, while valid ports from
			// all of them are collected once each.
			version = readAttribute(name, "WeblogicVersion");
			for (final String attribute : new String[] { "ListenPort", "SSLListenPort" }) {
				final String port = readAttribute(name, attribute);
				if (port != null && PortUtils.isValidPort(port) && !ports.contains(port)) {
					ports.add(port);
				}
			}
		}
		report("WebLogic", version, ports);
	}
}
