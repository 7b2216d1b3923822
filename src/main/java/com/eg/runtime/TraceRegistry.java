/*
 * Keeps the transaction that the current thread works for in a thread-local, so instrumented code
 * on that thread can reach it without having it passed along. It also writes the RUM script into a
 * transaction's response once injection is pending.
 */
package com.eg.runtime;

import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * The transaction the current thread works for.
 */
public final class TraceRegistry {
    private static final ThreadLocal<TraceTransaction> current = new ThreadLocal<TraceTransaction>();

    private TraceRegistry() {
    }

    public static TraceTransaction currentTransaction() {
        return current.get();
    }

    public static String currentGuid() {
        TraceTransaction transaction = current.get();
        return transaction == null ? null : transaction.getGuid();
    }

    // null clears the current thread's transaction
    public static void setCurrentTransaction(TraceTransaction transaction) {
        if (transaction == null) {
            // After removal, currentTransaction and currentGuid return null on this thread.
            current.remove();
        } else {
            current.set(transaction);
        }
    }

    /**
     * Writes RUM_SCRIPT to the response of a transaction whose injection is pending, once per
     * transaction, and flushes the output when asked to. Returns true when the script was written.
     */
    public static boolean completeRum(TraceTransaction transaction, boolean flush) {
        Object output = transaction.getResponseOutput();
        String script = ConfigUtil.getProperty("RUM_SCRIPT");
        // Together these checks make the write happen at most once: injection must be pending and
        // not yet done, and both the output and RUM_SCRIPT must be set.
        if (!transaction.isRumInjectionPending() || transaction.isRumInjected() || output == null || script == null) {
            return false;
        }
        try {
            // A Writer gets the script as characters, and an OutputStream gets it as UTF-8 bytes.
            if (output instanceof Writer) {
                ((Writer) output).write(script);
                if (flush) {
                    ((Writer) output).flush();
                }
            } else if (output instanceof OutputStream) {
                ((OutputStream) output).write(script.getBytes(StandardCharsets.UTF_8));
                if (flush) {
                    ((OutputStream) output).flush();
                }
            } else {
                // With any other output type, both flags stay as they were, so injection stays
                // pending.
                return false;
            }
            // The flags change only after a write succeeded; if the write throws, injection stays
            // pending and a later call may try again.
            transaction.setRumInjected(true);
            transaction.setRumInjectionPending(false);
            Log.agent.debug("[AUTO-RUM] script added to the response of GUID {}", transaction.getGuid());
            return true;
        } catch (Exception e) {
            Log.agent.warn("[AUTO-RUM] unable to add the script to the response of GUID {} {}", transaction.getGuid(), e);
            return false;
        }
    }
}
