/*
 * Works out which application server this JVM runs by matching configured keys against the JVM
 * launch command and then against system properties, and runs that server's discovery on a
 * background daemon thread. Configuration arrives through storeDiscoveryDetails, which fills three
 * shared static maps. run reads those maps once, so details stored after that read have no effect
 * on it. run picks a discovery from the table built at class load, waits for it to finish, and
 * then lets custom properties rename the component. getMBeanAttribute is a shared helper for
 * reading MBean attributes.
 */
package com.eg.jtm.discovery;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.eg.jtm.logging.Log;

/**
 * DiscoveryHelper reads the sun.java.command and system properties to discover
 * the server type and updates the discovery context.
 *
 */
public final class DiscoveryHelper extends Thread {
	/**
	 * autoDiscoveryMap variable is used to hold the sun.java.command and their key
	 * value.
	 */
	private static final ConcurrentHashMap<String, String> autoDiscoveryMap;
	/**
	 * customPropertiesMap variable is used to hold the custom property names and
	 * their server names.
	 */
	private static final ConcurrentHashMap<String, String> customPropertiesMap;
	/**
	 * systemPropertiesMap variable is used to hold the System Properties and their
	 * key value.
	 */
	private static final ConcurrentHashMap<String, String> systemPropertiesMap;
	/**
	 * serverDiscoveries variable is used to hold the discovery for each server
	 * type.
	 */
	private static final HashMap<String, MBeanServerDiscovery> serverDiscoveries;
	/**
	 * customNameForced variable is used to hold whether the custom server name
	 * overrides the discovered one.
	 */
	private static boolean customNameForced;
	public static final String HELPER_NAME = "Java Discovery Helper";
	static {
		autoDiscoveryMap = new ConcurrentHashMap<String, String>();
		customPropertiesMap = new ConcurrentHashMap<String, String>();
		systemPropertiesMap = new ConcurrentHashMap<String, String>();
		serverDiscoveries = new HashMap<String, MBeanServerDiscovery>();
		try {
			customNameForced = false;
			// Keys are upper case because runServerDiscovery upper-cases the detected name before
			// the lookup.
			serverDiscoveries.put("TOMCAT", new TomcatDiscovery());
			serverDiscoveries.put("JBOSS", new JBossDiscovery());
			serverDiscoveries.put("WEBLOGIC", new WebLogicDiscovery());
			serverDiscoveries.put("WEBSPHERE", new WebSphereDiscovery());
			serverDiscoveries.put("GLASSFISH", new GlassFishDiscovery());
			serverDiscoveries.put("LIBERTY", new LibertyDiscovery());
			serverDiscoveries.put("JETTY", new JettyDiscovery());
		} catch (final PropertyReadFailure e) {
			// Do nothing
		}
	}

	/**
	 * Creates an instance of DiscoveryHelper class.
	 */
	public DiscoveryHelper() {
		// Daemon, so a discovery still waiting for the MBean server does not keep the JVM from
		// exiting.
		this.setDaemon(true);
		setName("Acme Monitor Discovery");
	}

	/**
	 * This method will find server Automatically using sun.java.command.
	 * serverType,version,port,host ... are updated.
	 */
	@Override
	public void run() {
		try {
			logDiscoveryMaps();
			final String serverType = detectServerTypeFromCommand();
			Log.info("Startup Discovery Stage 3/" + MBeanServerDiscovery.totalStages
					+ " Matched server type name mapping={} ", serverType);
			if (serverType != null) {
				runServerDiscovery(serverType);
			} else {
				Log.warn(
						"INFO:- [{}] Unable to discover server type using sun.java.command (or) System properties.!!!",
						HELPER_NAME);
			}
		} catch (final Exception err) {
			Log.error("{} Exception on the discovery helper due to {} ", HELPER_NAME, err);
		}
	}

	private final void runServerDiscovery(final String serverType) {
		try {
			// Example: a detected name "tomcat" becomes "TOMCAT" and finds TomcatDiscovery.
			// "Java_virtual_machine", the no-match result, has no entry, so it gets the plain Java
			// application discovery below.
			MBeanServerDiscovery discovery = serverDiscoveries.get(serverType.toUpperCase());
			if (discovery == null) {
				Log.warn(
						"INFO:- [{}] Not Found server using sun.java.command (or) System properties , Assuming default server type as Java Application ",
						HELPER_NAME);
				discovery = new JavaApplicationDiscovery();
			}
			Log.warn("INFO:- [{}] Found server as [{}] using sun.java.command (or) System properties = {} ",
					HELPER_NAME, serverType, discovery);
			// This call sleeps in steps until ports are found or its wait limits run out. The
			// custom name is therefore applied only after discovery has set what it can, and it
			// may replace that value.
			discovery.waitForMBeanServerAndDiscover();
			// System Properties Instance override
			applyCustomServerName();
		} catch (final Exception ex) {
			Log.error("exception in constructAppServDiscovery method {} ", ex);
		}
	}

