package io.agora.rtc2;

/**
 * Stand-in for Agora's client role options.
 */
public class ClientRoleOptions {
    public int audienceLatencyLevel;
}
