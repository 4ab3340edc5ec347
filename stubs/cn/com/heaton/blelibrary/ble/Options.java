package cn.com.heaton.blelibrary.ble;

import android.content.Context;

import cn.com.heaton.blelibrary.ble.model.BleFactory;

/**
 * Stand-in for the BLE library BleManager was written against (a fork that no registry serves):
 * its settings, and its start.
 */
public class Options {
    boolean logBleEnable;
    boolean throwBleException;
    String logTAG = "AndroidBLE";
    int logLevel;
    boolean autoConnect;
    boolean ignoreRepeat;
    /**
     * Never read here, so a failed connection is not retried; the library retries it this many
     * times.
     */
    int connectFailedRetryCount;
    long connectTimeout = 10000;
    long discoverServiceTimeout = 10000;
    long scanPeriod = 10000;
    /**
     * Never read here, so connect opens any number of devices; the library caps open connections
     * at this number.
     */
    int maxConnectNum = 7;
    BleFactory<?> factory;

    public Options setLogBleEnable(boolean enable) {
        logBleEnable = enable;
        return this;
    }

    public Options setThrowBleException(boolean enable) {
        throwBleException = enable;
        return this;
    }

    public Options setLogTAG(String tag) {
        logTAG = tag;
        return this;
    }

    public Options setLogLevel(int level) {
        logLevel = level;
        return this;
    }

    public Options setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
        return this;
    }

    public Options setIgnoreRepeat(boolean ignoreRepeat) {
        this.ignoreRepeat = ignoreRepeat;
        return this;
    }

    public Options setConnectFailedRetryCount(int count) {
        connectFailedRetryCount = count;
        return this;
    }

    public Options setConnectTimeout(long timeout) {
        connectTimeout = timeout;
        return this;
    }

    public Options setDiscoverServiceTimeout(long timeout) {
        discoverServiceTimeout = timeout;
        return this;
    }

    public Options setScanPeriod(long period) {
        scanPeriod = period;
        return this;
    }

    public Options setMaxConnectNum(int max) {
        maxConnectNum = max;
        return this;
    }

    public Options setFactory(BleFactory<?> factory) {
        this.factory = factory;
        return this;
    }

    public void create(Context context, Ble.InitCallback callback) {
        Ble.getInstance().init(context, callback);
    }
}
