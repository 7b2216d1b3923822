package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * A method hooked in the configuration, recorded inside the current transaction with its hook
 * details.
 */
public class HookMethodAdapter extends TracingAdviceAdapter {
    private final String hookDetails;

    public HookMethodAdapter(int access, MethodVisitor mv, String name, String desc, String className, int flags, String hookDetails) {
        super(access, mv, name, desc, className, "recordPOJOException");
        this.hookDetails = hookDetails;
    }

    @Override
    protected void emitBegin() {
        // The hook details are pushed ahead of the owner, name and descriptor, matching
        // hookMethodBegin's descriptor.
        mv.visitLdcInsn(hookDetails);
        pushNames();
        callTracer("hookMethodBegin", "(Ljava/lang/String;" + NAMES_DESC + ")Z");
    }
}
