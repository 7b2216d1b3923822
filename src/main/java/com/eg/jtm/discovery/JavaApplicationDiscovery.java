package com.eg.jtm.discovery;

import java.util.ArrayList;

import javax.management.ObjectName;

/**
 * A plain JVM: the runtime MXBean's VM name and version; it serves no HTTP port, so discovery
 * ends with an empty port list.
 */
public class JavaApplicationDiscovery extends MBeanServerDiscovery {
	@Override
	protected void collectServerDetails() {
		String version = null;
		for (final ObjectName name : queryMBeans("java.lang:type=Runtime")) {
			// For example, VmVersion "17.0.9+9" gives "Java_virtual_machine/17.0.9+9".
			version = "Java_virtual_machine/" + readAttribute(name, "VmVersion");
		}
		context.setComponentType("Java_virtual_machine");
		context.setServerTypeName(version == null ? "Java_virtual_machine" : version);
		// Empty, not null: hasPortList is false, yet getPorts still returns a list.
		context.setPorts(new ArrayList<String>());
	}
}
