/*
 * Runs the sample two-request application in a child JVM under the agent, against a collector
 * process started from the script in ../stubs. It then checks the lines that process printed. Each
 * test first starts the collector to learn its port, then writes a copied conf/ that points the
 * agent at that port, runs the application and searches the collected output. The AfterEach method
 * destroys the collector process after every test.
 */
package com.eg.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.ChildJvm;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An application under the packaged agent, with the collector stand-in (stubs/) running: the
 * discovery handshake or the offload fallback, then one DATA record per finished request.
 */
class CollectorLinkIT {
    @TempDir
    Path conf;
    /**
     * Set by startCollector and read by stopCollector, so startCollector must run in every test.
     */
    private Process collector;
    /**
     * A background reader thread appends to this list while the test reads it. The copy-on-write
     * list allows both at once, and each read sees only the lines printed so far.
     */
    private final List<String> printed = new CopyOnWriteArrayList<>();

    /**
     * Any names passed in go to the collector as extra arguments; the second test passes a node id
     * here. The first output line is read on the calling thread and its second space-separated
     * word is the port, so "X 41234" yields 41234. Only then is the rest of the stream handed to a
     * thread. If the collector exits before printing, readLine returns null and the split throws.
     */
    private int startCollector(String... refused) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of(ChildJvm.java(), "../stubs/CollectorStandIn.java", "0"));
        command.addAll(List.of(refused));
        collector = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(collector.getInputStream()));
        String first = out.readLine();
        new Thread(() -> out.lines().forEach(printed::add)).start();
        return Integer.parseInt(first.split(" ")[1]);
    }

    // a copy of conf/ that points the agent at the stand-in
    private String configure(int port, String nodeId) throws Exception {
        // This port is bound and then released, so nothing listens on it. Listing it first in
        // AGENT_PORT_ORDER makes the agent meet a refused connection before it reaches the real
        // port.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        for (String file : new String[]{"config.props", "custom.props", "discovery.props"}) {
            Files.copy(Path.of("../conf", file), conf.resolve(file));
        }
        // (?m) lets ^ match at the start of every line, so each pattern replaces only a whole line
        // that begins with the key. A key that the copied file lacks is not added.
        String config = Files.readString(conf.resolve("config.props")).replaceAll("(?m)^AGENT_PORT=.*", "AGENT_PORT=" + port)
                .replaceAll("(?m)^AGENT_PORT_ORDER=.*", "AGENT_PORT_ORDER=" + closedPort + "," + port)
                .replaceAll("(?m)^NODE_ID=.*", "NODE_ID=" + nodeId);
        Files.writeString(conf.resolve("config.props"), config);
        return conf.toString();
    }

    /**
     * Searches a snapshot of the lines printed up to this call, joined with newlines.
     */
    private String printedLine(String text) {
        return ChildJvm.line(String.join("\n", printed), text);
    }

    @AfterEach
    void stopCollector() throws Exception {
        // The bounded wait keeps a collector that will not exit from stalling the run.
        collector.destroy();
        collector.waitFor(10, TimeUnit.SECONDS);
    }

    @Test
    void discoveryHandshakeThenEachTransactionReachesTheCollector() throws Exception {
        // startCollector is called first because configure needs the port it returns.
        String output = ChildJvm.runWithAgent(configure(startCollector(), "NODE1"), "sample.app.TwoRequestsApp");
        assertNotNull(ChildJvm.line(output, "SERVED"), output);

        String discovery = printedLine("DISCOVERY node=NODE1 app=MyApp tier=MyTier");
        assertNotNull(discovery, printed.toString());
        // The greedy ".*" removes everything up to the last COMPONENT_DISCOVERD_, so only the guid
        // the collector assigned is left.
        String guid = discovery.replaceAll(".*COMPONENT_DISCOVERD_", "");
        // The agent writes the assigned guid back into the copied config.props.
        assertTrue(Files.readString(conf.resolve("config.props")).contains("COMPONENT_GUID=" + guid));
        // The acknowledgement record carries the guid twice, with fields separated by "!;-;!".
        assertNotNull(printedLine("DATA guid=" + guid + " ACK4BTM_!;-;!" + guid + "!;-;!New_JvmGuid_OK"), printed.toString());
        assertNotNull(printedLine("CONTAINER_HTTP_HTTPS_PORT_LIST"), printed.toString());
        assertTrue(printedLine("RequestURI=/app/first").startsWith("DATA guid=" + guid + " "), printed.toString());
        assertNotNull(printedLine("RequestURI=/app/second"), printed.toString());
    }

    @Test
    void unmonitoredNodeFallsBackToOffloadModeAndReports() throws Exception {
        // Passing NODE9 makes the collector refuse this node, which leads to the UNMONITORED HOST
        // reply asserted below.
        int port = startCollector("NODE9");
        String output = ChildJvm.runWithAgent(configure(port, "NODE9"), "sample.app.TwoRequestsApp");
        assertNotNull(ChildJvm.line(output, "SERVED"), output);

        assertNotNull(printedLine("DISCOVERY node=NODE9 app=MyApp tier=MyTier properties="), printed.toString());
        assertTrue(printedLine("-> UNMONITORED HOST") != null, printed.toString());
        // The guid is null because this JVM was never discovered. The port is the working one,
        // reached after the closed port failed.
        assertEquals("PING guid=null on port " + port + " -> OFFLOAD - PONG", printedLine("PING"));
        String config = Files.readString(conf.resolve("config.props"));
        // The agent saved both offload mode and the port that answered into the config file.
        assertTrue(config.contains("PUSH_TO_AGENT_MODE=true") && config.contains("AGENT_PORT=" + port), config);
        assertNotNull(printedLine("RequestURI=/app/second"), printed.toString());
    }
}
