// Stand-in for the live-video media server: reads the FLV file that plays the part of a singer's live
// stream, as the tags the RTMP stand-in (RtmpServer) sends to the player.
package stub.server;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class FlvReader {
    static final int AUDIO = 8;
    static final int VIDEO = 9;
    static final int DATA = 18;

    /** One FLV tag: its type (8, 9 or 18), timestamp in ms and the tag body, which is an RTMP message payload as is. */
    static final class Tag {
        final int type;
        final int timestamp;
        final byte[] body;

        Tag(int type, int timestamp, byte[] body) {
            this.type = type;
            this.timestamp = timestamp;
            this.body = body;
        }

        /** The AVC sequence header (decoder configuration) or the AAC AudioSpecificConfig. */
        boolean isSequenceHeader() {
            if (body.length < 2) {
                return false;
            }
            if (type == VIDEO) {
                return (body[0] & 0x0f) == 7 && body[1] == 0;
            }
            if (type == AUDIO) {
                return ((body[0] & 0xff) >> 4) == 10 && body[1] == 0;
            }
            return false;
        }
    }

    private FlvReader() {
    }

    /** All tags of the file in file order. */
    static List<Tag> read(File file) throws IOException {
        List<Tag> tags = new ArrayList<Tag>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] signature = new byte[3];
            in.readFully(signature);
            if (signature[0] != 'F' || signature[1] != 'L' || signature[2] != 'V') {
                throw new IOException(file + " is not an FLV file");
            }
            in.readUnsignedByte();          // version
            in.readUnsignedByte();          // audio/video flags
            int headerSize = in.readInt();
            in.skipBytes(headerSize - 9);
            in.readInt();                   // PreviousTagSize0
            while (true) {
                int type = in.read();
                if (type < 0) {
                    break;
                }
                int size = readU24(in);
                int timestamp = readU24(in) | (in.readUnsignedByte() << 24);
                readU24(in);                // stream id, always 0
                byte[] body = new byte[size];
                in.readFully(body);
                in.readInt();               // PreviousTagSize
                type &= 0x1f;
                if (type == AUDIO || type == VIDEO || type == DATA) {
                    tags.add(new Tag(type, timestamp, body));
                }
            }
        }
        return tags;
    }

    private static int readU24(DataInputStream in) throws IOException {
        return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
    }
}
