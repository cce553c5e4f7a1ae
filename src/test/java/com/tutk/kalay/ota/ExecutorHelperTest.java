/*
 * Checks that ExecutorHelper builds a new pool on the next submit once its package-visible
 * executor has been shut down, so both tasks run and the executor field changes.
 */
package com.tutk.kalay.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ExecutorHelperTest {

    @Test
    public void recreatesItsPoolAfterShutdown() throws Exception {
        ExecutorHelper helper = new ExecutorHelper(1, 2, 1000L);
        int[] runs = {0};
        helper.submit(() -> runs[0]++).get(2, TimeUnit.SECONDS);
        ThreadPoolExecutor first = helper.executor;
        // awaitTermination makes sure the first pool has fully terminated, not just begun shutting
        // down, before the second submit.
        first.shutdown();
        first.awaitTermination(2, TimeUnit.SECONDS);

        helper.submit(() -> runs[0]++).get(2, TimeUnit.SECONDS);

        assertEquals(2, runs[0]);
        assertNotSame(first, helper.executor);
    }
}
