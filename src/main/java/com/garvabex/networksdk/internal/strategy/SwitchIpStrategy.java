/*
 * Resolves the job's host anew on every check and every apply, and picks the first address not yet
 * in triedAddresses. Apply stores it as the job's address and marks the job RETRY.
 */
package com.garvabex.networksdk.internal.strategy;

import com.garvabex.networksdk.internal.job.HttpJobBase;

import java.net.InetAddress;
import java.net.URI;

/**
 * Sends the job again to another address of its host, one it has not tried yet.
 */
public class SwitchIpStrategy extends Strategy {

    @Override
    public boolean fit(HttpJobBase job) {
        return nextAddress(job) != null;
    }

    @Override
    public boolean apply(HttpJobBase job) {
        InetAddress next = nextAddress(job);
        if (next == null) {
            return false;
        }
        job.address = next;
        job.jobState = HttpJobBase.RETRY;
        return true;
    }

    @Override
    public String name() {
        return "SwitchIpStrategy";
    }

    private static InetAddress nextAddress(HttpJobBase job) {
        try {
            // For a host with addresses A and B where A failed, B is returned; once both have been
            // tried, the result is null and fit returns false.
            for (InetAddress address : InetAddress.getAllByName(URI.create(job.url).getHost())) {
                if (!job.triedAddresses.contains(address)) {
                    return address;
                }
            }
        } catch (Exception ignore) {
        }
        // A malformed url or a host that cannot be resolved also ends here with null, so the
        // strategy does not fit.
        return null;
    }
}
