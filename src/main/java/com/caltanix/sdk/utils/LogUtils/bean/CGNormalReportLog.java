/*
 * Immutable log record filled through the nested Builder. Tag and module are fixed when the
 * Builder is created, every other field is optional, and build copies them into final fields.
 * LogUtil.terminal prints message() and, for rum logs, also reports toJson(). Both read the same
 * fields, but message skips unset ones.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.utils.LogUtils.CGLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One SDK log line with its report fields, made by {@link Builder}.
 */
public class CGNormalReportLog {
    public static final String ADVERTISING_MODULE = "Advertising";
    public static final String COMPLIANCESUITE_MODULE = "ComplianceSuite";
    public static final String SOCIAL_MODULE = "Social";

    public final String tag;
    public final String module;
    /**
     * Null for a log that is only written, not reported.
     */
    public final CGLog.LogType logType;
    /**
     * Never null unless Builder.logLevel(null) is called; toJson calls name() on it and would
     * throw.
     */
    public final CGLog.LogLevel logLevel;
    public final String eTag;
    public final String logs;
    public final String methodName;
    /**
     * 0 means no code: message omits it, while toJson still writes error_code 0.
     */
    public final int errorCode;
    public final String currentState;

    private CGNormalReportLog(Builder b) {
        tag = b.tag;
        module = b.module;
        logType = b.logType;
        logLevel = b.logLevel;
        eTag = b.eTag;
        logs = b.logs;
        methodName = b.methodName;
        errorCode = b.errorCode;
        currentState = b.currentState;
    }

    /**
     * The line written to the log: the set fields in brackets, then the message.
     */
    public String message() {
        // Example: module Advertising, method loadAd, no eTag or state, code 3 and logs "x" give
        // "[Advertising][loadAd][code:3] x".
        StringBuilder sb = new StringBuilder("[").append(module).append(']');
        if (methodName != null) {
            sb.append('[').append(methodName).append(']');
        }
        if (eTag != null) {
            sb.append('[').append(eTag).append(']');
        }
        if (currentState != null) {
            sb.append("[state:").append(currentState).append(']');
        }
        if (errorCode != 0) {
            sb.append("[code:").append(errorCode).append(']');
        }
        // A null logs value is appended as the text "null".
        return sb.append(' ').append(logs).toString();
    }

    /**
     * All fields as one JSON object, as the log is reported.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Android's JSONObject.put removes the key for a null value, so an unset eTag, method
            // or current_state is omitted. time is taken when toJson runs, not when the log was
            // built.
            json.put("tag", tag).put("module", module).put("level", logLevel.name())
                    .put("e_tag", eTag).put("method", methodName).put("error_code", errorCode)
                    .put("current_state", currentState).put("logs", logs)
                    .put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            // put only throws for non-finite numbers; none are put here.
        }
        return json;
    }

    public static class Builder {
        private final String tag;
        private final String module;
        private CGLog.LogType logType;
        /**
         * With no logLevel call, LogUtil writes the log at debug.
         */
        private CGLog.LogLevel logLevel = CGLog.LogLevel.d;
        private String eTag;
        private String logs = "";
        private String methodName;
        private int errorCode;
        private String currentState;

        /**
         * Tag and module are required up front; every other setter returns this so calls can be
         * chained.
         */
        public Builder(String tag, String module) {
            this.tag = tag;
            this.module = module;
        }

        public Builder logType(CGLog.LogType logType) {
            this.logType = logType;
            return this;
        }

        public Builder logLevel(CGLog.LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder eTag(String eTag) {
            this.eTag = eTag;
            return this;
        }

        public Builder logs(String logs) {
            this.logs = logs;
            return this;
        }

        public Builder methodName(String methodName) {
            this.methodName = methodName;
            return this;
        }

        public Builder errorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder currentState(String currentState) {
            this.currentState = currentState;
            return this;
        }

        public CGNormalReportLog build() {
            // Each build makes a new record from the current values, so later setter calls on a
            // reused Builder don't change logs already built.
            return new CGNormalReportLog(this);
        }
    }
}
