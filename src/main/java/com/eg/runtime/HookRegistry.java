package com.eg.runtime;

import java.util.ArrayList;

/**
 * Methods hooked in custom.props: HOOK_METHODS lists entries class.method:details, for example
 * com.acme.Shop.checkout:PAYMENT. A hooked method is traced with its details; any other method
 * has the details "POJO".
 */
public final class HookRegistry {
    private static final HookRegistry instance = new HookRegistry();

    private HookRegistry() {
    }

    public static HookRegistry getInstance() {
        return instance;
    }

    // names of the hooked methods of a class (internal name, with '/'), or null when none
    public ArrayList<String> getHookedMethods(String className) {
        ArrayList<String> methods = null;
        // HOOK_METHODS is parsed anew on every call, so a changed setting applies at once.
        for (String[] hook : hooks()) {
            if (hook[0].equals(className)) {
                if (methods == null) {
                    methods = new ArrayList<String>();
                }
                methods.add(hook[1]);
            }
        }
        return methods;
    }

    public String getHookDetails(String className, String methodName, String desc) {
        for (String[] hook : hooks()) {
            if (hook[0].equals(className) && hook[1].equals(methodName)) {
                // The first matching entry wins.
                return hook[2];
            }
        }
        return "POJO";
    }

    // {class, method, details} of each well-formed entry
    private static ArrayList<String[]> hooks() {
        ArrayList<String[]> hooks = new ArrayList<String[]>();
        for (String entry : ConfigUtil.getList("HOOK_METHODS")) {
            int colon = entry.indexOf(':');
            // Split at the first ':' and at the last '.' before it. Entries without either are
            // skipped. Example: com.acme.Shop.checkout:PAYMENT gives {com/acme/Shop, checkout,
            // PAYMENT}.
            String target = colon > 0 ? entry.substring(0, colon).trim() : entry;
            int dot = target.lastIndexOf('.');
            if (colon > 0 && dot > 0) {
                hooks.add(new String[]{target.substring(0, dot).replace('.', '/'), target.substring(dot + 1), entry.substring(colon + 1).trim()});
            }
        }
        return hooks;
    }
}
