package com.eg.jtm.discovery;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import com.eg.agent.AgentBridge;
import com.eg.runtime.BtmSettings;
import com.eg.jtm.logging.Log;

/**
 * This class MBeanServerDiscovery discovers the server details by using JMX.
 *
 */
public abstract class MBeanServerDiscovery {
	/**
	 * mbeanServer variable is used to hold the MBeanServer.
	 */
	protected MBeanServer mbeanServer = null;
	/**
	 * context variable is used to hold the discovery details.
	 */
	public DiscoveryContext context = DiscoveryContext.getInstance();

	/**
	 * Stage count shown as the denominator in the "Startup Discovery Stage n/7" log lines.
	 */
	public static int totalStages;
	public static int totalStepCount;

	public static final String COMPONENT_NAME = "APM Server Discovery";

	static {
		try {
			totalStages = 7;
			totalStepCount = totalStages;
		} catch (final StaticInitFailure e) {
		}
	}

	// Collects the server specific details from the mbean server.
	protected abstract void collectServerDetails();

	/**
	 * Waits for the mbean server, then collects the server details from it.
	 */
	public void waitForMBeanServerAndDiscover() {

		final long maxWaitTime = BtmSettings.getDiscoveryMaxWaitTime();
		long waitedTime = 0;
		// get mbeans server details
		while (mbeanServer == null) {
			try {
				if (AgentBridge.getInstance().isMBeanServerReady()) {
					mbeanServer = AgentBridge.getInstance().getMBeanServer();
					if (mbeanServer != null) {
						Log.warn(
								"INFO:- [{}] connection to Platform MBean Server and Platform MXBeans initialized sucessfully : {}",
								COMPONENT_NAME, mbeanServer);
					}
				}
				// The counter grows by 10000 per pass, matching the 10 second sleep in finally, so
				// it approximates elapsed milliseconds. With a maximum of 60000 the loop gives up
				// after about seven passes.
				if (waitedTime < maxWaitTime) {
					waitedTime += 10000;
					Log.warn(
							"INFO:- [{}] connection to Platform MBean Server and Platform MXBeans is not initialized waiting, wait time : {}",
							COMPONENT_NAME, waitedTime);
					// continue still runs the finally block, which stops the loop once a server
					// was found and otherwise sleeps before the next try.
					continue;
				}
				Log.warn("INFO:- [{}] time out for Platform MBean Server and Platform MXBeans connection...",
						COMPONENT_NAME);
				Log.warn(
						"INFO:- [Server Type Discovery] looking these system property to managed the component [egbtm.instance.port,egbtm.instance.type] if available");
				DiscoverySettings.getInstance().forceManualDiscovery();
				break;
			} catch (final Exception ex) {
				// Any failure obtaining the server through the bridge falls back to reading the
				// platform server directly; the failed pass counts towards the wait as well.
				findPlatformMBeanServer();
				if (mbeanServer == null && (waitedTime += 10000) > maxWaitTime) {
					DiscoverySettings.getInstance().forceManualDiscovery();
					break;
				}
			} finally {
				if (mbeanServer != null) {
					break;
				}
				PortUtils.sleep(10000);
			}
		}
		if (mbeanServer != null) {
			// Reset so the second phase measures its own wait against the MBean wait limit.
			waitedTime = 0;
			Log.warn(
					"INFO:- [{}]connection to Platform MBean Server and Platform MXBeans is initialized collecting details...",
					COMPONENT_NAME);
		} else {
			Log.warn("INFO:- [{}] unable to get Platform MBean Server object...", COMPONENT_NAME);
			return;
		}
		// get server details and port number from mbean server
		while (true) {
			// Ports already set, for example by manual discovery, end the loop without querying
			// the server.
			if (context.getPorts() != null) {
				return;
			}
			try {
				collectServerDetails();
				Log.info("Startup Discovery Stage 4/" + totalStages + " Discovered server type name and version={} ",
						context.getServerTypeAndVersion());
				// collectServerDetails is retried until ports appear or the limit is reached; the
				// finally block checks for ports after every attempt and sleeps otherwise.
				if (waitedTime < BtmSettings.getMbeanMaxWaitTime()) {
					waitedTime += 10000;
					continue;
				}
				Log.warn(
						"INFO:-[{}] connection to Platform MBean Server available but MBean object not initialized waited for = [{}] ms.",
						COMPONENT_NAME, BtmSettings.getMbeanMaxWaitTime());
				Log.warn(
						"INFO:- [Server Type Discovery] looking these system property to managed the component [egbtm.instance.port,egbtm.instance.type] if available");
				DiscoverySettings.getInstance().forceManualDiscovery();
				return;
			} catch (final Exception ex) {
				Log.warn("INFO:- [{}]exception while collecting details using mbean server {} ", COMPONENT_NAME,
						ex);
				// a failed attempt counts towards the wait as well
				if ((waitedTime += 10000) > BtmSettings.getMbeanMaxWaitTime()) {
					DiscoverySettings.getInstance().forceManualDiscovery();
					return;
				}
			} finally {
				if (context.getPorts() != null) {
					Log.info("Startup Discovery Stage 5/" + totalStages + " Discovered port number={} ",
							context.getPorts());
					context.setDiscoveryCompleted(true);
					return;
				}
				PortUtils.sleep(10000);
			}
		}
	}

