// Stands in for the app's HTTP servers: one API request as the app sends it. The parameter string
// "cmd=X&k=v…" travels Base64-encoded (URL-safe or standard alphabet, padding optional) as
// "param", either in the query or as a POST form field; the values inside are not URL-encoded.
package stub.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class Request {
    final String host;
    final String path;
    /** Query fields, URL-decoded. */
    final Map<String, String> query;
    /** POST form fields, URL-decoded. */
    final Map<String, String> form;
    /** The decoded parameter string, and its fields. */
    final String decoded;
    final Map<String, String> params = new LinkedHashMap<String, String>();

    Request(String host, String path, String rawQuery, String body) {
        this.host = host;
        this.path = path;
        this.query = fields(rawQuery);
        this.form = fields(body);
        String p = form.get("param");
        if (p == null || p.trim().isEmpty()) {
            p = query.get("param");
        }
        this.decoded = p == null || p.trim().isEmpty() ? null : base64(p);
        if (decoded != null) {
            String lastKey = null;
            for (String pair : decoded.split("&", -1)) {
                int eq = pair.indexOf('=');
                String key = eq > 0 ? pair.substring(0, eq) : null;
                if (key == null || !key.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                    // A value holding '&' (log text, nicks): the piece belongs to the previous value.
                    if (lastKey != null) {
                        params.put(lastKey, params.get(lastKey) + "&" + pair);
                    }
                    continue;
                }
                if (!params.containsKey(key)) {
                    params.put(key, pair.substring(eq + 1));
                }
                lastKey = key;
            }
        }
    }

    String cmd() {
        return str("cmd");
    }

    /** The field, or "" when it is absent. */
    String str(String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    boolean has(String key) {
        String v = params.get(key);
        return v != null && !v.isEmpty() && !v.equals("null");
    }

    long lng(String key, long def) {
        try {
            return Long.parseLong(str(key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A field the app URL-encoded before adding it (search words, the device id). */
    String urlDecoded(String key) {
        try {
            return URLDecoder.decode(str(key), "UTF-8");
        } catch (Exception e) {
            return str(key);
        }
    }

    /** For the log: the fields, with secrets left out. */
    String describe() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            String k = e.getKey();
            String v = e.getValue();
            if (k.equals("token") || k.equals("password") || k.equals("verifyCode") || k.equals("fbToken")) {
                v = "***";
            } else if (v.length() > 60) {
                v = v.substring(0, 60) + "…";
            }
            sb.append(sb.length() == 0 ? "" : " ").append(k).append('=').append(v);
        }
        return sb.toString();
    }

    /** Base64 in either alphabet, with or without padding; a '+' that form decoding made a space counts as '+'. */
    static String base64(String s) {
        String t = s.trim().replace(' ', '+').replace('-', '+').replace('_', '/').replaceAll("[\\r\\n=]", "");
        while (t.length() % 4 != 0) {
            t += "=";
        }
        try {
            return new String(Base64.getDecoder().decode(t), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** "a=b&c=d" with %XX decoded. A '+' is kept as '+', so an unescaped Base64 value survives. */
    static Map<String, String> fields(String s) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null) {
            return m;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(percentDecode(k), percentDecode(v));
        }
        return m;
    }

    private static String percentDecode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static JSONObject result(int code) {
        JSONObject o = new JSONObject();
        put(o, "result", code);
        return o;
    }

    static JSONObject ok(Object data) {
        JSONObject o = result(0);
        put(o, "data", data);
        return o;
    }

    /** JSONObject.put without the checked exception; returns the object. */
    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }
}
