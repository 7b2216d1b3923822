package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * A message listener's entry point, which starts (or continues) a transaction: kind 1 is JMS
 * onMessage(Message), kind 2 is RabbitMQ handleDelivery, whose message properties are argument 3.
 */
public class MessageListenerAdapter extends TracingAdviceAdapter {
    private final int kind;

    public MessageListenerAdapter(int access, MethodVisitor mv, String className, String name, String desc, int kind) {
        super(access, mv, name, desc, className, "recordEntryPointException");
        this.kind = kind;
    }

    @Override
    protected void emitBegin() {
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        // For onMessage, local 1 is the message. For handleDelivery(consumerTag, envelope,
        // properties, body), local 3 is the properties. Every kind other than 2 takes local 1.
        mv.visitVarInsn(Opcodes.ALOAD, kind == 2 ? 3 : 1);
        pushNames();
        callTracer("messageListenerMethodBegin", "(Ljava/lang/Object;Ljava/lang/Object;" + NAMES_DESC + ")Z");
    }
}
