/*
 * Instruments web service methods by calling a RootTracer begin hook at entry, chosen by kind and
 * by the flags set in the constructor, and storing its boolean result in flagLocal. At each normal
 * return, and in a catch-all handler that visitMaxs appends, emitAdviceEnd calls the matching end
 * hook only when that flag is true, first recording the throwable on the handler path. With kind 0
 * the first constructor recognizes four fixed name and descriptor pairs. Kind 1 branches on
 * isSynapse and on whether the method is named send, and kind 2 uses the axis hooks. Only the
 * first constructor sets the kind-0 flags, so with kind 0 the other two constructors produce no
 * hook calls.
 */
package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;
import com.eg.jtm.logging.Log2;

/**
 * Advice adapter for web service methods (Axis, CXF, Synapse).
 */
public class WebServiceMethodAdapter extends AdviceAdapter {

    private String methodName;
    private String ownerName;
    private String methodDesc;

    /**
     * The constructor compares these descriptors, together with the method name, for exact
     * equality to pick the kind-0 branch.
     */
    private final static String SOAP_CALL_DESC = "(Ljavax/xml/soap/SOAPMessage;Ljava/lang/Object;)Ljavax/xml/soap/SOAPMessage;";
    private final static String VOID_DESC = "()V";

    private final static String CXF_INVOKE_DESC
            = "(Lorg/apache/cxf/service/model/BindingOperationInfo;[Ljava/lang/Object;Ljava/util/Map;Lorg/apache/cxf/message/Exchange;)[Ljava/lang/Object;";

    private final static String CXF_HANDLE_DESC = "(Lorg/apache/cxf/message/Message;)V";

    /**
     * At most one of these four flags is set, and only by the first constructor when kind is 0.
     * isTraced is true exactly when one of them is.
     */
    private boolean isInvokeMethod = false;
    private boolean isSoapCall = false;
    private boolean isCxfInvoke = false;
    private boolean isCxfHandle = false;
    private boolean isTraced = false;
    /**
     * Chooses between the Synapse hooks and the exit hooks when kind is 1.
     */
    private boolean isSynapse = false;
    /**
     * Values 0, 1 and 2 add hooks. Any other value adds only the rethrowing catch-all handler.
     */
    private int kind;

    /**
     * Holds the begin hook's result. For kind 0 it is assigned only when isTraced, which is why
     * emitAdviceEnd tests isTraced before reading it.
     */
    private int flagLocal = newLocal(Type.BOOLEAN_TYPE);

    Label startLabel = new Label();

