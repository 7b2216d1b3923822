package com.eg.jtm.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.eg.runtime.AgentRefresher;
import com.eg.runtime.TestConf;

import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Manual discovery, and the server type DiscoveryHelper picks with conf/discovery.props.
 */
class ServerDiscoveryTest {
    private final DiscoveryContext context = DiscoveryContext.getInstance();

    // an MBean of a server that is not here, with fixed attributes
    record Attributes(Map<String, Object> values) implements DynamicMBean {
        public Object getAttribute(String name) { return values.get(name); }
        public void setAttribute(Attribute attribute) { }
        public AttributeList getAttributes(String[] names) { return new AttributeList(); }
        public AttributeList setAttributes(AttributeList attributes) { return attributes; }
        public Object invoke(String action, Object[] params, String[] signature) { return null; }
        public MBeanInfo getMBeanInfo() { return new MBeanInfo(Attributes.class.getName(), "", null, null, null, null); }
    }

    @BeforeEach
    void clearContext() {
        context.setComponentType(null);
        context.setPorts(null);
    }

    @Test
    void manualDiscoveryTakesConfiguredPortsAndType() {
        DiscoverySettings settings = DiscoverySettings.getInstance();
        settings.forceManualDiscovery();
        assertNull(context.getComponentType());

        System.setProperty("egbtm.instance.port", "8080,8443,http");
        System.setProperty("egbtm.instance.type", "Tomcat");
        settings.readInstanceProperties();
        settings.forceManualDiscovery();
        assertEquals("Tomcat", context.getComponentType());
        assertEquals(List.of("8080", "8443"), context.getPorts());
        assertEquals("Tomcat", AgentRefresher.getStartupProperties().get("COMPONENT_TYPE"));
        assertEquals(List.of("8080", "8443"), AgentRefresher.getStartupProperties().get("CONTAINER_HTTP_HTTPS_PORT_LIST"));

        // a single invalid port sets none; a type that discovery found stands
        clearContext();
        context.setComponentType("JBoss");
        System.setProperty("egbtm.instance.port", "http");
        settings.readInstanceProperties();
        settings.forceManualDiscovery();
        assertEquals("JBoss", context.getComponentType());
        assertNull(context.getPorts());
    }

    private String discover(String command) {
        System.setProperty("sun.java.command", command);
        clearContext();
        new DiscoveryHelper().run();
        return context.getComponentType();
    }

    @Test
    void serverTypeComesFromCommandThenSystemPropertiesThenCustomNames() throws Exception {
        Properties mapping = new Properties();
        try (Reader in = Files.newBufferedReader(TestConf.SHIPPED.resolve("discovery.props"))) {
            mapping.load(in);
        }
        mapping.put("custom.system.properties", "acme.home|acme.base:AcmeServer");
        mapping.forEach((key, value) -> DiscoveryHelper.storeDiscoveryDetails((String) key, (String) value));
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        server.registerMBean(new Attributes(Map.of("serverInfo", "Apache Tomcat/9.0.80")), new ObjectName("Catalina:type=Server"));
        server.registerMBean(new Attributes(Map.of("scheme", "http", "port", 8081)), new ObjectName("Catalina:type=Connector,port=8081"));

        assertEquals("Tomcat", discover("org.apache.catalina.startup.Bootstrap start"));
        assertEquals(List.of("8081"), context.getPorts());
        System.setProperty("catalina.home", "/opt/tomcat");
        assertEquals("Tomcat", discover("app.Main"));
        System.clearProperty("catalina.home");
        assertEquals("Java_virtual_machine", discover("app.Main"));
        assertEquals(List.of(), context.getPorts());
        System.setProperty("acme.base", "/opt/acme");
        assertEquals("AcmeServer", discover("app.Main"));
    }
}
