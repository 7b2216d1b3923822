/*
 * Holds the method-argument measures parsed from the settings and rewrites measured methods so
 * that their arguments reach the tracer on entry. reload builds a fresh list and swaps it into the
 * volatile field, so findMeasure and decorate see the whole old set or the whole new one. decorate
 * wraps a method visitor only when the method takes arguments and a measure names its class and
 * method.
 */
package com.eg.agent.ux;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;
import com.eg.runtime.ConfigUtil;
import com.eg.runtime.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Method-argument measures of custom.props: METHOD_ARGUMENT_MEASURES lists entries
 * id|class.method|type|URL pattern|numeric, for example 7|com.acme.Shop.checkout|1|/cart/*|true.
 * A measured method hands its arguments to the tracer when it starts.
 */
public final class VisitorDecorator {
    private static volatile List<MeasureDefinition> measures = new ArrayList<MeasureDefinition>();

    private VisitorDecorator() {
    }

    public static MethodVisitor decorate(int access, MethodVisitor mv, String name, String desc, String className) {
        // A method with no arguments, or one that no measure names, keeps its original visitor.
        if (mv == null || Type.getArgumentTypes(desc).length == 0 || findMeasure(className, name) == null) {
            return mv;
        }
        return new MeasureAdapter(access, mv, name, desc, className);
    }

    // the measure of a method, class given as internal name (with '/'), or null
    public static MeasureDefinition findMeasure(String className, String methodName) {
        for (MeasureDefinition measure : measures) {
            if (measure.isFor(className, methodName)) {
                return measure;
            }
        }
        return null;
    }

    // reads the measures again from the current settings
    public static void reload() {
        List<MeasureDefinition> measures = new ArrayList<MeasureDefinition>();
        for (String entry : ConfigUtil.getList("METHOD_ARGUMENT_MEASURES")) {
            String[] fields = entry.split("\\|");
            int dot = fields.length == 5 ? fields[1].lastIndexOf('.') : -1;
            if (dot > 0) {
                try {
                    measures.add(new MeasureDefinition(fields[0].trim(), fields[1].substring(0, dot).trim().replace('.', '/'),
                            fields[1].substring(dot + 1).trim(), Integer.parseInt(fields[2].trim()), fields[3].trim(),
                            Boolean.parseBoolean(fields[4].trim())));
                } catch (NumberFormatException e) {
                    // A non-integer type drops only that entry, while any numeric field other than
                    // true parses as false.
                    com.eg.runtime.Log.agent.warn("Ignoring the measure with an invalid type {}", entry);
                }
            }
        }
        VisitorDecorator.measures = measures;
    }

    // the URL without its query string and session id
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        int index = url.indexOf('?');
        String path = index >= 0 ? url.substring(0, index) : url;
        // For /cart;jsessionid=abc?x=1, the query cut leaves /cart;jsessionid=abc, and the session
        // cut then leaves /cart.
        index = path.indexOf(";jsessionid=");
        return index >= 0 ? path.substring(0, index) : path;
    }

    public static boolean matchesUrl(String url, String pattern) {
        return NetworkUtil.matches(url, pattern);
    }

    /**
     * Hands the method's arguments, its name and its class to RootTracer.methodArgumentMeasure when
     * the method starts.
     */
    private static final class MeasureAdapter extends AdviceAdapter {
        private final String methodName;
        private final String className;

        MeasureAdapter(int access, MethodVisitor mv, String name, String desc, String className) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.methodName = name;
            this.className = className;
        }

        @Override
        protected void onMethodEnter() {
            // Pushes an Object array of all arguments, with primitives boxed, then the two name
            // constants, in the parameter order of the static call's descriptor.
            loadArgArray();
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(className);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodArgumentMeasure",
                    "([Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V", false);
        }
    }
}
