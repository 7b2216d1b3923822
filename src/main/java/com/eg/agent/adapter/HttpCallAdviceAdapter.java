/*
 * Injects tracing calls into HTTP client methods: the connect, getOutputStream, getInputStream and
 * getErrorStream methods of a URL connection, and Apache HTTP client execute and executeMethod
 * overloads. Each injected begin call goes to a static RootTracer hook, and its boolean result is
 * kept in a new local. Every exit path reads that flag and calls the matching end hook only when
 * it is true. Normal returns get their exit code from onMethodExit. Thrown exits go through a
 * catch-all handler that spans the body from startLabel and is added in visitMaxs; it records the
 * exception, calls the end hook and rethrows. ASM drives the order: visitCode, then the body, then
 * visitMaxs last.
 */
package com.eg.agent.adapter;

import com.eg.jtm.logging.Log2;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * 這個用來處理 java.net.HttpURLConnection 以及 ApacheClient 作 enter 與 exit 管理的 Instrument
 */
public class HttpCallAdviceAdapter extends AdviceAdapter {

    /**
     * Owner, name and descriptor are pushed as string constants into every hook call, so the
     * runtime tracer can tell which method it is seeing.
     */
    private String methodName;
    private String owner;
    private String descriptor;

    /**
     * Exact descriptors used to pick the instrumented overload. getInputStream and getErrorStream
     * share the same descriptor, so the method name alone separates them.
     */
    private static final String CONNECT_DESC = "()V";
    private static final String GET_OUTPUT_STREAM_DESC = "()Ljava/io/OutputStream;";
    private static final String GET_INPUT_STREAM_DESC = "()Ljava/io/InputStream;";
    private static final String GET_ERROR_STREAM_DESC = "()Ljava/io/InputStream;";
    private static final String EXECUTE_HOST_CONTEXT_DESC = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;";
    private static final String EXECUTE_URI_CONTEXT_DESC = "(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;";
    private static final String EXECUTE_HOST_DESC = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;)Lorg/apache/http/client/methods/CloseableHttpResponse;";
    private static final String EXECUTE_METHOD_DESC = "(Lorg/apache/commons/httpclient/HttpMethod;)I";

    // connect: ()V
    private boolean isConnect = false;

    // getOutputStream: ()Ljava/io/OutputStream;
    // getInputStream: ()Ljava/io/InputStream;
    private boolean isStreamMethod = false;
    // getErrorStream: ()Ljava/io/InputStream;
    private boolean isErrorStreamMethod = false;
    // execute:
    // (Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;)Lorg/apache/http/client/methods/CloseableHttpResponse;
    // execute:
    // (Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;
    private boolean isExecuteHost = false;
    // execute:
    // (Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;
    private boolean isExecuteUri = false;
    // executeMethod(org.apache.commons.httpclient.HttpMethod)
    private boolean isExecuteMethod = false;

    /**
     * 這邊是指會影響整個 method 的變數
     */
    private int tracerFlagLocal;

    /**
     * Marks the start of the range covered by the catch-all handler. It is placed in visitCode
     * after the enter advice, so the begin call itself is not inside the protected range.
     */
    Label startLabel;

    /**
     * The hashCode argument is not read here. One adapter is built per visited method, and its
     * kind flags stay fixed for that whole method.
     */
    public HttpCallAdviceAdapter(final int access,
            final MethodVisitor mv,
            final String methodName,
            final String descriptor,
            final String owner,
            final int hashCode) {
        super(Opcodes.ASM9, mv, access, methodName, descriptor);

        // The flag slot is allocated before any code is visited, so it lies beyond the method's
        // own argument slots and cannot clash with them.
        tracerFlagLocal = newLocal(Type.BOOLEAN_TYPE);
        startLabel = new Label();
        this.owner = owner;
        this.methodName = methodName;
        this.descriptor = descriptor;

        isConnect = false;

        // The else-if chain sets at most one kind flag. A method that matches none gets no enter
        // or exit advice, but visitMaxs still wraps its body in the rethrowing handler.
        if (methodName.equals("connect") && descriptor.equals(CONNECT_DESC)) {
            isConnect = true;
        } else if (methodName.equals("getOutputStream") && descriptor.equals(GET_OUTPUT_STREAM_DESC)) {
            isStreamMethod = true;
        } else if (methodName.equals("getInputStream") && descriptor.equals(GET_INPUT_STREAM_DESC)) {
            isStreamMethod = true;
        } else if (methodName.equals("getErrorStream") && descriptor.equals(GET_ERROR_STREAM_DESC)) {
            isErrorStreamMethod = true;
        } else if (methodName.equals("execute")) {
            // Only the two HttpHost overloads and the HttpUriRequest plus context overload are
            // matched. Any other execute descriptor leaves every flag false.
            if (descriptor.equals(EXECUTE_HOST_CONTEXT_DESC) || descriptor.equals(EXECUTE_HOST_DESC)) {
                isExecuteHost = true;
            } else if (descriptor.equals(EXECUTE_URI_CONTEXT_DESC)) {
                isExecuteUri = true;
            }
        } else if (methodName.equals("executeMethod")) {
            if (descriptor.equals(EXECUTE_METHOD_DESC)) {
                isExecuteMethod = true;
            }
        }
        // Logs each method that receives this adapter, with its owner, name and descriptor.
        Log2.info(" [HTTP Connection MethodAdviceAdapter] : {} \t {} \t {}", owner, methodName, descriptor);
    }

    /**
     * AdviceAdapter.visitCode emits onMethodEnter for a non-constructor, so the order is enter
     * advice first, then startLabel.
     */
    @Override
    public void visitCode() {

        try {

            super.visitCode();

            // start of the range covered by the catch-all handler
            mv.visitLabel(startLabel);
        } catch (AdapterException e) {
        }
    }

    /**
     * Code is emitted through mv rather than this, so it passes straight to the next visitor and
     * is not seen again by this adapter's own instruction hooks.
     */
    @Override
    protected void onMethodEnter() {

        try {
            if (isConnect) {
                // The flag is set to false first, so the slot holds a definite boolean before the
                // hook call fills it. The exit code later reads this slot.
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, tracerFlagLocal);
                // Slot 0 is the receiver, so the connection object itself is passed to the begin
                // hook.
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(descriptor);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "httpUrlConnMethodBegin",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);

                // The hook's boolean return value becomes the flag. A false result makes every
                // exit path skip its end hook.
                mv.visitVarInsn(Opcodes.ISTORE, tracerFlagLocal);

            } else if (isStreamMethod) {

                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, tracerFlagLocal);
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(descriptor);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "httpStreamMethodBegin",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, tracerFlagLocal);
            } else if (isErrorStreamMethod) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, tracerFlagLocal);
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(descriptor);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "httpOtherMethodBegin",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, tracerFlagLocal);
            } else if (isExecuteHost) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, tracerFlagLocal);
                // For an instance method, slots 1 and 2 hold the first two arguments here: the
                // HttpHost and the HttpRequest.
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitVarInsn(Opcodes.ALOAD, 2);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(descriptor);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "apacheHttpRequestMethodBegin",
                        "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
                        false);
                mv.visitVarInsn(Opcodes.ISTORE, tracerFlagLocal);
            } else if (isExecuteUri) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, tracerFlagLocal);
                // Slot 1 is the HttpUriRequest argument. The context argument is not passed.
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(descriptor);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "apacheHttpUriMethodBegin",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, tracerFlagLocal);
            } else if (isExecuteMethod) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, tracerFlagLocal);
                // Slot 1 is the HttpMethod argument, which is passed again to the end hook on
                // exit.
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(descriptor);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "apacheCommonHttpMethodBegin",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, tracerFlagLocal);
            }

        } catch (AdapterException e) {
        }

    }

    /**
     * AdviceAdapter calls this before each return or athrow instruction in the body, with that
     * instruction's opcode.
     */
    @Override
    protected void onMethodExit(final int opcode) {

        // An explicit athrow in the body lies inside the handler's range, so tracing it here as
        // well would report the exit twice.
        if (opcode == Opcodes.ATHROW) {
            // thrown exits are traced by the catch-all handler added in visitMaxs
        } else {
            // normal exit
            emitExitTrace(opcode);
        }

    }

    /**
     * ASM visits this after the last body instruction, so a handler label placed here closes a
     * range covering the whole body.
     */
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {

        try {
            // catch-all handler covering the whole method body
            Label throwLabel = new Label();
            // throwLabel serves both as the exclusive end of the range and as the handler start. A
            // null type catches every Throwable.
            mv.visitTryCatchBlock(startLabel, throwLabel, throwLabel, null);
            mv.visitLabel(throwLabel);

            // On handler entry the caught exception is the only stack item, so the DUP inside
            // emitExitTrace passes a copy to the exception hook and leaves the original for the
            // rethrow.
            emitExitTrace(Opcodes.ATHROW);
            // rethrow exception
            mv.visitInsn(Opcodes.ATHROW);
            // Adds four slots to the stack limit for the arguments the exit advice pushes on top
            // of the existing stack. The rethrow above goes to mv directly, so onMethodExit is not
            // triggered again for it.
            mv.visitMaxs(maxStack + 4, maxLocals);
        } catch (AdapterException e) {
        }

    }

    /**
     * 因為 exit 的部分寫在 onMethodExit 與 visitMaxs 兩個部分, 所以這裡使用 template 的方法 來確保都是呼叫同一個
     * func
     * 
     * @param opcode
     */
    private final void emitExitTrace(final int opcode) {

        // Each branch uses a fresh label so that, when the flag is 0, IFEQ jumps past every pushed
        // argument and hook call.
        if (isConnect) {
            Label elseLabel = new Label();
            mv.visitVarInsn(Opcodes.ILOAD, tracerFlagLocal);
            mv.visitJumpInsn(Opcodes.IFEQ, elseLabel);
            // Only on a thrown exit does the stack top hold the exception. DUP hands a copy to
            // recordOBHttpCallException, which consumes it, and leaves the stack as it was.
            if (opcode == Opcodes.ATHROW) {
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(descriptor);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordOBHttpCallException",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
            }
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitLdcInsn(owner);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(descriptor);
            // The exit opcode is pushed as an int constant. For example, it is RETURN for connect,
            // which returns void, and ATHROW from the handler, so the end hook can tell a normal
            // exit from a thrown one.
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "httpUrlConnMethodEnd",
                    "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
            mv.visitLabel(elseLabel);
        } else if (isStreamMethod) {

            Label elseLabel = new Label();
            mv.visitVarInsn(Opcodes.ILOAD, tracerFlagLocal);
            mv.visitJumpInsn(Opcodes.IFEQ, elseLabel);
            if (opcode == Opcodes.ATHROW) {
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(descriptor);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordOBHttpCallException",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
            }

            // without the connection object
            String endMethodName = "adviceEnd";
            String endMethodDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V";
            // Only getInputStream passes the receiver to its end hook. getOutputStream uses
            // adviceEnd, which takes no object. In both cases the returned stream stays untouched
            // below the pushed arguments.
            if (methodName.equals("getInputStream")) {
                // with the connection object
                endMethodName = "inputStreamEnd";
                endMethodDesc = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V";
                // The receiver is pushed before the string constants because it is the first
                // parameter of the inputStreamEnd descriptor.
                mv.visitVarInsn(Opcodes.ALOAD, 0);
            }

            mv.visitLdcInsn(owner);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(descriptor);
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", endMethodName, endMethodDesc, false);
            mv.visitLabel(elseLabel);

        } else if (isErrorStreamMethod) {
            Label elseLabel = new Label();
            mv.visitVarInsn(Opcodes.ILOAD, tracerFlagLocal);
            mv.visitJumpInsn(Opcodes.IFEQ, elseLabel);
            if (opcode == Opcodes.ATHROW) {
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(descriptor);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordOBHttpCallException",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
            }
            // The error-stream end hook gets no object, only the method identity and the exit
            // opcode.
            mv.visitLdcInsn(owner);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(descriptor);
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd",
                    "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
            mv.visitLabel(elseLabel);
        } else if (isExecuteHost || isExecuteUri) {

            Label elseLabel = new Label();
            mv.visitVarInsn(Opcodes.ILOAD, tracerFlagLocal);
            mv.visitJumpInsn(Opcodes.IFEQ, elseLabel);
            if (opcode == Opcodes.ATHROW) {
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(descriptor);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordOBHttpCallException",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
            }

            // Duplicates the current stack top: the returned CloseableHttpResponse on a normal
            // exit, or the exception on a thrown one. The original stays in place for the return
            // or the rethrow.
            mv.visitInsn(Opcodes.DUP);

            mv.visitLdcInsn(owner);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(descriptor);
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "apacheHttpMethodEnd",
                    "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
            mv.visitLabel(elseLabel);

        } else if (isExecuteMethod) {

            Label elseLabel = new Label();
            mv.visitVarInsn(Opcodes.ILOAD, tracerFlagLocal);
            mv.visitJumpInsn(Opcodes.IFEQ, elseLabel);
            if (opcode == Opcodes.ATHROW) {
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(descriptor);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordOBHttpCallException",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
            }

            // executeMethod returns an int, so the HttpMethod argument from slot 1 is passed
            // instead of the result.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitLdcInsn(owner);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(descriptor);
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "apacheCommonHttpMethodEnd",
                    "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
            mv.visitLabel(elseLabel);
        }

    }
}
