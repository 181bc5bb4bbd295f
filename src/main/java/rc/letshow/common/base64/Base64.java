package rc.letshow.common.base64;

import java.nio.charset.StandardCharsets;

/**
 * String to String Base64 in the URL-safe alphabet without line breaks, so that results can be
 * used in URLs and file names.
 */
public class Base64 {
    private static final int FLAGS = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;

    public static String encode(String data) {
        return android.util.Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    /** Also reads the standard alphabet ('+' and '/'). */
    public static String decode(String data) {
        String s = data.trim().replace('+', '-').replace('/', '_');
        return new String(android.util.Base64.decode(s, FLAGS), StandardCharsets.UTF_8);
    }
}
