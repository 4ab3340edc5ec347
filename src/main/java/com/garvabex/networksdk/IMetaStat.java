/*
 * Declares a sink that NTLog feeds with a level and a line, and that NetworkTool feeds with each
 * response's duration plus url and code labels.
 */
package com.garvabex.networksdk;

import java.util.HashMap;

/**
 * Receives the network SDK's log lines and the figures of each connection.
 */
public interface IMetaStat {
    void tlog(String level, String log);

    void trackConn(HashMap<String, Double> values, HashMap<String, String> labels);
}
