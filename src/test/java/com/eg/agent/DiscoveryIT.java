package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Under the packaged agent, the collector stand-in hears in the discovery exchange what server
 * discovery found: an application's embedded Tomcat, and a plain JVM's configured ports.
 */
class DiscoveryIT {
    private final List<Process> started = new ArrayList<>();
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    private BufferedReader start(List<String> command) throws IOException {
        // Standard error is discarded so that only standard output is read, and the process is
        // recorded for the finally block.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        started.add(process);
        return new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    private BufferedReader app(String collectorPort, String... options) throws IOException {
        List<String> command = new ArrayList<>(List.of(ChildJvm.java(), "-javaagent:" + System.getProperty("agent.jar"),
                "-Deg.collector.port=" + collectorPort, "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(options));
        return start(command);
    }

    // the next line the stand-in printed that holds the text
    private String heard(String text) throws InterruptedException {
        // Each poll waits up to 60 seconds for a line, and lines without the text are used up. On
        // a timeout the method returns a message instead of null, so the failed assertion shows
        // what was awaited.
        for (String line; (line = heard.poll(60, TimeUnit.SECONDS)) != null; ) {
            if (line.contains(text)) {
                return line;
            }
        }
        return "nothing with " + text;
    }

    @Test
    void theCollectorHearsWhatDiscoveryFound(@TempDir Path base) throws Exception {
        BufferedReader collector = start(List.of(ChildJvm.java(), "../stubs/CollectorStandIn.java", "0"));
        try {
            String port = collector.readLine().split(" ")[1];
            Thread reading = new Thread(() -> collector.lines().forEach(heard::add));
            reading.setDaemon(true);
            reading.start();

            BufferedReader tomcat = app(port, "-Dcatalina.base=" + base, "sample.app.WaitingApp", "tomcat");
            // Reads the app's output until its TOMCAT line and takes the port after the
            // seven-character prefix; with no such line the port becomes "?", and the assertion
            // fails.
            String tomcatPort = tomcat.lines().filter(line -> line.startsWith("TOMCAT ")).findFirst().orElse("TOMCAT ?").substring(7);
            String line = heard("COMPONENT_TYPE=Tomcat");
            assertTrue(line.contains("SERVER_TYPE_AND_VERSION=Apache Tomcat/11.")
                    && line.contains("CONTAINER_HTTP_HTTPS_PORT_LIST=[" + tomcatPort + "]"), line);
            started.get(1).destroyForcibly();

            // server discovery off, the ports configured
            app(port, "-Degbtm.instance.port=8081,8082", "sample.app.WaitingApp");
            line = heard("COMPONENT_TYPE=Java_virtual_machine");
            assertTrue(line.contains("CONTAINER_HTTP_HTTPS_PORT_LIST=[8081, 8082]"), line);
        } finally {
            started.forEach(Process::destroyForcibly);
        }
    }
}