	private final String detectServerTypeFromCommand() {
		final String cmdLine = readSunJavaCommand();
		// Each key is matched as a plain substring of the launch command. With several matches,
		// the key seen last in the map's enumeration wins, and that order is not fixed by the map.
		// Example: key "Bootstrap" stored for "tomcat" matches the command
		// "org.apache.catalina.startup.Bootstrap start" and yields "tomcat".
		if (cmdLine != null && autoDiscoveryMap.size() > 0) {
			String lastKey = null;
			int totMatches = 0;
			final Enumeration<String> keys = autoDiscoveryMap.keys();
			while (keys.hasMoreElements()) {
				final String key = keys.nextElement();
				if (cmdLine.contains(key)) {
					lastKey = key;
					totMatches++;
				}
			}
			if (totMatches >= 1) {
				Log.warn("INFO:- [{}] Server type match found using sun.java.command & no.of matches are {} ",
						HELPER_NAME, totMatches);
				return autoDiscoveryMap.get(lastKey);
			}
		}
		// A missing command, an empty map or no match falls through to the system property table,
		// which returns "Java_virtual_machine" when nothing matches.
		return matchServerTypeFromMap(systemPropertiesMap, false);
	}

	private final void applyCustomServerName() {
		try {
			final String customTypeName = matchServerTypeFromMap(customPropertiesMap, true);
			// The custom name overrides a discovered type only when the last table lookup matched
			// on custom properties and so set customNameForced. Otherwise it only fills an empty
			// component type, which may leave it as "Java_virtual_machine".
			if (customNameForced || DiscoveryContext.getInstance().getComponentType() == null) {
				Log.warn("INFO:- [{}] found this JVM as custom server named as : {} ", HELPER_NAME, customTypeName);
				DiscoveryContext.getInstance().setComponentType(customTypeName);
			}
		} catch (final Exception ex) {
			Log.warn("{} Exception while setting Custom Server Name : {} ", HELPER_NAME, ex);
		}
	}

	private final String matchServerTypeFromMap(final ConcurrentHashMap<String, String> propsMap,
			final boolean isCustom) {
		try {
			if ((propsMap != null) && (propsMap.size() > 0)) {
				final Enumeration<String> keys = propsMap.keys();
				int totMatches = 0;
				String lastKey = null;
				while (keys.hasMoreElements()) {
					final String key = keys.nextElement();
					// A key matches when the property exists, whatever its value, even an empty
					// one.
					if (isSystemPropertySet(key)) {
						totMatches++;
						lastKey = normalizeSpringBootName(key);
						// A key containing "springboot" returns at once with its normalized name
						// instead of the map value. Ordinary keys keep counting, and the last one
						// matched picks the value.
						if (!lastKey.equals(key)) {
							// Each match overwrites the shared flag. A system property match
							// clears a force set earlier, and a custom property match sets it.
							customNameForced = isCustom;
							Log.warn(
									"INFO:- [{}] Server type match found using system properties & no.of matches are [{}]",
									HELPER_NAME, totMatches);
							return lastKey;
						}
					}
				}
				if (totMatches >= 1) {
					customNameForced = isCustom;
					Log.warn(
							"INFO:- [{}] Server type match found using system properties & no.of matches are [{}]",
							HELPER_NAME, totMatches);
					return propsMap.get(lastKey);
				}
				return "Java_virtual_machine";
			}
			return "Java_virtual_machine";
		} catch (final Exception e) {
			Log.error("{} Exception while finding server type using system properties {} ", HELPER_NAME, e);
		}
		return "Java_virtual_machine";
	}

	private final String normalizeSpringBootName(final String key) {
		// Example: "app.springboot.web" gives "WEB". A key with no dot is upper-cased whole,
		// because lastIndexOf returns -1 and the substring starts at 0.
		if ((key != null) && (key.indexOf("springboot") > -1)) {
			return key.substring(key.lastIndexOf(".") + 1).toUpperCase();
		} else {
			return key;
		}
	}

	private static boolean isSystemPropertySet(final String key) {
		try {
			return System.getProperty(key) != null;
		} catch (final PropertyReadFailure e) {
			return false;
		}
	}

	private final String readSunJavaCommand() {
		try {
			// sun.java.command holds the main class or jar and its arguments. A JVM may leave it
			// unset, which gives null.
			final String result = System.getProperty("sun.java.command");
			Log.info("Startup Discovery Stage 2/" + MBeanServerDiscovery.totalStages
					+ " Value from sun.java.command={} ", result);
			return result;
		} catch (final PropertyReadFailure e) {
			return null;
		}
	}

