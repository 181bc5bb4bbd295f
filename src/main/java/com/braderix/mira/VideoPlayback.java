/*
 * Decodes an H.264 stream onto an Android Surface. The constructor builds a MediaCodec decoder
 * from the format parsed out of a configuration record. Each frame passed to render is posted to a
 * private HandlerThread, so all codec work runs on one thread. There the frame's tag is unpacked,
 * its length-prefixed NAL units are rewritten with start codes, and feed queues the result to the
 * decoder and drains its output. The PlaybackSynchronizer is called before and after each frame,
 * and its answer decides whether decoded output is shown. configure and dispose are posted at the
 * front of the queue so they run ahead of pending frames.
 */
package com.braderix.mira;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

class VideoPlayback {
    private PlaybackSynchronizer _synchronizer;
    private MediaCodec _codec;
    /**
     * Input buffers of the current codec; feed indexes them with the value dequeueInputBuffer
     * returns, so they are fetched again whenever the codec is recreated.
     */
    private ByteBuffer[] _inputs;
    /**
     * Width and height stay 0 until the decoder reports an output format in feed.
     */
    private int _videoWidth = 0;
    private int _videoHeight = 0;
    private Surface _surface;
    private MediaFormat _format;
    private HandlerThread _thread;
    private Handler _handler;
    /**
     * Byte width of each NAL unit's length prefix, taken from the configuration record and used by
     * render to read unit lengths.
     */
    private int _lengthSize = 0;

    public VideoPlayback(PlaybackSynchronizer synchronizer, Surface surface, final byte[] record) {
        _synchronizer = synchronizer;
        _surface = surface;

        // The decoder may be null; feed then skips decoding but still pairs the synchronizer
        // calls.
        Pair<MediaFormat, Integer> pair = MediaUtils.readVideoFormat(record);
        _format = pair.first;
        _lengthSize = pair.second;
        _codec = MediaUtils.createVideoDecoder(_format, _surface);
        if (_codec != null) {
            _inputs = _codec.getInputBuffers();
            _codec.getOutputBuffers();
        }

        // One looper thread runs every codec call that configure, render and dispose post, so the
        // codec is never used from two threads.
        _thread = new HandlerThread(getClass().getSimpleName());
        _thread.start();
        _handler = new Handler(_thread.getLooper());
    }

    public void configure(final Surface surface) {
        // Runs before queued frames, so they decode into the new surface; the old codec is
        // released and _inputs is refreshed from the new one.
        _handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                _surface = surface;

                if (_codec != null) {
                    _codec.release();
                }
                _codec = MediaUtils.createVideoDecoder(_format, _surface);
                if (_codec != null) {
                    _inputs = _codec.getInputBuffers();
                    _codec.getOutputBuffers();
                }
            }
        });
    }

    public int getVideoWidth() {
        return _videoWidth;
    }

    public int getVideoHeight() {
        return _videoHeight;
    }

    public void render(final MediaFrame frame) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                IoBuffer in = IoBuffer.wrap(frame.getPayload());

                VideoTag tag = new VideoTag();
                try {
                    tag.unpack(in);

                    in = IoBuffer.wrap(tag.getBody());

                    // A 4-byte prefix becomes a 3-byte start code, so each unit shrinks by one
                    // byte. The extra 10 bytes leave room for the leading zero. Shorter prefixes
                    // make units grow, so the buffer expands as needed.
                    IoBuffer out = IoBuffer.allocate(in.remaining() + 10);
                    out.setAutoExpand(true);

                    // This single zero plus each 00 00 01 delimiter gives the first unit a
                    // four-byte start code 00 00 00 01.
                    out.put((byte)0);

                    while (in.hasRemaining()) {
                        // Units are length then payload; for example, with a 4-byte prefix, 00 00
                        // 00 05 is followed by one 5-byte unit.
                        int length = Rtmp.readInt(in, _lengthSize);


                        // A truncated unit abandons the whole frame, including units already
                        // copied, so nothing is fed.
                        if (in.remaining() < length) {
                            return;
                        }

                        byte[] nal = new byte[length];
                        in.get(nal);
                        // The low five bits are the NAL type: a header 0x65 gives 5 and is kept,
                        // while 0x09 gives 9 and is dropped. A zero-length unit makes nal[0]
                        // throw, and the catch below reports it.
                        if ((nal[0] & 0x1F) > 8) {
                            continue;
                        }

                        // skip SEI units
                        if ((nal[0] & 0x1F) == 6) {
                            continue;
                        }

                        // delimiter
                        out.put((byte)0);
                        out.put((byte)0);
                        out.put((byte)1);

                        out.put(nal);
                    }

                    out.flip();

                    // A limit of 1 means only the leading zero was written because every unit was
                    // filtered out.
                    if (out.limit() != 1) {
                        feed(frame.getTimestamp(), out.array(), out.limit());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void dispose() {
        // Runs ahead of pending frames; quit discards the messages still queued, then the codec is
        // released.
        _handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                _thread.quit();

                _surface = null;
                if (_codec != null) {
                    _codec.release();
                    _codec = null;
                }

                _inputs = null;
            }
        });
        _thread.interrupt();
    }

    private void feed(long timestamp, byte[] data, int length) throws InterruptedException {
        // afterVideoRender is reached on both exits, including the early return, so the two calls
        // stay paired.
        boolean _render = _synchronizer.beforeVideoRender(timestamp, this);

        if (_surface == null || _codec == null || !_surface.isValid()) {
            _synchronizer.afterVideoRender(timestamp, this);

            return;
        }

        // Waits up to 1000 microseconds for an input buffer; if none is free the frame is dropped,
        // but ready output is still drained.
        int index = _codec.dequeueInputBuffer(1000);
        if (index >= 0) {
            ((Buffer) _inputs[index]).clear();
            // Clearing before and after the copy puts the data at position 0; queueInputBuffer
            // gets offset 0 and the length explicitly.
            _inputs[index].put(data, 0, length);
            ((Buffer) _inputs[index]).clear();
            _codec.queueInputBuffer(index, 0, length, timestamp, 0);
        }

        MediaCodec.BufferInfo info;
        // Drains until the codec has nothing ready; each ready buffer goes to the surface only if
        // beforeVideoRender returned true, otherwise it is discarded.
        while (true) {
            info = new MediaCodec.BufferInfo();

            index = _codec.dequeueOutputBuffer(info, 1000);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                _codec.getOutputBuffers();
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = _codec.getOutputFormat();
                // The new size can be read through the getters before the synchronizer is
                // notified.
                _videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                _videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);

                _synchronizer.onVideoDimensionChange();
            } else if (index >= 0) {
                _codec.releaseOutputBuffer(index, _render);
            } else {
                break;
            }
        }

        _synchronizer.afterVideoRender(timestamp, this);
    }
}
