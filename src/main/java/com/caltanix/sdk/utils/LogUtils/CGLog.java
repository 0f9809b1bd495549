package com.caltanix.sdk.utils.LogUtils;

/**
 * Kinds and levels of the SDK's report logs.
 */
public class CGLog {
    /**
     * rum: the log is also reported (see LogUtil.terminal).
     */
    public enum LogType {
        rum
    }

    /**
     * d: debug, e: error, m: a metric or milestone, written at info level.
     */
    public enum LogLevel {
        d, e, m
    }
}
