package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * One FLV video tag body. The first byte holds the frame type in its high nibble and the codec id
 * in its low nibble. AVC adds a packet type byte and a 24-bit composition time before the payload.
 * The defaults are key frame and AVC.
 */
class VideoTag {
    /**
     * Unsigned byte.
     */
    private byte _frameType = 1;
    /**
     * Unsigned byte.
     */
    private byte _codecId = 7;
    /**
     * Unsigned byte.
     */
    private byte _packetType = 0;
    /**
     * After unpack this is in 0..0xFFFFFF; pack writes only its low 24 bits.
     */
    private int _compositionTime = 0;
    private byte[] _body;

    public static final byte CODEC_ID_SORENSON_H263 = 2;

    /**
     * Screen sharing format.
     */
    public static final byte CODEC_ID_SCREEN_VIDEO = 3;

    /**
     * On2 VP6 format.
     */
    public static final byte CODEC_ID_ON2_VP6 = 4;

    /**
     * On2 VP6 format with alpha channel.
     */
    public static final byte CODEC_ID_ON2_VP6_ALPHA = 5;

    /**
     * Screen sharing format version 2.
     */
    public static final byte CODEC_ID_SCREEN_VIDEO_V2 = 6;

    /**
     * AVC (H.264) format.
     */
    public static final byte CODEC_ID_AVC = 7;

    /**
     * Key frame (for AVC, a seek-able frame).
     */
    public static final byte AVC_KEY_FRAME = 1;

    /**
     * Inter frame (for AVC, a non-seek-able frame).
     */
    public static final byte AVC_INTER_FRAME = 2;

    /**
     * H.263 disposable frame.
     */
    public static final byte H263_DISPOSABLE_INTER_FRAME = 3;

    /**
     * Generated keyframe (reserved for server use only).
     */
    public static final byte GENERATED_KEY_FRAME = 4;

    /**
     * Video info/command frame.
     */
    public static final byte VIDEO_INFO = 5;

    /**
     * AVC sequence header (configuration data).
     */
    public static final byte AVC_SEQUENCE_HEADER = 0;

    /**
     * AVC NALU.
     */
    public static final byte AVC_NALU = 1;

    /**
     * AVC end of sequence.
     */
    public static final byte AVC_END_OF_SEQUENCE = 2;

    public VideoTag() {
    }

    /**
     * Returns the frame type.
     *
     * @return Frame type
     */
    public byte getFrameType() {
        return _frameType;
    }

    /**
     * Sets the frame type.
     *
     * @param frameType Frame type
     */
    public void setFrameType(byte frameType) {
        this._frameType = frameType;
    }

    /**
     * Returns the codec.
     *
     * @return Codec
     */
    public byte getCodecId() {
        return _codecId;
    }

    /**
     * Sets the codec.
     *
     * @param codecId Codec
     */
    public void setCodecId(byte codecId) {
        this._codecId = codecId;
    }

    /**
     * Returns the packet type.
     *
     * @return Packet type
     */
    public byte getPacketType() {
        return _packetType;
    }

    /**
     * Sets the packet type.
     *
     * @param packetType Packet type
     */
    public void setPacketType(byte packetType) {
        this._packetType = packetType;
    }

    /**
     * Returns the composition time.
     *
     * @return Composition time
     */
    public int getCompositionTime() {
        return _compositionTime;
    }

    /**
     * Sets the composition time.
     *
     * @param compositionTime Composition time
     */
    public void setCompositionTime(int compositionTime) {
        this._compositionTime = compositionTime;
    }

    /**
     * Returns the body.
     *
     * @return Body
     */
    public byte[] getBody() {
        return _body;
    }

    /**
     * Sets the body.
     *
     * @param body Body
     */
    public void setBody(byte[] body) {
        this._body = body;
    }

    /**
     * Read body tag information.
     *
     * @param in IoBuffer of data
     * @throws Exception
     */
    public void unpack(IoBuffer in) throws Exception {
        // Splits the first byte. For 0x27 the codec id is 7 and the frame type is 2. The & 0xff
        // keeps a high bit from sign-extending during the shift.
        _frameType = in.get();
        _codecId = (byte)(_frameType & 0xf);
        _frameType = (byte)((_frameType & 0xff) >> 4);

        if (_codecId == CODEC_ID_AVC) {
            _packetType = in.get();
            // Only NALU packets carry a composition time. Other AVC packets skip the three bytes
            // and reset it to 0.
            if (_packetType == AVC_NALU) {
                byte[] cots = new byte[3];
                in.get(cots);

                // Big-endian 24-bit value; for example, 00 01 F4 gives 500.
                _compositionTime = ((cots[0] & 0xff) << 16) | ((cots[1] & 0xff) << 8) | (cots[2] & 0xff);
            } else {
                in.skip(3);
                _compositionTime = 0;
            }
        }

        // The body is whatever remains and may be empty.
        _body = new byte[in.remaining()];
        in.get(_body);
    }

    /**
     * Write body tag information.
     *
     * @param out IoBuffer to which we write information for the body tag
     * @throws Exception
     */
    public void pack(IoBuffer out) throws Exception {
        // Inverse of unpack, keeping only the low nibble of each field; frame type 2 with codec 7
        // gives 0x27.
        out.put((byte)((_frameType & 0xf) << 4 | (_codecId & 0xf)));

        if (_codecId == CODEC_ID_AVC) {
            out.put(_packetType);

            if (_packetType == AVC_NALU) {
                out.put((byte)((_compositionTime >> 16) & 0xff));
                out.put((byte)((_compositionTime >> 8) & 0xff));
                out.put((byte)((_compositionTime & 0xff)));
            } else {
                // Three zero bytes take the place that unpack skips for non-NALU packets.
                out.put((byte)0);
                out.put((byte)0);
                out.put((byte)0);
            }
        }

        out.put(_body);
    }
}
