/*
 * Rewrites the bytecode of a single method, through ASM's AdviceAdapter, so that JMS and Jakarta
 * JMS send, receive and consumer-creation calls, RabbitMQ transmit(AMQCommand) and run() of
 * classes flagged as Thread subclasses call static RootTracer hooks. The constructor compares the
 * method name and descriptor with fixed descriptor strings and sets at most one category flag.
 * onMethodEnter emits that category's begin hook, if it has one, and stores the hook's boolean
 * result in a new local. emitExitCode emits the matching end hook before each normal return. A
 * catch-all handler added in visitMaxs also runs that end hook before it rethrows any exception
 * raised after startLabel.
 */
package com.eg.agent.adapter;

import com.eg.runtime.Log2;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * All state is per method: the flags and the three name strings are fixed in the constructor, then
 * read by both the enter and exit emitters, so one instance must adapt exactly one method.
 */
public class JmsMethodAdviceAdapter extends AdviceAdapter {
    /*
     * For JMS APIs
     */
    // send(Message) methods.
    private static final String JMS_MESSAGE_SEND_DESC = "(Ljavax/jms/Message;)V";
    /**
     * The IIJ suffix adds two int parameters and one long, which is the delivery mode, priority
     * and time-to-live overload of JMS send.
     */
    private static final String JMS_MESSAGE_SEND_PRIORITY_DESC = "(Ljavax/jms/Message;IIJ)V";
    // send(Destination, Message) methods
    private static final String JMS_DEST_MESSAGE_SEND_DESC = "(Ljavax/jms/Destination;Ljavax/jms/Message;)V";
    private static final String
    JMS_DEST_MESSAGE_SEND_PRIORITY_DESC = "(Ljavax/jms/Destination;Ljavax/jms/Message;IIJ)V";
    //jakarta JMS message send() methods.
    private static final String JAKARTA_MESSAGE_SEND_DESC = "(Ljakarta/jms/Message;)V";
    private static final String JAKARTA_MESSAGE_SEND_PRIORITY_DESC = "(Ljakarta/jms/Message;IIJ)V";
    // send(Destination, Message) methods
    private static final String JAKARTA_DEST_MESSAGE_SEND_DESC = "(Ljakarta/jms/Destination;Ljakarta/jms/Message;)V";
    private static final String JAKARTA_DEST_MESSAGE_SEND_PRIORITY_DESC = "(Ljakarta/jms/Destination;Ljakarta/jms/Message;IIJ)V";
    // JMSProducer.send(Destination, Message) of a JMSContext
    private static final String JMS_PRODUCER_SEND_DESC = "(Ljavax/jms/Destination;Ljavax/jms/Message;)Ljavax/jms/JMSProducer;";
    private static final String JAKARTA_PRODUCER_SEND_DESC = "(Ljakarta/jms/Destination;Ljakarta/jms/Message;)Ljakarta/jms/JMSProducer;";
    // Consuming messages
    private static final String JMS_RECEIVE_DESC = "()Ljavax/jms/Message;";
    private static final String JMS_RECEIVE_TIMEOUT_DESC = "(J)Ljavax/jms/Message;";
    /**
     * Holds the same string as JMS_RECEIVE_DESC, so a no-argument receive() or receiveNoWait()
     * matches either constant.
     */
    private static final String JMS_RECEIVE_NOWAIT_DESC = "()Ljavax/jms/Message;";
  //jakarta
    private static final String JAKARTA_RECEIVE_DESC = "()Ljakarta/jms/Message;";
    private static final String JAKARTA_RECEIVE_TIMEOUT_DESC = "(J)Ljakarta/jms/Message;";
    private static final String JAKARTA_RECEIVE_NOWAIT_DESC = "()Ljakarta/jms/Message;";

