/*
 * Drives AgentPortHolder, BtmSettings, AgentConnectionChecker and OffloadQueue in-process against
 * ServerSockets on free local ports. Each test first calls load, which writes config.props, loads
 * it through ConfigUtil and then has BtmSettings parse the offload settings. The singletons are
 * used only after that. The tests check whether the agent stays undiscovered, which default port
 * order it uses, and when the offload queue is emptied.
 */
package com.eg.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the collector link: a collector that does not answer, the default port order, a bounded
 * queue, and when queued data is dropped because the collector does not answer.
 */
class CollectorLinkTest {
    @TempDir
    Path conf;

    // a collector that answers each connection with the next reply; null closes without one
    private ServerSocket collector(List<String> replies) throws Exception {
        ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            for (String reply : replies) {
                try (Socket socket = server.accept()) {
                    new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    if (reply != null) {
                        OutputStream out = socket.getOutputStream();
                        out.write((reply + "\n").getBytes());
                        out.flush();
                    }
                } catch (Exception e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private void load(String... settings) throws Exception {
        // The trailing empty COMPONENT_GUID line means no guid is known at start. ConfigUtil.load
        // must come before loadOffloadConfigs, which reads what ConfigUtil loaded.
        Files.writeString(conf.resolve("config.props"), String.join("\n", settings) + "\nCOMPONENT_GUID=\n");
        ConfigUtil.load(conf.toString());
        BtmSettings.loadOffloadConfigs();
    }

    /**
     * Polls at most 100 times, 20 ms apart, which is about 2 s, and returns quietly. The caller
     * asserts afterwards.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    void collectorThatClosesWithoutReplyDoesNotDiscoverThisJvm() throws Exception {
        List<String> replies = new ArrayList<>();
        // A single null entry: the connection is accepted and read, then closed with no reply.
        replies.add(null);
        try (ServerSocket server = collector(replies)) {
            load("AGENT_IP=127.0.0.1", "AGENT_PORT=" + server.getLocalPort(), "WRITE_CONFIG_IN_DISK=yes");
            AgentPortHolder holder = AgentPortHolder.getInstance();
            holder.setState(AgentState.DISCOVERY);
            // run executes on the test thread, so the assertions below see its finished result.
            holder.run();
            assertFalse(BtmSettings.isDataPending());
            assertFalse(BtmSettings.isDataCollectionReady());
            // No guid is stored because no COMPONENT_DISCOVERD_ reply ever came.
            assertEquals(null, ConfigUtil.getJvmGuid());
        }
    }

    @Test
    void portOrderFallsBackToDefaults() throws Exception {
        load("AGENT_PORT_ORDER=");
        // An empty value gives ten ports from 11700 to 20700 in steps of 1000.
        assertEquals(List.of("11700", "12700", "13700", "14700", "15700", "16700", "17700", "18700", "19700", "20700"), BtmSettings.getAgentPortOrder());
    }

    @Test
    void collectorThatStopsAnsweringEmptiesTheQueue() throws Exception {
        // a collector that takes connections but never answers, so each worker holds one item
        try (ServerSocket silent = new ServerSocket(0); ServerSocket closed = new ServerSocket(0)) {
            // The port is taken from a socket that is then closed, so nothing listens on it and
            // the agent is refused there. The silent socket never calls accept, but connections to
            // it still complete through its backlog. Reads on them then wait for the 10000 ms
            // socket timeout.
            int closedPort = closed.getLocalPort();
            closed.close();
            load("AGENT_IP=127.0.0.1", "AGENT_PORT=" + silent.getLocalPort(), "AGENT_PORT_ORDER=" + closedPort, "AGENT_SOCKET_TIMEOUT=10000",
                    "EVENT_QUEUE_CAPACITY=500", "TRANSMIT_WORKERS=2");
            OffloadQueue queue = OffloadQueue.initInstance(false);
            for (int i = 0; i < 500; i++) {
                queue.enqueue("item " + i);
            }
            // The queue already holds its capacity of 500 items, so the 501st enqueue returns
            // false.
            assertFalse(queue.enqueue("one too many"));
            queue.clear();

            BtmSettings.setTestFrequency(100);
            // With a test frequency of 100, the first report of a lost connection keeps the queued
            // item. A second report after the 250 ms sleep, which is past that frequency, empties
            // the queue.
            BtmSettings.updateAgentConnectionState(true);
            queue.enqueue("kept");
            BtmSettings.updateAgentConnectionState(false);
            assertEquals(1, queue.size());
            Thread.sleep(250);
            BtmSettings.updateAgentConnectionState(false);
            assertEquals(0, queue.size());

            // the workers take one item each and wait for the silent collector
            OffloadQueue.getInstance();
            queue.enqueue("held");
            queue.enqueue("held");
            // Each of the two workers takes one "held" item and blocks on the silent collector.
            // Items queued after this stay in the queue unless something else drains them.
            waitFor(() -> queue.size() == 0);
            AgentConnectionChecker checker = AgentConnectionChecker.getInstance();
            // Each entry is "STATE:count". For "OFFLOAD:500" the loop queues 500 items, which is
            // the full capacity, then runs the checker in OFFLOAD state on a daemon thread. The
            // queue must then be empty within the roughly 2 s poll, even though both workers are
            // still stuck.
            for (String state : new String[]{"DISCOVERY:50", "OFFLOAD:500"}) {
                for (int i = 0; i < Integer.parseInt(state.split(":")[1]); i++) {
                    queue.enqueue("item " + i);
                }
                checker.setState(AgentState.valueOf(state.split(":")[0]));
                Thread loop = new Thread(checker);
                loop.setDaemon(true);
                loop.start();
                waitFor(() -> queue.size() == 0);
                assertEquals(0, queue.size(), state);
            }
        }
    }
}
