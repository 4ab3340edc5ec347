/*
 * Checks against StandInServer that a sniff whose first server cannot be reached fails, that an
 * immediate retry is refused with "sniff too often" until reset, and that afterwards im.example
 * resolves to 127.0.0.1.
 */
package com.alibaba.sdk.android.httpdns.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.httpdns.d.d;
import com.alibaba.sdk.android.httpdns.h.i;
import com.alibaba.sdk.android.httpdns.i.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SniffTest {

    private static String sniff(o sniffer, d config) throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        sniffer.a(config, new com.alibaba.sdk.android.httpdns.h.d("/httpdns/100000/sniff?host=im.example"), new i<f>() {
            @Override
            public void a(f result) {
                answer.complete(result.host + " " + String.join(",", result.ips));
            }

            @Override
            public void b(Throwable error) {
                answer.complete("failed " + error.getMessage());
            }
        });
        return answer.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void resolvesThroughTheServerAtMostEveryThirtySeconds() throws Exception {
        StandInServer.start();
        d config = new d("100000");
        q service = new q();
        // the first server is not reached: the service is marked down and the next server taken
        o sniffer = new o(new a_2("down.example", "httpdns.example"), service);
        assertTrue(sniff(sniffer, config).startsWith("failed"));
        assertFalse(service.a());
        assertEquals("failed sniff too often", sniff(sniffer, config));
        sniffer.reset();
        // After reset the retry is accepted and, through httpdns.example, returns one address.
        assertEquals("im.example 127.0.0.1", sniff(sniffer, config));
        assertTrue(service.a());
    }
}