    private static final String JMS_CREATE_RECEIVER_DESC
    = "(Ljavax/jms/Queue;)Ljavax/jms/QueueReceiver;";
    private static final String JMS_CREATE_RECEIVER_NAME_DESC
    = "(Ljavax/jms/Queue;Ljava/lang/String;)Ljavax/jms/QueueReceiver;";
    //jakarta
    private static final String JAKARTA_CREATE_RECEIVER_DESC
    = "(Ljakarta/jms/Queue;)Ljakarta/jms/QueueReceiver;";
    private static final String JAKARTA_CREATE_RECEIVER_NAME_DESC
    = "(Ljakarta/jms/Queue;Ljava/lang/String;)Ljakarta/jms/QueueReceiver;";
    private static final String JMS_QUEUE_SEND_DESC
    = "(Ljavax/jms/Queue;Ljavax/jms/Message;)V";
    private static final String JMS_QUEUE_SEND_PRIORITY_DESC
    = "(Ljavax/jms/Queue;Ljavax/jms/Message;IIJ)V";
  //jakarta
    private static final String JAKARTA_QUEUE_SEND_DESC
    = "(Ljakarta/jms/Queue;Ljakarta/jms/Message;)V";
    private static final String JAKARTA_QUEUE_SEND_PRIORITY_DESC
    = "(Ljakarta/jms/Queue;Ljakarta/jms/Message;IIJ)V";
    // Create Subscriber
    private static final String JMS_CREATE_SUBSCRIBER_DESC
    = "(Ljavax/jms/Topic;)Ljavax/jms/TopicSubscriber;";
    private static final String JMS_CREATE_SUBSCRIBER_NAME_NOLOCAL_DESC
    = "(Ljavax/jms/Topic;Ljava/lang/String;Z)Ljavax/jms/TopicSubscriber;";
    /**
     * The constructor accepts this descriptor only for createDurableSubscriber, never for
     * createSubscriber.
     */
    private static final String JMS_CREATE_SUBSCRIBER_NAME_DESC
    = "(Ljavax/jms/Topic;Ljava/lang/String;)Ljavax/jms/TopicSubscriber;";
    // Create Durable Subscriber
    private static final String JMS_CREATE_DURABLE_SUBSCRIBER_DESC
    = "(Ljavax/jms/Topic;Ljava/lang/String;Ljava/lang/String;Z)Ljavax/jms/TopicSubscriber;";
    
    //jakarta
    private static final String JAKARTA_CREATE_SUBSCRIBER_DESC
    = "(Ljakarta/jms/Topic;)Ljakarta/jms/TopicSubscriber;";
    private static final String JAKARTA_CREATE_SUBSCRIBER_NAME_NOLOCAL_DESC
    = "(Ljakarta/jms/Topic;Ljava/lang/String;Z)Ljakarta/jms/TopicSubscriber;";
    private static final String JAKARTA_CREATE_SUBSCRIBER_NAME_DESC
    = "(Ljakarta/jms/Topic;Ljava/lang/String;)Ljakarta/jms/TopicSubscriber;";
    private static final String JAKARTA_CREATE_DURABLE_SUBSCRIBER_DESC
    = "(Ljakarta/jms/Topic;Ljava/lang/String;Ljava/lang/String;Z)Ljakarta/jms/TopicSubscriber;";

    // Create Consumer
    private static final String JMS_CREATE_CONSUMER_DESC
    = "(Ljavax/jms/Destination;)Ljavax/jms/MessageConsumer;";
    private static final String JMS_CREATE_CONSUMER_NAME_DESC
    = "(Ljavax/jms/Destination;Ljava/lang/String;)Ljavax/jms/MessageConsumer;";
    private static final String JMS_CREATE_CONSUMER_NAME_NOLOCAL_DESC
    = "(Ljavax/jms/Destination;Ljava/lang/String;Z)Ljavax/jms/MessageConsumer;";

