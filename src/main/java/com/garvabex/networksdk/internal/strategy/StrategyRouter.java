/*
 * Singleton that handles a failed HTTP job by looking up recovery strategies for its error code.
 * dealError tries them in their listed order, adds the name of each strategy whose fit accepts the
 * job to the job's track, and stops at the first strategy whose apply succeeds.
 */
package com.garvabex.networksdk.internal.strategy;

import com.garvabex.networksdk.NetworkTool;
import com.garvabex.networksdk.internal.job.HttpJobBase;
import com.garvabex.networksdk.internal.track.NTLog;

import java.util.HashMap;

public class StrategyRouter {

    /**
     * Holder-class idiom: the instance is built on the first call to getInstance, and the JVM
     * makes class initialization thread-safe.
     */
    private static class StrategyRouterInstance {
        private static final StrategyRouter instance = new StrategyRouter();
    }

    private StrategyRouter() {
    }

    public static StrategyRouter getInstance() {
        return StrategyRouterInstance.instance;
    }

    // 策略与错误码绑定
    private HashMap<Integer, String[]> strategyMap = new HashMap<Integer, String[]>() {
        {
            put(NetworkTool.ERROR_CONNECT, new String[]{"SwitchIpStrategy"});
            put(NetworkTool.ERROR_TIMEOUT, new String[]{"SwitchIpStrategy"});
        }
    };

    public boolean dealError(HttpJobBase job) {
        boolean ret = false;
        // An error code not in the map returns false without creating any strategy.
        if (!strategyMap.containsKey(job.errorCode)) return ret;
        String[] strategies = strategyMap.get(job.errorCode);
        for (String sname : strategies) {
            Strategy strategy = createStrategy(sname);
            NTLog.i(job.tag, "deal Error,try " + strategy);
            if (strategy != null && strategy.fit(job)) {
                NTLog.i(job.tag, "deal Error,apply " + strategy);
                // The name is recorded once fit passes, even if apply then fails.
                job.mTrack.strategies.add(strategy.name());
                if (strategy.apply(job)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    private Strategy createStrategy(String name) {
        Strategy strategy = null;
        // An unknown name returns null, and the null check in dealError skips it.
        switch (name) {
            case "SwitchIpStrategy":
                strategy = new SwitchIpStrategy();
                break;
            case "TimeoutResetStrategy":
                strategy = new TimeoutResetStrategy();
                break;
        }
        return strategy;
    }
}
