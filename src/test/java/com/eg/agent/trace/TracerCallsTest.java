/*
 * Checks that each call into RootTracer written by AgentTransformer names a method RootTracer
 * really declares. The bytes of each listed class are read through the system class loader and
 * transformed. The result is then scanned with ASM for method instructions whose owner is
 * RootTracer. Each call is collected as name plus descriptor, and the same key is built from
 * reflection for RootTracer's declared methods, so the two sets compare directly.
 */
package com.eg.agent.trace;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.AgentTransformer;
import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

/**
 * Every call into RootTracer that the transformer writes into a class names a RootTracer method
 * with that exact name and descriptor (a missing one fails only when the instrumented code runs).
 */
class TracerCallsTest {
    /**
     * Internal names with slashes, used both as the transform argument and, with .class added, as
     * the resource path. JDK classes sit beside the sample web classes.
     */
    static final String[] CLASSES = {"java/lang/Thread", "java/util/concurrent/FutureTask", "java/util/concurrent/Executors$RunnableAdapter",
            "java/util/concurrent/ThreadPoolExecutor", "java/util/concurrent/ScheduledThreadPoolExecutor",
            "sun/net/www/protocol/http/HttpURLConnection", "org/apache/http/impl/client/CloseableHttpClient",
            "org/apache/commons/httpclient/HttpClient", "sample/web/TracedFilter", "sample/web/SampleResponse"};

    @Test
    void everyEmittedTracerCallExists() throws Exception {
        Set<String> declared = new HashSet<>();
        for (Method method : RootTracer.class.getDeclaredMethods()) {
            declared.add(method.getName() + Type.getMethodDescriptor(method));
        }
        Set<String> emitted = new TreeSet<>();
        AgentTransformer transformer = new AgentTransformer();
        for (String name : CLASSES) {
            byte[] original;
            try (InputStream in = ClassLoader.getSystemResourceAsStream(name + ".class")) {
                original = in.readAllBytes();
            }
            // JDK classes get a null loader, the value that stands for the bootstrap loader; the
            // others get the test's loader.
            ClassLoader loader = name.startsWith("java/") || name.startsWith("sun/") ? null : getClass().getClassLoader();
            byte[] transformed = transformer.transform(loader, name, null, null, original);
            // A null result would mean the class was not instrumented, so each listed class must
            // be changed by the transformer.
            assertNotNull(transformed, name);
            new ClassReader(transformed).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitMethodInsn(int opcode, String owner, String called, String calledDesc, boolean itf) {
                            if (owner.equals("com/eg/agent/trace/RootTracer")) {
                                // A sorted set, so the failure message lists the calls in order.
                                emitted.add(called + calledDesc);
                            }
                        }
                    };
                }
            }, 0);
        }
        // Requires more than 20 distinct calls, so the membership loop cannot pass with a
        // transformer that emits few or no calls.
        assertTrue(emitted.size() > 20, emitted.toString());
        for (String call : emitted) {
            assertTrue(declared.contains(call), call);
        }
    }
}