    //jakarta
    private static final String JAKARTA_CREATE_CONSUMER_DESC
    = "(Ljakarta/jms/Destination;)Ljakarta/jms/MessageConsumer;";
    private static final String JAKARTA_CREATE_CONSUMER_NAME_DESC
    = "(Ljakarta/jms/Destination;Ljava/lang/String;)Ljakarta/jms/MessageConsumer;";
    private static final String JAKARTA_CREATE_CONSUMER_NAME_NOLOCAL_DESC
    = "(Ljakarta/jms/Destination;Ljava/lang/String;Z)Ljakarta/jms/MessageConsumer;";

    /*
     * For RabbitMQ transmit(AMQCommand)
     */
    private static final String
    RABBIT_TRANSMIT_DESC = "(Lcom/rabbitmq/client/impl/AMQCommand;)V";

    /**
     * Used only to recognise run() when the class is flagged as a Thread subclass.
     */
    private static final String VOID_NO_ARGS_DESC = "()V";

    /**
     * Set for createTemporaryQueue/createTemporaryTopic; only the exit code reads it, and it
     * reports the returned destination, since no begin hook exists for this category.
     */
    private boolean temporaryDestinationFlag = false;
    private boolean rabbitTransmitFlag;
    private boolean threadRunFlag;
    private boolean sendMessageFlag;
    private boolean consumeMessageFlag;
    private boolean createConsumerFlag;
    private boolean createReceiverFlag;
    private boolean sendToDestinationFlag;
    private boolean createSubscriberFlag;
    private boolean createDurableSubscriberFlag;

    /**
     * Slot index from newLocal that holds the begin hook's boolean. Only the send, consume,
     * RabbitMQ and thread categories write it in onMethodEnter, and only those read it at exit.
     */
    private int adviceResultLocal;

    /**
     * Marks the start of the range that the catch-all handler in visitMaxs protects.
     */
    Label startLabel = new Label();

    /**
     * Name, owner class and descriptor are pushed as string constants into every hook call, so the
     * tracer can identify the method without reflection.
     */
    private String methodName;
    private String className;
    private String methodDescriptor;

