package com.eg.agent.visitor;

import static com.eg.org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static com.eg.org.objectweb.asm.Opcodes.ACC_NATIVE;
import static com.eg.org.objectweb.asm.Opcodes.ASM9;

import com.eg.agent.adapter.WebServiceMethodAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

public class AxisSynapseVisitor extends BaseClassVisitor{
	private int adapterKind;
	
	/**
	 * The argument picks the adapter kind: 0 for generic invoke/call/handleMessage, 1 for Synapse
	 * receive/send/sendBack, 2 for Axis2 receive only.
	 */
	public AxisSynapseVisitor(int i) {
		super(ASM9);
	     this.adapterKind=i; 
	}

	
	@Override
	public MethodVisitor visitMethod(int i, String s, String s1, String s2, String[] strings) {
	    MethodVisitor visitor=cv.visitMethod(i, s, s1, s2, strings);
	    if ((i & ACC_ABSTRACT) == 0 && (i & ACC_NATIVE) == 0 && !s.equals("<clinit>") && !s.equals("<init>") && s.indexOf("$") <= 0){
	        if (visitor != null) {
	           if(adapterKind==0){
	        	   // Kind 0 matches by name only, so every overload of these names is wrapped.
	        	   if("invoke".equals(s) || "call".equals(s) || "handleMessage".equals(s)){
	            	    visitor=new WebServiceMethodAdapter(i,visitor,s,s1,super.className,flags,adapterKind);
		            }     	   
	           }
	           else if(adapterKind==1){
	        	   if("receive".equals(s) && s1.equals("(Lorg/apache/axis2/context/MessageContext;)V")){
	        		   // The last argument is true for receive (inbound) and false for send and
	        		   // sendBack.
	        		   visitor=new WebServiceMethodAdapter(i,visitor,s,s1,super.className,flags,adapterKind,true);
	        	   }
	        	   else if("send".equals(s) && s1.equals("(Lorg/apache/synapse/endpoints/EndpointDefinition;Lorg/apache/synapse/MessageContext;)V")){
	        		   visitor=new WebServiceMethodAdapter(i,visitor,s,s1,super.className,flags,adapterKind,false);
	        	   }
	        	   else if("sendBack".equals(s) && s1.equals("(Lorg/apache/synapse/MessageContext;)V")){
	        		   visitor=new WebServiceMethodAdapter(i,visitor,s,s1,super.className,flags,adapterKind,false);
	        	   }
	           }
	           else if(adapterKind==2){
	        	   if("receive".equals(s) && s1.equals("(Lorg/apache/axis2/context/MessageContext;)V")){
	        		   visitor=new WebServiceMethodAdapter(i,visitor,s,s1,super.className,flags,adapterKind,"AXIS");
	        	   }
	           }
	        }
	    }
	    return visitor;
	}
	
	 
}
