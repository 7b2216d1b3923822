/*
 * Sorts a class, by the interface names passed to its constructor, into servlet filter, HTTP
 * response, JMS type, Runnable or plain POJO, and then wraps its methods with the matching
 * adapters. For classes that are not pre-excluded, the constructor also loads the hooked method
 * names. visitMethod may stack several adapters on one method, each wrapping the one before, and
 * records whether a JMS token field is needed. visitEnd then adds that public field before ending
 * the class, so it depends on every method having been visited first.
 */
package com.eg.agent.visitor;

import static com.eg.org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static com.eg.org.objectweb.asm.Opcodes.ACC_INTERFACE;
import static com.eg.org.objectweb.asm.Opcodes.ACC_NATIVE;
import static com.eg.org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static com.eg.org.objectweb.asm.Opcodes.ASM9;

import com.eg.agent.adapter.JmsMethodAdviceAdapter;
import com.eg.agent.adapter.ServletFilterAdapter;
import com.eg.agent.adapter.ServletResponseAdapter;
import com.eg.agent.adapter.ThreadRunAdapter;
import com.eg.agent.matcher.DescriptorMatcher;
import com.eg.agent.matcher.NameDescriptorMatcher;
import com.eg.runtime.HookRegistry;
import com.eg.runtime.Log2;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.FieldVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.util.ArrayList;
import java.util.HashMap;

public class JmsServletVisitor extends BaseClassVisitor {

    private boolean servletFilter = false;
    private boolean servletResponse = false;
    private boolean pojoFlag = false;    
    private boolean jmsDetected = false;
    private boolean runnable = false;
    private boolean noLoader = false;
    private boolean preExcluded = false;
    private boolean hookable = false;
    /**
     * Set only by detectServletFilter when a Filter interface is found, so they are read only
     * while servletFilter is true.
     */
    private DescriptorMatcher filterMatcher;
    private DescriptorMatcher initMatcher;
    /**
     * Set only when an HttpServletResponse interface is found, and read only while servletResponse
     * is true.
     */
    private NameDescriptorMatcher outputStreamMatcher;
    private boolean isInterface;
    private int instrumentId;

    /**
     * tokenNeeded and tempTokenNeeded are raised in visitMethod from consumerSeen and the
     * temporary-destination flags, and visitEnd reads them to choose the field to add.
     */
    private boolean tokenNeeded = false;
    private boolean consumerSeen=false;
    private boolean tempTokenNeeded = false;
    private boolean temporaryQueue=false;
    private boolean temporaryTopic=false;

    /**
     * Method names given the JMS adapter in JMS classes, matched by name alone, so every overload
     * of e.g. send is wrapped; the values are not read here.
     */
    private static final HashMap<String, String> jmsMethodNames = new HashMap<String, String>();

    static {
        try {
            jmsMethodNames.put("receive", "JMS");
            jmsMethodNames.put("receiveNoWait", "JMS");
            jmsMethodNames.put("createContext", "JMS");
            jmsMethodNames.put("send", "JMS");
            jmsMethodNames.put("createConsumer", "JMS");
            jmsMethodNames.put("createReceiver", "JMS");
            jmsMethodNames.put("createSubscriber", "JMS");
            jmsMethodNames.put("createDurableSubscriber", "JMS");
            jmsMethodNames.put("createTemporaryQueue", "JMS");
            jmsMethodNames.put("createTemporaryTopic", "JMS");
            jmsMethodNames.put("transmit", "JMS");
            jmsMethodNames.put("run", "JMS");
        } catch (JmsInitException ex) {
        }
    }

