/*
 * Paces audio and video playback. Fed frames are rebased onto a continuous timeline on a private
 * handler thread and held back while the buffer fills. They are then released to AudioPlayback and
 * VideoPlayback, which call the before-render and after-render hooks from their own threads. A
 * wall-clock anchor decides when each frame is due, and audio drift can move that anchor. The
 * playback rate rises slightly above 1 when the buffer passes its maximum.
 */
package com.braderix.mira;

import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

class PlaybackSynchronizer {
	
	private static final byte STATE_UNINITIALIZED = 0;
	private static final byte STATE_BUFFERING = 1;
	private static final byte STATE_BUFFER_FULL = 2;
	private static final byte STATE_AUDIO_SYNC = 3;
	private static final byte STATE_DISPOSED = 4;
	
	private InternalVideo _video;
	private VideoPlayback _videoPlayback;
	private AudioPlayback _audioPlayback;
	
	private HandlerThread _thread;
	private Handler _handler;
	private Surface _surface;
	
	/**
	 * Wall-clock microseconds that match timeline position 0; zero means playback is not anchored
	 * yet.
	 */
	private long _adjustTimeUs = 0;
	private long _presentationTimestamp = 0;
	private long _bufferingTimeUs = 0;
	/**
	 * Timeline position of the newest fed frame; subtracting _presentationTimestamp from it gives
	 * the buffer length.
	 */
	private long _feedTimestamp = 0;
	private int _lastTimestamp = 0;	
	
	private int _bufferTime = 1000;
	private int _bufferTimeMax = 0;

	private byte _state = 0;
	private double _speed = 1;
	
	public PlaybackSynchronizer(InternalVideo video, int bufferTime, int maxBufferTime) {
		_bufferTime = bufferTime;
		_bufferTimeMax = maxBufferTime;
		_video = video;
		_thread = new HandlerThread(this.getClass().getSimpleName());
		_thread.start();
		_handler = new Handler(_thread.getLooper());
	}
	
	public int getVideoWidth() {
		synchronized (this) {
			return _state!=STATE_DISPOSED && _videoPlayback != null ? _videoPlayback.getVideoWidth() : 0;
		}
	}
	
	public int getVideoHeight() {
		synchronized (this) {
			return _state!=STATE_DISPOSED && _videoPlayback != null ? _videoPlayback.getVideoHeight() : 0;
		}
	}

	public void onVideoDimensionChange() {
		_handler.post(new Runnable() {
			public void run() {
				synchronized (PlaybackSynchronizer.this) {
					if ( _state!=STATE_DISPOSED && _video != null ) _video.onVideoDimensionChange();
				}
			}
		});
	}
	
	public void dispose() {
		// Posted at the front of the queue so it runs before any queued frames; the state check
		// makes a repeated dispose do nothing.
		_handler.postAtFrontOfQueue(new Runnable() {
			public void run() {
				synchronized (this) {
					if ( _state == STATE_DISPOSED ) return;
					_state = STATE_DISPOSED;
				}
				
				_thread.quit();
				
				if ( _audioPlayback != null ) {
					_audioPlayback.dispose();
					_audioPlayback = null;
				}
				
				if ( _videoPlayback != null ) {
					_videoPlayback.dispose();
					_videoPlayback = null;
				}
				
				_video = null;
				_surface = null;
			}
		});
		_thread.interrupt();
	}
	
	public void feedAudio(int timestamp, final byte[] data, final byte[] specific) {
		final MediaFrame frame = new MediaFrame(false, timestamp, data, specific);
		
		_handler.post(new Runnable() {
			public void run() {
				if ( processFrame(frame) ) {
					if ( _audioPlayback == null ) _audioPlayback = new AudioPlayback(PlaybackSynchronizer.this, frame.getSpecific());
					_audioPlayback.render(frame);
				}
			}
		});
	}
	
	public void feedVideo(int timestamp, final byte[] data, final byte[] specific) {
		final MediaFrame frame = new MediaFrame(false, timestamp, data, specific);
		
		_handler.post(new Runnable() {
			public void run() {
				if ( processFrame(frame) ) {
					// Video playback is created only once a surface is known; frames that arrive
					// before that still advance the timeline but are not shown.
					if ( _videoPlayback == null && _surface != null ) _videoPlayback = new VideoPlayback(PlaybackSynchronizer.this, _surface, frame.getSpecific());
					if ( _videoPlayback != null ) _videoPlayback.render(frame);
				}
			}
		});
	}
	
	public void setSurface(final Surface surface) {
		// Runs ahead of queued frames, so those frames render to the new surface.
		_handler.postAtFrontOfQueue(new Runnable() {
			public void run() {
				synchronized (PlaybackSynchronizer.this) {
					if ( _videoPlayback != null ) _videoPlayback.configure(surface);
				}
				_surface = surface;
			}
		});
	}
	