    public JmsMethodAdviceAdapter(final int access, final MethodVisitor mv, final String name,
                                  final String desc, final String className,
                                  final boolean isThreadSubClass, int methodAttributes) {
        // ASM9 is the API level; AdviceAdapter then calls onMethodEnter and onMethodExit as the
        // original code streams through.
        super(ASM9, mv, access, name, desc);

        // The local is allocated for every adapted method, whichever flag ends up set, so the slot
        // exists even when no hook uses it.
        adviceResultLocal = newLocal(Type.BOOLEAN_TYPE);

        this.className = className;
        this.methodName = name;
        this.methodDescriptor = desc;

        sendMessageFlag = false;
        sendToDestinationFlag = false;
        createConsumerFlag = false;
        consumeMessageFlag = false;
        createReceiverFlag = false;
        createSubscriberFlag = false;
        createDurableSubscriberFlag = false;

        // Example: receive with descriptor (J)Ljavax/jms/Message; matches JMS_RECEIVE_TIMEOUT_DESC
        // and sets consumeMessageFlag; a receive with any other descriptor leaves every flag
        // false, and no code is injected.
        if (name.equals("receive") || name.equals("receiveNoWait")) {
            if (desc.equals(JMS_RECEIVE_DESC) || desc.equals(JMS_RECEIVE_TIMEOUT_DESC) ||
                    desc.equals(JMS_RECEIVE_NOWAIT_DESC) || desc.equals(JAKARTA_RECEIVE_DESC)
                    || desc.equals(JAKARTA_RECEIVE_TIMEOUT_DESC)
                    || desc.equals(JAKARTA_RECEIVE_NOWAIT_DESC)) {
                consumeMessageFlag = true;
            }
        } else if (name.equals("transmit")) {
            // Because the branches test the name with else-if, each name can set at most one of
            // these flags.
            if (desc.equals(RABBIT_TRANSMIT_DESC)) {
                // transmit(com.rabbitmq.client.impl.AMQCommand)
                rabbitTransmitFlag = true;
            }
        } else if (name.equals("send")) {
            // send(Message) and send(Message,int,int,long) carry no destination and go here. For
            // example, send(Destination,Message) returning JMSProducer falls to the next test and
            // sets sendToDestinationFlag.
            if (desc.equals(JMS_MESSAGE_SEND_DESC) || desc.equals(JMS_MESSAGE_SEND_PRIORITY_DESC)
                    || desc.equals(JAKARTA_MESSAGE_SEND_DESC)
                    || desc.equals(JAKARTA_MESSAGE_SEND_PRIORITY_DESC)) {
                // Message{Producer,Sender}.send(message);
                sendMessageFlag = true;
            } else if (desc.equals(JMS_DEST_MESSAGE_SEND_DESC)
                    || desc.equals(JMS_DEST_MESSAGE_SEND_PRIORITY_DESC)
                    || desc.equals(JMS_QUEUE_SEND_DESC)
                    || desc.equals(JMS_QUEUE_SEND_PRIORITY_DESC)
                            || desc.equals(JAKARTA_DEST_MESSAGE_SEND_DESC)
                            || desc.equals(JAKARTA_DEST_MESSAGE_SEND_PRIORITY_DESC)
                            || desc.equals(JAKARTA_QUEUE_SEND_DESC)
                            || desc.equals(JAKARTA_QUEUE_SEND_PRIORITY_DESC)
                            || desc.equals(JMS_PRODUCER_SEND_DESC)
                            || desc.equals(JAKARTA_PRODUCER_SEND_DESC)

                    ) {
                // Message{Producer,Sender}.send(Destination, message)
                // QueueSender.send(Queue, Message, ...), JMSProducer.send(Destination, Message)
                sendToDestinationFlag = true;
            }
        } else if (name.equals("createConsumer")) {
            // The createConsumer, createReceiver, createSubscriber and createDurableSubscriber
            // flags all lead to the same exit hook, and none has a begin hook.
            if (desc.equals(JMS_CREATE_CONSUMER_DESC) 
                    || desc.equals(JMS_CREATE_CONSUMER_NAME_DESC)
                    || desc.equals(JMS_CREATE_CONSUMER_NAME_NOLOCAL_DESC)
                    || desc.equals(JAKARTA_CREATE_CONSUMER_DESC) 
                    || desc.equals(JAKARTA_CREATE_CONSUMER_NAME_DESC)
                    || desc.equals(JAKARTA_CREATE_CONSUMER_NAME_NOLOCAL_DESC)
                    ) {
                createConsumerFlag = true;
            }
        } else if (name.equals("createReceiver")) {
            if (desc.equals(JMS_CREATE_RECEIVER_DESC)
                    || desc.equals(JMS_CREATE_RECEIVER_NAME_DESC)
                    || desc.equals(JAKARTA_CREATE_RECEIVER_DESC)
                    || desc.equals(JAKARTA_CREATE_RECEIVER_NAME_DESC)
                    ) {
                createReceiverFlag = true;
            }
        } else if (name.equals("createSubscriber")) {
            if (desc.equals(JMS_CREATE_SUBSCRIBER_DESC) 
                    || desc.equals(JMS_CREATE_SUBSCRIBER_NAME_NOLOCAL_DESC)
                    || desc.equals(JAKARTA_CREATE_SUBSCRIBER_DESC) 
                    || desc.equals(JAKARTA_CREATE_SUBSCRIBER_NAME_NOLOCAL_DESC)){
                createSubscriberFlag = true;
            }
        } else if (name.equals("createDurableSubscriber")) {
            if (desc.equals(JMS_CREATE_SUBSCRIBER_NAME_DESC)
                    || desc.equals(JMS_CREATE_DURABLE_SUBSCRIBER_DESC)
                    || desc.equals(JAKARTA_CREATE_SUBSCRIBER_NAME_DESC)
                    || desc.equals(JAKARTA_CREATE_DURABLE_SUBSCRIBER_DESC)) {
                createDurableSubscriberFlag = true;
            }
        } else if (name.equals("createTemporaryQueue")) {
            // The descriptors are literal here; the javax and jakarta forms differ only in
            // package.
            if (desc.equals("()Ljavax/jms/TemporaryQueue;") || desc.equals("()Ljakarta/jms/TemporaryQueue;")) {
                temporaryDestinationFlag = true;
            }
        } else if (name.equals("createTemporaryTopic")) {
            if (desc.equals("()Ljavax/jms/TemporaryTopic;") || desc.equals("()Ljakarta/jms/TemporaryTopic;")) {
                temporaryDestinationFlag = true;
            }
        }


        // run is not among the names tested above, so threadRunFlag never coexists with another
        // flag.
        if (isThreadSubClass) {
            if (name.equals("run") && desc.equals(VOID_NO_ARGS_DESC)) {
                threadRunFlag = true;
            }
        }
        // Logs every method this adapter is created for, whether or not any flag was set.
        Log2.logger.info(" [JMS MethodAdviceAdapter] : {} \t {} \t {}", className, name, desc);
    }

