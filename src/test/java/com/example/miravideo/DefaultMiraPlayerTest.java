package com.example.miravideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaCodec;

import rc.letshow.TestServers;
import rc.letshow.protocol.RCNative;
import stub.server.StubServer;

/**
 * The player against the stand-in RTMP server: connect, createStream and play over the app's own
 * RTMP client, frames through the synchronizer into MediaCodec, and the status the server sends.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DefaultMiraPlayerTest {
    private StubServer server;
    private final AtomicBoolean prepared = new AtomicBoolean();
    private final AtomicBoolean completed = new AtomicBoolean();
    private final AtomicInteger error = new AtomicInteger();
    private final AtomicInteger bufferFull = new AtomicInteger();
    private final AtomicInteger videoFrames = new AtomicInteger();

    private DefaultMiraPlayer play(String stream) {
        // The default fake codec has 512-byte buffers; the sample's key frames are bigger.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> {
            videoFrames.incrementAndGet();
            out.put(in);
        }));
        final Surface surface = new Surface(new SurfaceTexture(0));
        DefaultMiraPlayer player = new DefaultMiraPlayer();
        player.setOnPreparedListener(mp -> {
            prepared.set(true);
            // A SurfaceView gives no surface under Robolectric; hand one over as a returning view does.
            mp.gotoForeground(surface);
        });
        player.setOnBufferingUpdateListener((mp, percent) -> {
            if (percent == 100) {
                bufferFull.incrementAndGet();
            }
        });
        player.setOnCompletionListener(mp -> completed.set(true));
        player.setOnErrorListener((mp, what, extra) -> {
            error.set(what);
            return true;
        });
        player.setDataSource(RuntimeEnvironment.getApplication(), Uri.parse("rtmp://127.0.0.1:1935/live"), null, stream, "t");
        player.prepareAsync();
        return player;
    }

    @After
    public void stopServers() {
        // Both tests share this process, as the app's singletons do: the next test's app starts
        // the library loop afresh, as after the service's gc().
        RCNative.stopThread();
        server.stop();
    }

    @Test
    public void playsTheStreamToTheDecoderUntilItEnds() throws Exception {
        server = TestServers.start();
        DefaultMiraPlayer player = play("demo");

        TestServers.waitFor("prepared", prepared::get);
        TestServers.waitFor("video frames in the decoder", () -> videoFrames.get() > 10);
        assertTrue(bufferFull.get() > 0);
        TestServers.waitFor("completion", completed::get);
        assertFalse(player.isPlaying());
        assertEquals(0, error.get());
    }

    @Test
    public void reportsAnErrorForAStreamThatDoesNotExist() throws Exception {
        server = TestServers.start();
        play("nosuchstream");

        TestServers.waitFor("error", () -> error.get() != 0);
        assertFalse(prepared.get());
        assertEquals(0, videoFrames.get());
    }
}
