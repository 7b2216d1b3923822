/*
 * Checks what the agent records for application classes under different configurations. Each test
 * first calls configure, which writes a full property set into ConfigUtil's in-memory
 * configuration and then creates a fresh InstrumentingLoader for "sample.", so classes are
 * transformed under that configuration. Requests run through ServletFakes.traced. Their
 * TraceTransaction is read through its root MethodInfo, whose exit calls are the recorded calls
 * and whose properties hold values such as MATCH or MEASURE_VALUE. Sample objects are defined by
 * that loader, so the test reaches them through reflection (call) or through servlet interfaces
 * shared with the parent.
 */
package com.eg.agent.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.InstrumentingLoader;
import com.eg.agent.ServletFakes;
import com.eg.runtime.ConfigUtil;
import com.eg.runtime.MethodInfo;
import com.eg.runtime.TraceTransaction;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.AsyncContext;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;
import org.junit.jupiter.api.Test;

/**
 * POJO and hooked methods, method-argument measures, RUM injection, asynchronous requests and
 * transaction names, through application classes that the agent's transformer instruments.
 */
class ApplicationTracingTest {
    /**
     * The RUM snippet configured for every test; injected pages end with exactly this string.
     */
    private static final String SCRIPT = "<script src=\"/rum.js\"></script>";
    /**
     * Replaced on each configure call; objects created before that keep their older loader.
     */
    private InstrumentingLoader loader;

    // custom.props values of the test over those every test starts from; classes load after
    private void configure(String... keysAndValues) {
        // Key/value pairs in sequence; the defaults hide sample/hidden/ and exclude toString() by
        // name plus descriptor.
        String[] defaults = {"CONFIG_MODE", "NONE", "HOOK_METHODS", "", "METHOD_ARGUMENT_MEASURES", "", "EXCLUDED_PACKAGES", "sample/hidden/",
            "EXCLUDED_METHODS", "toString()Ljava/lang/String;", "RUM_AUTO_INJECT", "false", "RUM_INCLUDED_URLS", "", "RUM_EXCLUDED_URLS", "",
            "RUM_SCRIPT", SCRIPT, "KEY_TRANSACTION_PATTERNS", "", "KEY_TRANSACTION_NAMING", "false", "BT_AUTO_NAMING", "false", "BT_NAME_PARAMETERS", ""};
        HashMap<String, String> props = new HashMap<>();
        // Pairs are read two at a time; an odd-length array would run past its end.
        for (int i = 0; i < defaults.length; i += 2) {
            props.put(defaults[i], defaults[i + 1]);
        }
        // Test values are put after the defaults, so a repeated key takes the test's value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            props.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        ConfigUtil.updatePropsInMemory(props, false);
        // Instrumentation happens when a class is defined, so the new loader is what makes new
        // classes follow the new configuration.
        loader = new InstrumentingLoader("sample.");
    }