	/**
	 * Used to read an attribute from an MBean.
	 * 
	 * @param mBeanServerObject
	 *            Platform MBeans Server Object (or) configured inside the sever
	 * @param mBeanName
	 *            MBean name
	 * @param attributeName
	 *            attribute name
	 * @param serverName
	 *            server name used in the log message
	 * @return the attribute value, or null if it could not be read
	 */
	public static Object getMBeanAttribute(final MBeanServer mBeanServerObject, final ObjectName mBeanName,
			final String attributeName, final String serverName) {
		Object attribute = null;
		try {
			// Any failure, such as an unknown MBean or attribute, is logged and yields null, the
			// same result as an attribute whose value is null.
			attribute = mBeanServerObject.getAttribute(mBeanName, attributeName);
		} catch (final Exception e) {
			Log.warn("{} Unable to locate attribute Name [{}] in available server Mbean list : {} ", HELPER_NAME,
					attributeName, serverName);
		}
		return attribute;
	}

	/**
	 * Used to store discovery details.
	 * 
	 * @param key-The
	 *            sun.java.command/System property key
	 * @param value-
	 *            The sun.java.command/System property values
	 */
	public static void storeDiscoveryDetails(final String key, final String value) {
		try {
			if ((key != null) && (value != null)) {
				// This test must come first, because a "custom.system.properties" key also
				// contains "system." and would otherwise go to the system property map. A null key
				// or value is dropped.
				if (key.indexOf("custom.system.properties") > -1) {
					storeCustomProperties(value);
				} else {
					if (key.indexOf("system.") > -1) {
						storeKeyedDetails(key, value, "system.", systemPropertiesMap);
					} else {
						storeKeyedDetails(key, value, "command.", autoDiscoveryMap);
					}
				}
			}
		} catch (final Exception ex) {
			Log.error("{} Exception while updating discovery details {} ", HELPER_NAME, ex);
		}
	}

	private static void storeKeyedDetails(String key, final String value, final String type,
			final ConcurrentHashMap<String, String> map) {
		try {
			if (key != null) {
				// Everything up to the first dot is cut off, and each comma-separated token of the
				// value becomes a map key pointing at the remaining name. Example: key
				// "command.tomcat" with value "catalina,Bootstrap" stores catalina→tomcat and
				// Bootstrap→tomcat. A token already present is overwritten by the later name.
				final int beginIndex = key.indexOf(".") + 1;
				key = key.substring(beginIndex);
				final StringTokenizer token = new StringTokenizer(value, ",");
				while (token.hasMoreElements()) {
					map.put((String) token.nextElement(), key);
				}
			}
		} catch (final Exception ex) {
			Log.error("{} Exception while storing sun.java.command details {} ", HELPER_NAME, ex);
		}
	}

	/**
	 * Used to Store Custom Properties
	 * 
	 * @param customProperties
	 *            -Custom Properties Key Vavlues
	 */
	private static void storeCustomProperties(final String customProperties) {
		try {
			// The value is a comma list of entries, each in the names:server form that
			// storeCustomPropertyEntry parses.
			final StringTokenizer token = new StringTokenizer(customProperties, ",");
			while (token.hasMoreElements()) {
				storeCustomPropertyEntry((String) token.nextElement());
			}
		} catch (final Exception e) {
			Log.error("{} Exception while storing custom properties details : {} ", HELPER_NAME, e);
		}
	}

	private static void storeCustomPropertyEntry(final String entry) {
		try {
			// Tokens are read as name, server pairs, and names joined by "|" share one server.
			// Example: "a.x|b.y:Billing" stores a.x→Billing and b.y→Billing. An odd token count
			// makes the second nextElement throw, which is logged after the earlier pairs have
			// been stored.
			final StringTokenizer tokens = new StringTokenizer(entry, ":");
			while (tokens.hasMoreElements()) {
				final String propName = (String) tokens.nextElement();
				final String serverName = (String) tokens.nextElement();
				if (propName.indexOf("|") > -1) {
					final StringTokenizer pToken = new StringTokenizer(propName, "|");
					while (pToken.hasMoreElements()) {
						customPropertiesMap.put((String) pToken.nextElement(), serverName);
					}
				} else {
					customPropertiesMap.put(propName, serverName);
				}
			}
		} catch (final Exception err) {
			Log.error("{} Exception while storing custom properties key value details : {} ", HELPER_NAME, err);
		}
	}

	private final void logDiscoveryMaps() {
		try {
			// The maps are logged before detection, so the tables that run actually uses can be
			// compared with the launch command.
			Log.warn("INFO:- [{}] Auto Discovery Map : {} ", HELPER_NAME, autoDiscoveryMap);
			Log.warn("INFO:- [{}] Custom Properties Map : {} ", HELPER_NAME, customPropertiesMap);
			Log.warn("INFO:- [{}] System Properties Map : {} ", HELPER_NAME, systemPropertiesMap);
		} catch (final PropertyReadFailure e) {
			// Ignored
		}
	}
}
