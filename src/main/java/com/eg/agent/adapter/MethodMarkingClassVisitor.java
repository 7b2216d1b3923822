/*
 * Passes a class through unchanged and, for each method, decides from methodWhitelist and
 * targetType whether to record a "name#desc" key in markedMethods. At visitEnd it adds one private
 * static Boolean field per recorded key, named by NetworkUtil.toFieldName, before ending the
 * class. visit must run first, because it sets isInterface and className, which visitMethod reads.
 * Interfaces, native and abstract methods, constructors and static initializers are never marked.
 */
package com.eg.agent.adapter;

import com.eg.agent.matcher.ConfigurableVisitor;
import com.eg.agent.matcher.DescriptorMatcher;
import com.eg.agent.matcher.MethodMatcher;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.FieldVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.runtime.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class MethodMarkingClassVisitor extends ClassVisitor implements ConfigurableVisitor {

    private boolean isInterface;
    /**
     * Maps a method name to an ArrayList of descriptors. It may be null, in which case only
     * targetType decides.
     */
    private HashMap methodWhitelist;
    /**
     * Keys are "name#desc", so overloads get separate entries and a repeated key collapses into
     * one. The " @ " value is never read.
     */
    private HashMap markedMethods;
    private String className;
    private String targetType;

    public MethodMarkingClassVisitor(ClassVisitor cv, HashMap methodWhitelist, String targetType) {
        super(Opcodes.ASM9, cv);
        this.methodWhitelist = methodWhitelist;
        this.markedMethods = new HashMap();
        this.isInterface = false;
        this.targetType = targetType;
    }

    @Override
    public void visit(int version, int access, String name,
            String signature, String superName, String[] interfaces) {
        isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
        className = name;

        cv.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc,
            String signature, Object value) {
        try {
            return cv.visitField(access, name, desc, signature, value);
        } catch (VisitorException ex) {
            return null;
        }
    }

    @Override
    public MethodVisitor visitMethod(
            int access, String name, String desc, String signature, String[] exceptions) {

        // Methods of interfaces, and native or abstract methods, pass straight through, as do
        // <init> and <clinit> of concrete methods.
        if (!isInterface && ((access & Opcodes.ACC_NATIVE) == 0) && ((access & Opcodes.ACC_ABSTRACT) == 0)) {
            if ((name.equals("<init>") || name.equals("<clinit>"))) {
                return cv.visitMethod(access, name, desc, signature, exceptions);
            }
        } else {
            return cv.visitMethod(access, name, desc, signature, exceptions);
        }

        // A whitelisted name is never marked: a listed descriptor returns at once, and an unlisted
        // one skips the else-if chain and falls through unmarked.
        if (methodWhitelist != null && methodWhitelist.containsKey(name)) {
            ArrayList methodDesc = (ArrayList) methodWhitelist.get(name);
            if (methodDesc.contains(desc)) {
                return cv.visitMethod(access, name, desc, signature, exceptions);
            }
        } else if (targetType.equals("POJO")) {
            markedMethods.put(name + "#" + desc, " @ ");
        } else if (targetType.equals("JSP")) {
            // Under JSP, names that begin with an underscore stay unmarked, for example
            // _jspService.
            if (!name.startsWith("_")) {
                markedMethods.put(name + "#" + desc, " @ ");
            }
        } else if (targetType.equals("HTTPSERVLET")) {
            // Methods that MethodMatcher accepts with these two servlet descriptors stay unmarked,
            // as do destroy()V, init()V and init(ServletConfig)V. Every other method is marked.
            DescriptorMatcher dMatcher1 = new DescriptorMatcher("(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
            DescriptorMatcher dMatcher2 = new DescriptorMatcher("(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V");

            MethodMatcher mMatcher = new MethodMatcher(className, name, desc, dMatcher1, dMatcher2);
            if (mMatcher.matches()) {
            } else if (name.equals("destroy") && desc.equals("()V")) {
            } else if (name.equals("init") && (desc.equals("()V") || desc.equals("(Ljavax/servlet/ServletConfig;)V"))) {
            } else {
                markedMethods.put(name + "#" + desc, " @ ");
            }
        } else if (targetType.equals("STRUTS")) {
            // STRUTS and STRUTS2 apply the same rule: mark unless the class lies under
            // org/apache/jasper/.
            if (!className.startsWith("org/apache/jasper/")) {
                markedMethods.put(name + "#" + desc, " @ ");
            }
        } else if (targetType.equals("STRUTS2")) {
            if (!className.startsWith("org/apache/jasper/")) {
                markedMethods.put(name + "#" + desc, " @ ");
            }
        }
        return cv.visitMethod(access, name, desc, signature, exceptions);
    }

    @Override
    public void visitEnd() {

        try {
            if (markedMethods != null && markedMethods.size() > 0) {
                Set methodNames = markedMethods.keySet();
                for (Iterator it = methodNames.iterator(); it.hasNext();) {
                    // Splits the key back apart at '#', for example run#()V gives run and ()V.
                    StringTokenizer stoken = new StringTokenizer((String) it.next(), "#");

                    String name = stoken.nextToken();
                    String desc = stoken.nextToken();

                    // one private static Boolean marker field per marked method
                    String varName = NetworkUtil.toFieldName(name, desc);
                    // The fields come after all of the class's own members. They have no initial
                    // value, so each starts as null until something assigns it.
                    FieldVisitor fv = cv.visitField(Opcodes.ACC_PRIVATE + Opcodes.ACC_STATIC, varName, "Ljava/lang/Boolean;", null, null);
                    if (fv != null) {
                        fv.visitEnd();
                    }
                }
            }
            // Runs even when nothing was marked, so the class is always ended downstream.
            cv.visitEnd();
        } catch (VisitorException ex) {
        }
    }
}