    /**
     * interfaces supplies the names tested below, and cl is used only in a null test and the log
     * line; a null loader or preExcluded later cancels POJO wrapping.
     */
    public JmsServletVisitor(ClassVisitor cv, String className, ArrayList interfaceList, ArrayList<String> interfaces, HashMap methodExclusions, boolean preExcluded,ClassLoader cl,int instrumentId) {
        super(ASM9, cv);
        super.className = className;
        super.methodExclusions = methodExclusions;
        this.instrumentId=instrumentId;
        this.noLoader=cl==null;
        this.preExcluded = preExcluded;
        super.hookedMethods=null;
        // A pre-excluded class gets no hooks and never queries the registry; hasHooks is raised
        // only for a non-empty list, as wrapMethod expects.
        if (this.preExcluded) {
            super.hasHooks = false;
        } else {
        	super.hookedMethods=HookRegistry.getInstance().getHookedMethods(className);
            if (super.hookedMethods != null && super.hookedMethods.size() > 0) {
                super.hasHooks = true;
            }
        }
        if (interfaces == null || interfaces.size() <= 0) {
            pojoFlag = true;
        } else {
            servletFilter = detectServletFilter(interfaces);
            servletResponse = detectResponseWriter(interfaces);
            // The temporary-destination interfaces are checked only when none of these is present,
            // so consumerSeen and the temporary flags are never both true.
            if (interfaces.indexOf("javax/jms/Session") >= 0
                    || interfaces.indexOf("javax/jms/MessageProducer") >= 0
                    || interfaces.indexOf("javax/jms/MessageConsumer") >= 0
                    || interfaces.indexOf("javax/jms/JMSContext") >= 0
                    || interfaces.indexOf("jakarta/jms/Session") >= 0
                    || interfaces.indexOf("jakarta/jms/MessageProducer") >= 0
                    || interfaces.indexOf("jakarta/jms/MessageConsumer") >= 0
                    || interfaces.indexOf("jakarta/jms/JMSContext") >= 0
                    || interfaces.indexOf("javax/jms/JMSProducer") >= 0
                    || interfaces.indexOf("jakarta/jms/JMSProducer") >= 0) {
                jmsDetected = true;
                if(interfaces.indexOf("javax/jms/MessageConsumer") >= 0
                        || interfaces.indexOf("jakarta/jms/MessageConsumer") >= 0){
                   consumerSeen=true;
                }
            } else {
                if (interfaces.indexOf("javax/jms/TemporaryQueue") >= 0 || interfaces.indexOf("jakarta/jms/TemporaryQueue") >= 0) {
                    temporaryQueue=true;
                    jmsDetected=true;
                }
                if (interfaces.indexOf("javax/jms/TemporaryTopic") >= 0 || interfaces.indexOf("jakarta/jms/TemporaryTopic") >= 0) {
                	temporaryTopic=true;
                	jmsDetected=true;
                }
            }
            if (interfaces.indexOf("java/lang/Runnable") >= 0) {
                runnable = true;
            }
            // Runnable alone does not clear the POJO flag, so a Runnable with no other match stays
            // POJO; AMQChannel is the exception and is treated as JMS by its name.
            if (servletFilter || jmsDetected || servletResponse) {
                pojoFlag = false;
            } else {
                if (className.equals("com/rabbitmq/client/impl/AMQChannel")) {
                    jmsDetected = true;
                } else {
                    pojoFlag = true;
                }
            }
        }
        // POJO wrapping is dropped for pre-excluded classes and for those given no class loader,
        // including classes with no interfaces.
        if(pojoFlag && (this.preExcluded || this.noLoader)){
        	pojoFlag=false;
        }
        Log2.logger.info("[EgOtherClassVisitor] : {} : \t {} : \t servletFilter : {} \t servletResponse : {} \t pojoFlag : {}  & Loader is {} ", className, interfaces, servletFilter, servletResponse, pojoFlag,cl);
    }

