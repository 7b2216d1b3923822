/*
 * Wraps a Runnable or Callable so that each run or call is bracketed by RootTracer calls:
 * taskBegin with this wrapper, taskFailed on a thrown failure, which is then rethrown unchanged,
 * and taskEnd in a finally block. Each of these calls gets the flag that taskBegin returned.
 */
package com.eg.agent.trace;

import com.eg.runtime.MethodInfo;
import com.eg.runtime.TraceTransaction;

import java.util.concurrent.Callable;

/**
 * A Runnable or Callable handed to an executor inside a transaction: it runs the task inside that
 * transaction, on whatever thread the executor picks.
 */
final class TracedTask implements Runnable, Callable {
    final TraceTransaction transaction;
    final MethodInfo parent;
    final Runnable runnable;
    final Callable callable;
    final String methodName;

    TracedTask(TraceTransaction transaction, MethodInfo parent, Runnable runnable, Callable callable, String methodName) {
        this.transaction = transaction;
        this.parent = parent;
        this.runnable = runnable;
        this.callable = callable;
        this.methodName = methodName;
    }

    Object task() {
        // Prefers the runnable when both are set, and toString shows this same object.
        return runnable != null ? runnable : callable;
    }

    public void run() {
        boolean began = RootTracer.taskBegin(this);
        try {
            runnable.run();
        } catch (RuntimeException | Error e) {
            RootTracer.taskFailed(began, e);
            throw e;
        } finally {
            // Runs after a normal return and after the rethrow alike, so every taskBegin is paired
            // with a taskEnd.
            RootTracer.taskEnd(began);
        }
    }

    public Object call() throws Exception {
        boolean began = RootTracer.taskBegin(this);
        try {
            return callable.call();
        } catch (Exception | Error e) {
            RootTracer.taskFailed(began, e);
            throw e;
        } finally {
            RootTracer.taskEnd(began);
        }
    }

    @Override
    public String toString() {
        return String.valueOf(task());
    }
}
