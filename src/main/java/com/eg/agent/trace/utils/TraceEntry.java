/*
 * Builds, from a servlet context examined by reflection, the request attribute names for the error
 * status and error URI under the javax or jakarta prefix, and records whether the servlet major
 * version is 3 or more. create is the only way to build one. On any failure it keeps javax and
 * sets async to false.
 */
package com.eg.agent.trace.utils;

import java.lang.reflect.Method;

/**
 * What a web application's servlet context tells the tracer: the request attribute names of its
 * servlet namespace (javax or jakarta), and whether it can dispatch asynchronously (servlet 3 and
 * later).
 */
public final class TraceEntry {
    private final String statusAttribute;
    private final String errorPageAttribute;
    private final boolean asyncDispatchEnabled;

    private TraceEntry(String namespace, boolean asyncDispatchEnabled) {
        this.statusAttribute = namespace + ".servlet.error.status_code";
        this.errorPageAttribute = namespace + ".servlet.error.request_uri";
        this.asyncDispatchEnabled = asyncDispatchEnabled;
    }

    public static TraceEntry create(Object servletContext) {
        String namespace = "javax";
        boolean async = false;
        try {
            // Walks the class, its superclasses and every interface they extend, comparing by name
            // only. For example, a context implementing jakarta.servlet.ServletContext yields
            // jakarta.servlet.error.status_code.
            if (implementsType(servletContext.getClass(), "jakarta.servlet.ServletContext")) {
                namespace = "jakarta";
            }
            Method getMajorVersion = servletContext.getClass().getMethod("getMajorVersion");
            getMajorVersion.setAccessible(true);
            async = ((Integer) getMajorVersion.invoke(servletContext)) >= 3;
        } catch (Exception e) {
            com.eg.runtime.Log.agent.debug("Unable to read the servlet context {} : {}", servletContext, e.toString());
        }
        return new TraceEntry(namespace, async);
    }

    private static boolean implementsType(Class type, String name) {
        for (Class current = type; current != null; current = current.getSuperclass()) {
            if (current.getName().equals(name)) {
                return true;
            }
            for (Class iface : current.getInterfaces()) {
                if (implementsType(iface, name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getStatusAttribute() {
        return statusAttribute;
    }

    public String getErrorPageAttribute() {
        return errorPageAttribute;
    }

    public boolean isAsyncDispatchEnabled() {
        return asyncDispatchEnabled;
    }
}
