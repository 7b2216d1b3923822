package com.eg.agent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a Java program of the test class path in a JVM of its own, as a user would, and gives back
 * what it printed (standard output and error together).
 */
public final class ChildJvm {
    private ChildJvm() {
    }

    public static String java() {
        // The same Java installation that runs the tests.
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    // the main class run under the packaged agent with the given conf folder
    public static String runWithAgent(String confFolder, String mainClass, String... args) throws Exception {
        // The conf folder goes to the agent as its argument, after '='.
        List<String> command = new ArrayList<>(List.of(java(), "-javaagent:" + System.getProperty("agent.jar") + "=" + confFolder,
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Waits at most 60 seconds, then kills the child. What it printed until then is still
        // returned.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    // the line of the output that holds the given text, or null
    public static String line(String output, String text) {
        // \R splits on any line break. The first matching line wins.
        for (String line : output.split("\\R")) {
            if (line.contains(text)) {
                return line;
            }
        }
        return null;
    }
}
