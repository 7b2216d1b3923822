package com.eg.runtime;

import static com.eg.runtime.Settings.stand;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.InstrumentingLoader;
import com.eg.agent.ServletFakes;
import com.eg.jtm.discovery.JettyDiscovery;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.servlet.Filter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What reaches the collector in the discovery exchange: the details requests fill until it accepts
 * this JVM, then what server discovery finds after that (a Jetty stood in for by its Server and
 * ServerConnector MBeans).
 */
class ReportingTest {
    @TempDir
    Path folder;
    final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    // the next request line the collector got that holds the text
    String heard(String text) throws InterruptedException {
        // Waits up to 10 s for each line and skips lines without the text.
        for (String line; (line = heard.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (line.contains(text)) {
                return line;
            }
        }
        // Returns this instead of null, so the caller's assertion fails with the text it looked
        // for.
        return "nothing with " + text;
    }

    @Test
    void requestAndServerDetailsReachTheCollector() throws Exception {
        ServerSocket collector = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread answering = new Thread(() -> {
            while (true) {
                try (Socket client = collector.accept()) {
                    String line = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    heard.add(line);
                    // A DISCOVERY line is answered with the grant of guid jvm-1, anything else
                    // with the ack.
                    String reply = line.startsWith("DISCOVERY") ? "COMPONENT_DISCOVERD_jvm-1" : "ACK4BTM_!;-;!jvm-1";
                    client.getOutputStream().write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // accept fails once the socket is closed at the end, which ends the thread.
                    return;
                }
            }
        });
        answering.setDaemon(true);
        answering.start();
        System.setProperty("eg.collector.port", String.valueOf(collector.getLocalPort()));
        Settings.load(folder);
        // as the agent's start does, until the collector accepts this JVM
        BtmSettings.setOffloadMode(OffLoadMode.OFFLOAD_DISCOVERY);
        // The filter comes through InstrumentingLoader with the sample. prefix so it runs
        // instrumented.
        Filter filter = (Filter) new InstrumentingLoader("sample.").create("sample.web.TracedFilter");
        filter.doFilter(ServletFakes.request("/shop/cart", Map.of()), ServletFakes.response(), (request, response) -> {
        });
        // The request filled the server name before the collector accepted this JVM.
        assertEquals("SampleServer/1.0", AgentRefresher.getDiscoveryProperties().get("CONTAINER_SERVER_NAME"));

        AgentPortHolder holder = AgentPortHolder.getInstance();
        holder.setState(AgentState.DISCOVERY);
        holder.run();
        String line = heard("DISCOVERY");
        assertTrue(line.contains("CONTAINER_SERVER_NAME=SampleServer/1.0") && line.contains("CONTAINER_PORT="), line);
        // Once the collector grants a guid, the JVM leaves offload discovery.
        assertFalse(BtmSettings.isOffloadDiscovery());

        // the server is found after the collector accepted this JVM: the request goes again
        stand("org.eclipse.jetty.server:type=server,id=0", "version", "12.0.16");
        stand("org.eclipse.jetty.server:type=serverconnector,id=0", "localPort", 8280);
        // Discovery after acceptance sends DISCOVERY again with what it found.
        new JettyDiscovery().waitForMBeanServerAndDiscover();
        line = heard("DISCOVERY");
        assertTrue(line.contains("COMPONENT_TYPE=Jetty") && line.contains("SERVER_TYPE_AND_VERSION=Jetty/12.0.16")
                && line.contains("CONTAINER_HTTP_HTTPS_PORT_LIST=[8280]"), line);
        // and the port list follows as data
        assertTrue(heard("CONTAINER_HTTP_HTTPS_PORT_LIST=[8280]").startsWith("DATA"));
        // Closing the socket ends the answering thread.
        collector.close();
    }
}
