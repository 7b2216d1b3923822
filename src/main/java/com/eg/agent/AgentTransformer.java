/*
 * Rewrites the bytes of each loaded class to add tracing advice, or returns null to leave it
 * unchanged. transform filters out agent classes, most JDK classes and nested calls, then
 * instrument reads the class and gathers its super classes and interfaces through HierarchyWriter
 * without loading them. It then picks one visitor chain by class name, super class or interface.
 * finish runs the reader through ChangeTracker, the chosen visitors, Recorder and HierarchyWriter
 * in that order, and keeps the new bytes only when an adapter replaced a method visitor or a field
 * was added. Any throwable during instrumentation is logged, and the class stays as loaded.
 */
package com.eg.agent;

import com.eg.agent.adapter.HttpCallAdviceAdapter;
import com.eg.agent.adapter.InjectMethodAdapter;
import com.eg.agent.adapter.MethodMarkingClassVisitor;
import com.eg.agent.visitor.AxisSynapseVisitor;
import com.eg.agent.visitor.BaseClassVisitor;
import com.eg.agent.visitor.ExecutorVisitor;
import com.eg.agent.visitor.JmsServletVisitor;
import com.eg.agent.visitor.MessageListenerVisitor;
import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.ClassWriter;
import com.eg.org.objectweb.asm.FieldVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.runtime.Log;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Picks the visitor for each class as it is loaded: JDK threads and executors, async servlet
 * contexts, message listeners, HTTP clients, web-service clients and endpoints, HTTP servlets and
 * JSP pages, and for every other class the visitor that finds filters, responses, JMS, RabbitMQ,
 * Runnables and POJO or hooked methods. A class that nothing changes, or that fails, is left as it
 * was.
 */
public final class AgentTransformer implements ClassFileTransformer {
    // JDK classes that the agent instruments; when already loaded at start they are retransformed
    public static final List<String> JDK_CLASSES = Arrays.asList("java.lang.Thread", "java.util.concurrent.FutureTask",
            "java.util.concurrent.Executors$RunnableAdapter", "java.util.concurrent.ThreadPoolExecutor",
            "java.util.concurrent.ScheduledThreadPoolExecutor", "sun.net.www.protocol.http.HttpURLConnection");

    /**
     * These are internal names with '/' separators, compared exactly against className, whereas
     * JDK_CLASSES holds dotted names, hence the replace in transform.
     */
    private static final List<String> HTTP_CLIENTS = Arrays.asList("sun/net/www/protocol/http/HttpURLConnection",
            "org/apache/http/impl/client/CloseableHttpClient", "org/apache/commons/httpclient/HttpClient");
    private static final List<String> WEB_SERVICE_CLIENTS = Arrays.asList("org/apache/axis/client/Call",
            "org/apache/cxf/endpoint/ClientImpl", "org/apache/cxf/interceptor/ServiceInvokerInterceptor");
    private static final List<String> SYNAPSE_CLASSES = Arrays.asList("org/apache/synapse/core/axis2/SynapseMessageReceiver",
            "org/apache/synapse/core/axis2/Axis2SynapseEnvironment", "org/apache/synapse/core/axis2/Axis2Sender");

