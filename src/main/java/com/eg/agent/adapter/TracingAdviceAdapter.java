package com.eg.agent.adapter;

import com.eg.jtm.logging.Log2;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * The advice of the agent's tracing adapters, as ExecutorMethodAdapter lays it out: a RootTracer
 * begin call whose boolean goes to a local, and behind that local, at every exit, the exception
 * record (on a throw, from a catch-all handler added in visitMaxs) and the end call.
 */
abstract class TracingAdviceAdapter extends AdviceAdapter {
    static final String TRACER = "com/eg/agent/trace/RootTracer";
    static final String NAMES_DESC = "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;";

    protected final String methodName;
    protected final String ownerName;
    protected final String methodDesc;
    // RootTracer method that records an exception thrown out of the method, or null for none
    private final String exceptionRecorder;
    /**
     * Holds begin's boolean result. Every exit reads it to decide whether to record.
     */
    private final int flagLocal = newLocal(Type.BOOLEAN_TYPE);
    private final Label startLabel = new Label();

    TracingAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String owner, String exceptionRecorder) {
        super(Opcodes.ASM9, mv, access, name, desc);
        this.methodName = name;
        this.ownerName = owner;
        this.methodDesc = desc;
        this.exceptionRecorder = exceptionRecorder;
        Log2.info(" [" + getClass().getSimpleName() + "] : {} \t {} \t {}", owner, name, desc);
    }

    // false leaves the method as it is
    protected boolean isTraced() {
        return true;
    }

    // pushes the arguments of a begin call and calls it; the call leaves a boolean
    protected abstract void emitBegin();

    // calls the end of the record with the exit opcode; the return value or exception stays on the stack
    protected void emitEnd(int opcode) {
        pushNames();
        mv.visitLdcInsn(opcode);
        callTracer("adviceEnd", "(" + NAMES_DESC + "I)V");
    }

    protected final void pushNames() {
        mv.visitLdcInsn(ownerName);
        mv.visitLdcInsn(methodName);
        mv.visitLdcInsn(methodDesc);
    }

    protected final void callTracer(String name, String desc) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACER, name, desc, false);
    }

    @Override
    public void visitCode() {
        try {
            super.visitCode();
            // For a method, super.visitCode has already emitted the begin advice. The catch-all
            // range therefore starts after it, and an exception thrown by begin is not caught by
            // the added handler.
            mv.visitLabel(startLabel);
        } catch (AdviceBuildException ex) {
        }
    }

    @Override
    protected void onMethodEnter() {
        try {
            if (isTraced()) {
                // Stores false first, so the local holds a value on every path before begin's
                // result overwrites it.
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
                emitBegin();
                mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
            }
        } catch (AdviceBuildException ex) {
        }
    }

    @Override
    protected void onMethodExit(int opcode) {
        // An explicit throw falls into the catch-all handler, which records it. Handling it here
        // as well would record the exception twice.
        if (opcode != Opcodes.ATHROW) {
            emitExit(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            if (isTraced()) {
                Label endLabel = new Label();
                // A null type catches any Throwable. The handler is added last, so the method's
                // own handlers are listed first and take precedence.
                mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
                mv.visitLabel(endLabel);
                emitExit(Opcodes.ATHROW);
                mv.visitInsn(Opcodes.ATHROW); // rethrow - so thrown Exception is not caught by us
            }
            mv.visitMaxs(maxStack + 4, maxLocals);
        } catch (AdviceBuildException ex) {
        }
    }

    private void emitExit(int opcode) {
        if (!isTraced()) {
            return;
        }
        Label skipLabel = new Label();
        mv.visitVarInsn(Opcodes.ILOAD, flagLocal);
        // When the flag is false, because begin returned false, both the exception record and the
        // end call are skipped.
        mv.visitJumpInsn(Opcodes.IFEQ, skipLabel);
        if (opcode == Opcodes.ATHROW && exceptionRecorder != null) {
            // The recorder takes a copy of the exception; the original stays on the stack for the
            // rethrow.
            mv.visitInsn(Opcodes.DUP);
            pushNames();
            callTracer(exceptionRecorder, "(Ljava/lang/Object;" + NAMES_DESC + ")V");
        }
        emitEnd(opcode);
        mv.visitLabel(skipLabel);
    }
}
