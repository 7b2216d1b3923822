/*
 * Holds the shared state of the agent's class visitors and the common wrapping for ordinary
 * methods. The class name, flags, loader, exclusions and interface list are filled through the
 * setters, or directly in a subclass constructor, before methods are visited. Subclasses pass
 * plain methods to wrapMethod, which chooses a hook adapter or a POJO adapter and then decorates
 * the result.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.HookMethodAdapter;
import com.eg.agent.adapter.PojoMethodAdapter;
import com.eg.agent.ux.VisitorDecorator;
import com.eg.runtime.ConfigMode;
import com.eg.runtime.ConfigUtil;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseClassVisitor extends ClassVisitor implements com.eg.agent.matcher.ConfigurableVisitor {
	protected String className=null;
	protected int flags=0;
	protected ClassLoader classLoader=null;
	protected HashMap methodExclusions=null;
	protected boolean excluded=false;
	protected ArrayList<String> interfaces=null;
	/**
	 * Subclasses fill this from the hook registry and set hasHooks only when it is non-null and
	 * non-empty, so wrapMethod can call contains without a null check.
	 */
	protected ArrayList<String> hookedMethods=null;
    protected boolean hasHooks=false;

    public BaseClassVisitor(int api) 
    {
      super(api);
    }

    public BaseClassVisitor(int api, ClassVisitor classVisitor) 
    {
      super(api, classVisitor);
    }
	
	public void setClassVisitor(ClassVisitor cv){
		try{
			this.cv=cv;
		}catch(SetterException ex){
		}
	}
		
	public void setClassName(String className){
		try{
			this.className=className;
		}catch(SetterException ex){
		}
	}
	
	public void setFlags(int flags){
		try{
			this.flags=flags;
		}catch(SetterException ex){
		}
	}
	
	public void setClassLoader(ClassLoader cl){
		try{
			this.classLoader=cl;
		}catch(SetterException ex){
		}
	}
	
	public HashMap getMethodExclusions(){
		return methodExclusions;
	}
	
	public void setMethodExclusions(HashMap exclusions){
		try{
			this.methodExclusions=exclusions;
		}catch(SetterException ex){
		}
	}
	
	
	public boolean isExcluded(){
		return excluded;
	}
	
	public void setExcluded(boolean excluded){
		try{
			this.excluded=excluded;
		}catch(SetterException ex){
		}
	}
	
	public ArrayList<String> getInterfaces(){
		return interfaces;
	}
	
	public void setInterfaces(ArrayList<String> interfaces){
		try{
			this.interfaces=interfaces;
		}catch(SetterException ex){
		}
	}
	
	 /**
	  * Returns the visitor the caller should use: the given one, possibly wrapped by a method
	  * adapter, and then always wrapped by the decorator.
	  */
	 protected MethodVisitor wrapMethod(int access,MethodVisitor visitor, String methodName, String desc){
			// "POJO" means no specific hook is registered for the method
			String hookDetails="POJO";
			// Only a hooked method name queries the registry, which also receives the descriptor
			// so overloads can differ; any other method keeps the POJO marker.
			if(hasHooks && hookedMethods.contains(methodName)){
				hookDetails=com.eg.runtime.HookRegistry.getInstance().getHookDetails(className,methodName,desc);
			}
			if(hookDetails.equals("POJO")){
				// POJO methods get an adapter only in config mode ONE; in other modes the visitor
				// goes to the decorator unwrapped.
				if(ConfigUtil.getConfigMode()==ConfigMode.ONE){
					boolean methodSeen=false;
					// methodSeen records only whether an exclusions map was supplied, not whether
					// this method is listed in it.
					if(methodExclusions!=null){
						methodSeen=true;
					}
					visitor=new PojoMethodAdapter(access, visitor, methodName, desc, className, flags, methodSeen);
				}
			}
			else{
				visitor=new HookMethodAdapter(access, visitor, methodName, desc, className, flags, hookDetails);					
			}	
	        visitor=VisitorDecorator.decorate(access, visitor, methodName, desc, className);		
		return visitor;
	}
}