	public void onAudioSynchronize(long pts) {
		final long now = System.nanoTime()/1000;
				
		synchronized (this) {
			if ( _state == STATE_AUDIO_SYNC ) {
				
				long adjust = now-pts-_adjustTimeUs;
				// Only drift of at least 100 ms in either direction moves the anchor, so small
				// jitter is ignored.
				if ( adjust>=100*1000 || adjust<=-100*1000 ) {
					_adjustTimeUs += adjust;
				}
			}
		}
	}
	
	public long getBufferLength() {
		synchronized (this) {
			return _feedTimestamp - _presentationTimestamp;
		}
	}
	
	public boolean beforeAudioRender(long pts, AudioPlayback audio) throws InterruptedException {
		synchronized (this) {
			if ( _state == STATE_BUFFERING )
				this.wait();
		}
		
		double speed = 1;
		synchronized (this) {
			if ( _adjustTimeUs == 0 ) _adjustTimeUs = System.nanoTime()/1000+audio.getBufferLength();
			_speed = speed;
		}
		audio.speedup(speed);
		return true;
	}
	
	public boolean beforeVideoRender(long pts, VideoPlayback video) throws InterruptedException {
		synchronized (this) {
			if ( _state == STATE_BUFFERING )
				this.wait();
		}

		long delay;
		synchronized (this) {
			long now = System.nanoTime()/1000;
			if ( _adjustTimeUs == 0 ) _adjustTimeUs = now;
			// pts is in milliseconds and the other terms are in microseconds. For example, pts 500
			// with now 400000 µs past the anchor gives 100000 µs, a 100 ms sleep, which is
			// shortened when the rate is above 1.
			delay = (long)((pts*1000+_adjustTimeUs-now)/_speed);
		}
		
		if ( delay>0 ) {
			Thread.sleep(delay/1000 , (int)(delay%1000*1000));
		}
		
		return true;
	}
	
	public void afterAudioRender(long pts, AudioPlayback audio) {
		synchronized (this) {
			// The first audio frame rendered after the buffer fills turns on drift correction in
			// onAudioSynchronize.
			if ( _state == STATE_BUFFER_FULL ) _state = STATE_AUDIO_SYNC;
		}
		rendered(false, pts);
	}
	
	public void afterVideoRender(long pts, VideoPlayback video) {
		rendered(true, pts);
	}
	
	public void rendered(boolean video, long timestamp) {
		synchronized (this) {
			_presentationTimestamp = Math.max(_presentationTimestamp, timestamp);
		}
		
		long bufferTime = this.getBufferLength();
		// The rate speeds up only when a maximum above bufferTime is set and the buffer has passed
		// it, or when a speed-up is already under way.
		if ( bufferTime <= _bufferTime )
			_speed = 1;
		else if ( _bufferTimeMax>_bufferTime && (bufferTime>_bufferTimeMax||_speed!=1) ) {
			long tmp = bufferTime-_bufferTime;
			// The target rate is 1 plus 0.06 per 100000 of excess, capped at 1.06; for example, an
			// excess of 50000 targets 1.03. The rate climbs by 0.001 per render toward the target,
			// but drops straight to it.
			tmp = tmp>=100*1000 ? 1060 : (1000L+tmp*60/(100*1000));
			if ( tmp>_speed*1000+1 )
				_speed += 0.001;
			else 
				_speed = tmp/1000.;
		}
		
		// An empty buffer is handled on the handler thread, which checks again before switching to
		// buffering.
		if ( this.getBufferLength() == 0 ) {
			_handler.post(new Runnable() {
				public void run() {
					onBufferEmpty();
				}
			});
		}
	}
	
	private void onBufferEmpty() {
		if ( this.getBufferLength() == 0 ) {
			_state = STATE_BUFFERING;
			_bufferingTimeUs = System.nanoTime()/1000;
			
			if ( _video != null ) _video.onBufferEmpty();
		}
	}
	
	private void onBufferFull() {
		_state = STATE_BUFFER_FULL;
		if ( _bufferingTimeUs != 0 && _adjustTimeUs != 0 ) {
			long now = System.nanoTime()/1000;
			// Shifts the anchor by the time spent buffering, so frames resume where they paused
			// instead of rushing to catch up.
			_adjustTimeUs += now-_bufferingTimeUs;
		}
		
		synchronized (this) {
			this.notifyAll();
		}
		
		if ( _video != null ) _video.onBufferFull();
	}
	
	private boolean processFrame(MediaFrame frame) {
		if ( _state == STATE_UNINITIALIZED ) {
			_lastTimestamp = (int)frame.getTimestamp();
			_state = STATE_BUFFERING;
			frame.setTimestamp(_feedTimestamp);
		} else {
			int dt = (int)frame.getTimestamp() - _lastTimestamp;
			// A frame whose timestamp goes backwards is dropped without advancing the timeline.
			if ( dt<0 ) return false;
			_lastTimestamp = (int)frame.getTimestamp();
			
			_feedTimestamp += dt;
			frame.setTimestamp(_feedTimestamp);
			
			if ( _state == STATE_BUFFERING && this.getBufferLength()>_bufferTime )
				onBufferFull();
		}
		
		return true;
	}
}
