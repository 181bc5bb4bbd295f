// Stand-in for the live-video media server: an RTMP server on 127.0.0.1 (port 1935 by default) that
// answers the app's player (com.braderix.mira) the way an FMS-style server does, and plays each stream
// name from <mediaDir>/<name>.flv, paced by the tags' timestamps as a live stream.
package stub.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Accepts players on a daemon thread and gives each connection its own thread, which does the
 * handshake and then reads chunked messages. Each play starts a Player thread that sends one local
 * FLV file's tags, paced by their timestamps. Unlike a real RTMP server, it accepts no publishing
 * or recording. It answers only connect, createStream, play and deleteStream, and every play
 * replays a file from its first tag.
 */
public final class RtmpServer {
    public static final int DEFAULT_PORT = 1935;

    private static final int HANDSHAKE_SIZE = 1536;
    private static final int SERVER_VERSION = 0x04050001;
    private static final int WINDOW_SIZE = 2500000;
    private static final int CHUNK_SIZE = 4096;
    /** A live server hands a joining player about one GOP at once (the sample has one a second), then keeps pace. */
    private static final int BURST_MS = 1000;

    // Chunk stream ids of what this side sends (the client reads ids 2..49).
    private static final int CSID_CONTROL = 2;
    private static final int CSID_COMMAND = 3;
    private static final int CSID_STREAM = 5;
    private static final int CSID_AUDIO = 6;
    private static final int CSID_VIDEO = 7;

    private static final byte[] KEY_TAIL = {
        (byte) 0xd4, (byte) 0xb9, (byte) 0xaf, (byte) 0x30, (byte) 0xFA, (byte) 0x18, (byte) 0xb2, (byte) 0xd4,
        (byte) 0x7d, (byte) 0x57, (byte) 0xfb, (byte) 0xab, (byte) 0x02, (byte) 0xd6, (byte) 0x37, (byte) 0x79,
        (byte) 0x0e, (byte) 0xb3, (byte) 0x53, (byte) 0x2f, (byte) 0x43, (byte) 0xE7, (byte) 0x25, (byte) 0xa3,
        (byte) 0x9A, (byte) 0xca, (byte) 0x97, (byte) 0x20, (byte) 0xd6, (byte) 0x9b, (byte) 0x7F, (byte) 0x9d
    };
    private static final byte[] CLIENT_KEY = "Genuine Adobe Flash Player 001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SERVER_KEY = "Genuine Adobe Flash Media Server 001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SERVER_FULL_KEY = concat(SERVER_KEY, KEY_TAIL);

    private final File mediaDir;
    private final ServerSocket serverSocket;
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean stopped;

    private RtmpServer(File mediaDir, ServerSocket serverSocket) {
        this.mediaDir = mediaDir;
        this.serverSocket = serverSocket;
    }

