// Stands in for the app's HTTP servers: the server side of the "authcode" cipher that
// rc.letshow.common.utils.Utils.authCrypto uses for the password, the verify code (keyed with the
// verify code itself) and the device id (keyed with "android-device").
package stub.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

final class AuthCode {
    private static final int SALT = 4;

    private AuthCode() {
    }

    /** The plain text, or null when the data is malformed, the check fails or the time has passed. */
    static String decode(String data, String key) {
        if (data == null || key == null || data.length() < SALT) {
            return null;
        }
        String b64 = data.substring(SALT).trim().replace(' ', '+').replace('-', '+').replace('_', '/');
        while (b64.length() % 4 != 0) {
            b64 += "=";
        }
        byte[] input;
        try {
            input = Base64.getDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            return null;
        }
        byte[] out = crypt(input, key, data.substring(0, SALT));
        if (out.length < 26) {
            return null;
        }
        String head = new String(out, 0, 26, StandardCharsets.ISO_8859_1);
        String text = new String(out, 26, out.length - 26, StandardCharsets.UTF_8);
        long time;
        try {
            time = Long.parseLong(head.substring(0, 10));
        } catch (NumberFormatException e) {
            return null;
        }
        String keyb = md5(md5(key).substring(16, 32));
        boolean inTime = time == 0 || time > System.currentTimeMillis() / 1000;
        return inTime && head.substring(10, 26).equals(md5(text + keyb).substring(0, 16)) ? text : null;
    }

    /** The app's side (no expiry), for tests that build requests as the app does. */
    static String encode(String text, String key) {
        String salt = md5(String.valueOf(System.nanoTime())).substring(32 - SALT);
        String keyb = md5(md5(key).substring(16, 32));
        byte[] head = ("0000000000" + md5(text + keyb).substring(0, 16)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        byte[] input = new byte[head.length + body.length];
        System.arraycopy(head, 0, input, 0, head.length);
        System.arraycopy(body, 0, input, head.length, body.length);
        return salt + Base64.getEncoder().withoutPadding().encodeToString(crypt(input, key, salt));
    }

    /** RC4 keyed with md5(md5(key)[0..16]) + md5(that + salt). */
    private static byte[] crypt(byte[] input, String key, String salt) {
        String keya = md5(md5(key).substring(0, 16));
        byte[] cryptKey = (keya + md5(keya + salt)).getBytes(StandardCharsets.ISO_8859_1);
        int[] box = new int[256];
        for (int i = 0; i < 256; i++) {
            box[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + box[i] + (cryptKey[i % cryptKey.length] & 0xff)) % 256;
            int t = box[i]; box[i] = box[j]; box[j] = t;
        }
        byte[] out = new byte[input.length];
        for (int i = 0, a = 0, j = 0; i < input.length; i++) {
            a = (a + 1) % 256;
            j = (j + box[a]) % 256;
            int t = box[a]; box[a] = box[j]; box[j] = t;
            out[i] = (byte) (input[i] ^ box[(box[a] + box[j]) % 256]);
        }
        return out;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