    public boolean isPojo() {
        return this.pojoFlag;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        try {
            if (cv != null) {
                // isInterface is recorded only when there is a next visitor; visitMethod then
                // skips every method of an interface.
                isInterface = (access & ACC_INTERFACE) != 0;
                cv.visit(version, access, name, signature, superName, interfaces);
            }
        } catch (JmsInitException ex) {
        }
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor visitor = cv.visitMethod(access, name, desc, signature, exceptions);
        if (visitor != null) {
            if (isInterface || (access & ACC_ABSTRACT) != 0 || (access & ACC_NATIVE) != 0) {
                return visitor;
            } else if (name.equals("<clinit>") || name.equals("<init>")) {
                return visitor;
            }
            // The checks below are not exclusive: each matching one wraps the visitor produced by
            // the earlier ones, so a later adapter sits outside an earlier one.
            if (servletFilter) {
                if (name.equals("init") && initMatcher.matches(desc)) {
                    visitor = new ServletFilterAdapter(access, visitor, name, desc, super.className, instrumentId);
                } else if (name.equals("doFilter") && filterMatcher.matches(desc)) {
                    visitor = new ServletFilterAdapter(access, visitor, name, desc, super.className, instrumentId);
                }
            }
            if (servletResponse) {
                // sendError and setStatus are wrapped for any descriptor, and getWriter and
                // getOutputStream only for their exact signatures, with 1 and 2 telling the
                // adapter which one.
                if (name.equals("sendError") || name.equals("setStatus")) {
                    visitor = new ServletResponseAdapter(access, visitor, name, desc, super.className, instrumentId);
                } else if (name.equals("getWriter") && desc.equals("()Ljava/io/PrintWriter;")) {
                    visitor = new ServletResponseAdapter(access, visitor, name, desc, super.className, instrumentId, 1);
                } else if (outputStreamMatcher.matches(name, desc)) {
                    visitor = new ServletResponseAdapter(access, visitor, name, desc, super.className, instrumentId, 2);
                }
            }
            if (jmsDetected) {                
                // Token flags are raised only once a non-skipped method is visited, so a JMS class
                // with only abstract methods or initializers gets no token field.
                if(consumerSeen){
                   tokenNeeded=true;
                }
                if(temporaryQueue || temporaryTopic){
                	tempTokenNeeded=true;
                }               
                if (jmsMethodNames.containsKey(name)) {
                    visitor = new JmsMethodAdviceAdapter(access, visitor, name, desc, super.className, runnable, instrumentId);
                }
            }
            // In a Runnable JMS class, run is wrapped twice, because run is also in the JMS name
            // table.
            if (runnable && name.equals("run")) {
                visitor = new ThreadRunAdapter(access, visitor, name, desc, super.className, instrumentId);
            }
            if (pojoFlag) {
                // methodExclusions maps a method name to a list of descriptors, and a method is
                // skipped only when its name and exact descriptor are both listed; e.g. {toString:
                // [()Ljava/lang/String;]} excludes toString() but no other overload.
                boolean flag = false;
                if (super.methodExclusions != null
                        && super.methodExclusions.containsKey(name)) {
                    ArrayList descs = (ArrayList) super.methodExclusions.get(name);
                    if (descs != null && descs.contains(desc)) {
                        flag = true;
                    }
                }
                if (!flag) {
                    // run of a Runnable already carries ThreadRunAdapter and is not wrapped again
                    // as a POJO method.
                    if (!runnable || !name.equals("run")) {
                        visitor = wrapMethod(access, visitor, name, desc);
                    }
                }
            }
        }
        return visitor;
    }

    public boolean isHookable() {
        return hookable;
    }

    private final boolean detectServletFilter(ArrayList<String> ifaces) {
        try {
            boolean found = false;
            if (ifaces.indexOf("javax/servlet/Filter") >= 0) {
                found = true;
                filterMatcher = new DescriptorMatcher("(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V");
                initMatcher = new DescriptorMatcher("(Ljavax/servlet/FilterConfig;)V");
            } else if (ifaces.indexOf("jakarta/servlet/Filter") >= 0) {
                filterMatcher = new DescriptorMatcher("(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;Ljakarta/servlet/FilterChain;)V");
                initMatcher = new DescriptorMatcher("(Ljakarta/servlet/FilterConfig;)V");
                found = true;
            }
            return found;
        } catch (JmsInitException ex) {
        }
        return false;
    }

    private final boolean detectResponseWriter(ArrayList<String> ifaces) {
        boolean found = false;
        if (ifaces.indexOf("javax/servlet/http/HttpServletResponse") >= 0) {
            found = true;
            outputStreamMatcher = new NameDescriptorMatcher("getOutputStream", "()Ljavax/servlet/ServletOutputStream;");
        } else if (ifaces.indexOf("jakarta/servlet/http/HttpServletResponse") >= 0) {
            found = true;
            outputStreamMatcher = new NameDescriptorMatcher("getOutputStream", "()Ljakarta/servlet/ServletOutputStream;");
        }
        return found;
    }
    
    // adds a public field with the given name and descriptor
    private final void addField(String name, String desc) {
        // Called from visitEnd before cv.visitEnd, because ASM requires fields to be reported
        // before the delegate's visitEnd.
        FieldVisitor visitor = cv.visitField(ACC_PUBLIC, name, desc, null, null);
        if (visitor != null) {
            visitor.visitEnd();
        }
    }

    @Override
    public void visitEnd() {
        if (cv != null) {
            // The else never loses a temporary token, because tokenNeeded comes from consumerSeen,
            // which the constructor never sets together with a temporary flag.
            if (tokenNeeded) {
                addField("eGJMSToken", "Ljava/lang/Object;");
            }
            else if(tempTokenNeeded){
            	addField("eGJMSTempToken","Ljava/lang/String;");
            }
            cv.visitEnd();
        }
    }
}