    public WebServiceMethodAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int advice, int kind) {
        super(Opcodes.ASM9, mv, access, name, desc);
        this.ownerName = owner;
        this.methodName = name;
        this.methodDesc = desc;
        this.kind = kind;

        // Name matching and this log line apply only to kind 0. A kind-0 method matching no pair
        // gets no entry or exit calls.
        if (this.kind == 0) {
            if (name.equals("invoke") && desc.equals(VOID_DESC)) {
                isInvokeMethod = true;
                isTraced = true;
            } else if (name.equals("call") && desc.equals(SOAP_CALL_DESC)) {
                isSoapCall = true;
                isTraced = true;
            } else if (name.equals("invoke") && desc.equals(CXF_INVOKE_DESC)) {
                isCxfInvoke = true;
                isTraced = true;
            } else if (name.equals("handleMessage") && desc.equals(CXF_HANDLE_DESC)) {
                isCxfHandle = true;
                isTraced = true;
            }

            Log2.info(" [WEB-Service MethodAdviceAdapter] : {} \t : {} \t : {} ", owner, name, desc);
        }
    }

    /**
     * Sets isSynapse, which matters only for kind 1. The kind-0 flags stay false.
     */
    public WebServiceMethodAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int advice, int kind, boolean isSynapse) {
        super(Opcodes.ASM9, mv, access, name, desc);
        this.ownerName = owner;
        this.methodName = name;
        this.methodDesc = desc;
        this.isSynapse = isSynapse;
        this.kind = kind;

        Log2.info(" [WEB-Service MethodAdviceAdapter] : {} \t : {} \t : {} ", owner, name, desc);
    }

    /**
     * Always clears isSynapse, so with kind 1 this constructor leads to the exit hooks.
     */
    public WebServiceMethodAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int advice, int kind, String webServiceType) {
        super(Opcodes.ASM9, mv, access, name, desc);
        this.ownerName = owner;
        this.methodName = name;
        this.methodDesc = desc;
        this.isSynapse = false;
        this.kind = kind;

        Log2.info(" [WEB-Service MethodAdviceAdapter] : {} \t : {} \t : {} ", owner, name, desc);
    }

    @Override
    public void visitCode() {
        try {
            super.visitCode();
            // Placed after the entry advice that AdviceAdapter emits inside super.visitCode, so
            // flagLocal is assigned before the protected range begins.
            mv.visitLabel(startLabel);
        } catch (WebServiceAdviceException ex) {
        }
    }

    @Override
    protected void onMethodEnter() {
        try {
            if (kind == 0) {

                if (isSoapCall) {
                    // SOAP calls
                    mv.visitInsn(Opcodes.ICONST_0);
                    mv.visitVarInsn(Opcodes.ISTORE, flagLocal);

                    // Slots 1 and 2 hold the SOAPMessage and Object parameters from
                    // SOAP_CALL_DESC.
                    mv.visitVarInsn(Opcodes.ALOAD, 1);
                    mv.visitVarInsn(Opcodes.ALOAD, 2);
                    mv.visitLdcInsn(ownerName);          //className
                    mv.visitLdcInsn(methodName);         //method
                    mv.visitLdcInsn(methodDesc);         //method desc
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "soapWebServiceMethodBegin", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);

                    mv.visitVarInsn(Opcodes.ISTORE, flagLocal);

                } else if (isInvokeMethod) {
                    // SOAP calls
                    mv.visitInsn(Opcodes.ICONST_0);
                    mv.visitVarInsn(Opcodes.ISTORE, flagLocal);

                    // invoke()V has no parameters, so only this is passed.
                    mv.visitVarInsn(Opcodes.ALOAD, 0);

                    mv.visitLdcInsn(ownerName);          //className
                    mv.visitLdcInsn(methodName);         //method
                    mv.visitLdcInsn(methodDesc);         //method desc
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "axisWebServiceMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);

                    mv.visitVarInsn(Opcodes.ISTORE, flagLocal);

                } else if (isCxfInvoke) {

                    // SOAP calls
                    mv.visitInsn(Opcodes.ICONST_0);
                    mv.visitVarInsn(Opcodes.ISTORE, flagLocal);

                    // Passes this and the BindingOperationInfo from slot 1.
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitVarInsn(Opcodes.ALOAD, 1);

                    mv.visitLdcInsn(ownerName);          //className
                    mv.visitLdcInsn(methodName);         //method
                    mv.visitLdcInsn(methodDesc);         //method desc
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "apacheCxfExitWebServiceMethodBegin", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                    mv.visitVarInsn(Opcodes.ISTORE, flagLocal);

                } else if (isCxfHandle) {
                    // SOAP calls
                    mv.visitInsn(Opcodes.ICONST_0);
                    mv.visitVarInsn(Opcodes.ISTORE, flagLocal);

                    // handleMessage passes no object, only the three strings.
                    mv.visitLdcInsn(ownerName);          //className
                    mv.visitLdcInsn(methodName);         //method
                    mv.visitLdcInsn(methodDesc);         //method desc
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "apacheCxfEntryWebServiceMethodBegin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                    mv.visitVarInsn(Opcodes.ISTORE, flagLocal);

                }

            } else if (kind == 1) {
                if (isSynapse) {

                    mv.visitInsn(Opcodes.ICONST_0);
                    mv.visitVarInsn(Opcodes.ISTORE, flagLocal);

                    // Passes slot 1, the method's first parameter.
                    mv.visitVarInsn(Opcodes.ALOAD, 1);
                    mv.visitLdcInsn(ownerName);          //className
                    mv.visitLdcInsn(methodName);         //method
                    mv.visitLdcInsn(methodDesc);         //method desc
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "apacheSynapseMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                    mv.visitVarInsn(Opcodes.ISTORE, flagLocal);

                } else {

                    mv.visitInsn(Opcodes.ICONST_0);
                    mv.visitVarInsn(Opcodes.ISTORE, flagLocal);

                    // The two calls use different overloads of apacheSynapseExitMethodBegin: send
                    // passes this and slot 1, and any other method passes this only.
                    if (methodName.equals("send")) {
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitVarInsn(Opcodes.ALOAD, 1);
                        mv.visitLdcInsn(ownerName);          //className
                        mv.visitLdcInsn(methodName);         //method
                        mv.visitLdcInsn(methodDesc);         //method desc
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "apacheSynapseExitMethodBegin", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                        mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
                    } else {
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitLdcInsn(ownerName);          //className
                        mv.visitLdcInsn(methodName);         //method
                        mv.visitLdcInsn(methodDesc);         //method desc
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "apacheSynapseExitMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                        mv.visitVarInsn(Opcodes.ISTORE, flagLocal);
                    }
                }

            } else if (kind == 2) {

                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, flagLocal);

                // Kind 2 passes slot 1 to axisMethodBegin whatever the method's name.
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitLdcInsn(ownerName);          //className
                mv.visitLdcInsn(methodName);         //method
                mv.visitLdcInsn(methodDesc);         //method desc
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "axisMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, flagLocal);

            }
        } catch (WebServiceAdviceException ex) {
        }
    }

    @Override
    protected void onMethodExit(int opcode) {
        // Throws are handled once, by the catch-all handler from visitMaxs, which also catches
        // explicit throws inside the range.
        if (opcode != Opcodes.ATHROW) {
            emitAdviceEnd(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            Label endLabel = new Label();
            // The handler catches every throwable in the range. It runs the end advice with the
            // throwable on the stack and then rethrows it.
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            mv.visitLabel(endLabel);
            emitAdviceEnd(Opcodes.ATHROW);
            mv.visitInsn(Opcodes.ATHROW); // rethrow - so thrown Exception is not caught by us
            // Four is added to the stack size for the values the advice pushes on top of the
            // method's own.
            mv.visitMaxs(maxStack + 4, maxLocals);
        } catch (WebServiceAdviceException ex) {
        }
    }

    /**
     * Each kind adds an IFEQ test on flagLocal that skips to outerLabel, so end hooks run only
     * when the begin hook returned true.
     */
    private final void emitAdviceEnd(int opCode) {

        if (kind == 0) {
            // Only traced kind-0 methods assigned flagLocal at entry, so reading it otherwise
            // would load an unassigned local.
            if (isTraced) {
                Label outerLabel = new Label();
                mv.visitVarInsn(Opcodes.ILOAD, flagLocal);
                mv.visitJumpInsn(Opcodes.IFEQ, outerLabel);
                if (opCode == (Opcodes.ATHROW)) {
                    //  For Operation failure add a exception attribute
                    mv.visitInsn(Opcodes.DUP);
                    mv.visitLdcInsn(ownerName);
                    mv.visitLdcInsn(methodName);
                    mv.visitLdcInsn(methodDesc);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException",
                            "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
                }

                mv.visitLdcInsn(ownerName);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                // For example, ARETURN (176) on a normal object return, or ATHROW (191) from the
                // handler.
                mv.visitLdcInsn(opCode);

                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
                mv.visitLabel(outerLabel);
            }
        } else if (kind == 1) {
            Label outerLabel = new Label();
            mv.visitVarInsn(Opcodes.ILOAD, flagLocal);
            mv.visitJumpInsn(Opcodes.IFEQ, outerLabel);
            // Kinds 1 and 2 record failures through recordEntryPointException, whereas kind 0 uses
            // recordPOJOException.
            if (opCode == (Opcodes.ATHROW)) {
                //  For Operation failure add a exception attribute
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(ownerName);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordEntryPointException",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
            }
            // A Synapse method ends with apacheSynapseMethodEnd, and a kind-1 exit method with the
            // general adviceEnd.
            if (isSynapse) {
                mv.visitLdcInsn(ownerName);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitLdcInsn(opCode);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "apacheSynapseMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
            } else {
                mv.visitLdcInsn(ownerName);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitLdcInsn(opCode);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
            }
            mv.visitLabel(outerLabel);
        } else if (kind == 2) {
            // Kind 2 always assigns flagLocal at entry, so no extra guard is needed before reading
            // it.
            Label outerLabel = new Label();
            mv.visitVarInsn(Opcodes.ILOAD, flagLocal);
            mv.visitJumpInsn(Opcodes.IFEQ, outerLabel);
            if (opCode == (Opcodes.ATHROW)) {
                //  For Operation failure add a exception attribute
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(ownerName);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordEntryPointException",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
            }

            mv.visitLdcInsn(ownerName);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitLdcInsn(opCode);
            // The axis end hook pairs with axisMethodBegin from onMethodEnter.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "axisMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
            mv.visitLabel(outerLabel);
        }

    }
}
