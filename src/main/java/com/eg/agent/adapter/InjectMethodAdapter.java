/*
 * Adds tracing to methods whose name is a key in NetworkUtil.injectMethods. At entry
 * RootTracer.injectMethodBegin receives the value in local slot 2, and its boolean result is
 * stored in a new local. On each normal return RootTracer.autoInstrumentValidator receives this,
 * slot 2 and that flag. visitMaxs also wraps the body in a catch-all handler that simply rethrows,
 * because emitValidation adds nothing for ATHROW. The signature string comes from
 * NetworkUtil.toFieldName, the same helper MethodMarkingClassVisitor uses to name its marker
 * fields.
 */
package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;
import com.eg.runtime.NetworkUtil;

public class InjectMethodAdapter extends AdviceAdapter {

    private String methodName;
    private String ownerName;
    private String methodDesc;
    private String signature;

    /**
     * Holds injectMethodBegin's result from entry until each normal return.
     */
    private int flagLocal = newLocal(Type.BOOLEAN_TYPE);
    Label startLabel = new Label();

    public InjectMethodAdapter(int access, MethodVisitor mv, String name, String desc, String owner,
            int advice, boolean useCustomStartTrace) {
        super(Opcodes.ASM9, mv, access, name, desc);
        this.ownerName = owner;
        this.methodName = name;
        this.methodDesc = desc;
        // Same name as the Boolean marker field that MethodMarkingClassVisitor adds for this name
        // and descriptor.
        this.signature = NetworkUtil.toFieldName(name, desc);
    }

    @Override
    public void visitCode() {
        try {
            super.visitCode();
            mv.visitLabel(startLabel);
        } catch (InjectionException ex) {
        }
    }

    @Override
    protected void onMethodEnter() {

        /** if methodName is registered for injection, start tracing it
        */
        if (NetworkUtil.injectMethods.get(methodName) != null) {
            mv.visitInsn(Opcodes.ICONST_0);
            mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
            // Slot 2 is passed as an Object. It is the second parameter of an instance method
            // whose first parameter takes one slot.
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitLdcInsn(ownerName);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitLdcInsn(signature);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                    "injectMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
        }
    }

    @Override
    protected void onMethodExit(int opcode) {
        if (opcode != Opcodes.ATHROW) {
            emitValidation(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            Label endLabel = new Label();
            // The handler only rethrows: emitValidation(ATHROW) adds nothing, so thrown exits
            // reach no RootTracer call.
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            mv.visitLabel(endLabel);
            emitValidation(Opcodes.ATHROW);
            mv.visitInsn(Opcodes.ATHROW); // rethrow - so thrown Exception is not caught by us
            mv.visitMaxs(maxStack + 4, maxLocals);
        } catch (InjectionException ex) {
        }
    }

    /**
     * Uses the same lookup as onMethodEnter, so exit code is added only for methods whose entry
     * code assigned flagLocal.
     */
    private final void emitValidation(int opCode) {

        /** if methodName is registered for injection and the method returns normally,
         * pass the begin flag to RootTracer.autoInstrumentValidator
         */
        
        if (NetworkUtil.injectMethods.get(methodName) != null) {

            if (opCode != Opcodes.ATHROW) {
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitVarInsn(Opcodes.ALOAD, 2);

                mv.visitLdcInsn(ownerName);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitLdcInsn(signature);
                // The flag is passed as an argument rather than tested with IFEQ, so the validator
                // runs even when injectMethodBegin returned false.
                mv.visitVarInsn(Opcodes.ILOAD, flagLocal);

                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "autoInstrumentValidator",
                        "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
            }
        }
    }
}
