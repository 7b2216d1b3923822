/*
 * Loads the server-type mappings from ../conf/discovery.props plus two custom entries, then starts
 * an embedded Tomcat and Jetty. For the other servers it registers MBeans through Settings.stand
 * on the platform MBean server. One test checks which server DiscoveryHelper names from the
 * command line and system properties. The others run each MBeanServerDiscovery subclass and read
 * what it stored in the shared DiscoveryContext singleton. System properties changed by a test are
 * set back before it ends.
 */
package com.eg.runtime;

import static com.eg.runtime.Settings.stand;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.jtm.discovery.DiscoveryContext;
import com.eg.jtm.discovery.DiscoveryHelper;
import com.eg.jtm.discovery.DiscoverySettings;
import com.eg.jtm.discovery.GlassFishDiscovery;
import com.eg.jtm.discovery.JBossDiscovery;
import com.eg.jtm.discovery.JavaApplicationDiscovery;
import com.eg.jtm.discovery.JettyDiscovery;
import com.eg.jtm.discovery.LibertyDiscovery;
import com.eg.jtm.discovery.MBeanServerDiscovery;
import com.eg.jtm.discovery.TomcatDiscovery;
import com.eg.jtm.discovery.WebLogicDiscovery;
import com.eg.jtm.discovery.WebSphereDiscovery;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.util.ServerInfo;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Jetty;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Server discovery on a real embedded Tomcat and Jetty and, for the servers not to be had here, on
 * MBeans with the names and attributes each registers: WildFly's management root and socket
 * bindings, WebLogic's ServerRuntime, WebSphere's Server MBean (its HTTP ports are configuration,
 * in serverindex.xml; the endpoint MBean read here is the agent's assumption), GlassFish v2's
 * J2EEServer and http-listener MBeans, and Liberty's ServerInfo and channel framework endpoint.
 */
class ServerDiscoveryTest {
    /**
     * Static because the BeforeAll method that fills it is static.
     */
    @TempDir
    static Path folder;
    static Tomcat tomcat;
    static Server jetty;
    /**
     * Every discovery writes into this one singleton, so each check reads its result right after
     * the discovery it ran.
     */
    static final DiscoveryContext context = DiscoveryContext.getInstance();

    @BeforeAll
    static void start() throws Exception {
        // Sets the MBean wait to 1 minute, which the try count in
        // mbeanWaitIsCountedInTriesTenSecondsApart depends on.
        Settings.load(folder, "MBEAN_OBJECT_MAX_WAIT_TIME=1");
        Properties serverTypes = ConfigUtil.readProps("../conf/discovery.props");
        for (String key : serverTypes.stringPropertyNames()) {
            DiscoveryHelper.storeDiscoveryDetails(key, serverTypes.getProperty(key));
        }
        // Either shop.node or shop.home being set names the server ShopServer.
        DiscoveryHelper.storeDiscoveryDetails("custom.system.properties", "shop.node|shop.home:ShopServer");
        DiscoveryHelper.storeDiscoveryDetails("system.SPRINGBOOT", "shop.springboot");
        tomcat = new Tomcat();
        tomcat.setBaseDir(folder.toString());
        // Port 0 lets the system choose a free port. getConnector creates the connector before
        // start, and the test later reads its local port.
        tomcat.setPort(0);
        tomcat.getConnector();
        tomcat.start();
        jetty = new Server(0);
        // This second connector is stopped after the server starts, so Jetty discovery must skip
        // it and report only the first connector's port.
        ServerConnector stopped = new ServerConnector(jetty);
        jetty.addConnector(stopped);
        // Registers Jetty's beans on the platform MBean server, where JettyDiscovery looks for
        // them.
        jetty.addBean(new MBeanContainer(ManagementFactory.getPlatformMBeanServer()));
        jetty.start();
        stopped.stop();
        // Each stand call registers an MBean under the given name, followed by attribute name and
        // value pairs.
        stand("jboss.as:management-root=server", "productName", "WildFly Full", "productVersion", "30.0.1.Final");
        stand("jboss.as:socket-binding-group=standard-sockets,socket-binding=http", "boundPort", 8080);
        stand("jboss.as:socket-binding-group=standard-sockets,socket-binding=https", "boundPort", 8443);
        stand("com.bea:Name=AdminServer,Type=ServerRuntime", "WeblogicVersion", "WebLogic Server 14.1.1.0.0", "ListenPort", 7001, "SSLListenPort", 7002);
        stand("WebSphere:name=server1,process=server1,type=Server,j2eeType=J2EEServer", "platformName", "IBM WebSphere Application Server", "platformVersion", "9.0");
        stand("WebSphere:name=WC_defaulthost,type=Endpoint", "port", 9080);
        stand("com.sun.appserv:j2eeType=J2EEServer,name=server,category=runtime", "serverVersion", "GlassFish v2.1");
        stand("com.sun.appserv:type=http-listener,id=http-listener-1,config=server-config,category=config", "port", "8080");
        // An unresolved ${...} template in place of a port, which GlassFish discovery must skip.
        stand("com.sun.appserv:type=http-listener,id=http-listener-1,config=default-config,category=config", "port", "${HTTP_LISTENER_PORT}");
        stand("WebSphere:feature=kernel,name=ServerInfo", "LibertyVersion", "24.0.0.9");
        stand("WebSphere:feature=channelfw,type=endpoint,name=defaultHttpEndpoint", "Port", 9080);
    }

    // what the discovery helper logs for a JVM with that command line
    static String helper(String command) {
        // sun.java.command holds the JVM's main class and arguments. The helper overrides it and
        // runs DiscoveryHelper on the calling thread while the log is captured.
        System.setProperty("sun.java.command", command);
        return Settings.log(() -> new DiscoveryHelper().run());
    }

    static void assertNamed(String name, String command) {
        String log = helper(command);
        // The trailing space keeps one mapping name from matching as the prefix of a longer one.
        assertTrue(log.contains("Matched server type name mapping=" + name + " "), log);
    }

    @Test
    void commandLineAndSystemPropertiesNameTheServer() {
        assertNamed("TOMCAT", "org.apache.catalina.startup.Bootstrap start");
        assertNamed("JBOSS", "/opt/wildfly/jboss-modules.jar -mp /opt/wildfly/modules org.jboss.as.standalone");
        assertNamed("WEBLOGIC", "weblogic.Server");
        assertNamed("GLASSFISH", "com.sun.enterprise.glassfish.bootstrap.ASMain -domainname domain1");
        assertNamed("LIBERTY", "/opt/wlp/bin/tools/ws-server.jar defaultServer");
        assertNamed("JETTY", "/opt/jetty-home/start.jar");
        assertNamed("SPRINGBOOT", "org.springframework.boot.loader.launch.JarLauncher");
        // WebSphere's command line holds both of its launcher classes
        String log = helper("com.ibm.wsspi.bootstrap.WSPreLauncher -application com.ibm.ws.bootstrap.WSLauncher com.ibm.ws.runtime.WsServer");
        // WebSphere's command line matches two launcher entries, and the log must still name
        // WEBSPHERE.
        assertTrue(log.contains("no.of matches are 2 ") && log.contains("mapping=WEBSPHERE "), log);
        // an application's own main class: the embedded Tomcat's catalina.base names it, else nothing
        assertNamed("TOMCAT", "com.example.ShopApplication");
        // clearProperty returns the old values so that they can be restored after the checks that
        // need the properties absent.
        String home = System.clearProperty("catalina.home");
        String base = System.clearProperty("catalina.base");
        // With no catalina properties and no other hint, the generic JVM mapping is used.
        assertNamed("Java_virtual_machine", "com.example.ShopApplication");
        System.setProperty("weblogic.Name", "AdminServer");
        assertNamed("WEBLOGIC", "com.example.ShopApplication");
        System.clearProperty("weblogic.Name");
        // a property whose name holds "springboot" names the server by its last part
        System.setProperty("shop.springboot", "true");
        assertNamed("SPRINGBOOT", "com.example.ShopApplication");
        System.clearProperty("shop.springboot");
        System.setProperty("catalina.home", home);
        System.setProperty("catalina.base", base);
        // either property of a custom.system.properties pair names the server over the one found
        System.setProperty("shop.home", "/srv/shop");
        helper("com.example.ShopApplication");
        // Only the component type is checked, because the custom pair sets it in the context.
        assertEquals("ShopServer", context.getComponentType());
    }

    static void assertFound(MBeanServerDiscovery discovery, String type, String version, String... ports) {
        // Clears the ports so a list left by the previous discovery cannot satisfy the assertion.
        context.setPorts(null);
        discovery.waitForMBeanServerAndDiscover();
        assertEquals(type, context.getComponentType());
        assertEquals(version, context.getServerTypeAndVersion());
        assertEquals(List.of(ports), context.getPorts());
    }

    @Test
    void eachServersVersionAndPortsComeFromItsMBeans() {
        // The version and port come from the running embedded Tomcat, not from fixed values.
        assertFound(new TomcatDiscovery(), "Tomcat", ServerInfo.getServerInfo(), String.valueOf(tomcat.getConnector().getLocalPort()));
        assertFound(new JBossDiscovery(), "JBoss", "WildFly Full/30.0.1.Final", "8080", "8443");
        assertFound(new WebLogicDiscovery(), "WebLogic", "WebLogic Server 14.1.1.0.0", "7001", "7002");
        assertFound(new WebSphereDiscovery(), "WebSphere", "IBM WebSphere Application Server/9.0", "9080");
        // a template instead of a port, and a stopped connector, are skipped
        assertFound(new GlassFishDiscovery(), "GlassFish", "GlassFish v2.1", "8080");
        assertFound(new LibertyDiscovery(), "Liberty", "WebSphere Liberty/24.0.0.9", "9080");
        assertFound(new JettyDiscovery(), "Jetty", "Jetty/" + Jetty.VERSION, String.valueOf(((ServerConnector) jetty.getConnectors()[0]).getLocalPort()));
        // No ports are expected, so the list must be empty.
        assertFound(new JavaApplicationDiscovery(), "Java_virtual_machine", "Java_virtual_machine/" + System.getProperty("java.vm.version"));
    }

    @Test
    void mbeanWaitIsCountedInTriesTenSecondsApart() {
        // A one-element array lets the anonymous subclass count calls.
        int[] tries = {0};
        context.setPorts(null);
        // each pause returns at once, so the MBEAN_OBJECT_MAX_WAIT_TIME of 1 minute is 7 tries
        Thread.currentThread().interrupt();
        // This collectServerDetails never sets ports, so discovery waits out the full minute. That
        // gives 7 tries: the first, plus one after each of six 10 s pauses.
        new MBeanServerDiscovery() {
            protected void collectServerDetails() {
                tries[0]++;
            }
        }.waitForMBeanServerAndDiscover();
        Thread.interrupted();
        assertEquals(7, tries[0]);
        // With no configured server port and nothing collected, the ports stay null.
        assertNull(context.getPorts());

        // failed attempts count towards the wait too, and then the configured ports stand
        tries[0] = 0;
        DiscoverySettings.getInstance().setServerPort("8090");
        Thread.currentThread().interrupt();
        new MBeanServerDiscovery() {
            protected void collectServerDetails() {
                if (++tries[0] > 50) {
                    context.setPorts(List.of());
                }
                // Every attempt throws, and each one still uses up one of the 7 tries.
                throw new IllegalStateException("server MBeans not registered yet");
            }
        }.waitForMBeanServerAndDiscover();
        Thread.interrupted();
        // Resets the configured port so that later discoveries see none.
        DiscoverySettings.getInstance().setServerPort(null);
        assertEquals(7, tries[0]);
        // After the tries run out, the configured port 8090 becomes the port list.
        assertEquals(List.of("8090"), context.getPorts());
    }
}
