/*
 * Plays a network stream through a NetConnection and NetStream, and turns their status codes into
 * MiraPlayer listener calls. setDataSource and setDisplay only store the URI, stream name, token
 * and holder. prepareAsync tears down any earlier session with close() and then connects with the
 * URI and token. When the connection reports success, onConnectSuccess opens the stream, plays the
 * stored stream name and binds a Video to the stored holder. Each later stream event becomes one
 * callback. close() disposes the Video, stream and connection in that order and clears the playing
 * flag.
 */
package com.example.miravideo;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.braderix.mira.EventListener;
import com.braderix.mira.NetConnection;
import com.braderix.mira.NetStatusEvent;
import com.braderix.mira.NetStream;
import com.braderix.mira.Video;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Map;

public class DefaultMiraPlayer implements MiraPlayer {

	SurfaceHolder surfaceHolder_;
	
	OnPreparedListener onPreparedListener_;
	OnVideoSizeChangedListener onVideoSizeChangedListener_;
	OnCompletionListener onCompletionListener_;
	OnErrorListaner onErrorListaner_;
	OnInfoListener onInfoListener_;
	OnBufferingUpdateListener onBufferingUpdateListener_;
	OnNetSpeedUpdateListener onNetSpeedUpdateListener_;
	Context context_;
	Uri uri_;
	NetConnection netConnection_;
	NetStream netStream_;
	Video video_;
	/**
	 * Set true only by the NetStream.Play.Start event and cleared by every close(), so it follows
	 * the stream rather than start().
	 */
	boolean isPlaying_;
	
	String streamName_;
	String token_;

	public DefaultMiraPlayer() {
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		onPreparedListener_ = listener;
	}
	
