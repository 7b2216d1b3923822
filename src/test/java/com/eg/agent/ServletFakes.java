/*
 * Builds servlet API objects as java.lang.reflect.Proxy instances, each driven by an Answer lambda
 * keyed on the method name. traced runs work inside the sample filter, loaded through an
 * InstrumentingLoader, and captures the transaction current within the filter chain. proxy turns a
 * null answer into false or 0 for boolean and int return types, so the container calls the agent
 * makes do not fail on unboxing.
 */
package com.eg.agent;

import com.eg.runtime.TraceRegistry;
import com.eg.runtime.TraceTransaction;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests as a container hands them to a filter: URI, headers and attributes answer, every other
 * method gives its type's empty value.
 */
public final class ServletFakes {
    private ServletFakes() {
    }

    /**
     * One context is shared by every request and filter config built here; it reports servlet
     * major version 4 and a server info string, and null for everything else.
     */
    static final ServletContext context = proxy(ServletContext.class, (method, args) -> {
        switch (method) {
            case "getMajorVersion": return 4;
            case "getServerInfo": return "SampleServer/1.0";
            default: return null;
        }
    });

    public static FilterConfig filterConfig() {
        return proxy(FilterConfig.class, (method, args) -> "getServletContext".equals(method) ? context : null);
    }

    public static HttpServletRequest request(String uri, Map<String, String> headers) {
        // Each request owns its attribute map, so values set on it persist for later getAttribute
        // calls on the same request, and other requests never see them.
        Map<String, Object> attributes = new HashMap<>();
        return proxy(HttpServletRequest.class, (method, args) -> {
            switch (method) {
                case "getRequestURI": return uri;
                case "getContextPath": return "/shop";
                case "getMethod": return "GET";
                case "getRemoteAddr": return "10.0.0.7";
                case "getServletContext": return context;
                // Header lookup is an exact key match on the given map, so it is case-sensitive.
                case "getHeader": return headers.get(args[0]);
                case "getHeaderNames": return Collections.enumeration(headers.keySet());
                case "getAttribute": return attributes.get(args[0]);
                case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                case "removeAttribute": attributes.remove(args[0]); return null;
                case "getParameterMap": return Collections.emptyMap();
                default: return null;
            }
        });
    }

    public interface Work {
        void run() throws Throwable;
    }

    // the transaction of a request that the sample filter, as the agent instruments it, serves while the work runs
    public static TraceTransaction traced(InstrumentingLoader loader, HttpServletRequest request, ServletResponse response, Work work) throws Exception {
        // A one-element array lets the chain lambda hand back the transaction; it stays null if
        // the filter never calls the chain.
        TraceTransaction[] seen = new TraceTransaction[1];
        ((Filter) loader.create("sample.web.TracedFilter")).doFilter(request, response, (req, resp) -> {
            seen[0] = TraceRegistry.currentTransaction();
            try {
                work.run();
            } catch (Throwable e) {
                // Any throwable from the work, checked or not, leaves doFilter wrapped in a
                // ServletException, which is what callers of traced receive.
                throw new ServletException(e);
            }
        });
        return seen[0];
    }

    public static TraceTransaction traced(InstrumentingLoader loader, Work work) throws Exception {
        // The default request is a GET for /shop/order with no headers.
        return traced(loader, request("/shop/order", Map.of()), response(), work);
    }

    public static HttpServletResponse response() {
        return proxy(HttpServletResponse.class, (method, args) -> null);
    }

    /**
     * Receives the method name and the raw argument array, which is null for methods without
     * parameters.
     */
    interface Answer {
        Object answer(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Answer answer) {
        // The proxy is defined in the interface's own loader, so it implements the same servlet
        // interface the instrumented classes see through their parent.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            Object value = answer.answer(method.getName(), args);
            if (value == null && method.getReturnType() == boolean.class) {
                return false;
            }
            if (value == null && method.getReturnType() == int.class) {
                return 0;
            }
            return value;
        });
    }
}
