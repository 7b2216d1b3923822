/*
 * Emits the begin call of AsyncContext dispatch or complete advice, passing the context object and
 * the method's names to one of two RootTracer methods; exits and exception records come from
 * TracingAdviceAdapter.
 */
package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * AsyncContext.dispatch hands the request's transaction to the dispatched request, and
 * AsyncContext.complete finishes it.
 */
public class JmsCompleteAdapter extends TracingAdviceAdapter {
    private final boolean isDispatch;

    public JmsCompleteAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int flags, boolean isDispatch) {
        super(access, mv, name, desc, owner, "recordEntryPointException");
        this.isDispatch = isDispatch;
    }

    @Override
    protected void emitBegin() {
        // Local 0 is this, the AsyncContext itself, which the tracer receives as a plain Object.
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        pushNames();
        callTracer(isDispatch ? "asyncDispatchMethodBegin" : "asyncCompleteMethodBegin", "(Ljava/lang/Object;" + NAMES_DESC + ")Z");
    }
}
