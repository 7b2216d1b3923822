package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * An HTTP servlet response: setStatus and sendError give the transaction its status (kind 0);
 * the writer (kind 1) or stream (kind 2) that getWriter / getOutputStream return is kept for RUM
 * injection.
 */
public class ServletResponseAdapter extends TracingAdviceAdapter {
    private final int kind;

    public ServletResponseAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int instrumentId) {
        this(access, mv, name, desc, owner, instrumentId, 0);
    }

    public ServletResponseAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int instrumentId, int kind) {
        // A null recorder means an exception thrown out of these methods is not recorded; only the
        // end call runs.
        super(access, mv, name, desc, owner, null);
        this.kind = kind;
    }

    // status methods take the status as their first argument
    @Override
    protected boolean isTraced() {
        // A descriptor starting with "(I" has an int first argument. setStatus(int) and
        // sendError(int, String) match; a status method whose first argument is not an int is left
        // alone. Output methods (kinds 1 and 2) are always traced.
        return kind != 0 || methodDesc.startsWith("(I");
    }

    @Override
    protected void emitBegin() {
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        if (kind == 0) {
            // Local 1 holds the int status.
            mv.visitVarInsn(Opcodes.ILOAD, 1);
            pushNames();
            callTracer("responseStatusMethodBegin", "(Ljava/lang/Object;I" + NAMES_DESC + ")Z");
        } else {
            pushNames();
            callTracer("responseOutputMethodBegin", "(Ljava/lang/Object;" + NAMES_DESC + ")Z");
        }
    }

    @Override
    protected void emitEnd(int opcode) {
        if (kind == 0) {
            super.emitEnd(opcode);
        } else {
            // the returned writer or stream (or the exception) goes to the tracer
            mv.visitInsn(Opcodes.DUP);
            pushNames();
            mv.visitLdcInsn(opcode);
            callTracer("responseOutputMethodEnd", "(Ljava/lang/Object;" + NAMES_DESC + "I)V");
        }
    }
}
