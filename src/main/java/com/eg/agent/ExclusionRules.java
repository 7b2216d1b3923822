package com.eg.agent;

import com.eg.runtime.ConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What custom.props keeps out of POJO and hook tracing: EXCLUDED_PACKAGES lists class name
 * prefixes (with '/' or '.'), EXCLUDED_METHODS lists methods as name+descriptor, for example
 * toString()Ljava/lang/String;.
 */
public final class ExclusionRules {
    private static volatile List<String> excludedPackages = new ArrayList<String>();
    private static volatile HashMap<String, ArrayList<String>> methodExclusions = new HashMap<String, ArrayList<String>>();

    private ExclusionRules() {
    }

    // reads both lists again from the current settings
    public static void reload() {
        List<String> packages = new ArrayList<String>();
        for (String prefix : ConfigUtil.getList("EXCLUDED_PACKAGES")) {
            packages.add(prefix.replace('.', '/'));
        }
        HashMap<String, ArrayList<String>> methods = new HashMap<String, ArrayList<String>>();
        for (String method : ConfigUtil.getList("EXCLUDED_METHODS")) {
            int index = method.indexOf('(');
            // An entry with no '(' or starting with '(' is dropped. For example,
            // toString()Ljava/lang/String; is stored as key toString with descriptor
            // ()Ljava/lang/String;.
            if (index > 0) {
                String name = method.substring(0, index);
                if (!methods.containsKey(name)) {
                    methods.put(name, new ArrayList<String>());
                }
                methods.get(name).add(method.substring(index));
            }
        }
        excludedPackages = packages;
        methodExclusions = methods;
    }

    public static boolean isExcluded(String className) {
        if (className == null) {
            // A null name counts as excluded.
            return true;
        }
        for (String prefix : excludedPackages) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    // method name -> descriptors that are not traced
    public static HashMap<String, ArrayList<String>> getMethodExclusions() {
        // Returns the map itself. reload replaces the map rather than editing it.
        return methodExclusions;
    }
}
