/*
 * Plays one media stream over an InternalNetConnection. The constructor asks the connection for a
 * stream id with createStream, and any play call made before the reply is held and replayed once
 * onCreateStreamResult stores the id. Incoming audio and video tags are filtered by codec, and
 * their configuration packets are kept so that later packets can go to the attached InternalVideo
 * together with them. Status commands and local failures become NetStatusEvents for listeners
 * registered per event class.
 */
package com.braderix.mira;

import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.mina.core.buffer.IoBuffer;

class InternalNetStream extends NetStream {

	/**
	 * Stays 0 until createStream answers; 0 means no id yet, which makes play queue its arguments
	 * and close skip onStreamClosed.
	 */
	private int _streamId = 0;
	private int _bufferTime = 100;
	private int _bufferTimeMax = 0;
	/**
	 * Remembered so setVideo can pass the setting to a video attached later.
	 */
	private boolean _enableSpeedDebug;
	
	private InternalNetConnection _connection;
	/**
	 * Last configuration packet (packet type 0) for each track; media packets are dropped until
	 * the matching one has arrived.
	 */
	private byte[] _audioSpecific;
	private byte[] _videoSpecific;
	
	private InternalVideo _video;
	private Object[] _playArguments;
	private Map<String, Set<EventListener>> _listeners;	// event class name to listeners
	private Object _client;
	
	public InternalNetStream(NetConnection connection) {
		_streamId = 0;
		_connection = (InternalNetConnection)connection;
		// An error reply is ignored, so the id stays 0 and queued play arguments are never sent.
		_connection.call("createStream", new Responder() {
			public void onResult(Object... arguments) {
				onCreateStreamResult(arguments);
			}
			public void onError(Object... arguments) {
			}
		});
		_listeners = new HashMap<String, Set<EventListener>>();
	}
	
	//========================================================
	//							VIDEO
	//========================================================
	
	public void setVideo(InternalVideo video) {
		synchronized(this) {
			_video = video;
			
			if(_video != null) {
				_video.setNetSpeedDebug(_enableSpeedDebug);
			}
		}
	}
	
	/**
	 * Reports NetStream.Failed to listeners before closing, so they see the failure while the
	 * stream is still wired to its connection and video.
	 */
	public void dispose() {
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("level", "error");
		info.put("code", "NetStream.Failed");
		info.put("description", "netstream failed");
		dispatchEvent(new NetStatusEvent(info));
		close();
	}
	
	//========================================================
	//					INTERFACE
	//========================================================
	
	@Override
	public void setNetSpeedDebug(boolean enable) {
		if(_video != null) {
			_video.setNetSpeedDebug(enable);
		}
		_enableSpeedDebug = enable;
	}
	
	@Override
	public int getBufferLength() {
		return _video != null ? (int)_video.getBufferLength() : 0;
	}

	@Override
	public int getBufferTime() {
		return _bufferTime;
	}
	
	@Override
	public void setBufferTime(int bufferTime) {
		_bufferTime = bufferTime;
	}

	@Override
	public int getBufferTimeMax() {
		return _bufferTimeMax;
	}

	@Override
	public void setBufferTimeMax(int bufferTimeMax) {
		_bufferTimeMax = bufferTimeMax;
	}
	
	@Override
	public Object getClient() {
		return _client;
	}

	@Override
	public void setClient(Object client) {
		_client = client;
	}
	
	@Override
	public int getCurrentFPS() {
		return 0;
	}
	
	@Override
	public void addEventListener(Class<?> type, EventListener listener) {
		// Listeners are keyed by the class's full name, and dispatchEvent looks up the event's
		// exact runtime class, so a listener for a superclass gets no subclass events; adding the
		// same listener twice has no effect.
		String name = type.getName();
		synchronized(this) {
			Set<EventListener> listeners = null;		
			if(_listeners.get(name) == null) {
				listeners = new HashSet<EventListener>();
				_listeners.put(name, listeners);
			} else {
				listeners = _listeners.get(name);
			}
			listeners.add(listener);
		}
	}

	@Override
	public void removeEventListener(Class<?> type, EventListener listener) {
		String name = type.getName();
		synchronized(this) {
			Set<EventListener> listeners = _listeners.get(name);
			if(listeners != null) {
				listeners.remove(listener);
			}
		}
	}

