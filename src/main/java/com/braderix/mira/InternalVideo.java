/*
 * Passes media from an attached InternalNetStream, with its configuration packets, to a
 * PlaybackSynchronizer, and optionally counts payload bytes in a NetSpeedCalculator.
 * attachNetStream rebuilds both helpers for each new stream, taking the stream's buffer settings
 * at that moment. The output surface comes either directly from setSurface or from a SurfaceHolder
 * whose callbacks update it, and each change is passed on to the synchronizer. Buffer, speed and
 * dimension notifications are turned into NetStatusEvents on the stream.
 */
package com.braderix.mira;

import android.view.Surface;
import android.view.SurfaceHolder;

class InternalVideo extends Video implements SurfaceHolder.Callback {
	private InternalNetStream _netstream;
	private SurfaceHolder _holder;
	private Surface _surface;
	private NetSpeedCalculator _netSpeedCalculator = null;
	private PlaybackSynchronizer _sychronizer = null;
	private boolean _enableAudio = true;
	private boolean _enableVideo = true;
	/**
	 * Read only in attachNetStream, so a change takes effect on the next attach.
	 */
	private boolean _enableSpeedCalculator;
	
	public InternalVideo() {
		
	}

	@Override
	public void attachNetStream(NetStream stream) {
		if(_netstream != null) {
			// The old stream is detached first so it stops forwarding media here.
			_netstream.setVideo(null);
		}
		_netstream = (InternalNetStream)stream;
		_netstream.setVideo(this);

		if(_netSpeedCalculator != null) {
			_netSpeedCalculator.dispose();
		}
		if(_enableSpeedCalculator) {
			_netSpeedCalculator = new NetSpeedCalculator(this);
			_netSpeedCalculator.start();
		}
		
		if(_sychronizer != null) {
			_sychronizer.dispose();
		}
		// Always replaced, since its buffer settings come from the newly attached stream.
		_sychronizer = new PlaybackSynchronizer(this, _netstream.getBufferTime(), _netstream.getBufferTimeMax());

		// Without a surface yet, the synchronizer gets one later from setSurface, setDisplay or
		// surfaceCreated.
		if(_surface != null) {
			_sychronizer.setSurface(_surface);
		}
	}

	@Override
	public void setSurface(Surface surface) {
		if(_surface != null) {
			_surface = null;
		}

		if(_holder != null) {
			// Switching to a direct surface drops any holder, so its callbacks can no longer
			// overwrite the surface.
			_holder.removeCallback(this);
		}

		_holder = null;
		_surface = surface;
		
		if(_sychronizer != null) {
			_sychronizer.setSurface(_surface);
		}		
	}

	@Override
	public void setDisplay(SurfaceHolder holder) {
		if(_sychronizer != null) {
			_sychronizer.setSurface(null);
		}
		
		if(_holder != null) {
			_holder.removeCallback(this);
		}
		_holder = holder;
		
		if(_holder != null) {
			_holder.addCallback(this);
		}
		
		// While the holder is still creating its surface, the surface stays null until
		// surfaceCreated supplies it.
		if(_holder != null && !_holder.isCreating()) {
			_surface = _holder.getSurface();
			if(_sychronizer != null) {
				_sychronizer.setSurface(_surface);
			}
		} else {
			_surface = null;
		}
	}
	
	@Override
	public void enableAudio(boolean enable) {
		_enableAudio = enable;
	}

	@Override
	public void enableVideo(boolean enable) {
		_enableVideo = enable;
	}

	@Override
	public void dispose() {

		if(_netstream != null) {
			_netstream.setVideo(null);
			_netstream = null;
		}
		
		if(_holder != null) {
			_holder.removeCallback(this);
			_holder = null;
		}
		
		if(_sychronizer != null) {
			_sychronizer.dispose();
			_sychronizer = null;
		}

		if(_netSpeedCalculator != null) {
			_netSpeedCalculator.dispose();
			_netSpeedCalculator = null;
		}
	}

	@Override
	public int getVideoWidth() {
		return _sychronizer == null ? 0 : _sychronizer.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		return _sychronizer == null ? 0 : _sychronizer.getVideoHeight();
	}

	public void setNetSpeedDebug(boolean enable) {
		_enableSpeedCalculator = enable;
	}
	
	public void onBufferEmpty() {
		if(_netstream != null) {
			_netstream.dispatchEvent(new NetStatusEvent("status", "NetStream.Buffer.Empty", ""));
		}
	}
	
	public void onBufferFull() {
		if(_netstream != null) {
			_netstream.dispatchEvent(new NetStatusEvent("status", "NetStream.Buffer.Full", ""));
		}
	}
	
	public void onNetSpeedUpdate(int rate) {
		if(_netstream != null) {
			// The rate travels as the status description text.
			_netstream.dispatchEvent(new NetStatusEvent("status", "NetStream.NetSpeed.Update", Integer.toString(rate)));
		}
	}
	
	public void onVideoDimensionChange() {
		if(_netstream != null) {
			_netstream.dispatchEvent(new NetStatusEvent("status", "NetStream.Video.DimensionChange", ""));
		}
	}
	
	public void onAudio(int timestamp, byte[] payload, byte[] specific) {
		if(_netSpeedCalculator != null) {
			// Bytes are counted even when audio is disabled.
			_netSpeedCalculator.feed(payload.length);
		}
		
		if(_enableAudio && _sychronizer != null) {
			_sychronizer.feedAudio(timestamp, payload, specific);
		}
	}
	
	public void onVideo(int timestamp, byte[] payload, byte[] specific) {
		if(_netSpeedCalculator != null) {
			_netSpeedCalculator.feed(payload.length);
		}
		
		if(_enableVideo && _sychronizer != null) {
			_sychronizer.feedVideo(timestamp, payload, specific);
		}
	}

	public long getBufferLength() {
		return _sychronizer == null ? 0 : _sychronizer.getBufferLength();
	}
	
	public void onStreamClose() {
		// Only the stream reference is dropped; the synchronizer and speed calculator stay until
		// dispose or the next attach.
		_netstream = null;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// do nothing
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		_surface = holder.getSurface();
		if(_sychronizer != null) {
			_sychronizer.setSurface(_surface);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		_surface = null;
		if(_sychronizer != null) {
			_sychronizer.setSurface(null);
		}
	}
}