	@Override
	public void setOnVideoSizeChangeListener(OnVideoSizeChangedListener listener) {
		onVideoSizeChangedListener_ = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		onCompletionListener_ = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListaner listaner) {
		onErrorListaner_ = listaner;
	}
	
	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		onInfoListener_ = listener;
	}
	
	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		onBufferingUpdateListener_ = listener;
	}
	
	@Override
	public void setOnNetSpeedUpdateListener(OnNetSpeedUpdateListener listener) {
		onNetSpeedUpdateListener_ = listener;
		
		// With no stream yet, the flag is applied later, when onConnectSuccess creates the stream
		// and reads the listener field again.
		if ( netStream_ != null ) {
			netStream_.setNetSpeedDebug(onNetSpeedUpdateListener_ != null);
		}
	}
	
	void setDataSource(String path) {
		
	}
	
	@Override
	public void setDataSource(Context context, Uri uri,
			Map<String, String> headers, String stream, String token) {
		context_ = context;
		uri_ = uri;
		streamName_ = stream;
		token_ = token;
		
		final String scheme = uri.getScheme();
		// Only a missing or "file" scheme goes to the path overload; any other scheme just keeps
		// the stored fields for prepareAsync to use.
		if (scheme == null || scheme.equals("file")) {
			setDataSource(uri.getPath());
			return;
		}
		
	}

	@Override
	public void setDisplay(SurfaceHolder surfaceHolder) {
		surfaceHolder_= surfaceHolder;
	}
	
	@Override
	public void setSurface(Surface surface) {
		// Before the connection succeeds there is no Video, so the surface passed here is not
		// kept.
		if ( video_ != null )
			video_.setSurface(surface);
	}

	@Override
	public void prepareAsync() {
		
		// Closing first means a repeated prepareAsync starts from a fresh connection instead of
		// adding a second listener to the old one.
		close();
		
		netConnection_ = NetConnection.create();
		netConnection_.addEventListener(NetStatusEvent.class, new EventListener(){
			
			@Override
			public void onEvent(Object event) {
				NetStatusEvent netStatusEvent = (NetStatusEvent)event;
				// Only the exact success code opens the stream; the closed code ends playback as a
				// completion; every other connection code is reported as an error.
				if (netStatusEvent.code().equals("NetConnection.Connect.Success")) {
					Log.i("DefaultMiraPlayer", "onConnectSuccess");
					onConnectSuccess();
				} else if (netStatusEvent.code().equals("NetConnection.Connect.Closed") ) {
					Log.i("DefaultMiraPlayer", "NetConnection.Connect.Closed");
					onConnectionClosed();
				} else {
					Log.i("DefaultMiraPlayer", netStatusEvent.code());
					onPlayError();
				}
			}
			
		});
		
		// setDataSource must have run first, because uri_ is dereferenced here; synchronous
		// connect failures take the same error path as failed status events.
		try {
			final String uri = uri_.toString();
			netConnection_.connect(uri_.toString(), token_);
			Log.i("DefaultMiraPlayer", "uri:" + uri);
		} catch (InvalidParameterException e) {
			e.printStackTrace();
			onPlayError();
		} catch (SecurityException e) {
			e.printStackTrace();
			onPlayError();
		} catch (IOException e) {
			e.printStackTrace();
			onPlayError();
		}
	}

	@Override
	public boolean isPlaying() {
		return isPlaying_;
	}

	@Override
	public int getVideoWidth() {
		// Returns 0 until onConnectSuccess creates the Video and again after close(); the view
		// treats 0 as an unknown size.
		return video_ != null ? video_.getVideoWidth() : 0;
	}

	@Override
	public int getVideoHeigth() {
		return video_ != null ? video_.getVideoHeight() : 0;
	}

	/**
	 * Each member is nulled after it is released, so a second call skips it; the Video is disposed
	 * before the stream it is attached to.
	 */
	void close() {
		if ( video_ != null ) {
			video_.dispose();
			video_ = null;
		}

		if (netStream_ != null) {
			netStream_.close();
			netStream_ = null;
		}
		
		if (netConnection_ != null) {
			netConnection_.close();
			netConnection_ = null;
		}
		
		isPlaying_ = false;
	}
	
	@Override
	public void start() {
		if ( surfaceHolder_ == null ) return;
		if ( netConnection_ == null ) return;
		if ( video_ != null ) return;
		
	}
	
	void onConnectSuccess() {
		// The stream is built on the live connection; net speed reporting is switched on only when
		// a listener is already set.
		netStream_ = NetStream.create(netConnection_);
		netStream_.play(streamName_);
		netStream_.setNetSpeedDebug(onNetSpeedUpdateListener_ != null);
		
		netStream_.addEventListener(NetStatusEvent.class, new EventListener() {

			@Override
			public void onEvent(Object object) {
				NetStatusEvent event = (NetStatusEvent)object;
				
				if (event.code().equals("NetStream.Play.Start") ) {
					isPlaying_ = true;
					// The prepared listener is cleared after its first call, so a later Play.Start
					// on the same player marks it playing without preparing again.
					if ( onPreparedListener_ != null ) {
						onPreparedListener_.onPrepared(DefaultMiraPlayer.this);
						onPreparedListener_ = null;
					}
				} else if (event.code().equals("NetStream.Play.Stop") ) {
					onStreamStop();
				} else if (event.code().equals("NetStream.Play.StreamNotFound") || event.code().equals("NetStream.Play.Failed")) {
					onPlayError();
				} else if (event.code().equals("NetStream.Buffer.Empty") || 
						   event.code().equals("NetStream.Buffer.Flush") ||
						   event.code().equals("NetStream.Buffer.Full")) {
					onBufferChange(event.code());
				} else if (event.code().equals("NetStream.Video.DimensionChange")) {
					onVideoDimensionChange();
				}  else if (event.code().equals("NetStream.NetSpeed.Update")) {
					// The event description is read as a decimal kilobits-per-second value, e.g.
					// "512" gives 512; a non-numeric description throws NumberFormatException
					// here.
					final int speedKbs = Integer.parseInt(event.description());
					onNetSpeedUpdate(speedKbs);
				}
				
			}
		});
		
		// The Video comes last and takes the holder given to setDisplay, so the width and height
		// stay 0 until this point.
		video_ = Video.create();
		video_.setDisplay(surfaceHolder_);
		video_.attachNetStream(netStream_);
	}
	
	void onConnectionClosed() {
 		// These fields are nulled before close(), so close() does not call close on them; it only
 		// disposes the Video and clears the playing flag.
 		netStream_ = null;
		netConnection_ = null;
		
		close();
		
		if ( onCompletionListener_ != null )
			onCompletionListener_.onCompletion(this);
	}
	
	void onStreamStop() {
		// Only the stream reference is dropped; close() still closes the connection before
		// completion is reported.
		netStream_ = null;
		close();
		
		if ( onCompletionListener_ != null )
			onCompletionListener_.onCompletion(this);
	}
	
	void onPlayError() {
		// The connection failed or the stream cannot play: closed like a stopped stream, then
		// reported as an error.
		close();
		
		if ( onErrorListaner_ != null )
			onErrorListaner_.onError(this, MEDIA_ERROR_UNKNOWN, 0);
	}
	
	/**
	 * Flush is routed here as well, but only Empty (0 percent) and Full (100 percent) reach the
	 * listener.
	 */
	void onBufferChange(String code) {
		if ( onBufferingUpdateListener_ != null ) {
			if ( code.equals("NetStream.Buffer.Empty") ) {
				onBufferingUpdateListener_.onBufferingUpdate(this, 0);
			} else if ( code.equals("NetStream.Buffer.Full") ) {
				onBufferingUpdateListener_.onBufferingUpdate(this, 100);
			}
		}
	}

	void onNetSpeedUpdate(int kbPerSecond) {
		if ( onNetSpeedUpdateListener_ != null ) {
			onNetSpeedUpdateListener_.onNetSpeedUpdate(this, kbPerSecond);
		}
	}
	
	void onVideoDimensionChange() {
		if ( onVideoSizeChangedListener_ != null ) {
			// The size comes from the Video's current dimensions, not from the event.
			onVideoSizeChangedListener_.onVideoSizeChanged(this, video_.getVideoWidth(), video_.getVideoHeight());
		}
	}
	
	@Override
	public void reset() {
		Log.i("DefaultMiraPlayer", "reset");
	}

	@Override
	public void release() {
		close();
	}

	@Override
	public void gotoBackground()
	{
		// Backgrounding detaches the display by passing null; gotoForeground later rebinds the
		// same Video to the new Surface.
		if ( video_ != null )
			video_.setDisplay(null);
		
	}
	
	@Override
	public void gotoForeground(Surface surface) {
		
		if ( video_ != null ) {
			video_.setSurface(surface);
		}
	}
	
	@Override
	public void enableAudio(boolean enable) {

		if ( video_ != null ) {
			video_.enableAudio(enable);
		}
	}
}
