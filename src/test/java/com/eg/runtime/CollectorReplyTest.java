/*
 * Calls BtmSettings.handleDiscoveryMessage and processAgentMessage directly with collector
 * replies. It then checks the stored guid, the rewritten config.props, the state flags and what
 * the single transmit worker sends next. The listening socket and the loaded configuration are
 * static and set up once in load, so both tests share them. Each item the worker sends is read
 * through nextQueuedItem, one connection at a time.
 */
package com.eg.runtime;

import static com.eg.runtime.BtmSettings.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.jtm.discovery.DiscoveryContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What BtmSettings does with the collector's replies. AGENT_PORT is a socket the test holds: the
 * one transmit worker sends it each queued item in turn. AGENT_PORT_ORDER is a closed port.
 */
class CollectorReplyTest {
    @TempDir
    static Path dir;
    static ServerSocket collector;

    @BeforeAll
    static void load() throws Exception {
        // Bound to loopback with a backlog of 50. The 10 s accept timeout makes nextQueuedItem
        // fail instead of hanging when the worker sends nothing.
        collector = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        collector.setSoTimeout(10000);
        int closedPort;
        // The port is taken and released at once, so the worker's port order holds nowhere to
        // connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        TestConf.load(dir, "AGENT_PORT=" + collector.getLocalPort() + "\nAGENT_PORT_ORDER=" + closedPort
                + "\nTRANSMIT_WORKERS=1\nAGENT_SOCKET_TIMEOUT=10000");
        loadOffloadConfigs();
    }

    // the request line of the worker's next connection; closing it unanswered frees the worker
    private static String nextQueuedItem() throws Exception {
        // Reads exactly one line, decoded as UTF-8, from the next connection.
        try (Socket socket = collector.accept()) {
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    @Test
    void discoveredReplyStoresGuidAndQueuesAck() throws Exception {
        AgentChannel channel = new AgentChannel();
        // None of these texts counts as a discovery, not even the bare COMPONENT_DISCOVERD_ prefix
        // with no guid after it.
        for (String reply : new String[]{"null", "", "COMPONENT_DISCOVERD_", "HELLO"}) {
            assertFalse(handleDiscoveryMessage(reply, channel, reply), reply);
        }
        assertNull(ConfigUtil.getJvmGuid());

        // The ports are set before the successful reply, so the port-list record queued after it
        // carries them.
        DiscoveryContext.getInstance().setPorts(List.of("8080", "8443"));
        assertTrue(handleDiscoveryMessage("COMPONENT_DISCOVERD_jvm-42", channel, "COMPONENT_DISCOVERD_jvm-42"));
        assertEquals("jvm-42", ConfigUtil.getJvmGuid());
        // The newline on each side makes the check match a whole line, not part of a longer value.
        assertTrue(Files.readString(dir.resolve("config.props")).contains("\nCOMPONENT_GUID=jvm-42\n"));
        assertTrue(isDataCollectionReady() && isOffloadDataCollection());
        // The acknowledgement is queued before the port list: the worker sends it first.
        assertEquals("DATA!;-;!jvm-42!;-;!ACK4BTM_!;-;!jvm-42!;-;!New_JvmGuid_OK", nextQueuedItem());
        String ports = nextQueuedItem();
        assertTrue(ports.contains("JvmGUID=jvm-42") && ports.contains("CONTAINER_HTTP_HTTPS_PORT_LIST=[8080, 8443]"), ports);
    }

    @Test
    void pongSwitchesToOffloadAndUnmonitoredHostStartsOneOffloadCheck() throws Exception {
        AgentChannel channel = new AgentChannel();
        int port = collector.getLocalPort();
        // Text added straight after PONG is rejected. PONG followed by the "!;-;!" separator and
        // more text is accepted on the next line.
        assertFalse(processAgentMessage("OFFLOAD - PONGED", channel, port, "OFFLOAD - PONGED"));
        assertFalse(OffloadState.getInstance().isValidated());
        assertTrue(processAgentMessage("OFFLOAD - PONG!;-;!x", channel, port, "OFFLOAD - PONG!;-;!x"));
        assertTrue(OffloadState.getInstance().isValidated() && isDataCollectionReady());
        String config = Files.readString(dir.resolve("config.props"));
        // Accepting the PONG writes both settings back to config.props as whole lines.
        assertTrue(config.contains("\nPUSH_TO_AGENT_MODE=true\n") && config.contains("\nBACKWARD_COMPATIBILITY_CHECK=false\n"));

        assertTrue(handleDiscoveryMessage("UNMONITORED HOST", channel, "UNMONITORED HOST"));
        // The same reply is given twice, and the thread count below shows the second one starts no
        // further offload check thread.
        assertTrue(handleDiscoveryMessage("UNMONITORED HOST", channel, "UNMONITORED HOST"));
        assertEquals(AgentState.OFFLOAD, AgentConnectionChecker.getInstance().getState());
        // After UNMONITORED HOST, the offload state is no longer validated even though the PONG
        // above had validated it.
        assertFalse(OffloadState.getInstance().isValidated());
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("eGInfinite OFFLoad Check")).count());
    }
}
