// Stand-in for the live-video media server: the AMF0 values of the RTMP commands that RtmpServer reads
// from the player (connect, createStream, play, deleteStream) and writes back (_result, onStatus).
package stub.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes a subset of AMF0: decode handles number, boolean, string, long string, object,
 * ECMA array, strict array, null and undefined.
 */
final class Amf0 {
    private Amf0() {
    }

    /** Values in order: numbers as Double, Boolean, String, Map (object or ECMA array), Object[] (strict array), null. */
    static List<Object> decodeAll(ByteBuffer in) {
        List<Object> values = new ArrayList<Object>();
        while (in.hasRemaining()) {
            values.add(decode(in));
        }
        return values;
    }

    static Object decode(ByteBuffer in) {
        int marker = in.get() & 0xff;
        // Other markers, such as reference, date or typed object, throw; undefined decodes as
        // null.
        switch (marker) {
            case 0:
                return in.getDouble();
            case 1:
                return in.get() != 0;
            case 2:
                return readString(in, in.getShort() & 0xffff);
            case 3:
                return readProperties(in);
            case 5:
            case 6:
                return null;
            case 8:
                in.getInt();                    // ECMA array count; the pairs end like an object's
                return readProperties(in);
            case 10: {
                Object[] array = new Object[in.getInt()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = decode(in);
                }
                return array;
            }
            case 12:
                return readString(in, in.getInt());
            default:
                throw new IllegalArgumentException("AMF0 marker " + marker + " not handled");
        }
    }

    static byte[] encode(Object... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object value : values) {
            write(value, out);
        }
        return out.toByteArray();
    }

    /**
     * Every Number goes out as a double; there is no strict-array or long-string form, so an
     * Object[] throws.
     */
    private static void write(Object value, ByteArrayOutputStream out) {
        if (value == null) {
            out.write(5);
        } else if (value instanceof Number) {
            out.write(0);
            long bits = Double.doubleToLongBits(((Number) value).doubleValue());
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) (bits >> shift));
            }
        } else if (value instanceof Boolean) {
            out.write(1);
            out.write(((Boolean) value) ? 1 : 0);
        } else if (value instanceof String) {
            out.write(2);
            writeKey((String) value, out);
        } else if (value instanceof Map) {
            out.write(3);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeKey(String.valueOf(entry.getKey()), out);
                write(entry.getValue(), out);
            }
            out.write(0);
            out.write(0);
            out.write(9);
        } else {
            throw new IllegalArgumentException("no AMF0 form for " + value.getClass().getName());
        }
    }

    private static void writeKey(String s, ByteArrayOutputStream out) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length >> 8);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static String readString(ByteBuffer in, int length) {
        byte[] bytes = new byte[length];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Map<String, Object> readProperties(ByteBuffer in) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        while (true) {
            String key = readString(in, in.getShort() & 0xffff);
            if (key.isEmpty() && in.get(in.position()) == 9) {
                in.get();
                return map;
            }
            map.put(key, decode(in));
        }
    }
}
