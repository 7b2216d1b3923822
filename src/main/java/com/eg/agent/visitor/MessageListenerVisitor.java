/*
 * Wraps JMS onMessage methods and the RabbitMQ handleDelivery callback with a listener adapter,
 * and sends other concrete methods through the shared POJO wrapping unless the class is excluded.
 * visit decides exclusion and hook lookup from the class name set earlier through setClassName, so
 * that setter must run before visit.
 */
package com.eg.agent.visitor;

import static com.eg.org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static com.eg.org.objectweb.asm.Opcodes.ACC_NATIVE;
import static com.eg.org.objectweb.asm.Opcodes.ASM9;

import com.eg.agent.ExclusionRules;
import com.eg.agent.adapter.MessageListenerAdapter;
import com.eg.runtime.HookRegistry;
import com.eg.org.objectweb.asm.MethodVisitor;

public class MessageListenerVisitor extends BaseClassVisitor{
	private static final String JAVAX_MESSAGE_DESC="(Ljavax/jms/Message;)V";
	private static final String JAKARTA_MESSAGE_DESC="(Ljakarta/jms/Message;)V";
	private static final String JAVAX_SESSION_MESSAGE_DESC="(Ljavax/jms/Message;Ljavax/jms/Session;)V";
	private static final String HANDLE_DELIVERY_DESC="(Ljava/lang/String;Lcom/rabbitmq/client/Envelope;Lcom/rabbitmq/client/AMQP$BasicProperties;[B)V";
	/**
	 * Set in visit; an excluded class still has its listener methods wrapped, and only the POJO
	 * wrapping is skipped.
	 */
	private boolean excluded=false;
	
	public MessageListenerVisitor() {
		super(ASM9);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
	    excluded=ExclusionRules.isExcluded(super.className);
	    if(excluded){
	    	super.hasHooks=false;
	    }
	    else{
	        super.hookedMethods=HookRegistry.getInstance().getHookedMethods(super.className);
	        if(super.hookedMethods!=null && super.hookedMethods.size()>0){
			    super.hasHooks=true;
		    }
	    }
	    if(cv!=null){
	    	cv.visit(version, access, name, signature, superName, interfaces);
	    }
	}

	
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
	    MethodVisitor visitor=cv.visitMethod(access, name, desc, signature, exceptions);
	    // Besides abstract, native and initializer methods, any method named init is left
	    // unwrapped.
	    if ((access & ACC_ABSTRACT) == 0 && (access & ACC_NATIVE) == 0 && !name.equals("<clinit>") && !name.equals("<init>") && !name.equals("init")){
	        if (visitor != null) {
				// Kind 1 marks an onMessage that takes a Message, with or without a javax Session;
				// kind 2 marks the exact RabbitMQ delivery signature.
				if(name.equals("onMessage") && (desc.equals(JAVAX_MESSAGE_DESC) || desc.equals(JAVAX_SESSION_MESSAGE_DESC) ||desc.equals(JAKARTA_MESSAGE_DESC))){
					visitor=new MessageListenerAdapter(access,visitor,super.className,name,desc,1);
				}else if(name.equals("handleDelivery") && desc.equals(HANDLE_DELIVERY_DESC)){
				    visitor=new MessageListenerAdapter(access,visitor,super.className,name,desc,2);
				}
				else if(!excluded){
				    visitor=wrapMethod(access,visitor,name,desc);
				}
	        }
	    }
	    return visitor;
	}
	
	
}
