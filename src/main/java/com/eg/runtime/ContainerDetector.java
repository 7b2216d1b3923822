/*
 * Decides once, when the singleton is built, whether the JVM runs in a container, so the answer
 * never changes afterwards. It checks an orchestration environment variable, a marker file at the
 * root, and the cgroup file of process 1. The host address is looked up on first request and
 * cached once found.
 */
package com.eg.runtime;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Tells whether this JVM runs in a container (Docker, Kubernetes) and which address it has.
 */
public final class ContainerDetector {
    private static final ContainerDetector instance = new ContainerDetector();

    private final boolean container;
    private String hostAddress;

    private ContainerDetector() {
        container = detect();
    }

    public static ContainerDetector getInstance() {
        return instance;
    }

    private static boolean detect() {
        try {
            // An exception anywhere in these checks, such as a denied read, ends in false.
            if (System.getenv("KUBERNETES_SERVICE_HOST") != null || new File("/.dockerenv").exists()) {
                return true;
            }
            File cgroup = new File("/proc/1/cgroup");
            if (cgroup.exists()) {
                // The file exists only on Linux; elsewhere the check falls through to false.
                String text = new String(Files.readAllBytes(cgroup.toPath()), StandardCharsets.UTF_8);
                return text.contains("docker") || text.contains("kubepods") || text.contains("containerd");
            }
        } catch (Exception e) {
            Log.logger.debug("Unable to check for a container {}", e.toString());
        }
        return false;
    }

    public boolean isContainer() {
        return container;
    }

    // true once this JVM is known to run in a container and its address was found
    public boolean isContainerDiscovered() {
        return container && getHostAddress() != null;
    }

    public synchronized String getHostAddress() {
        // A failed lookup leaves the field null, so the next call tries again. Synchronization
        // keeps concurrent callers to a single lookup.
        if (hostAddress == null) {
            try {
                hostAddress = InetAddress.getLocalHost().getHostAddress();
            } catch (Exception e) {
                Log.logger.warn("Unable to find the address of this host {}", e.toString());
            }
        }
        return hostAddress;
    }
}