	@Override
	public void close() {
		if(_connection != null) {
			// deleteStream is sent even when the id is still 0, and with no responder.
			_connection.call("deleteStream", null, _streamId);	// ignore response
		}

		if(_streamId != 0 && _connection != null) {
			_connection.onStreamClosed(_streamId, this);
		}
		
		_connection = null;
		_audioSpecific = null;
		_videoSpecific = null;
		
		if(_video != null) {
			// The video only drops its stream reference; its synchronizer stays until it is
			// disposed or reattached.
			_video.onStreamClose();
			_video = null;
		}
	}
	
	@Override
	public void play(Object... arguments) throws InvalidParameterException {
		// With no id yet, only the latest arguments are kept; onCreateStreamResult passes them
		// back here once the id is known.
		if(_streamId != 0) {
			_connection.onStreamCall(_streamId, "play", arguments);
		} else {
			_playArguments = arguments;
		}
	}
	
	@Override
	public void send(String handlerName, Object... arguments) {
		
	}
	
	public byte[] getVideoSpecific() {
		return _videoSpecific;
	}
	
	public byte[] getAudioSpecific() {
		return _audioSpecific;
	}
	
	public void onCommand(String name, int transactionId, Object info, Object[] arguments) {
		// Transaction id 1 is treated as a status reply; the first argument becomes the event
		// info, or null if there is none.
		if(transactionId == 1 || name.equals("onStatus")) {
			dispatchEvent(new NetStatusEvent(arguments.length > 0 ? arguments[0] : null));
		}
	}

	public void onAudio(int timestamp, byte[] payload) {
		AudioTag audioTag = new AudioTag();
		IoBuffer in = IoBuffer.wrap(payload);
		try {
			audioTag.unpack(in);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Only sound format 10 is handled; other audio is dropped after parsing.
		if(audioTag.getSoundFormat() != 10) {
			return;
		}

		// Packet type 0 replaces the stored configuration; other packets are forwarded together
		// with it.
		if(audioTag.getPacketType() == 0) {
			_audioSpecific = payload;
		} else {
			if(_audioSpecific == null || _audioSpecific.length == 0) {
				return;
			}

			if(_video != null) {
				_video.onAudio(timestamp, payload, _audioSpecific);
			}
		}
	}
	
	public void onVideo(int timestamp, byte[] payload) {
		VideoTag videoTag = new VideoTag();
		IoBuffer in = IoBuffer.wrap(payload);
		try {
			videoTag.unpack(in);
		} catch(Exception e) {
			e.printStackTrace();
		}

		// Only codec id 7 is handled, with the same configuration-then-media rule as onAudio.
		if(videoTag.getCodecId() != 7) {
			return;
		}
		
		if(videoTag.getPacketType() == 0) {
			_videoSpecific = payload;
		} else {
			if(_videoSpecific == null || _videoSpecific.length == 0) {
				return;
			}
			
			if(_video != null) {
				_video.onVideo(timestamp, payload, _videoSpecific);
			}
		}
	}
	
	//========================================================
	//						PRIVATE
	//========================================================
	
	private void onCreateStreamResult(Object... arguments) {
		// A reply without a numeric first argument, or one arriving after close, leaves the id at
		// 0.
		if(_connection != null && arguments.length > 0 && arguments[0] instanceof Number) {
			_streamId = ((Number)arguments[0]).intValue();
			_connection.onStreamCreated(_streamId, this);
		}
		
		if(_playArguments != null) {
			// Cleared before replaying; if the id is still 0, play stores them again.
			Object[] playArguments = _playArguments;
			_playArguments = null;
			play(playArguments);
		}
	}

	public void dispatchEvent(Object event) {
		Collection<EventListener> listeners = null;
		// The lock guards the map lookup and the copy of the set; listeners are called without holding it.
		synchronized(this) {
			if(_listeners != null) {
				Set<EventListener> found = _listeners.get(event.getClass().getName());
				if(found != null) {
					listeners = new HashSet<EventListener>(found);
				}
			}
		}

		if(listeners != null) {
			for(EventListener listener : listeners) {
				listener.onEvent(event);
			}
		}
	}
}
