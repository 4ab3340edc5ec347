/*
 * Recovery strategy that raises the timeout stored on the interceptor for the job's request type,
 * one level at a time through TIMEOUT_LEVELS.
 */
package com.garvabex.networksdk.internal.strategy;

import com.garvabex.networksdk.internal.engine.TimeoutProxy;
import com.garvabex.networksdk.internal.job.HttpJobBase;

public class TimeoutResetStrategy extends Strategy {

    private static final int[] TIMEOUT_LEVELS = new int[]{10000, 15000, 25000};

    @Override
    public boolean fit(HttpJobBase job) {
        // Fits while the current timeout is below the top level of 25000.
        return TimeoutProxy.getTimeoutInterceptor(job.requestType).getTimeoutMs() < TIMEOUT_LEVELS[TIMEOUT_LEVELS.length - 1];
    }

    @Override
    public boolean apply(HttpJobBase job) {
        int connectTimeout = TimeoutProxy.getTimeoutInterceptor(job.requestType).getTimeoutMs();
        // Picks the first level above the current value: 12000 becomes 15000, and 25000 or more
        // returns false. On success jobState is set to 1.
        for (int i = 0; i < TIMEOUT_LEVELS.length; i++) {
            if (connectTimeout < TIMEOUT_LEVELS[i]) {
                job.jobState = 1;
                TimeoutProxy.getTimeoutInterceptor(job.requestType).setTimeoutMs(TIMEOUT_LEVELS[i]);
                return true;
            }
        }
        return false;
    }

    @Override
    public String name() {
        return "TimeoutResetStrategy";
    }
}