    // a request with the parameter plan=gold and session S-42, asynchronous when async is true
    private static HttpServletRequest request(String uri, boolean... async) {
        // Every HttpSession method answers "S-42", so the session id the agent reads is S-42.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[]{HttpSession.class},
                (self, method, args) -> "S-42");
        return new HttpServletRequestWrapper(ServletFakes.request(uri, Map.of())) {
            public Map<String, String[]> getParameterMap() {
                return Map.of("plan", new String[]{"gold"});
            }

            public HttpSession getSession(boolean create) {
                return session;
            }

            public boolean isAsyncStarted() {
                // The varargs flag defaults to synchronous when omitted.
                return async.length > 0 && async[0];
            }
        };
    }

    private TraceTransaction serve(HttpServletRequest request, Object response, ServletFakes.Work work) throws Exception {
        return ServletFakes.traced(loader, request, (ServletResponse) response, work);
    }

    private Object response() throws Exception {
        // SampleResponse wraps an empty response proxy and keeps what is written, which body
        // returns.
        return loader.create("sample.web.SampleResponse", ServletFakes.response());
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        // The first public method with that name and argument count is invoked; argument types are
        // not compared.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // Unwrapping lets a test catch the application's own exception type, such as
                    // IllegalStateException from fail.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    // the method names of the calls recorded inside a record
    private static List<Object> calls(MethodInfo record) {
        List<Object> names = new ArrayList<>();
        for (MethodInfo call : record.getExitCalls()) {
            // CLASS_METHOD holds the bare method name, e.g. "total", without class or descriptor.
            names.add(call.getProperties().get("CLASS_METHOD"));
        }
        return names;
    }

    private static Object get(TraceTransaction transaction, String key) {
        // Transaction-wide values are stored on the root method's properties.
        return transaction.getRootMethod().getProperties().get(key);
    }

    @Test
    void pojoMethodsAreRecordedWithDurationAndExceptionButNotExcludedOnes() throws Exception {
        // CONFIG_MODE ONE makes plain Cart methods record as POJO calls; the defaults still
        // exclude toString.
        configure("CONFIG_MODE", "ONE");
        Object cart = loader.create("sample.shop.Cart");
        TraceTransaction transaction = serve(request("/shop/cart"), response(), () -> {
            assertEquals(21, call(cart, "total", 3));
            // toString runs but is excluded by the default EXCLUDED_METHODS, so it never appears
            // among the calls.
            assertEquals("audit", cart.toString());
            try {
                call(cart, "fail");
            } catch (IllegalStateException expected) {
            }
        });
        MethodInfo root = transaction.getRootMethod();
        assertEquals(List.of("total", "fail"), calls(root));
        MethodInfo total = root.getExitCalls().get(0);
        assertEquals("POJO", total.getProperties().get("CALL_TYPE"));
        assertEquals("sample/shop/Cart", total.getProperties().get("CLASS"));
        assertTrue(total.getProperties().get("DURATION") instanceof Long);
        // price, called inside total, is nested under total's record rather than under the root.
        assertEquals(List.of("price"), calls(total));
        assertTrue(String.valueOf(root.getExitCalls().get(1).getProperties().get("EXCEPTION")).contains("empty cart"));
        // The root's string form lists properties as KEY=value joined by semicolons, the exception
        // as class and message.
        assertTrue(root.toString().contains("CLASS_METHOD=fail;EXCEPTION=java.lang.IllegalStateException: empty cart"));
    }

    @Test
    void hookedMethodCarriesItsHookDetails() throws Exception {
        // The hook entry names class.method and, after the colon, the hook label; CONFIG_MODE
        // stays NONE, so Cart.total is not recorded.
        configure("HOOK_METHODS", "sample.shop.Payment.charge:PAYMENT");
        Object payment = loader.create("sample.shop.Payment");
        Object cart = loader.create("sample.shop.Cart");
        TraceTransaction transaction = serve(request("/shop/pay"), response(), () -> {
            call(payment, "charge", "4111");
            call(cart, "total", 1);
        });
        assertEquals(List.of("charge"), calls(transaction.getRootMethod()));
        MethodInfo charge = transaction.getRootMethod().getExitCalls().get(0);
        assertEquals("HOOK", charge.getProperties().get("CALL_TYPE"));
        assertEquals("PAYMENT", charge.getProperties().get("HOOK"));
        // Nothing is recorded inside the hooked call.
        assertEquals(List.of(), calls(charge));
    }

    @Test
    void methodArgumentMeasuresAreSetOnceForMatchingUrls() throws Exception {
        // Two comma-separated entries with pipe-separated fields, both limited to URIs under
        // /shop/checkout; the first fills MEASURE_VALUE, the second SECONDARY_MEASURE_VALUE.
        configure("METHOD_ARGUMENT_MEASURES", "7|sample.shop.Cart.total|1|/shop/checkout*|true,8|sample.shop.Cart.plan|2|/shop/checkout*|false");
        Object cart = loader.create("sample.shop.Cart");
        ServletFakes.Work work = () -> {
            call(cart, "total", 3);
            call(cart, "plan", "gold");
            call(cart, "total", 5);
            call(cart, "plan", "silver");
        };
        TraceTransaction transaction = serve(request("/shop/checkout/confirm"), response(), work);
        // total ran with 3 and then 5, and plan with gold and then silver; only the first value of
        // each is kept.
        assertEquals("3", get(transaction, "MEASURE_VALUE"));
        assertEquals("gold", get(transaction, "SECONDARY_MEASURE_VALUE"));
        assertTrue(transaction.getRootMethod().toString().contains("MEASURE_VALUE=3;"));

        // /shop/cart does not match /shop/checkout*, so neither measure is set.
        transaction = serve(request("/shop/cart"), response(), work);
        assertNull(get(transaction, "MEASURE_VALUE"));
        assertNull(get(transaction, "SECONDARY_MEASURE_VALUE"));
    }

    private String page(String uri, HttpServlet servlet, String... contentType) throws Exception {
        Object response = response();
        if (contentType.length > 0) {
            call(response, "setContentType", contentType[0]);
        }
        // The servlet receives its own fresh request for the same URI inside the traced request,
        // as a dispatch would.
        serve(request(uri), response, () -> servlet.service(request(uri), (ServletResponse) response));
        return (String) call(response, "body");
    }

    @Test
    void rumScriptIsAddedOnceToTheHtmlPageOfTheFirstServlet() throws Exception {
        configure("RUM_AUTO_INJECT", "true");
        HttpServlet servlet = (HttpServlet) loader.create("sample.shop.PageServlet", (Object) null);
        // An inner servlet of null writes the page once and the script follows it.
        assertEquals("<html>page</html>" + SCRIPT, page("/shop/home", servlet));

        HttpServlet outer = (HttpServlet) loader.create("sample.shop.PageServlet", servlet);
        // The outer servlet writes its page and calls the inner one; the script is appended once,
        // after both pages.
        assertEquals("<html>page</html><html>page</html>" + SCRIPT, page("/shop/home", outer));
        // outside a transaction nothing is added
        Object response = response();
        servlet.service(request("/shop/home"), (ServletResponse) response);
        assertEquals("<html>page</html>", call(response, "body"));
    }

    @Test
    void rumUriPatternsPickThePages() throws Exception {
        // The included pattern wins over the excluded one for /shop/admin/open/ pages, while other
        // /shop/admin/ pages get nothing.
        configure("RUM_AUTO_INJECT", "true", "RUM_EXCLUDED_URLS", "/shop/admin/*", "RUM_INCLUDED_URLS", "/shop/admin/open/*");
        HttpServlet servlet = (HttpServlet) loader.create("sample.shop.PageServlet", (Object) null);
        assertEquals("<html>page</html>", page("/shop/admin/users", servlet));
        assertEquals("<html>page</html>" + SCRIPT, page("/shop/admin/open/help", servlet));
        assertEquals("<html>page</html>" + SCRIPT, page("/shop/home", servlet));
        // A JSON content type keeps the script out even for an eligible URI.
        assertEquals("<html>page</html>", page("/shop/home", servlet, "application/json"));
        // The servlet was loaded under the earlier configuration and is reused, so the injection
        // switch is read when a page is served, not when the class is loaded.
        configure("RUM_AUTO_INJECT", "false");
        assertEquals("<html>page</html>", page("/shop/home", servlet));
    }

    @Test
    void asyncDispatchContinuesTheTransactionAndCompleteFinishesIt() throws Exception {
        configure("CONFIG_MODE", "ONE", "BT_AUTO_NAMING", "true", "BT_NAME_PARAMETERS", "plan");
        Object cart = loader.create("sample.shop.Cart");
        HttpServletRequest request = request("/shop/checkout", true);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // The agent's "GUID … finished" lines are captured from System.err, which the finally
        // block restores.
        System.setErr(new PrintStream(log, true));
        try {
            TraceTransaction first = serve(request, response(), () -> call(cart, "total", 2));
            String finished = "GUID " + first.getGuid() + " finished";
            // An async request leaves its open transaction under the eG$asyncTx attribute instead
            // of finishing at filter exit.
            assertSame(first, request.getAttribute("eG$asyncTx"));
            assertFalse(log.toString().contains(finished));
            AsyncContext context = (AsyncContext) loader.create("sample.shop.SampleAsyncContext", request);
            context.dispatch("/shop/render");
            // split with limit -1 keeps a trailing empty piece, so pieces minus one counts the
            // occurrences, a match at the very end included.
            assertEquals(1, log.toString().split(finished, -1).length - 1);
            assertNull(request.getAttribute("eG$asyncTx"));

            HttpServletRequest dispatched = request("/shop/render");
            // Copying eG$auxContext onto the dispatched request is what lets it resume the first
            // transaction under the same GUID.
            dispatched.setAttribute("eG$auxContext", request.getAttribute("eG$auxContext"));
            TraceTransaction second = serve(dispatched, response(), () -> call(cart, "total", 1));
            assertEquals(first.getGuid(), second.getGuid());
            // Auto naming builds the name from the URI plus the configured parameter, so
            // /shop/checkout with plan=gold becomes /shop/checkout[plan=gold].
            assertEquals("/shop/checkout[plan=gold]", get(second, "MATCH"));
            assertEquals(Thread.currentThread().getName(), get(second, "Thread_GUID"));
            assertEquals(2, log.toString().split(finished, -1).length - 1);

            // complete, from a task that carries the transaction into another thread
            HttpServletRequest other = request("/shop/pay", true);
            AsyncContext otherContext = (AsyncContext) loader.create("sample.shop.SampleAsyncContext", other);
            Runnable[] task = new Runnable[1];
            // The Runnable returned by executorMethodBeginForRunnable carries this transaction, so
            // complete running on another thread finishes it.
            TraceTransaction third = serve(other, response(), () -> task[0] = RootTracer.executorMethodBeginForRunnable(otherContext::complete, "execute"));
            String thirdFinished = "GUID " + third.getGuid() + " finished";
            assertFalse(log.toString().contains(thirdFinished));
            Thread worker = new Thread(task[0]);
            worker.start();
            // The join is bounded at five seconds, so a hung worker fails the count below instead
            // of blocking the test.
            worker.join(5000);
            assertEquals(1, log.toString().split(thirdFinished, -1).length - 1);
        } finally {
            System.setErr(err);
        }
    }

    @Test
    void keyTransactionPatternsAndAutoNamingNameTheTransactionWithItsSession() throws Exception {
        // The key pattern maps /shop/checkout to the name Checkout; with key naming on, the plan
        // parameter is appended, giving Checkout[plan=gold].
        configure("KEY_TRANSACTION_PATTERNS", "Checkout:/shop/checkout", "KEY_TRANSACTION_NAMING", "true", "BT_NAME_PARAMETERS", "plan");
        TraceTransaction transaction = serve(request("/shop/checkout"), response(), () -> {
        });
        assertEquals("Checkout[plan=gold]", get(transaction, "MATCH"));
        assertEquals("TRUE", get(transaction, "KEY_TRANSACTION"));
        assertEquals("S-42", get(transaction, "SESSIONID"));

        // configure starts again from the defaults, so the key transaction pattern is gone here.
        configure("BT_AUTO_NAMING", "true", "BT_NAME_PARAMETERS", "plan");
        transaction = serve(request("/shop/cart/view"), response(), () -> {
        });
        assertEquals("/shop/cart/view[plan=gold]", get(transaction, "MATCH"));
    }
}
