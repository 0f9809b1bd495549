/*
 * Runs each privacy-server call off the main thread and brings its outcome back to it. request
 * reads the server address and makes a main-thread Handler on the calling thread, then submits the
 * work to the Cpu pool. There post does the blocking HTTP exchange, and the parsed outcome is
 * posted back through the Handler.
 */
package com.caltanix.sdk.compliancesuite.minorprivacy;

import android.os.Handler;
import android.os.Looper;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.ThreadPool.ThreadPoolUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * The minor-privacy module's client for the privacy server. The params are POSTed form-encoded to
 * the server's address, read at request time from the normal key-values under KEY_SERVER_URL.
 * The server answers {"code":0,"msg":...,"data":{...}}: code 0 hands data to onSuccess, any other
 * code becomes an error with that code and message. A network or parse failure is an error with
 * code 0. The listener is called on the main thread.
 */
public class CGMinorprivacyRequestHelper {
    private static final String TAG = "CGMinorprivacyRequest";
    /**
     * Normal key-value (ContextConstantUtils.getNormalKV) holding the privacy server's base URL.
     */
    public static final String KEY_SERVER_URL = "minorprivacy_server_url";
    /**
     * Used as both the connect and the read timeout, so a stalled server fails after up to 15 s
     * per phase, as a code-0 error.
     */
    private static final int TIMEOUT_MS = 15000;

    public interface OnRequestListener {
        void onSuccess(JSONObject json);

        void onError(CGError err);
    }

    public static void request(final Map<String, String> params, final OnRequestListener listener) {
        // Read once per request. If the key is missing, String.valueOf gives "null", which new URL
        // rejects, so the listener gets a code-0 error.
        final Object server = ContextConstantUtils.getNormalKV(KEY_SERVER_URL);
        // Built here so the callback lands on the main thread whichever thread called request.
        final Handler main = new Handler(Looper.getMainLooper());
        ThreadPoolUtils.getPoolProxy(ThreadPoolUtils.PoolType.Cpu).submit(new Runnable() {
            @Override
            public void run() {
                JSONObject data = null;
                CGError error = null;
                try {
                    JSONObject answer = new JSONObject(post(String.valueOf(server), params));
                    // getInt throws when code is missing or not a number, and the catch turns that
                    // into a code-0 error.
                    int code = answer.getInt("code");
                    if (code == 0) {
                        // optJSONObject gives null when data is absent or not an object, so
                        // onSuccess can receive null.
                        data = answer.optJSONObject("data");
                    } else {
                        error = new CGError(code, answer.optString("msg"));
                    }
                } catch (Exception e) {
                    LogUtil.terminal(LogUtil.LogType.e, e, TAG, "request " + params.get("method") + " failed");
                    // Failure is marked by a non-null error, not by its code, because network and
                    // parse errors also carry 0.
                    error = new CGError(0, String.valueOf(e));
                }
                // Copied into final locals so the inner Runnable can capture them.
                final JSONObject result = data;
                final CGError failure = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a null listener the request is still sent, but its outcome is
                        // dropped.
                        if (listener == null) {
                            return;
                        }
                        if (failure == null) {
                            listener.onSuccess(result);
                        } else {
                            listener.onError(failure);
                        }
                    }
                });
            }
        });
    }

    private static String post(String server, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Null values are left out of the body entirely, not sent as empty fields.
            if (e.getValue() == null) {
                continue;
            }
            if (body.length() > 0) {
                body.append('&');
            }
            // Example: {method=get, name=a b} becomes method=get&name=a+b. Pairs follow the map's
            // iteration order.
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(server).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // HttpURLConnection throws here for HTTP error statuses such as 404 or 500, so those
            // bodies are never parsed and become code-0 errors.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buf.write(chunk, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server declares.
            return buf.toString("UTF-8");
        } finally {
            // Releases the connection whether the exchange succeeded or threw.
            conn.disconnect();
        }
    }
}
