/*
 * Checks that the ports and server type given in the egbtm.instance.port and egbtm.instance.type
 * system properties are used when discovery does not find them itself. forgetPortsAndType clears
 * both singletons before each test, so values from earlier tests cannot satisfy the assertions.
 */
package com.eg.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.eg.jtm.discovery.DiscoveryContext;
import com.eg.jtm.discovery.DiscoverySettings;
import com.eg.jtm.discovery.TomcatDiscovery;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configured ports and type stand in when server discovery gives up: here the platform MBean
 * server can never be had, so discovery waits DISCOVERY_MAX_WAIT_TIME for it.
 */
class ManualDiscoveryTest {
    @TempDir
    Path folder;

    @BeforeEach
    void forgetPortsAndType() {
        DiscoveryContext.getInstance().setPorts(null);
        DiscoveryContext.getInstance().setComponentType(null);
        DiscoverySettings.getInstance().setServerPort(null);
        DiscoverySettings.getInstance().setServerType(null);
    }

    @Test
    void configuredPortsAndTypeStandWhenTheMBeanServerNeverComes() throws Exception {
        // javax.management.builder.initial names the MBeanServerBuilder class that JMX loads. A
        // class that does not exist makes creating the platform MBean server fail every time.
        System.setProperty("javax.management.builder.initial", "no.such.Builder");
        Settings.load(folder, "DISCOVERY_MAX_WAIT_TIME=1");
        // "abc" and "0" are dropped, leaving 8081 and 8082 in their given order.
        System.setProperty("egbtm.instance.port", "8081,abc,8082,0");
        System.setProperty("egbtm.instance.type", "WebLogic");
        DiscoverySettings.getInstance().readInstanceProperties();
        // each 10 s pause returns at once: the wait is counted in tries
        Thread.currentThread().interrupt();
        String log = Settings.log(() -> new TomcatDiscovery().waitForMBeanServerAndDiscover());
        // Clears the interrupt flag so later code in this thread is not interrupted.
        Thread.interrupted();
        // The number of split pieces minus one counts the waiting message. Six messages fit a wait
        // of 1 minute with pauses 10 s apart.
        assertEquals(6, log.split("is not initialized waiting").length - 1, log);
        DiscoveryContext context = DiscoveryContext.getInstance();
        assertEquals("WebLogic", context.getComponentType());
        assertEquals(List.of("8081", "8082"), context.getPorts());
        // The values chosen also reach AgentRefresher's startup properties under the keys the
        // collector receives.
        assertEquals(List.of("8081", "8082"), AgentRefresher.getStartupProperties().get("CONTAINER_HTTP_HTTPS_PORT_LIST"));
        assertEquals("WebLogic", AgentRefresher.getStartupProperties().get("COMPONENT_TYPE"));
    }

    @Test
    void noPortChangesNothingAndAnInvalidPortOrAFoundTypeStand() throws Exception {
        Settings.load(folder);
        DiscoveryContext context = DiscoveryContext.getInstance();
        DiscoverySettings settings = DiscoverySettings.getInstance();
        // With no port configured, forcing manual discovery leaves the component type unset.
        settings.forceManualDiscovery();
        assertNull(context.getComponentType());

        context.setComponentType("JBoss");
        // "http" is not a port, so no ports are set, and the type found earlier is kept.
        System.setProperty("egbtm.instance.port", "http");
        settings.readInstanceProperties();
        settings.forceManualDiscovery();
        assertEquals("JBoss", context.getComponentType());
        assertNull(context.getPorts());
    }
}
