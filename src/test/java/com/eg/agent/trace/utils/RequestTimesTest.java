/*
 * Checks that TraceUtils.formatShortDate and TraceUtils.formatUtcDate give the same text as
 * locally built SimpleDateFormat instances when eight pool threads call them at the same moment,
 * each 2000 times with a date of its own. The expected string for each thread is built on the test
 * thread before the task is submitted. Because of that, the comparison does not depend on any
 * formatter the utility may share between threads.
 */
package com.eg.agent.trace.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.jupiter.api.Test;

/**
 * The request time and UTC time that each request's details carry, formatted on many request
 * threads at once.
 */
class RequestTimesTest {
    @Test
    void requestThreadsFormatTheirOwnTimesAtOnce() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(8);
        List<Future<?>> work = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            // Each thread's date is 90061000 ms further on than the previous one. Any mixing of
            // state between threads therefore shows up as a string that differs from the expected
            // one.
            Date date = new Date(1700000000000L + t * 90061000L);
            // This pattern uses a 12-hour clock with an AM/PM marker in the default time zone.
            // Locale.US fixes the marker's text, while the UTC format below uses a 24-hour clock.
            SimpleDateFormat shortFormat = new SimpleDateFormat("dd/MM/yy hh:mm:ss a", Locale.US);
            SimpleDateFormat utcFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String expected = shortFormat.format(date) + " " + utcFormat.format(date);
            work.add(threads.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    assertEquals(expected, TraceUtils.formatShortDate(date) + " " + TraceUtils.formatUtcDate(date));
                }
                return null;
            }));
        }
        try {
            for (Future<?> each : work) {
                // get waits for each task and rethrows any assertion failure from it, wrapped in
                // an ExecutionException. The finally block shuts the pool down even when a task
                // has failed.
                each.get();
            }
        } finally {
            threads.shutdown();
        }
    }
}
