/*
 * Rewrites an executor method through ASM's AdviceAdapter so that RootTracer calls surround its
 * body. In unwrap mode the entry code only replaces the first argument (local slot 1) with the
 * result of RootTracer.unwrapRunnable, and no exit code is added. Otherwise slot 1 may be replaced
 * by a wrapped Runnable or Callable, chosen by adviceMode, and a begin hook's boolean result is
 * kept in a new local. On each normal return, and in a catch-all handler that visitMaxs appends,
 * emitAdviceEnd reads that flag and calls adviceEnd only when it is true.
 */
package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;
import com.eg.jtm.logging.Log2;

public class ExecutorMethodAdapter extends AdviceAdapter {

    private String methodName;
    private String ownerName;
    private String methodDesc;
    /**
     * Value 0 wraps a Runnable and 1 wraps a Callable; any other value skips wrapping but still
     * calls the Runnable begin hook, since beginMethodName keeps its default.
     */
    private int adviceMode;
    /**
     * Set only by the six-argument constructor, and it overrides adviceMode in both onMethodEnter
     * and emitAdviceEnd.
     */
    private boolean unwrapMode = false;
    /**
     * Java runs field initializers after the super constructor, so newLocal is called on a fully
     * set-up AdviceAdapter. The slot holds the begin hook's result, and zero makes the exit code
     * skip its calls.
     */
    private int flagLocal = newLocal(Type.BOOLEAN_TYPE);

    /**
     * Marks where the range covered by the catch-all handler from visitMaxs begins.
     */
    Label startLabel = new Label();

    public ExecutorMethodAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int advice, int mode) {
        super(Opcodes.ASM9, mv, access, name, desc);
        this.ownerName = owner;
        this.methodName = name;
        this.methodDesc = desc;
        this.adviceMode = mode;
        Log2.info(" [EgThreadPool Executor MethodAdviceAdapter] :" + owner + " \t " + name + " \t  " + desc);
    }

    /**
     * adviceMode stays 0 here, but it is never read because unwrapMode is tested first.
     */
    public ExecutorMethodAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int advice) {
        super(Opcodes.ASM9, mv, access, name, desc);
        this.ownerName = owner;
        this.methodName = name;
        this.methodDesc = desc;
        this.unwrapMode = true;
        Log2.info(" [EgThreadPool Executor MethodAdviceAdapter] :" + owner + " \t " + name + " \t  " + desc);
    }

    @Override
    public void visitCode() {
        try {
            super.visitCode();
            // For non-constructors AdviceAdapter emits the entry advice inside super.visitCode, so
            // this label lands after it. The handler range therefore starts with flagLocal already
            // assigned.
            mv.visitLabel(startLabel);
        } catch (AdviceBuildException ex) {
        }
    }

    @Override
    protected void onMethodEnter() {
        try {
            if (unwrapMode) {

                // Slot 1 is the first parameter of an instance method. Storing the unwrapped
                // Runnable back there means the original body uses it.
                mv.visitVarInsn(Opcodes.ALOAD, 1);   //Runnable
                mv.visitLdcInsn(methodName);         // method name

                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "unwrapRunnable",
                        "(Ljava/lang/Runnable;Ljava/lang/String;)Ljava/lang/Runnable;", false);
                mv.visitVarInsn(Opcodes.ASTORE, 1);

            } else {


                String beginMethodName = "executorMethodBeginForRunnable";
                String beginMethodDesc = "(Ljava/lang/Runnable;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z";

                // Mode 0 first calls the two-argument overload, which returns a Runnable, and
                // later the four-argument overload of the same name, which returns a boolean.
                if (adviceMode == 0) {
                    //wrapper added only for Runnable instance

                    mv.visitVarInsn(Opcodes.ALOAD, 1);   //Runnable
                    mv.visitLdcInsn(methodName);         // method name

                    // callRunnable = RootTracer.executorMethodBeginForRunnable(callRunnable, "name");
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", beginMethodName,
                            "(Ljava/lang/Runnable;Ljava/lang/String;)Ljava/lang/Runnable;", false);
                    mv.visitVarInsn(Opcodes.ASTORE, 1);

                } else if (adviceMode == 1) {

                    //wrapper added only for Callable
                    beginMethodName = "executorMethodBeginForCallable";
                    beginMethodDesc = "(Ljava/util/concurrent/Callable;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z";


                    mv.visitVarInsn(Opcodes.ALOAD, 1);   //Callable
                    mv.visitLdcInsn(methodName);         // method name
                    //callable = RootTracer.executorMethodBeginForCallable(callable, "name");
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", beginMethodName,
                            "(Ljava/util/concurrent/Callable;Ljava/lang/String;)Ljava/util/concurrent/Callable;", false);
                    mv.visitVarInsn(Opcodes.ASTORE, 1);

                }

                // The flag is set to false before the begin call, and the call's result then
                // overwrites it.
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, flagLocal);

                mv.visitVarInsn(Opcodes.ALOAD, 1);   //Callable/Runnable Object
                mv.visitLdcInsn(ownerName);          //className
                mv.visitLdcInsn(methodName);         //method name
                mv.visitLdcInsn(methodDesc);         //method desc

                // The begin hook receives the task as stored in slot 1 (possibly already wrapped)
                // plus owner, name and descriptor. Its boolean decides whether the exit hooks run.
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", beginMethodName, beginMethodDesc, false);
                mv.visitVarInsn(Opcodes.ISTORE, flagLocal);


            }
        } catch (AdviceBuildException ex) {
        }
    }

    @Override
    protected void onMethodExit(int opcode) {
        // Throws are left to the catch-all handler, which also catches explicit throws inside the
        // range, so handling them here as well would report them twice.
        if (opcode != Opcodes.ATHROW) {
            emitAdviceEnd(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            Label endLabel = new Label();
            // With a null type the handler catches every throwable raised between startLabel and
            // endLabel. Its code sits after the body, and the throwable is on the stack when it
            // starts.
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            mv.visitLabel(endLabel);
            emitAdviceEnd(Opcodes.ATHROW);
            mv.visitInsn(Opcodes.ATHROW); // rethrow - so thrown Exception is not caught by us
            mv.visitMaxs(maxStack, maxLocals);
        } catch (AdviceBuildException ex) {
        }
    }

    /**
     * Adds nothing in unwrap mode. Otherwise it adds a guarded block that is skipped when
     * flagLocal is zero (IFEQ).
     */
    private final void emitAdviceEnd(int opCode) {
        try {
            if (!unwrapMode) {
                Label outerLabel = new Label();
                mv.visitVarInsn(Opcodes.ILOAD, flagLocal);
                mv.visitJumpInsn(Opcodes.IFEQ, outerLabel);

                if (opCode == (Opcodes.ATHROW)) {
                    // DUP lets recordPOJOException consume a copy, so the original throwable stays
                    // on the stack for the ATHROW that follows.
                    mv.visitInsn(Opcodes.DUP);
                    mv.visitLdcInsn(ownerName);
                    mv.visitLdcInsn(methodName);
                    mv.visitLdcInsn(methodDesc);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException",
                            "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
                }
                // On a normal return these four pushes are all consumed by adviceEnd, which leaves
                // the method's return value on the stack untouched.
                mv.visitLdcInsn(ownerName);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                // The exit opcode is passed as an int, for example IRETURN (172) for an int return
                // or ATHROW (191) from the handler.
                mv.visitLdcInsn(opCode);

                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
                mv.visitLabel(outerLabel);

            }
        } catch (AdviceBuildException ex) {
        }

    }
}
