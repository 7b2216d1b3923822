/*
 * Picks which methods of a class get a WebServiceMethodAdapter, based on an integer kind given at
 * construction. Each method is first obtained from the next visitor in the chain. The returned
 * visitor is wrapped only for concrete, non-initializer methods that match the names and
 * descriptors for that kind, and className and flags must already be set because they are passed
 * to the adapter.
 */
package com.eg.agent.visitor;

import static com.eg.org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static com.eg.org.objectweb.asm.Opcodes.ACC_NATIVE;
import static com.eg.org.objectweb.asm.Opcodes.ASM9;

import com.eg.agent.adapter.WebServiceMethodAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

public class AxisSynapseVisitor extends BaseClassVisitor{
	/**
	 * 0 matches invoke, call or handleMessage with any descriptor; 1 matches receive, send and
	 * sendBack by exact descriptor; 2 matches only receive; any other value wraps nothing.
	 */
	private int adapterKind;
	
	public AxisSynapseVisitor(int adapterKind) {
		super(ASM9);
	     this.adapterKind=adapterKind; 
	}

	
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
	    MethodVisitor visitor=cv.visitMethod(access, name, desc, signature, exceptions);
	    // Skips abstract and native methods, which have no code, and initializers; a name holding
	    // '$' after its first character is skipped, while one starting with '$' passes because
	    // indexOf returns 0.
	    if ((access & ACC_ABSTRACT) == 0 && (access & ACC_NATIVE) == 0 && !name.equals("<clinit>") && !name.equals("<init>") && name.indexOf("$") <= 0){
	        if (visitor != null) {
	           if(adapterKind==0){
	        	   if("invoke".equals(name) || "call".equals(name) || "handleMessage".equals(name)){
	            	    visitor=new WebServiceMethodAdapter(access,visitor,name,desc,super.className,flags,adapterKind);
		            }     	   
	           }
	           else if(adapterKind==1){
	        	   // Only receive gets true as the last argument; send and sendBack get false.
	        	   if("receive".equals(name) && desc.equals("(Lorg/apache/axis2/context/MessageContext;)V")){
	        		   visitor=new WebServiceMethodAdapter(access,visitor,name,desc,super.className,flags,adapterKind,true);
	        	   }
	        	   else if("send".equals(name) && desc.equals("(Lorg/apache/synapse/endpoints/EndpointDefinition;Lorg/apache/synapse/MessageContext;)V")){
	        		   visitor=new WebServiceMethodAdapter(access,visitor,name,desc,super.className,flags,adapterKind,false);
	        	   }
	        	   else if("sendBack".equals(name) && desc.equals("(Lorg/apache/synapse/MessageContext;)V")){
	        		   visitor=new WebServiceMethodAdapter(access,visitor,name,desc,super.className,flags,adapterKind,false);
	        	   }
	           }
	           else if(adapterKind==2){
	        	   if("receive".equals(name) && desc.equals("(Lorg/apache/axis2/context/MessageContext;)V")){
	        		   visitor=new WebServiceMethodAdapter(access,visitor,name,desc,super.className,flags,adapterKind,"AXIS");
	        	   }
	           }
	        }
	    }
	    return visitor;
	}
	
	 
}