    @Override
    public void visitCode() {
        try {
            super.visitCode();
            // For a non-constructor method, AdviceAdapter emits the enter advice inside
            // super.visitCode(). The label therefore follows that advice, which stays outside the
            // catch-all range.
            mv.visitLabel(startLabel);
        } catch (AdviceAbortException e) {
            // Instrumentation aborted; nothing more is emitted.
        }
    }

    @Override
    protected void onMethodEnter() {
        // Each branch first stores false in the local, then overwrites it with the begin hook's
        // result; the exit code tests it with IFEQ, so a false result skips every end hook.
        if (sendToDestinationFlag) {
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, adviceResultLocal);
            // Slot 0 is this, slot 1 the destination or queue argument and slot 2 the message,
            // matching the (Object,Object,Object,...) hook signature.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDescriptor);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jms2ProducerMethodBegin",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
                    false);
            mv.visitVarInsn(ISTORE, adviceResultLocal);
        } else if (sendMessageFlag) {
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, adviceResultLocal);
            // Here slot 1 is the message, the only leading argument of these send overloads.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDescriptor);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jmsProducerMethodBegin",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
                    false);
            mv.visitVarInsn(ISTORE, adviceResultLocal);
        } else if (consumeMessageFlag) {
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, adviceResultLocal);
            // Only the receiver object is passed; a timeout argument, when present, is not.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDescriptor);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jmsConsumerMethodBegin",
                    "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
                    false);
            mv.visitVarInsn(ISTORE, adviceResultLocal);
        } else if (rabbitTransmitFlag) {
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, adviceResultLocal);
            // Slot 1 is the AMQCommand being transmitted.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDescriptor);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "rabbitTransmitMethodBegin",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
                    false);
            mv.visitVarInsn(ISTORE, adviceResultLocal);
        } else if (threadRunFlag) {
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, adviceResultLocal);
            // Only the thread object is passed, since run() takes no arguments.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDescriptor);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "threadRunMethodBegin",
                    "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
                    false);
            mv.visitVarInsn(ISTORE, adviceResultLocal);
        }
    }

    @Override
    protected void onMethodExit(int opcode) {
        // ATHROW exits are left to the handler added in visitMaxs, which emits the exit code for
        // every exception path; emitting it here too would run it twice for an explicit throw.
        if (opcode != ATHROW) {
            // normal exit.
            emitExitCode(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            // catch exceptions thrown by the method, and call the exit code;
            // then rethrow the exception
            Label handler = new Label();
            // A null exception type catches everything. The range runs from startLabel to the
            // handler, so it covers the original body and also the end hooks emitted before each
            // return.
            mv.visitTryCatchBlock(startLabel, handler, handler, null);
            mv.visitLabel(handler);
            // On handler entry the stack holds only the caught exception, so the DUP inside
            // emitExitCode copies the exception, and the following ATHROW rethrows the original.
            emitExitCode(ATHROW);
            mv.visitInsn(ATHROW);

            // Max values are passed through unchanged; the extra stack slots used by the injected
            // DUP and constants are not added here.
            mv.visitMaxs(maxStack, maxLocals);
        } catch (AdviceAbortException e) {
            // Instrumentation aborted; nothing more is emitted.
        }
    }

    /**
     * On entry the top of the stack is the return value (normal exit) or the exception (handler).
     * Every branch leaves it in place, because each hook consumes only the copies and constants
     * pushed for it. DUP is used only where a value is sure to be on the stack: object-returning
     * create methods, or the ATHROW path.
     */
    private final void emitExitCode(int opcode) {
        if (createReceiverFlag || createDurableSubscriberFlag || createSubscriberFlag
                || createConsumerFlag
                ) {
            // Passes the returned consumer, or the exception on the handler path, plus the queue,
            // topic or destination argument. For example, an ARETURN exit pushes opcode 176, while
            // the handler path pushes ATHROW, 191.
            mv.visitInsn(DUP);
            mv.visitVarInsn(ALOAD, 1);// queue/topic/destination argument
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jmsCreateConsumerMethodEnd",
                    "(Ljava/lang/Object;Ljava/lang/Object;I)V", false);
        } else if (temporaryDestinationFlag) {
            mv.visitInsn(DUP); // duplicate the returned temporary destination
            // The label is chosen by the method name, since both temporary kinds share one flag.
            if (this.methodName.equals("createTemporaryQueue")) {
                mv.visitLdcInsn("TEMP-QUEUE");
            } else {
                mv.visitLdcInsn("TEMP-TOPIC");
            }
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jmsTempMethodEnd",
                    "(Ljava/lang/Object;Ljava/lang/String;I)V", false);
        } else if (sendMessageFlag || sendToDestinationFlag || consumeMessageFlag) {
            Label end = new Label();
            // Skips all end hooks when the begin hook returned false, so begin and end calls stay
            // paired.
            mv.visitVarInsn(ILOAD, adviceResultLocal);
            mv.visitJumpInsn(IFEQ, end);
            if (opcode == ATHROW) {
                // The exception is duplicated so recordPOJOException consumes the copy and the
                // original remains for the ATHROW that follows.
                mv.visitInsn(DUP);
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDescriptor);
                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
                        false);
            }
            if (sendMessageFlag || sendToDestinationFlag) {

                // Sending ends with adviceEnd and the exit opcode; neither the return value nor
                // the exception is passed.
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDescriptor);
                mv.visitLdcInsn(opcode);
                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd",
                        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V",
                        false);
            } else if (consumeMessageFlag) {

                // Consuming ends with the same adviceEnd call; the received Message stays on the
                // stack for the return.
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDescriptor);
                mv.visitLdcInsn(opcode);
                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd",
                        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V",
                        false);
            }
            mv.visitLabel(end);

        } else if (rabbitTransmitFlag){
            Label end = new Label();
            mv.visitVarInsn(ILOAD, adviceResultLocal);
            mv.visitJumpInsn(IFEQ, end);
            // On the exception path of transmit, the exception is recorded through
            // recordSQLException before adviceEnd.
            if (opcode == ATHROW) {
                mv.visitInsn(DUP);
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDescriptor);
                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
                    "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
                    false);

            }

            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDescriptor);
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "adviceEnd",
                    "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V",
                    false);
            mv.visitLabel(end);
        } else if (threadRunFlag) {
            Label end = new Label();
            mv.visitVarInsn(ILOAD, adviceResultLocal);
            mv.visitJumpInsn(IFEQ, end);
            // Exceptions escaping run() are recorded through recordEntryPointException before the
            // run end hook.
            if (opcode == ATHROW) {
                mv.visitInsn(DUP);
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDescriptor);
                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "recordEntryPointException",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
                        false);
            }

            // Unlike adviceEnd, the thread end hook also receives the thread object, matching what
            // threadRunMethodBegin received.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDescriptor);
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "threadRunMethodEnd",
                    "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V",
                    false);
            mv.visitLabel(end);
        }
    }
}
