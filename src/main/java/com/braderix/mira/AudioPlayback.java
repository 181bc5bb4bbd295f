package com.braderix.mira;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Decodes AAC audio tags through MediaCodec and plays the PCM on an AudioTrack, which is the
 * clock that video is paced against. Every posted task runs in order on one HandlerThread.
 */
class AudioPlayback {
	private PlaybackSynchronizer _synchronizer;
	private MediaCodec _codec;
	private ByteBuffer[] _inputs;
	private ByteBuffer[] _outputs;
	private AudioTrack _track;
	private int _sampleRate = 0;
	private int _channels = 0;
	private long _framesWritten = 0;
	private double _speed = 1;
	private HandlerThread _thread;
	private Handler _handler;
	
	public AudioPlayback(PlaybackSynchronizer synchronizer, byte[] specific) {
		_synchronizer = synchronizer;
		
		_codec = MediaUtils.createAudioDecoder(specific);
		if ( _codec != null ) {
			_inputs = _codec.getInputBuffers();
			_outputs = _codec.getOutputBuffers();
			// The track starts from the configured format; the decoder's output format replaces
			// it if the rate or channel count differ.
			createTrack(MediaUtils.readAudioFormat(specific));
		}
		
		_thread = new HandlerThread(getClass().getSimpleName());
		_thread.start();
		_handler = new Handler(_thread.getLooper());
	}
	
	public void render(final MediaFrame frame) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				AudioTag tag = new AudioTag();
				try {
					tag.unpack(IoBuffer.wrap(frame.getPayload()));
					feed(frame.getTimestamp(), tag.getBody());
				} catch (Exception e) {
					// A failure drops only this frame; the handler thread keeps running.
					e.printStackTrace();
				}
			}
		});
	}
	
	public void dispose() {
		// Queued at the front so no pending frame plays after release.
		_handler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				_thread.quit();
				
				if ( _codec != null ) {
					_codec.release();
					_codec = null;
				}
				
				if ( _track != null ) {
					_track.release();
					_track = null;
				}
				
				_inputs = null;
				_outputs = null;
			}
		});
		_thread.interrupt();
	}
	
	/**
	 * Microseconds of audio written to the track and not yet played.
	 */
	public long getBufferLength() {
		if ( _track == null ) {
			return 0;
		}
		long frames = _framesWritten - (_track.getPlaybackHeadPosition() & 0xffffffffL);
		return frames > 0 ? frames * 1000000L / _sampleRate : 0;
	}
	
	public void speedup(double speed) {
		if ( _track != null && speed != _speed ) {
			_speed = speed;
			_track.setPlaybackRate((int)(_sampleRate * speed));
		}
	}
	
	//========================================================
	//						PRIVATE
	//========================================================
	
	private void createTrack(MediaFormat format) {
		_track = MediaUtils.createAudioTrack(format);
		_sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		_channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		_framesWritten = 0;
		_speed = 1;
		_track.play();
	}
	
	/**
	 * beforeAudioRender may hold the frame while buffering; afterAudioRender is called on every
	 * return path so the two calls stay paired.
	 */
	private void feed(long timestamp, byte[] data) throws InterruptedException {
		_synchronizer.beforeAudioRender(timestamp, this);
		
		if ( _codec == null || _track == null ) {
			_synchronizer.afterAudioRender(timestamp, this);
			return;
		}
		
		int index = _codec.dequeueInputBuffer(1000);
		if ( index >= 0 ) {
			((Buffer) _inputs[index]).clear();
			_inputs[index].put(data, 0, data.length);
			((Buffer) _inputs[index]).clear();
			_codec.queueInputBuffer(index, 0, data.length, timestamp * 1000, 0);
		}
		
		MediaCodec.BufferInfo info;
		while ( true ) {
			info = new MediaCodec.BufferInfo();
			
			index = _codec.dequeueOutputBuffer(info, 1000);
			if ( index == MediaCodec.INFO_TRY_AGAIN_LATER ) {
				break;
			} else if ( index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED ) {
				_outputs = _codec.getOutputBuffers();
			} else if ( index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ) {
				MediaFormat format = _codec.getOutputFormat();
				if ( format.getInteger(MediaFormat.KEY_SAMPLE_RATE) != _sampleRate
						|| format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != _channels ) {
					_track.release();
					createTrack(format);
				}
			} else if ( index >= 0 ) {
				byte[] pcm = new byte[info.size];
				ByteBuffer output = _outputs[index];
				((Buffer) output).clear();
				((Buffer) output).position(info.offset);
				output.get(pcm);
				_codec.releaseOutputBuffer(index, false);
				
				// PCM 16: two bytes per sample and channel.
				int written = _track.write(pcm, 0, pcm.length);
				if ( written > 0 ) {
					_framesWritten += written / (2 * _channels);
				}
				
				// The position heard now: the end of what was written, less what the track holds.
				long end = info.presentationTimeUs + (long)pcm.length / (2 * _channels) * 1000000L / _sampleRate;
				_synchronizer.onAudioSynchronize(end - getBufferLength());
			} else {
				break;
			}
		}
		
		_synchronizer.afterAudioRender(timestamp, this);
	}
}
