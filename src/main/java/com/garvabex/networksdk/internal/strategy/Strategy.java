/*
 * Defines a recovery step as a check and an action on a failed job. toString returns the name, so
 * logged lists of strategies read by name.
 */
package com.garvabex.networksdk.internal.strategy;

import com.garvabex.networksdk.internal.job.HttpJobBase;

/**
 * A way to recover a failed job: fit says whether it can help, apply prepares the job for another
 * try.
 */
public abstract class Strategy {
    public abstract boolean fit(HttpJobBase job);

    public abstract boolean apply(HttpJobBase job);

    public abstract String name();

    @Override
    public String toString() {
        return name();
    }
}
