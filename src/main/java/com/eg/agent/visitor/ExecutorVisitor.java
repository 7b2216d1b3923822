package com.eg.agent.visitor;

import static com.eg.org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static com.eg.org.objectweb.asm.Opcodes.ACC_NATIVE;
import static com.eg.org.objectweb.asm.Opcodes.ASM9;

import com.eg.agent.adapter.CallableAdapter;
import com.eg.agent.adapter.ExecutorMethodAdapter;
import com.eg.agent.adapter.JmsCompleteAdapter;
import com.eg.agent.adapter.ThreadRunAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.util.HashMap;

public class ExecutorVisitor extends BaseClassVisitor{
	private static final HashMap<String,String> threadMethodDescriptors=new HashMap<String,String>(3);
	private int mode;
	private static final String VOID_DESCRIPTOR="()V";
	private boolean scheduledExecutor=false;
	
	// descriptor -> method name; '#' separates alternative method names
	private static final HashMap<String,String> executorSubmitMethods=new HashMap<String,String>();
	
	static{
		try{
		threadMethodDescriptors.put("run","()V");
		threadMethodDescriptors.put("join","(J)V");
		threadMethodDescriptors.put("start",VOID_DESCRIPTOR);
		executorSubmitMethods.put("(Ljava/lang/Runnable;)V","execute");
		executorSubmitMethods.put("(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;","submit");
		executorSubmitMethods.put("(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;","submit");
		executorSubmitMethods.put("(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;","submit");
        executorSubmitMethods.put("(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;","schedule");
        executorSubmitMethods.put("(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;","schedule");
        executorSubmitMethods.put("(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;","scheduleAtFixedRate#scheduleWithFixedDelay");
		}catch(MapInitException ex){
		}
	}
	
	public ExecutorVisitor(int i) {
		// The ASM API level is fixed here, and the constructor argument only selects the
		// instrumentation mode.
		super(ASM9);
		mode=i;
	}

	/**
	 * className must be set before visit, because this check reads the field rather than the name
	 * passed in.
	 */
	@Override
	public void visit(int i, int i1, String s, String s1, String s2, String[] strings) {
	     if(super.className!=null && super.className.equals("java/util/concurrent/ScheduledThreadPoolExecutor")){
	    	 scheduledExecutor=true;
	     }
		 if(cv!=null){
		     cv.visit(i, i1, s, s1, s2, strings);
		 }
	    }
	
	@Override
	public MethodVisitor visitMethod(int i, String s, String s1, String s2, String[] strings) {
	    MethodVisitor visitor=cv.visitMethod(i, s, s1, s2, strings);
	    // Skips abstract, native, initializer and constructor methods, and names containing '$'
	    // after the first character, such as synthetic accessors.
	    if ((i & ACC_ABSTRACT) == 0 && (i & ACC_NATIVE) == 0 && !s.equals("<clinit>") && !s.equals("<init>") && s.indexOf("$") <= 0){
	        if (visitor != null) {
	        	if(mode==0){
	        		// Mode 0: on Thread only run()V, join(J)V and start()V are wrapped; in any
	        		// other class every eligible method is.
	        		if(super.className.equals("java/lang/Thread")){   
	        			if(threadMethodDescriptors.containsKey(s) && threadMethodDescriptors.get(s).equals(s1)){            
		                    visitor=new ThreadRunAdapter(i, visitor, s, s1, super.className,super.flags);
		        		}
	          		}
	          		else{
	          			visitor=new ThreadRunAdapter(i, visitor, s, s1, super.className,super.flags);	
	          		}	                   
	        	}
	        	else if(mode==1 || mode==2){
	        		// Modes 1 and 2: run()V marks a Runnable (true) and call with no arguments
	        		// marks a Callable (false).
	        		if(s.equals("run") && s1.equals(VOID_DESCRIPTOR)){
	        			 visitor=new CallableAdapter(i, visitor, s, s1, super.className, super.flags, true);
	        		}
	        		else if(s.equals("call") && s1.startsWith("()")){
	        			 visitor=new CallableAdapter(i, visitor, s, s1, super.className, super.flags, false);
	        		}
	        	}
	        	else if(mode==3){
	        	}
	           else if(mode==4){
	        	   // ScheduledThreadPoolExecutor's submit and execute are left unwrapped; on that
	        	   // class only the schedule methods receive the adapter.
	        	   if(scheduledExecutor && (s.equals("submit") || s.equals("execute"))){	
	        	   }
	        	   else if("afterExecute".equals(s) && s1.equals("(Ljava/lang/Runnable;Ljava/lang/Throwable;)V")){
	        		   visitor=new ExecutorMethodAdapter(i,visitor,s,s1,super.className,super.flags);
	        	   }
	        	   else{    
	                    // The lookup is by descriptor and yields the expected method name, so a
	                    // name that matches but has another signature stays unwrapped.
	                    String methodDescriptor=executorSubmitMethods.get(s1);
	                    if(methodDescriptor!=null){
						 int arg=-1;
			        	   	// The argument kind is 0 for Runnable and 1 for Callable. Every key
			        	   	// starts with one of these, so kind 2 is never reached and the arg>-1
			        	   	// check always holds.
			        	   	if(s1.startsWith("(Ljava/lang/Runnable")){
			        	   		arg=0;
			        	   	}
			        	   else if(s1.startsWith("(Ljava/util/concurrent/Callable")){
			        		   arg=1;
			        	   	}
			        		else{
			        	   	  arg=2;
			        	   	}					 
			        	   	if(arg>-1){
			        		   if(methodDescriptor.equals(s)){
			        			   visitor=new ExecutorMethodAdapter(i,visitor,s,s1,super.className,super.flags,arg);
			        		   }
			        		   else{
			        			   // For example "scheduleAtFixedRate#scheduleWithFixedDelay"
			        			   // accepts either name for the same descriptor.
			        			   if(methodDescriptor.indexOf("#")>0){
			        				   String first=methodDescriptor.substring(0,methodDescriptor.indexOf("#"));
			        				   String second=methodDescriptor.substring(methodDescriptor.indexOf("#")+1);
			        				   if(first.equals(s) || second.equals(s)){
			        					   visitor=new ExecutorMethodAdapter(i,visitor,s,s1,super.className,super.flags,arg);
			        				   }
			        			   }
			        		   }
			        	   	}
	                    }
	                }
	        	}  
	           else if(mode==5){
	        	   // Mode 5: complete()V is marked false and dispatch(ServletContext,String) is
	        	   // marked true, for both servlet namespaces.
	        	   if(s.equals("complete") && s1.equals(VOID_DESCRIPTOR)){
	        		   visitor=new JmsCompleteAdapter(i,visitor,s,s1,super.className,super.flags,false);
	        	   }
	        	   else if(s.equals("start") && s1.equals("(Ljava/lang/Runnable;)V")){
	        		   
	        	   }
	        	   else if(s.equals("dispatch") && (s1.equals("(Ljavax/servlet/ServletContext;Ljava/lang/String;)V") || s1.equals("(Ljakarta/servlet/ServletContext;Ljava/lang/String;)V"))){
	        		   visitor=new JmsCompleteAdapter(i,visitor,s,s1,super.className,super.flags,true);
	        	   }
	           }	                 
	      }
	    }
	    return visitor;
	}
	
	 
}
