// Stand-in for the SDK maker's minor-privacy server (it can't be had here), on the JDK's own HTTP
// server at a free loopback port. It takes the form-encoded POST that CGMinorprivacyRequestHelper
// sends and answers {"code":0,"msg":...,"data":{...}}, or a non-zero code and a message.
// Rule: for method=reporting_age the age tag ("age") is kept per game_id and fpid; tag 1 is a
// minor (adult_status 0, consent_status 0: no guardian consent yet), tag 2 or above an adult
// (adult_status 1, consent_status 1); age_phase is the tag itself.
// method=send_accredit_email accepts a well-formed guardian_email only for a player it holds as
// a minor without consent.
// Use: String url = server.start(); put url under CGMinorprivacyRequestHelper.KEY_SERVER_URL in
// the SDK's normal key-values; server.stop() when done.
package com.caltanix.sdk.compliancesuite.minorprivacy;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrivacyServerStandIn {
    public static final int ERR_UNKNOWN_METHOD = 40000;
    public static final int ERR_INVALID_AGE = 40001;
    public static final int ERR_INVALID_EMAIL = 40002;
    public static final int ERR_EMAIL_NOT_ALLOWED = 40003;

    private final Map<String, Integer> ageTags = new ConcurrentHashMap<>();
    private HttpServer server;

    /**
     * Starts on a free loopback port and returns the base URL, e.g. "http://127.0.0.1:41234".
     */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = answer(readForm(exchange.getRequestBody())).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(Map<String, String> p) {
        String player = p.get("game_id") + "/" + p.get("fpid");
        String method = p.get("method");
        JsonObject data = new JsonObject();
        if ("reporting_age".equals(method)) {
            int tag = parseInt(p.get("age"));
            if (tag < 1) {
                return error(ERR_INVALID_AGE, "invalid age");
            }
            ageTags.put(player, tag);
            data.addProperty("adult_status", tag >= 2 ? 1 : 0);
            data.addProperty("age_phase", tag);
            data.addProperty("consent_status", tag >= 2 ? 1 : 0);
        } else if ("send_accredit_email".equals(method)) {
            String email = p.get("guardian_email");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return error(ERR_INVALID_EMAIL, "invalid guardian email");
            }
            Integer tag = ageTags.get(player);
            if (tag == null || tag != 1) {
                return error(ERR_EMAIL_NOT_ALLOWED, "player is not a minor without consent");
            }
            data.addProperty("guardian_email", email);
        } else {
            return error(ERR_UNKNOWN_METHOD, "unknown method " + method);
        }
        JsonObject answer = error(0, "success");
        answer.add("data", data);
        return answer;
    }

    private static JsonObject error(int code, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        return answer;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
