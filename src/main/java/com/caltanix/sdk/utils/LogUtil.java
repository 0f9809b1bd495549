package com.caltanix.sdk.utils;

import android.util.Log;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes SDK logs to android.util.Log. A log of type rum is also reported; the reporting server
 * can't be had here, so the report is its JSON written under {@link #RUM_TAG}.
 */
public class LogUtil {
    public static final String RUM_TAG = "CGRum";
    private static final Set<String> rumBlackList = ConcurrentHashMap.newKeySet();

    public enum LogType {
        d, e
    }

    /**
     * Logs from this tag are no longer reported (they are still written).
     */
    public static void setRumBlackListKey(String tag) {
        rumBlackList.add(tag);
    }

    public static void terminal(CGNormalReportLog log) {
        String message = log.message();
        switch (log.logLevel) {
            case e:
                Log.e(log.tag, message);
                break;
            case m:
                Log.i(log.tag, message);
                break;
            default:
                Log.d(log.tag, message);
        }
        if (log.logType == CGLog.LogType.rum && !rumBlackList.contains(log.tag)) {
            Log.i(RUM_TAG, log.toJson().toString());
        }
    }

    public static void terminal(LogType type, Throwable tr, String tag, String message) {
        if (type == LogType.e) {
            Log.e(tag, message, tr);
        } else {
            Log.d(tag, message, tr);
        }
    }

    /**
     * The prefix followed by the JSON object or array indented; text that is not JSON as is.
     */
    public static String getJsonFormate(String json, String prefix) {
        String text = json == null ? "" : json.trim();
        try {
            if (text.startsWith("{")) {
                text = new JSONObject(text).toString(4);
            } else if (text.startsWith("[")) {
                text = new JSONArray(text).toString(4);
            }
        } catch (JSONException e) {
            // Not JSON after all: kept as it was.
        }
        return prefix + text;
    }
}
