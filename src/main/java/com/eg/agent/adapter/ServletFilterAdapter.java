package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * A servlet filter: doFilter(request, response, chain) is the entry point of a request's
 * transaction; init(config) feeds container discovery.
 */
public class ServletFilterAdapter extends TracingAdviceAdapter {
    public ServletFilterAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int instrumentId) {
        super(access, mv, name, desc, owner, "recordEntryPointException");
    }

    @Override
    protected void emitBegin() {
        mv.visitVarInsn(Opcodes.ALOAD, 1);
        // doFilter passes the request (local 1) and the response (local 2). Any other method
        // passes local 1 and null, so it must take at least one reference argument.
        if (methodName.equals("doFilter")) {
            mv.visitVarInsn(Opcodes.ALOAD, 2);
        } else {
            mv.visitInsn(Opcodes.ACONST_NULL);
        }
        pushNames();
        callTracer("servletFilterMethodBegin", "(Ljava/lang/Object;Ljava/lang/Object;" + NAMES_DESC + ")Z");
    }
}