    /**
     * Set for the length of one transform on this thread, so a nested transform call on the same
     * thread, such as one for a class loaded while this one is being read, passes its class
     * through untouched.
     */
    private final ThreadLocal<Boolean> transforming = new ThreadLocal<Boolean>();
    /**
     * Gives each class that reaches visitor selection its own id, handed to the visitors as their
     * flags; incrementAndGet makes the first id 1.
     */
    private final AtomicInteger instrumentIds = new AtomicInteger();

    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        // Null names or bytes cannot be parsed, and classes under com/eg/ are skipped so the
        // agent's own code gets no advice.
        if (className == null || bytes == null || className.startsWith("com/eg/") || transforming.get() != null) {
            return null;
        }
        // JDK classes are left alone but for the named ones: the transformer's own work would
        // otherwise need a JDK class while it is being loaded
        if ((loader == null || className.startsWith("java/") || className.startsWith("jdk/") || className.startsWith("sun/"))
                && !JDK_CLASSES.contains(className.replace('/', '.'))) {
            return null;
        }
        // Marked before any ASM work starts; the finally block clears it even when instrumentation
        // throws, so later classes on this thread are not skipped.
        transforming.set(Boolean.TRUE);
        try {
            return instrument(loader, className, bytes);
        } catch (Throwable t) {
            Log.agent.warn("Unable to instrument {} : {}", className, t.toString());
            // Returning null tells the JVM to keep the original bytes, so a failure in any visitor
            // leaves the class as it was.
            return null;
        } finally {
            transforming.remove();
        }
    }

    private byte[] instrument(ClassLoader loader, final String className, byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        // Interfaces are returned unchanged before any class files are read for the hierarchy.
        if ((reader.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
            return null;
        }
        HierarchyWriter hierarchy = new HierarchyWriter(reader, loader);
        Recorder writer = new Recorder(hierarchy);
        // The list starts at the direct super class, not at className itself; for a class
        // extending HttpServlet it holds javax/servlet/http/HttpServlet,
        // javax/servlet/GenericServlet and java/lang/Object when those class files can be read.
        List<String> supers = hierarchy.superClasses(reader.getSuperName());
        ArrayList<String> interfaces = hierarchy.interfaces(reader);
        int instrumentId = instrumentIds.incrementAndGet();

        ClassVisitor visitor;
        BaseClassVisitor configured = null;
        // Branches are tried in order and the first match wins: exact JDK names, then AsyncContext
        // and listener interfaces, then name lists, then servlet super classes or JSP names, then
        // the general visitor. For example, an application subclass of ThreadPoolExecutor matches
        // none of the exact names, so it falls through to the general branch.
        if (className.equals("java/lang/Thread")) {
            // The number given to ExecutorVisitor tells it which class it rewrites: 0 Thread, 1
            // FutureTask, 2 RunnableAdapter, 4 either pool executor, 5 an AsyncContext
            // implementation.
            configured = new ExecutorVisitor(0);
        } else if (className.equals("java/util/concurrent/FutureTask")) {
            configured = new ExecutorVisitor(1);
        } else if (className.equals("java/util/concurrent/Executors$RunnableAdapter")) {
            configured = new ExecutorVisitor(2);
        } else if (className.equals("java/util/concurrent/ThreadPoolExecutor") || className.equals("java/util/concurrent/ScheduledThreadPoolExecutor")) {
            configured = new ExecutorVisitor(4);
        } else if (interfaces.contains("javax/servlet/AsyncContext") || interfaces.contains("jakarta/servlet/AsyncContext")) {
            configured = new ExecutorVisitor(5);
        } else if (interfaces.contains("javax/jms/MessageListener") || interfaces.contains("jakarta/jms/MessageListener")
                || interfaces.contains("com/rabbitmq/client/Consumer")) {
            configured = new MessageListenerVisitor();
        } else if (HTTP_CLIENTS.contains(className)) {
            // HTTP client classes skip the shared setup below: each method that wrapMethods
            // accepts gets an HttpCallAdviceAdapter directly, and no exclusion rules are
            // consulted.
            visitor = wrapMethods(writer, (access, mv, name, desc) -> new HttpCallAdviceAdapter(access, mv, name, desc, className, 0));
            return finish(reader, writer, visitor);
        } else if (WEB_SERVICE_CLIENTS.contains(className) || supers.contains("javax/xml/soap/SOAPConnection")) {
            // The SOAPConnection check walks super classes, so any subclass of it, not only the
            // named client classes, gets the web-service visitor with kind 0.
            configured = new AxisSynapseVisitor(0);
        } else if (SYNAPSE_CLASSES.contains(className)) {
            configured = new AxisSynapseVisitor(1);
        } else if (className.equals("org/apache/axis2/receivers/AbstractMessageReceiver")) {
            configured = new AxisSynapseVisitor(2);
        } else if (supers.contains("javax/servlet/http/HttpServlet") || supers.contains("jakarta/servlet/http/HttpServlet")
                || className.startsWith("org/apache/jsp/")) {
            // JSP is chosen for generated pages under org/apache/jsp/ and HTTPSERVLET for servlet
            // subclasses. wrapMethods calls the marker first and wraps whatever method visitor it
            // returns, so InjectMethodAdapter's output passes through the marker's visitor on its
            // way to the writer.
            String target = className.startsWith("org/apache/jsp/") ? "JSP" : "HTTPSERVLET";
            visitor = wrapMethods(new MethodMarkingClassVisitor(writer, ExclusionRules.getMethodExclusions(), target),
                    (access, mv, name, desc) -> new InjectMethodAdapter(access, mv, name, desc, className, 0, false));
            return finish(reader, writer, visitor);
        } else if (loader != null && !ExclusionRules.isExcluded(className)) {
            visitor = new JmsServletVisitor(writer, className, interfaces, interfaces, ExclusionRules.getMethodExclusions(), false, loader, instrumentId);
            return finish(reader, writer, visitor);
        } else {
            return null;
        }
        // configured is non-null here, since every branch that leaves it null has already
        // returned. Unlike the general branch, which skips excluded classes, these visitors are
        // given the package exclusion as a flag.
        configured.setClassVisitor(writer);
        configured.setClassName(className);
        configured.setFlags(instrumentId);
        configured.setClassLoader(loader);
        configured.setMethodExclusions(ExclusionRules.getMethodExclusions());
        configured.setExcluded(ExclusionRules.isExcluded(className));
        configured.setInterfaces(interfaces);
        return finish(reader, writer, configured);
    }

    // an adapter around one method's visitor
    private interface MethodWrapper {
        MethodVisitor wrap(int access, MethodVisitor mv, String name, String desc);
    }

    // hands each method with code of its own (not a constructor or initializer) to the wrapper
    private static ClassVisitor wrapMethods(ClassVisitor next, final MethodWrapper wrapper) {
        // The visitor forwards every member unchanged and only wraps method visitors.
        return new ClassVisitor(Opcodes.ASM9, next) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                // A null visitor means a later visitor dropped the method. Abstract, native and
                // static methods, and <init> or <clinit>, pass through unwrapped; a static helper
                // in a servlet, for instance, keeps its original code.
                if (mv == null || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) != 0 || name.startsWith("<")) {
                    return mv;
                }
                return wrapper.wrap(access, mv, name, desc);
            }
        };
    }

    // the new bytes, or null when no method got an adapter
    private byte[] finish(ClassReader reader, Recorder writer, ClassVisitor visitor) {
        // EXPAND_FRAMES is needed by AdviceAdapter, whose local-variable remapping works only on
        // expanded frames; HierarchyWriter then recomputes frames or maxima as its constructor
        // chose.
        reader.accept(new ChangeTracker(visitor, writer), ClassReader.EXPAND_FRAMES);
        // The bytes come from the HierarchyWriter at the end of the chain; if the visitors only
        // passed members through, null lets the JVM keep the original definition.
        return writer.changed ? writer.hierarchy.toByteArray() : null;
    }

    /**
     * Sits in front of the visitor chain and notes whether any method visitor of the chain differs
     * from the writer's own, that is whether an adapter was added, or whether the chain added a
     * field (the JMS token fields).
     */
    private static final class ChangeTracker extends ClassVisitor {
        private final Recorder writer;
        /**
         * Counts fields as they enter the chain; a larger count at the writer by visitEnd means
         * the chain added fields.
         */
        private int fields = 0;

        ChangeTracker(ClassVisitor visitor, Recorder writer) {
            super(Opcodes.ASM9, visitor);
            this.writer = writer;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            // Comparing the writer's method count before and after the call shows whether the
            // method reached the writer at all; a dropped method leaves the count unchanged and
            // records nothing.
            int before = writer.methods;
            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
            // Worked case: the count goes from 3 to 4 and the chain returns an adapter instead of
            // the writer's own visitor, so changed is set. Any wrapper returned in place of
            // lastMethod counts as a change.
            if (writer.methods > before && mv != writer.lastMethod) {
                writer.changed = true;
            }
            return mv;
        }

        @Override
        public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
            fields++;
            return super.visitField(access, name, desc, signature, value);
        }

        @Override
        public void visitEnd() {
            // The rest of the chain finishes first, so fields it adds in its own visitEnd are
            // already in Recorder's count when the totals are compared.
            super.visitEnd();
            if (writer.fields != fields) {
                writer.changed = true;
            }
        }
    }

    // the end of the visitor chain: counts the writer's method visitors and fields, and keeps the last method visitor
    private static final class Recorder extends ClassVisitor {
        final HierarchyWriter hierarchy;
        int methods = 0;
        int fields = 0;
        MethodVisitor lastMethod;
        /**
         * Only ChangeTracker sets this; finish reads it after accept returns.
         */
        boolean changed = false;

        Recorder(HierarchyWriter hierarchy) {
            super(Opcodes.ASM9, hierarchy);
            this.hierarchy = hierarchy;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            // Counts every method that reaches the writer, including ones the chain adds.
            methods++;
            // Kept so ChangeTracker can tell whether the chain returned this visitor unchanged or
            // a wrapper around it.
            lastMethod = super.visitMethod(access, name, desc, signature, exceptions);
            return lastMethod;
        }

        @Override
        public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
            fields++;
            return super.visitField(access, name, desc, signature, value);
        }
    }

    /**
     * Computes frames without loading classes: super classes and interfaces are read from the
     * class files that the class loader (or the system) serves.
     */
    private static final class HierarchyWriter extends ClassWriter {
        private final ClassLoader loader;

        // class files before Java 6 (major version 50) have no frames, and may hold JSR/RET subroutines
        HierarchyWriter(ClassReader reader, ClassLoader loader) {
            // Bytes 6 and 7 of a class file are the major version, after the 4-byte magic and the
            // 2-byte minor version. At major 52, COMPUTE_FRAMES rebuilds stack map frames and
            // calls getCommonSuperClass; at 49, only max stack and locals are recomputed. Passing
            // the reader lets the writer start from the original constant pool.
            super(reader, reader.readShort(6) >= Opcodes.V1_6 ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS);
            this.loader = loader;
        }

        /**
         * Looks a type up as a class file resource by its internal name, so
         * javax/servlet/GenericServlet is read from javax/servlet/GenericServlet.class without
         * being loaded. A missing resource or any failure gives null, which callers treat as the
         * end of a chain.
         */
        private ClassReader read(String type) {
            InputStream in = null;
            try {
                String resource = type + ".class";
                in = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
                return in == null ? null : new ClassReader(in);
            } catch (Exception e) {
                return null;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                }
            }
        }

        // the type and its super classes, up to java/lang/Object
        List<String> superClasses(String type) {
            List<String> supers = new ArrayList<String>();
            // The contains check stops a cycle. The walk ends at java/lang/Object, whose super
            // name is null, or at a class file that cannot be read; that class's name is still
            // included.
            while (type != null && !supers.contains(type)) {
                supers.add(type);
                ClassReader reader = read(type);
                type = reader == null ? null : reader.getSuperName();
            }
            return supers;
        }

        // every interface the class implements, directly, through its super classes or by extension
        ArrayList<String> interfaces(ClassReader start) {
            ArrayList<String> found = new ArrayList<String>();
            // Starts from the class's own direct interfaces and adds those of each super class;
            // the loop below then follows interface inheritance breadth first.
            List<String> pending = new ArrayList<String>(Arrays.asList(start.getInterfaces()));
            for (String type : superClasses(start.getSuperName())) {
                ClassReader reader = read(type);
                if (reader != null) {
                    pending.addAll(Arrays.asList(reader.getInterfaces()));
                }
            }
            // found doubles as the visited set, so an interface reached by two paths is read only
            // once; if A and C both extend B, B is read a single time.
            while (!pending.isEmpty()) {
                String type = pending.remove(0);
                if (!found.contains(type)) {
                    found.add(type);
                    ClassReader reader = read(type);
                    if (reader != null) {
                        pending.addAll(Arrays.asList(reader.getInterfaces()));
                    }
                }
            }
            return found;
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            // Both types are read from class files rather than loaded, so computing frames here
            // triggers no class loading.
            ClassReader first = read(type1);
            ClassReader second = read(type2);
            // Interfaces, and types whose class files cannot be read, fall back to
            // java/lang/Object.
            if (first == null || second == null || (first.getAccess() & Opcodes.ACC_INTERFACE) != 0
                    || (second.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                return "java/lang/Object";
            }
            // The first entry of type2's chain, walking upward, that also appears in type1's chain
            // is the nearest shared ancestor. For java/lang/Integer and java/lang/Long, both
            // chains contain java/lang/Number, which is returned before java/lang/Object.
            List<String> supers = superClasses(type1);
            for (String type : superClasses(type2)) {
                if (supers.contains(type)) {
                    return type;
                }
            }
            return "java/lang/Object";
        }
    }
}
