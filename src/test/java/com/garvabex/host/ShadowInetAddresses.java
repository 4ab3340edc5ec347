/*
 * Replaces Robolectric's InetAddresses.isNumericAddress with a pattern test.
 */
package com.garvabex.host;

import android.net.InetAddresses;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's InetAddresses takes every name for a numeric address (its libcore has no real
 * inet_pton), which makes the OSS SDK refuse every https endpoint. This tells numbers from names
 * as a device does. Registered in robolectric.properties.
 */
@Implements(InetAddresses.class)
public class ShadowInetAddresses {

    @Implementation
    protected static boolean isNumericAddress(String address) {
        return address.matches("\\d{1,3}(\\.\\d{1,3}){3}") || address.matches("\\[?[0-9a-fA-F:.]*:[0-9a-fA-F:.]*]?");
    }
}
