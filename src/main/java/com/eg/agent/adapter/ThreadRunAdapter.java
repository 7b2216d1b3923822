package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Thread.start hands the current transaction to the new thread; run (of a Thread or Runnable)
 * takes it up there, through RootTracer.threadRunMethodBegin and threadRunMethodEnd.
 */
public class ThreadRunAdapter extends TracingAdviceAdapter {
    private final boolean instanceMethod;

    public ThreadRunAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int flags) {
        super(access, mv, name, desc, owner, "recordEntryPointException");
        // A static method has no this in local 0, so it is not traced.
        this.instanceMethod = (access & Opcodes.ACC_STATIC) == 0;
    }

    @Override
    protected boolean isTraced() {
        return instanceMethod;
    }

    @Override
    protected void emitBegin() {
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        pushNames();
        callTracer("threadRunMethodBegin", "(Ljava/lang/Object;" + NAMES_DESC + ")Z");
    }

    @Override
    protected void emitEnd(int opcode) {
        // Unlike the default end call, this one passes this ahead of the names. The return value
        // or exception stays on the stack below them.
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        pushNames();
        mv.visitLdcInsn(opcode);
        callTracer("threadRunMethodEnd", "(Ljava/lang/Object;" + NAMES_DESC + "I)V");
    }
}
