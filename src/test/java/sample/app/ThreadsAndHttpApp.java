/*
 * Runs two requests through TracedFilter while a CalleeServer answers HTTP calls, printing POOL,
 * SCHEDULED, THREAD, HTTP and CALLEE_GUIDS lines to standard output. The first request only makes
 * the single-thread pool create its thread. The second submits to that pool and to the scheduler,
 * starts and joins a plain thread, and calls the callee twice, once with an eG-GUID header set.
 * Both executors are shut down in finally, since their non-daemon threads would otherwise keep the
 * JVM running.
 */
package sample.app;

import com.eg.agent.CalleeServer;
import com.eg.agent.ServletFakes;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import sample.web.SampleResponse;
import sample.web.TracedFilter;

// An application whose request hands work to an executor and to a thread and calls another URL.
public class ThreadsAndHttpApp {
    public static void main(String[] args) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(1);
        ScheduledExecutorService timer = Executors.newScheduledThreadPool(1);
        try (CalleeServer callee = new CalleeServer()) {
            // Executors create pool threads on first submit, so this makes the pool's one thread
            // exist before the /app/order request hands it work.
            new TracedFilter().doFilter(ServletFakes.request("/app/warmup", Map.of()), new SampleResponse(ServletFakes.response()), (request, response) -> {
                try {
                    // get blocks until the task ends; the FilterChain lambda may throw only
                    // IOException and ServletException, so checked exceptions are wrapped.
                    pool.submit(() -> "started the pool's thread").get();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            new TracedFilter().doFilter(ServletFakes.request("/app/order", Map.of()), new SampleResponse(ServletFakes.response()), (request, response) -> {
                try {
                    System.out.println("POOL " + pool.submit(() -> "task done").get());
                    System.out.println("SCHEDULED " + timer.schedule(() -> "task done", 10, TimeUnit.MILLISECONDS).get());
                    Thread worker = new Thread(() -> System.out.println("THREAD work done"));
                    worker.start();
                    // join makes the THREAD line print before the HTTP line.
                    worker.join();
                    HttpURLConnection connection = (HttpURLConnection) new URL(callee.url("/ok/200")).openConnection();
                    System.out.println("HTTP " + connection.getResponseCode());
                    // a header value that is not a GUID of a transaction, e.g. copied from a request
                    HttpURLConnection plain = (HttpURLConnection) new URL(callee.url("/ok/200")).openConnection();
                    plain.setRequestProperty("eG-GUID", "upstream");
                    // Reading the response code is what sends this request; the code itself is not
                    // used.
                    plain.getResponseCode();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // Printed inside the try, before the callee is closed and after both requests have
            // reached it.
            System.out.println("CALLEE_GUIDS " + callee.guids);
        } finally {
            pool.shutdown();
            timer.shutdown();
        }
    }
}
