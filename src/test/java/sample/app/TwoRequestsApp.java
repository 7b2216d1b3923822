/*
 * Waits up to 20 s (200 × 100 ms) for data collection to be ready, serves /app/first and
 * /app/second through TracedFilter with an empty chain, then waits up to 10 s for the OffloadQueue
 * to drain plus one more second. Each wait simply ends on time without an error, so SERVED is
 * printed even if the agent never became ready or the queue never emptied.
 */
package sample.app;

import com.eg.agent.ServletFakes;
import com.eg.runtime.BtmSettings;
import com.eg.runtime.OffloadQueue;
import java.util.Map;
import sample.web.SampleResponse;
import sample.web.TracedFilter;

// An application that serves two requests once the agent collects data, and waits until they are sent.
public class TwoRequestsApp {
    public static void main(String[] args) throws Exception {
        for (int i = 0; i < 200 && !BtmSettings.isDataCollectionReady(); i++) {
            Thread.sleep(100);
        }
        for (String uri : new String[]{"/app/first", "/app/second"}) {
            new TracedFilter().doFilter(ServletFakes.request(uri, Map.of()), new SampleResponse(ServletFakes.response()), (request, response) -> {
            });
        }
        for (int i = 0; i < 100 && OffloadQueue.getInstance().size() > 0; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        System.out.println("SERVED");
    }
}