	private final void findPlatformMBeanServer() {
		try {
			// Reads the private field of ManagementFactory through reflection so that an already
			// created platform server is reused. If this fails, the first server registered with
			// MBeanServerFactory is taken instead.
			final Field mbeanServerField = ManagementFactory.class.getDeclaredField("platformMBeanServer");
			mbeanServerField.setAccessible(true);
			// A field that was never set yields null, leaving mbeanServer null without an
			// exception.
			mbeanServer = (MBeanServer) mbeanServerField.get(null);
			Log.warn("INFO:- [{}] Discovered PlatformMBeanServer !!!.", COMPONENT_NAME);
		} catch (final Exception e) {
			try {
				final List<MBeanServer> beans = MBeanServerFactory.findMBeanServer(null);
				if (beans.size() > 0) {
					Log.warn("INFO:- [{}] Discovered " + beans.size() + " MBeanServer via Factory : {} ", COMPONENT_NAME,
							beans);
					mbeanServer = beans.get(0);
				}
			} catch (final Exception w) {
				Log.error("INFO:- [{}] Lacking permissions to obtain platformMBeanServer object {} ", COMPONENT_NAME,
						w);
			}
		}
	}

	/**
	 * Names of the MBeans that match a pattern, none when there are none or the pattern is
	 * invalid.
	 */
	protected Set<ObjectName> queryMBeans(final String pattern) {
		try {
			return mbeanServer.queryNames(new ObjectName(pattern), null);
		} catch (final Exception e) {
			Log.warn("INFO:- [{}] Unable to query MBeans {} : {}", COMPONENT_NAME, pattern, e);
			return Collections.emptySet();
		}
	}

	// an attribute of an MBean as text, or null
	protected String readAttribute(final ObjectName name, final String attribute) {
		final Object value = DiscoveryHelper.getMBeanAttribute(mbeanServer, name, attribute, COMPONENT_NAME);
		return value == null ? null : value.toString();
	}

	// the valid port attribute of each MBean that matches the pattern
	protected List<String> readPorts(final String pattern, final String attribute) {
		final List<String> ports = new ArrayList<String>();
		for (final ObjectName name : queryMBeans(pattern)) {
			final String port = readAttribute(name, attribute);
			if (port != null && PortUtils.isValidPort(port) && !ports.contains(port)) {
				ports.add(port);
			}
		}
		return ports;
	}

	/**
	 * Records the server found: its type, its name and version (when known) and its ports (when
	 * any were found, else discovery goes on waiting for them).
	 */
	protected void report(final String componentType, final String serverTypeAndVersion, final List<String> ports) {
		if (serverTypeAndVersion != null) {
			context.setComponentType(componentType);
			context.setServerTypeName(serverTypeAndVersion);
		}
		if (ports != null && !ports.isEmpty()) {
			context.setPorts(ports);
		}
	}
}