    /** Listens on 127.0.0.1:port and serves streams from mediaDir until stop(). */
    public static RtmpServer start(File mediaDir, int port) throws IOException {
        final RtmpServer server = new RtmpServer(mediaDir, new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                server.accept();
            }
        }, "rtmp-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening on 127.0.0.1:" + port + ", media in " + mediaDir);
        return server;
    }

    public void stop() {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Connection connection : connections) {
            connection.close();
        }
    }

    private void accept() {
        while (!stopped) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (!stopped) {
                    log("accept failed: " + e);
                }
                return;
            }
            Connection connection = new Connection(socket);
            connections.add(connection);
            Thread thread = new Thread(connection, "rtmp-client-" + socket.getPort());
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static void log(String message) {
        System.out.println("[rtmp] " + message);
    }

    /** One player connection: handshake, then chunked messages both ways. */
    private final class Connection implements Runnable {
        private final Socket socket;
        private final DataInputStream in;
        private final OutputStream out;
        private final Map<Integer, ChunkStream> chunkStreams = new HashMap<Integer, ChunkStream>();
        private final Map<Integer, Player> players = new ConcurrentHashMap<Integer, Player>();
        private int inChunkSize = 128;
        private int outChunkSize = 128;
        private int nextStreamId = 1;

        Connection(Socket socket) {
            this.socket = socket;
            DataInputStream input = null;
            OutputStream output = null;
            try {
                socket.setTcpNoDelay(true);
                input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                output = new BufferedOutputStream(socket.getOutputStream());
            } catch (IOException e) {
                log("socket failed: " + e);
            }
            this.in = input;
            this.out = output;
        }

        public void run() {
            try {
                handshake();
                while (true) {
                    onMessage(readMessage());
                }
            } catch (IOException e) {
                // the player hung up, or stop() closed the socket
            } catch (RuntimeException e) {
                log("bad message from player: " + e);
            } finally {
                close();
            }
        }

        void close() {
            for (Player player : players.values()) {
                player.cancel();
            }
            players.clear();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            connections.remove(this);
        }

        // ---- handshake ----

        /**
         * C0+C1 in, S0+S1+S2 out, C2 in. When C1 carries a Flash Player digest, S1 carries a server digest
         * and S2 answers C1's digest; otherwise S2 echoes C1.
         */
        private void handshake() throws IOException {
            in.readUnsignedByte();                      // C0: version 3
            byte[] c1 = new byte[HANDSHAKE_SIZE];
            in.readFully(c1);
            byte[] clientDigest = findDigest(c1);

            byte[] s1 = new byte[HANDSHAKE_SIZE];
            random.nextBytes(s1);
            // The uptime field stays zero here, where a real server puts the time it has been
            // running.
            Arrays.fill(s1, 0, 4, (byte) 0);            // uptime
            putInt(s1, 4, SERVER_VERSION);
            // The bytes that place the digest and key stay 0, so every reader finds them where they are.
            Arrays.fill(s1, 8, 12, (byte) 0);
            Arrays.fill(s1, 768, 776, (byte) 0);
            Arrays.fill(s1, 1532, 1536, (byte) 0);
            int s1Offset = digestOffset(s1, 772);
            System.arraycopy(hmac(SERVER_KEY, withoutDigest(s1, s1Offset)), 0, s1, s1Offset, 32);

            byte[] s2;
            if (clientDigest != null) {
                s2 = new byte[HANDSHAKE_SIZE];
                random.nextBytes(s2);
                byte[] key = hmac(SERVER_FULL_KEY, clientDigest);
                System.arraycopy(hmac(key, Arrays.copyOf(s2, HANDSHAKE_SIZE - 32)), 0, s2, HANDSHAKE_SIZE - 32, 32);
            } else {
                s2 = c1;
            }
            synchronized (this) {
                out.write(3);
                out.write(s1);
                out.write(s2);
                out.flush();
            }
            in.readFully(new byte[HANDSHAKE_SIZE]);     // C2
        }

        /** C1's digest, looked for at both places Flash Player puts it, or null when there is none. */
        private byte[] findDigest(byte[] c1) {
            for (int base : new int[] { 772, 8 }) {
                int offset = digestOffset(c1, base);
                if (Arrays.equals(hmac(CLIENT_KEY, withoutDigest(c1, offset)), Arrays.copyOfRange(c1, offset, offset + 32))) {
                    return Arrays.copyOfRange(c1, offset, offset + 32);
                }
            }
            return null;
        }

        // ---- reading ----

        private Message readMessage() throws IOException {
            while (true) {
                int first = in.readUnsignedByte();
                int format = first >> 6;
                int csid = first & 0x3f;
                if (csid == 0) {
                    csid = in.readUnsignedByte() + 64;
                } else if (csid == 1) {
                    int low = in.readUnsignedByte();
                    csid = (in.readUnsignedByte() << 8) + low + 64;
                }
                ChunkStream chunkStream = chunkStreams.get(csid);
                if (chunkStream == null) {
                    chunkStream = new ChunkStream();
                    chunkStreams.put(csid, chunkStream);
                }
                if (format < 3) {
                    int timestamp = readU24();
                    if (format < 2) {
                        chunkStream.length = readU24();
                        chunkStream.type = in.readUnsignedByte();
                        if (format == 0) {
                            chunkStream.streamId = Integer.reverseBytes(in.readInt());
                        }
                    }
                    if (timestamp == 0xffffff) {
                        timestamp = in.readInt();
                    }
                    if (format == 0) {
                        chunkStream.timestamp = timestamp;
                        chunkStream.delta = 0;
                    } else {
                        chunkStream.timestamp += timestamp;
                        chunkStream.delta = timestamp;
                    }
                    chunkStream.payload = new byte[chunkStream.length];
                    chunkStream.received = 0;
                } else if (chunkStream.payload == null) {
                    // a new message with the previous header
                    chunkStream.timestamp += chunkStream.delta;
                    chunkStream.payload = new byte[chunkStream.length];
                    chunkStream.received = 0;
                }
                int n = Math.min(inChunkSize, chunkStream.length - chunkStream.received);
                in.readFully(chunkStream.payload, chunkStream.received, n);
                chunkStream.received += n;
                if (chunkStream.received == chunkStream.length) {
                    Message message = new Message(chunkStream.type, chunkStream.timestamp, chunkStream.streamId, chunkStream.payload);
                    chunkStream.payload = null;
                    return message;
                }
            }
        }

        private int readU24() throws IOException {
            return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
        }

        private void onMessage(Message message) throws IOException {
            ByteBuffer payload = ByteBuffer.wrap(message.payload);
            switch (message.type) {
                case 1:         // set chunk size
                    inChunkSize = payload.getInt() & 0x7fffffff;
                    break;
                case 17:        // AMF3 command: a format byte, then AMF0 values
                    payload.get();
                    onCommand(message.streamId, Amf0.decodeAll(payload));
                    break;
                case 20:
                    onCommand(message.streamId, Amf0.decodeAll(payload));
                    break;
                default:        // acknowledgements, window size, user control, data, media: nothing to answer
                    break;
            }
        }

        private void onCommand(int streamId, List<Object> values) throws IOException {
            String name = (String) values.get(0);
            Object transactionId = values.size() > 1 ? values.get(1) : 0d;
            if ("connect".equals(name)) {
                Object command = values.size() > 2 ? values.get(2) : null;
                Object app = command instanceof Map ? ((Map<?, ?>) command).get("app") : null;
                log("connect app=" + app + " token=" + (values.size() > 3 ? values.get(3) : null));
                sendControl(5, WINDOW_SIZE);                                    // window acknowledgement size
                send(CSID_CONTROL, 6, 0, 0, ByteBuffer.allocate(5).putInt(WINDOW_SIZE).put((byte) 2).array());  // peer bandwidth, dynamic
                setChunkSize();
                Map<String, Object> properties = new LinkedHashMap<String, Object>();
                // The same fixed version string goes out on every connect, whatever the player
                // asks for.
                properties.put("fmsVer", "FMS/3,5,7,7009");
                properties.put("capabilities", 31);
                properties.put("mode", 1);
                Map<String, Object> info = status("status", "NetConnection.Connect.Success", "Connection succeeded.");
                info.put("objectEncoding", 0);
                sendCommand(0, "_result", transactionId, properties, info);
            } else if ("createStream".equals(name)) {
                int id;
                synchronized (this) {
                    id = nextStreamId++;
                }
                sendCommand(0, "_result", transactionId, null, id);
            } else if ("play".equals(name)) {
                // Only the stream name is used. The start, duration and reset arguments that play
                // may carry are ignored, so every play begins at the file's first tag, unlike a
                // real server, which honours the start argument.
                play(streamId, values.size() > 3 ? String.valueOf(values.get(3)) : "");
            } else if ("deleteStream".equals(name)) {
                if (values.size() > 3 && values.get(3) instanceof Number) {
                    stopPlayer(((Number) values.get(3)).intValue());
                }
            } else {
                // Commands such as pause and seek, which a real RTMP server answers with status
                // events and acts on, only get this log line here, and the player receives no
                // reply.
                log("command " + name + " not handled");
            }
        }

        // ---- playing ----

        private void play(int streamId, String name) throws IOException {
            stopPlayer(streamId);
            File file = new File(mediaDir, name + ".flv");
            List<FlvReader.Tag> tags = null;
            if (name.indexOf('/') < 0 && name.indexOf('\\') < 0 && file.isFile()) {
                try {
                    tags = FlvReader.read(file);
                } catch (IOException e) {
                    log("cannot read " + file + ": " + e);
                }
            }
            if (tags == null) {
                log("play " + name + ": not found");
                sendCommand(streamId, "onStatus", 0, null, status("error", "NetStream.Play.StreamNotFound", "Failed to play " + name + "; stream not found."));
                return;
            }
            log("play " + name + " on stream " + streamId + ": " + tags.size() + " tags");
            sendUserControl(0, streamId);                                       // StreamBegin
            sendCommand(streamId, "onStatus", 0, null, status("status", "NetStream.Play.Reset", "Playing and resetting " + name + "."));
            sendCommand(streamId, "onStatus", 0, null, status("status", "NetStream.Play.Start", "Started playing " + name + "."));
            Player player = new Player(streamId, name, tags);
            players.put(streamId, player);
            player.start();
        }

        private void stopPlayer(int streamId) {
            Player player = players.remove(streamId);
            if (player != null) {
                player.cancel();
            }
        }

        /** Sends one file's tags on a stream: decoder configurations first, then by timestamp, then the end. */
        private final class Player extends Thread {
            private final int streamId;
            private final String name;
            private final List<FlvReader.Tag> tags;
            private volatile boolean cancelled;

            Player(int streamId, String name, List<FlvReader.Tag> tags) {
                super("rtmp-play-" + name);
                setDaemon(true);
                this.streamId = streamId;
                this.name = name;
                this.tags = new ArrayList<FlvReader.Tag>(tags);
                // The player drops frames before the configurations and any frame older than the last one.
                this.tags.sort(Comparator.comparingInt((FlvReader.Tag tag) -> tag.isSequenceHeader() ? 0 : 1)
                        .thenComparingInt(tag -> tag.timestamp));
            }

            void cancel() {
                cancelled = true;
                interrupt();
            }

            @Override
            public void run() {
                long start = System.nanoTime();
                int last = 0;
                try {
                    for (FlvReader.Tag tag : tags) {
                        sleepUntil(start, tag.timestamp - BURST_MS);
                        if (cancelled) {
                            return;
                        }
                        int csid = tag.type == FlvReader.AUDIO ? CSID_AUDIO : tag.type == FlvReader.VIDEO ? CSID_VIDEO : CSID_STREAM;
                        send(csid, tag.type, tag.timestamp, streamId, tag.body);
                        last = Math.max(last, tag.timestamp);
                    }
                    sleepUntil(start, last);
                    if (cancelled) {
                        return;
                    }
                    sendUserControl(1, streamId);                               // StreamEOF
                    sendCommand(streamId, "onStatus", 0, null, status("status", "NetStream.Play.Stop", "Stopped playing " + name + "."));
                    log("play " + name + " on stream " + streamId + ": end");
                } catch (InterruptedException | IOException e) {
                    // stopped by deleteStream, a new play or a closed connection
                } finally {
                    players.remove(streamId, this);
                }
            }

            private void sleepUntil(long start, int ms) throws InterruptedException {
                long wait = start / 1000000 + ms - System.nanoTime() / 1000000;
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        }

        // ---- writing ----

        private void sendCommand(int streamId, Object... values) throws IOException {
            send(streamId == 0 ? CSID_COMMAND : CSID_STREAM, 20, 0, streamId, Amf0.encode(values));
        }

        private void sendControl(int type, int value) throws IOException {
            send(CSID_CONTROL, type, 0, 0, ByteBuffer.allocate(4).putInt(value).array());
        }

        private void sendUserControl(int event, int streamId) throws IOException {
            send(CSID_CONTROL, 4, 0, 0, ByteBuffer.allocate(6).putShort((short) event).putInt(streamId).array());
        }

        private synchronized void setChunkSize() throws IOException {
            sendControl(1, CHUNK_SIZE);
            outChunkSize = CHUNK_SIZE;
        }

        /** One whole message: a type-0 header, then type-3 headers before each further chunk. */
        private synchronized void send(int csid, int type, int timestamp, int streamId, byte[] payload) throws IOException {
            out.write((byte) csid);
            writeU24(timestamp);
            writeU24(payload.length);
            out.write(type);
            out.write(streamId);
            out.write(streamId >> 8);
            out.write(streamId >> 16);
            out.write(streamId >> 24);
            for (int pos = 0; pos < payload.length; ) {
                if (pos > 0) {
                    out.write(0xc0 | csid);
                }
                int n = Math.min(outChunkSize, payload.length - pos);
                out.write(payload, pos, n);
                pos += n;
            }
            out.flush();
        }

        private void writeU24(int value) throws IOException {
            out.write(value >> 16);
            out.write(value >> 8);
            out.write(value);
        }
    }

    private static Map<String, Object> status(String level, String code, String description) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("level", level);
        info.put("code", code);
        info.put("description", description);
        return info;
    }

    /** Received state of one chunk stream. */
    private static final class ChunkStream {
        int timestamp;
        int delta;
        int length;
        int type;
        int streamId;
        byte[] payload;
        int received;
    }

    private static final class Message {
        final int type;
        final int timestamp;
        final int streamId;
        final byte[] payload;

        Message(int type, int timestamp, int streamId, byte[] payload) {
            this.type = type;
            this.timestamp = timestamp;
            this.streamId = streamId;
            this.payload = payload;
        }
    }

    // ---- handshake helpers ----

    /** Where the 32-byte digest starts: the sum of the four bytes at base, mod 728, after them. */
    private static int digestOffset(byte[] packet, int base) {
        int sum = (packet[base] & 0xff) + (packet[base + 1] & 0xff) + (packet[base + 2] & 0xff) + (packet[base + 3] & 0xff);
        return sum % 728 + base + 4;
    }

    private static byte[] withoutDigest(byte[] packet, int offset) {
        byte[] data = new byte[packet.length - 32];
        System.arraycopy(packet, 0, data, 0, offset);
        System.arraycopy(packet, offset + 32, data, offset, packet.length - offset - 32);
        return data;
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void putInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 24);
        bytes[offset + 1] = (byte) (value >> 16);
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 3] = (byte) value;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
