/*
 * String helpers: an emptiness test, stack-trace text, MD5 hex digests and the authCrypto cipher
 * built on them. authCrypto derives all of its key material through md5hash, which chains md5 and
 * hex. A fresh 4-character salt makes each encoding of the same data differ, and decoding reads
 * that salt back from the front of its input.
 */
package rc.letshow.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    public static boolean isEmptyStr(String s) {
        return s == null || s.length() == 0;
    }

    /** The throwable's stack trace as text. */
    public static String getError(Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /** MD5 of the UTF-8 bytes, as 32 lower-case hex digits. */
    public static String md5hash(String s) {
        return hex(md5(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this is not expected; it is
            // rethrown unchecked so callers need no checked exception.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask maps a negative byte into 0..255 so each byte gives exactly two digits,
            // e.g. -1 gives "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The "authcode" stream cipher: RC4 over a key derived from md5(key) and a 4-character random
     * salt, with a 10-digit expiry time and a 16-character check in front of the data; the result
     * is salt + Base64 without padding. Decoding gives "" when the check fails or the time has
     * passed. expiry is in seconds, 0 for none.
     */
    public static String authCrypto(String data, boolean encode, String key, int expiry) {
        final int saltLength = 4;
        String k = md5hash(key);
        // keya feeds the RC4 key and keyb the integrity check; each is the MD5 of one 16-character
        // half of md5(key).
        String keya = md5hash(k.substring(0, 16));
        String keyb = md5hash(k.substring(16, 32));
        String salt;
        if (encode) {
            // The salt is the last 4 hex digits of an MD5 of the nanosecond clock.
            salt = md5hash(String.valueOf(System.nanoTime())).substring(32 - saltLength);
        } else {
            if (data == null || data.length() < saltLength) {
                return "";
            }
            salt = data.substring(0, saltLength);
        }
        // The RC4 key is 64 hex characters, keya followed by md5(keya + salt), so a different salt
        // gives a different keystream for the same key.
        byte[] cryptKey = (keya + md5hash(keya + salt)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] input;
        long now = System.currentTimeMillis() / 1000;
        if (encode) {
            // The 26-character header is a 10-digit absolute expiry in Unix seconds (0 for none)
            // plus 16 hex digits of md5(data + keyb); e.g. expiry 3600 at now 1000000000 gives
            // "1000003600".
            String head = String.format("%010d", expiry > 0 ? expiry + now : 0)
                    + md5hash(data + keyb).substring(0, 16);
            byte[] h = head.getBytes(StandardCharsets.ISO_8859_1);
            byte[] d = data.getBytes(StandardCharsets.UTF_8);
            input = new byte[h.length + d.length];
            System.arraycopy(h, 0, input, 0, h.length);
            System.arraycopy(d, 0, input, h.length, d.length);
        } else {
            String b64 = data.substring(saltLength);
            // Encoding strips the '=' padding, so it is restored to a multiple of 4 before Base64
            // decoding.
            while (b64.length() % 4 != 0) {
                b64 += "=";
            }
            try {
                input = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                return "";
            }
        }
        int[] box = new int[256];
        for (int i = 0; i < 256; i++) {
            box[i] = i;
        }
        // RC4 key scheduling: box becomes a permutation of 0..255 mixed by the bytes of cryptKey.
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + box[i] + (cryptKey[i % cryptKey.length] & 0xff)) % 256;
            int t = box[i]; box[i] = box[j]; box[j] = t;
        }
        byte[] out = new byte[input.length];
        // RC4 keystream: each byte is XORed with the next keystream byte, so the same loop both
        // encrypts and decrypts.
        for (int i = 0, a = 0, j = 0; i < input.length; i++) {
            a = (a + 1) % 256;
            j = (j + box[a]) % 256;
            int t = box[a]; box[a] = box[j]; box[j] = t;
            out[i] = (byte) (input[i] ^ box[(box[a] + box[j]) % 256]);
        }
        if (encode) {
            return salt + android.util.Base64.encodeToString(out, android.util.Base64.NO_WRAP).replace("=", "");
        }
        // Output shorter than the 26-byte header cannot hold a valid message.
        if (out.length < 26) {
            return "";
        }
        String head = new String(out, 0, 26, StandardCharsets.ISO_8859_1);
        String text = new String(out, 26, out.length - 26, StandardCharsets.UTF_8);
        long time;
        try {
            time = Long.parseLong(head.substring(0, 10));
        } catch (NumberFormatException e) {
            return "";
        }
        // The text is accepted only when there is no expiry or the expiry is still in the future,
        // and the stored check equals one recomputed from the decrypted text.
        if ((time == 0 || time - now > 0) && head.substring(10, 26).equals(md5hash(text + keyb).substring(0, 16))) {
            return text;
        }
        return "";
    }
}
