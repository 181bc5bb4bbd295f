/*
 * Client-side connection that turns a URI into a protocol Connector and routes everything that
 * comes back. The connector reports events through the ConnectorHandler callbacks. onConnected
 * sends the "connect" command as transaction 1. Incoming commands go to a registered stream, to
 * pending Responders keyed by transaction id, to listeners as NetStatusEvents, or by reflection to
 * methods on the client object. Streams register themselves through onStreamCreated and
 * onStreamClosed. connect must run before protocol, uri or onConnected, since they read _uri.
 */
package com.braderix.mira;

import android.util.SparseArray;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class InternalNetConnection extends NetConnection implements ConnectorHandler {
	/**
	 * Caps the pending responders; the lowest ids are evicted with onError when it is exceeded.
	 */
	private static final int MAX_RESPONDERS = 1024;
	private URI _uri;
	private Object _client;
	private Object[] _arguments;
	private Connector _connector;
	private int _objectEncoding = NetConnection.getDefaultObjectEncoding();
	private SparseArray<Responder> _responders = new SparseArray<Responder>();
	/**
	 * Keyed by the event class's name; each name maps to a set, so a listener added twice is kept
	 * once.
	 */
	private Map<String, Set<EventListener>> _listeners = new HashMap<String, Set<EventListener>>();
	private SparseArray<InternalNetStream> _streams = new SparseArray<InternalNetStream>();
	/**
	 * Pre-incremented in call, so the first responder gets id 2, and id 1 stays reserved for the
	 * connect command.
	 */
	private int _nextTransactionId = 1;

	public InternalNetConnection() {
	}

	public void onStreamCreated(int streamId, InternalNetStream stream) {
		_streams.put(streamId, stream);
	}

	public void onStreamClosed(int streamId, InternalNetStream stream) {
		_streams.delete(streamId);
	}

	/**
	 * Stream commands are sent with transaction id 0, so no reply is matched to a responder.
	 */
	public void onStreamCall(int streamId, String name, Object... arguments) {
		_connector.sendCommand(name, 0, streamId, null, arguments);
	}

	@Override
	public void connect(String command, Object... arguments)
			throws InvalidParameterException, IOException, SecurityException {
		try {
			_uri = new URI(command);
			_arguments = arguments;
			// A scheme with no connector throws before any state other than _uri and _arguments is
			// changed.
			_connector = Connector.forProtocol(_uri.getScheme());
			if (_connector == null) {
				throw new InvalidParameterException("invalid protocol");
			}
			_connector.setHandler(this);
			_connector.connect(_uri);
		} catch (URISyntaxException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public void close() {
		// The loop advances only if dispose removes the stream from _streams, as onStreamClosed
		// does; otherwise index 0 never changes.
		while (_streams.size() != 0) {
			InternalNetStream stream = _streams.valueAt(0);
			stream.dispose();
		}
		_client = null;
		if (_connector != null) {
			_connector.close();
			_connector = null;
		}
	}

	@Override
	public void call(String command, Responder responder, Object... arguments) {
		// Without a responder the command goes out as transaction 0, and the peer's reply is not
		// tracked.
		int transactionId = 0;
		if (responder != null) {
			transactionId = ++_nextTransactionId;
			_responders.put(transactionId, responder);
			// SparseArray keeps keys in ascending order, so index 0 holds the oldest pending
			// transaction.
			while (_responders.size() > MAX_RESPONDERS) {
				_responders.valueAt(0).onError();
				_responders.removeAt(0);
			}
		}
		// With no connector the responder is still stored, and it is answered only through
		// eviction.
		if (_connector != null) {
			_connector.sendCommand(command, transactionId, 0, null, arguments);
		}
	}

	@Override
	public void addEventListener(Class<?> type, EventListener listener) {
		Set<EventListener> listeners;
		String name = type.getName();
		if (_listeners.get(name) == null) {
			listeners = new HashSet<EventListener>();
			_listeners.put(name, listeners);
		} else {
			listeners = _listeners.get(name);
		}
		listeners.add(listener);
	}

	@Override
	public void removeEventListener(Class<?> type, EventListener listener) {
		String name = type.getName();
		Set<EventListener> listeners = _listeners.get(name);
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	@Override
	public int getObjectEncoding() {
		return _objectEncoding;
	}

	@Override
	public void setObjectEncoding(int objectEncoding)
			throws InvalidParameterException {
		switch (objectEncoding) {
		case 0: // AMF0
		case 3: { // AMF3
			_objectEncoding = objectEncoding;
			break;
		}

		default: {
			throw new InvalidParameterException("ObjectEncoding should be AMF0 or AMF3");
		}
		}
	}

	@Override
	public boolean connected() {
		// Before connect, or after close or onClosed, _connector is null and this reports false.
		return _connector != null ? _connector.connected() : false;
	}

	@Override
	public String protocol() throws InvalidParameterException {
		return _uri.getScheme();
	}

	@Override
	public URI uri() {
		return _uri;
	}

	@Override
	public void setClient(Object client) {
		_client = client;
	}

	@Override
	public Object getClient() {
		return _client;
	}

	@Override
	public void onCommand(Connector connector, String name, int transactionId,
			int streamId, Object info, Object... arguments) {
		// Routing order matters: a nonzero stream id always goes to that stream, even for
		// "_result". Transaction 1 is the reply to connect, so it becomes a status event rather
		// than a responder call.
		if (streamId != 0) {
			InternalNetStream stream = _streams.get(streamId);
			if (stream != null) {
				stream.onCommand(name, transactionId, info, arguments);
			}
		} else if (transactionId == 1 || name.equals("onStatus")) {
			dispatchEvent(new NetStatusEvent(arguments.length > 0 ? arguments[0]
					: null));
		} else if (name.equals("_result")) {
			Responder responder = _responders.get(transactionId);
			_responders.delete(transactionId);
			if (responder != null) {
				responder.onResult(arguments);
			}
		} else if (name.equals("_error")) {
			Responder responder = _responders.get(transactionId);
			_responders.delete(transactionId);
			if (responder != null) {
				responder.onError(arguments);
			}
		} else if (_client != null && arguments.length > 0) {
			// look for a method in the client object to call
			Class[] classes = new Class[arguments.length + 1];
			classes[0] = Responder.class;
			// getMethod needs an exact public signature: a Responder first, then the runtime class
			// of each argument. A null argument maps to Object, so a method must declare Object
			// there to match.
			Class<?>[] types = classes;
			for (int i = 1; i < types.length; i++) {
				types[i] = arguments[i - 1] != null ? arguments[i - 1].getClass() : Object.class;
			}

			try {
				Method method = _client.getClass().getMethod(name, types);
				Object[] objects = new Object[arguments.length + 1];
				objects[0] = null;
				// A Responder is passed only when the peer expects a reply; otherwise the first
				// parameter gets null.
				if (transactionId != 0) {
					objects[0] = new InternalResponder(transactionId,
							_connector);
				}
				// Failures are printed and dropped, so a missing client method does not stop the
				// connection.
				System.arraycopy(arguments, 0, objects, 1, arguments.length);
				method.invoke(_client, objects);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onAudio(Connector connector, int timestamp, int streamId,
			byte[] payload) {
		InternalNetStream stream = _streams.get(streamId);
		if (stream != null) {
			stream.onAudio(timestamp, payload);
		}
	}

	@Override
	public void onVideo(Connector connector, int timestamp, int streamId,
			byte[] payload) {
		InternalNetStream stream = _streams.get(streamId);
		if (stream != null) {
			stream.onVideo(timestamp, payload);
		}
	}

	@Override
	public void onConnected(Connector connector) {
		Map<String, Object> info = new HashMap<String, Object>();
		// The first path segment becomes the application name: "/live/stream" splits into "",
		// "live", "stream", so app is "live". An empty path gives "".
		String[] paths = _uri.getPath().split("/");
		if (paths.length > 1) {
			info.put("app", paths[1]);
		} else {
			info.put("app", "");
		}
		info.put("flashver", "FMSc/1.0");
		info.put("swfUrl", "java");
		info.put("tcUrl", _uri.toString());
		info.put("fpad", false);
		info.put("audioCodecs", 0x0400);
		info.put("videoCodecs", 0x0080);
		info.put("videoFunction", 0);
		info.put("pageUrl", "android");
		// AMF0 is announced here even if setObjectEncoding chose AMF3.
		info.put("objectEncoding", 0);
		_connector.sendCommand("connect", 1, 0, info, _arguments);
	}

	@Override
	public void onClosed(Connector connector) {
		// Cleared before dispatch, so listeners see connected() as false.
		_connector = null;
		_client = null;
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("level", "status");
		info.put("code", "NetConnection.Connect.Closed");
		info.put("description", "connection closed");
		dispatchEvent(new NetStatusEvent(info));
	}

	private void dispatchEvent(Object event) {
		Collection<EventListener> listeners = _listeners.get(event.getClass()
				.getName());
		if (listeners == null) {
			return;
		}
		// Iterates over a copy, so listeners may add or remove listeners while being notified.
		for (EventListener listener : new HashSet<EventListener>(listeners)) {
			listener.onEvent(event);
		}
	}
}
