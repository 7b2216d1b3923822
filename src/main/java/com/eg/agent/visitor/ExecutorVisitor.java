/*
 * Wraps thread, task and executor methods with tracing adapters, chosen by an integer mode given
 * at construction. Two static tables map Thread method names to their required descriptors and
 * executor submission descriptors to method names. visit notes whether the class is
 * ScheduledThreadPoolExecutor, and visitMethod uses that flag in mode 4. Each method is first
 * obtained from the next visitor, and only concrete non-initializer methods are considered for
 * wrapping.
 */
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
	/**
	 * Maps each Thread method wrapped in mode 0 to its only accepted descriptor: run(), join(long)
	 * and start().
	 */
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
        // This descriptor serves two methods, so both names are stored joined by '#', and
        // visitMethod splits them.
        executorSubmitMethods.put("(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;","scheduleAtFixedRate#scheduleWithFixedDelay");
		}catch(MapInitException ex){
		}
	}
	
	public ExecutorVisitor(int mode) {
		super(ASM9);
		this.mode=mode;
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
	     // Tests the name set through setClassName, not the name argument, so setClassName must
	     // run before visit for this check to work.
	     if(super.className!=null && super.className.equals("java/util/concurrent/ScheduledThreadPoolExecutor")){
	    	 scheduledExecutor=true;
	     }
		 if(cv!=null){
		     cv.visit(version, access, name, signature, superName, interfaces);
		 }
	    }
	
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
	    MethodVisitor visitor=cv.visitMethod(access, name, desc, signature, exceptions);
	    if ((access & ACC_ABSTRACT) == 0 && (access & ACC_NATIVE) == 0 && !name.equals("<clinit>") && !name.equals("<init>") && name.indexOf("$") <= 0){
	        if (visitor != null) {
	        	if(mode==0){
	        		// A Thread method is wrapped only when its name is in the table and its
	        		// descriptor matches exactly, e.g. join(J)V but not join()V; in any other
	        		// class every eligible method is wrapped.
	        		if(super.className.equals("java/lang/Thread")){   
	        			if(threadMethodDescriptors.containsKey(name) && threadMethodDescriptors.get(name).equals(desc)){            
		                    visitor=new ThreadRunAdapter(access, visitor, name, desc, super.className,super.flags);
		        		}
	          		}
	          		else{
	          			visitor=new ThreadRunAdapter(access, visitor, name, desc, super.className,super.flags);	
	          		}	                   
	        	}
	        	else if(mode==1 || mode==2){
	        		// run()V is wrapped as a Runnable entry (true), and call with no parameters is
	        		// wrapped as a Callable one (false), whatever call returns.
	        		if(name.equals("run") && desc.equals(VOID_DESCRIPTOR)){
	        			 visitor=new CallableAdapter(access, visitor, name, desc, super.className, super.flags, true);
	        		}
	        		else if(name.equals("call") && desc.startsWith("()")){
	        			 visitor=new CallableAdapter(access, visitor, name, desc, super.className, super.flags, false);
	        		}
	        	}
	        	else if(mode==3){
	        	}
	           else if(mode==4){
	        	   // ScheduledThreadPoolExecutor's submit and execute stay unwrapped; its schedule
	        	   // methods still go through the table lookup below.
	        	   if(scheduledExecutor && (name.equals("submit") || name.equals("execute"))){	
	        	   }
	        	   else if("afterExecute".equals(name) && desc.equals("(Ljava/lang/Runnable;Ljava/lang/Throwable;)V")){
	        		   visitor=new ExecutorMethodAdapter(access,visitor,name,desc,super.className,super.flags);
	        	   }
	        	   else{    
	                    // The lookup is by descriptor, so a method is wrapped only when its
	                    // descriptor is known and its name is the one stored for it.
	                    String methodNames=executorSubmitMethods.get(desc);
	                    if(methodNames!=null){
						 // arg tells the adapter which task kind is passed: 0 when the first
						 // parameter is a Runnable, 1 when it is a Callable.
						 int arg=-1;
			        	   	if(desc.startsWith("(Ljava/lang/Runnable")){
			        	   		arg=0;
			        	   	}
			        	   else if(desc.startsWith("(Ljava/util/concurrent/Callable")){
			        		   arg=1;
			        	   	}
			        		else{
			        	   	  arg=2;
			        	   	}					 
			        	   	if(arg>-1){
			        		   if(methodNames.equals(name)){
			        			   visitor=new ExecutorMethodAdapter(access,visitor,name,desc,super.className,super.flags,arg);
			        		   }
			        		   else{
			        			   // For example, (Runnable, long, long, TimeUnit) maps to
			        			   // scheduleAtFixedRate#scheduleWithFixedDelay;
			        			   // scheduleWithFixedDelay fails the whole-string test, matches
			        			   // the part after '#' and is wrapped with arg 0.
			        			   if(methodNames.indexOf("#")>0){
			        				   String first=methodNames.substring(0,methodNames.indexOf("#"));
			        				   String second=methodNames.substring(methodNames.indexOf("#")+1);
			        				   if(first.equals(name) || second.equals(name)){
			        					   visitor=new ExecutorMethodAdapter(access,visitor,name,desc,super.className,super.flags,arg);
			        				   }
			        			   }
			        		   }
			        	   	}
	                    }
	                }
	        	}  
	           else if(mode==5){
	        	   // complete() is wrapped with false and dispatch(ServletContext, String) for
	        	   // javax or jakarta with true; start(Runnable) is matched only to leave it
	        	   // unwrapped.
	        	   if(name.equals("complete") && desc.equals(VOID_DESCRIPTOR)){
	        		   visitor=new JmsCompleteAdapter(access,visitor,name,desc,super.className,super.flags,false);
	        	   }
	        	   else if(name.equals("start") && desc.equals("(Ljava/lang/Runnable;)V")){
	        		   
	        	   }
	        	   else if(name.equals("dispatch") && (desc.equals("(Ljavax/servlet/ServletContext;Ljava/lang/String;)V") || desc.equals("(Ljakarta/servlet/ServletContext;Ljava/lang/String;)V"))){
	        		   visitor=new JmsCompleteAdapter(access,visitor,name,desc,super.className,super.flags,true);
	        	   }
	           }	                 
	      }
	    }
	    return visitor;
	}
	
	 
}
