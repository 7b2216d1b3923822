package com.eg.runtime;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * The server socket of the old (pull) model, on which the collector polled this JVM. Nothing in
 * this agent opens one; offload mode stops one if it runs.
 */
public final class OldModelServer {
    private static ServerSocket serverSocket;

    private OldModelServer() {
    }

    public static synchronized boolean isRunning() {
        return serverSocket != null && !serverSocket.isClosed();
    }

    public static synchronized void stop(boolean log) throws IOException {
        // With none running, or on a second call, this does nothing.
        if (serverSocket != null) {
            serverSocket.close();
            if (log) {
                Log.logger.info("Stopped the old model BTM server on port {}", serverSocket.getLocalPort());
            }
            // Cleared only after close returns, so if close throws, the field stays set.
            serverSocket = null;
        }
    }
}
