package rc.letshow.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import rc.letshow.AppApplication;
import rc.letshow.common.base64.Base64;
import rc.letshow.ui.R;

/**
 * Builds the API's parameter strings: "cmd=X&k=v", not URL-encoded, since the whole string is
 * Base64-encoded before it is sent.
 */
public class HttpUtil {

    public static String addParam(String query, String key, String value) {
        String pair = key + "=" + value;
        if (query == null || query.length() == 0) {
            return pair;
        }
        return query + "&" + pair;
    }

    public static String base64Encode(String s) {
        return Base64.encode(s);
    }

    /** POSTs param as the form field "param" and returns the reply body. */
    public static String readContentFromPost(String url, String param) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(("param=" + URLEncoder.encode(param, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            out.close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /** The tip shown for an API result code that the caller has no message of its own for. */
    public static String getErrorByCode(int code) {
        return AppApplication.getContext().getString(R.string.request_error) + " (" + code + ")";
    }
}
