package com.eg.agent.adapter;

import com.eg.jtm.logging.Log2;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * FutureTask.run (a Runnable) and Executors$RunnableAdapter.call (a Callable) take up the
 * transaction of the thread that handed them on, as a thread's run does.
 */
public class CallableAdapter extends ThreadRunAdapter {
    public CallableAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int flags, boolean isRunnable) {
        // isRunnable only changes the log wording; the advice is ThreadRunAdapter's in both cases.
        super(access, mv, name, desc, owner, flags);
        Log2.info(" [CallableAdapter] : {} runs as a {}", owner, isRunnable ? "Runnable" : "Callable");
    }
}
