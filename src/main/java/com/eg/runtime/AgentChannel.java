package com.eg.runtime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Talks to the collector: one TCP connection per request, one request line out and one reply
 * line back, both UTF-8.
 */
public class AgentChannel {
    /**
     * Counts the sends in progress. Each send adds one before any I/O and gives it back in
     * finally, so isAvailable is true again even after a failure.
     */
    private final AtomicInteger inFlight = new AtomicInteger();
    private volatile boolean offloadEnabled = false;

    // true while no request of this channel is in flight
    public boolean isAvailable() {
        return inFlight.get() == 0;
    }

    public void setOffloadEnabled(boolean enabled) {
        offloadEnabled = enabled;
    }

    /**
     * Sends one line to the collector's port and returns its reply line, or null when the
     * collector could not be reached or did not answer in time.
     */
    String send(int port, String request) {
        inFlight.incrementAndGet();
        Socket socket = new Socket();
        try {
            // The same timeout bounds the connect and, further down, each read of the reply.
            socket.connect(new InetSocketAddress(BtmSettings.getCollectorIp(), port), BtmSettings.getSocketTimeout());
            OffloadState.getInstance().setConnectionOpen(true);
            socket.setSoTimeout(BtmSettings.getSocketTimeout());
            OutputStream out = socket.getOutputStream();
            // Line breaks inside the request become spaces, so the collector always gets exactly
            // one line.
            out.write((request.replace('\r', ' ').replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Null when the collector closes the connection without sending a line.
            return reader.readLine();
        } catch (IOException e) {
            Log.LOGGER.debug("No reply from eG Agent {}:{} - {}", BtmSettings.getCollectorIp(), port, e.toString());
            return null;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
            // Marked closed on every path, including a connect that failed before the connection
            // was marked open.
            OffloadState.getInstance().setConnectionOpen(false);
            inFlight.decrementAndGet();
        }
    }
}
