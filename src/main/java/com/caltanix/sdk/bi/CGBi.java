package com.caltanix.sdk.bi;

import android.util.Log;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.typecollection.BiSingleEventName;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Reports BI events. The BI server can't be had here, so each event is written as one JSON line
 * to the log under {@link #TAG}.
 */
public class CGBi {
    public static final String TAG = "CGBi";
    private static final CGBi INSTANCE = new CGBi();

    private CGBi() {
    }

    public static CGBi getInstance() {
        return INSTANCE;
    }

    /**
     * Writes {"event", "properties", "game_id", "user_id", "time"} as one line.
     */
    public void sdkSingleEventReport(BiSingleEventName eventName, HashMap<String, Object> properties) {
        JSONObject event = new JSONObject();
        try {
            event.put("event", eventName.name())
                    .put("properties", new JSONObject(properties))
                    .put("game_id", ContextConstantUtils.getGameId())
                    .put("user_id", ContextConstantUtils.getUserId())
                    .put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            // put only throws for non-finite numbers; none are put here.
        }
        Log.i(TAG, event.toString());
    }
}
