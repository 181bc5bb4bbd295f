package com.braderix.mira;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.service.SimpleIoProcessorPool;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionInitializer;
import org.apache.mina.transport.socket.nio.NioProcessor;
import org.apache.mina.transport.socket.nio.NioSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * RTMP over TCP with MINA. The client sends C0 and C1, answers S1 with C2, and reports
 * onConnected once S2 has arrived. After that the bytes are read as chunks, control messages are
 * answered here and the rest goes to the handler. All connections share one MINA connector, whose
 * I/O threads call the handler.
 */
class RtmpConnector extends Connector {
	
	private static final int DEFAULT_PORT = 1935;
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int CLIENT_VERSION = 0x80000702;
	private static final String SESSION_KEY = RtmpConnector.class.getName();
	
	private static final byte STATE_HELLO = 0;		// waiting for S0
	private static final byte STATE_KEYING = 1;		// waiting for S1
	private static final byte STATE_VERIFY = 2;		// waiting for S2
	private static final byte STATE_CONNECTED = 3;
	
	private static ExecutorService _executor;
	private static NioSocketConnector _service;
	
	private volatile IoSession _session;
	private volatile boolean _closed = false;
	private volatile byte _state = STATE_HELLO;
	private byte[] _clientDigest;
	
	private IoBuffer _input = IoBuffer.allocate(4096).setAutoExpand(true);
	private MessageReader _reader = new MessageReader();
	private MessageWriter _writer = new MessageWriter();
	private int _windowSize = 0;
	private long _acknowledged = 0;
	
	//========================================================
	//							PUBLIC
	//========================================================
	
	@Override
	public void connect(URI uri) throws IOException {
		final String host = uri.getHost();
		final int port = uri.getPort() == -1 ? DEFAULT_PORT : uri.getPort();
		if ( host == null ) {
			throw new IOException("no host in " + uri);
		}
		
		// The name is looked up off the caller's thread, which may be the UI thread.
		final NioSocketConnector service = service();
		_executor.execute(new Runnable() {
			public void run() {
				InetSocketAddress address = new InetSocketAddress(host, port);
				if ( address.isUnresolved() ) {
					onClose();
					return;
				}
				
				ConnectFuture future = service.connect(address, new IoSessionInitializer<ConnectFuture>() {
					public void initializeSession(IoSession session, ConnectFuture future) {
						session.setAttribute(SESSION_KEY, RtmpConnector.this);
						_session = session;
					}
				});
				future.addListener(new IoFutureListener<ConnectFuture>() {
					public void operationComplete(ConnectFuture future) {
						if ( !future.isConnected() ) {
							onClose();
						} else if ( _closed ) {
							future.getSession().closeNow();
						}
					}
				});
			}
		});
	}
	
	@Override
	public boolean connected() {
		IoSession session = _session;
		return !_closed && _state == STATE_CONNECTED && session != null && session.isConnected();
	}
	
	/**
	 * Messages already sent are flushed before the socket closes. The handler hears no onClosed
	 * afterwards.
	 */
	@Override
	public void close() {
		synchronized (this) {
			_closed = true;
		}
		IoSession session = _session;
		if ( session != null ) {
			session.closeOnFlush();
		}
	}
	
	@Override
	public void sendCommand(String name, int transactionId, int streamId, Object info, Object... arguments) {
		try {
			Codec amf = AMF0ObjectEncoding.instance();
			IoBuffer out = IoBuffer.allocate(256).setAutoExpand(true);
			amf.write(name, out);
			amf.write(transactionId, out);
			amf.write(info, out);
			if ( arguments != null ) {
				for ( Object argument : arguments ) {
					amf.write(argument, out);
				}
			}
			out.flip();
			byte[] payload = new byte[out.remaining()];
			out.get(payload);
			write(new RtmpMessage((byte)20, 0, streamId, payload));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//========================================================
	//							PRIVATE
	//========================================================
	
	private static synchronized NioSocketConnector service() {
		if ( _service == null ) {
			// Daemon threads, so an idle connector does not keep the process alive.
			_executor = Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(Runnable runnable) {
					Thread thread = new Thread(runnable, "RtmpConnector");
					thread.setDaemon(true);
					return thread;
				}
			});
			_service = new NioSocketConnector(_executor, new SimpleIoProcessorPool<NioSession>(NioProcessor.class, _executor));
			_service.setConnectTimeoutMillis(CONNECT_TIMEOUT);
			_service.getSessionConfig().setTcpNoDelay(true);
			_service.setHandler(new Handler());
		}
		return _service;
	}
	
	/**
	 * Reports onClosed once, and only if close() was not called first.
	 */
	private void onClose() {
		synchronized (this) {
			if ( _closed ) return;
			_closed = true;
		}
		if ( _handler != null ) {
			_handler.onClosed(this);
		}
	}
	
	/**
	 * Chunks are cut and queued under one lock, because the writer's header compression depends on
	 * the order in which messages go out.
	 */
	private synchronized void write(RtmpMessage message) throws Exception {
		IoSession session = _session;
		if ( session == null || _closed || _state != STATE_CONNECTED ) {
			return;
		}
		IoBuffer out = IoBuffer.allocate(message.getPayload().length + 64).setAutoExpand(true);
		_writer.write(message, out);
		out.flip();
		session.write(out);
	}
	
	private void sendControl(byte type, int value) throws Exception {
		byte[] payload = new byte[4];
		IoBuffer.wrap(payload).putInt(value);
		write(new RtmpMessage(type, 0, 0, payload));
	}
	
	private void onOpened(IoSession session) throws Exception {
		if ( _closed ) {
			session.closeNow();
			return;
		}
		// C0 and C1
		IoBuffer out = IoBuffer.allocate(1 + 1536);
		new HandshakeHello().pack(out);
		byte[] certificate = new byte[128];
		new Random().nextBytes(certificate);
		HandshakeKeying keying = new HandshakeKeying((int)(System.nanoTime() / 1000000), CLIENT_VERSION, certificate);
		keying.pack(out);
		_clientDigest = keying.getDigest();
		out.flip();
		session.write(out);
	}
	
	private void onReceived(IoSession session, IoBuffer buffer) throws Exception {
		if ( _closed ) {
			return;
		}
		_input.put(buffer);
		_input.flip();
		try {
			read(session);
		} finally {
			// Bytes of an unfinished packet stay for the next read.
			_input.compact();
		}
	}
	
	private void read(IoSession session) throws Exception {
		// S0, S1 and S2 are not checked; servers that answer with an echo are accepted too.
		if ( _state == STATE_HELLO ) {
			if ( !new HandshakeHello().unpack(_input) ) return;
			_state = STATE_KEYING;
		}
		
		if ( _state == STATE_KEYING ) {
			HandshakeKeying keying = new HandshakeKeying();
			if ( !keying.unpack(_input) ) return;
			// C2 answers S1's digest.
			IoBuffer out = IoBuffer.allocate(1536);
			new HandshakeVerify(keying.getDigest()).pack(out);
			out.flip();
			session.write(out);
			_state = STATE_VERIFY;
		}
		
		if ( _state == STATE_VERIFY ) {
			if ( !new HandshakeVerify(_clientDigest).unpack(_input) ) return;
			_state = STATE_CONNECTED;
			_handler.onConnected(this);
		}
		
		RtmpMessage message;
		while ( !_closed && (message = _reader.read(_input)) != null ) {
			onMessage(message);
		}
		
		// An acknowledgement is due each time a window's worth of bytes has arrived.
		if ( _windowSize > 0 && _reader.getTotalBytes() - _acknowledged >= _windowSize ) {
			_acknowledged = _reader.getTotalBytes();
			sendControl((byte)3, (int)_acknowledged);
		}
	}
	
	/**
	 * An error in one message is logged and the next message is read; only a chunk error ends the
	 * connection.
	 */
	private void onMessage(RtmpMessage message) {
		try {
			IoBuffer in = IoBuffer.wrap(message.getPayload());
			switch ( message.getType() ) {
			case 1:		// set chunk size
				_reader.setChunkSize(in.getInt() & 0x7fffffff);
				break;
			case 3:		// acknowledgement of what this side sent: nothing to do
				break;
			case 4:		// user control: a ping request (6) is answered with a ping response (7)
				if ( in.getShort() == 6 ) {
					byte[] payload = new byte[6];
					IoBuffer.wrap(payload).putShort((short)7).putInt(in.getInt());
					write(new RtmpMessage((byte)4, 0, 0, payload));
				}
				break;
			case 5:		// window acknowledgement size
				_windowSize = in.getInt();
				break;
			case 6:		// set peer bandwidth: answered with the same window size
				sendControl((byte)5, in.getInt());
				break;
			case 8:
				_handler.onAudio(this, message.getTimestamp(), message.getStreamId(), message.getPayload());
				break;
			case 9:
				_handler.onVideo(this, message.getTimestamp(), message.getStreamId(), message.getPayload());
				break;
			case 17:	// AMF3 command: one format byte, then AMF0 values
				in.get();
				onCommand(message.getStreamId(), in);
				break;
			case 20:
				onCommand(message.getStreamId(), in);
				break;
			default:	// data (onMetaData) and the rest are not used
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void onCommand(int streamId, IoBuffer in) throws Exception {
		Codec amf = AMF0ObjectEncoding.instance();
		String name = (String)amf.read(in.get(), in);
		int transactionId = ((Number)amf.read(in.get(), in)).intValue();
		Object info = in.hasRemaining() ? amf.read(in.get(), in) : null;
		List<Object> arguments = new ArrayList<Object>();
		while ( in.hasRemaining() ) {
			arguments.add(amf.read(in.get(), in));
		}
		_handler.onCommand(this, name, transactionId, streamId, info, arguments.toArray());
	}
	
	/**
	 * Hands each session's events to the RtmpConnector stored in it.
	 */
	private static class Handler extends IoHandlerAdapter {
		
		private static RtmpConnector connector(IoSession session) {
			return (RtmpConnector)session.getAttribute(SESSION_KEY);
		}
		
		@Override
		public void sessionOpened(IoSession session) throws Exception {
			connector(session).onOpened(session);
		}
		
		@Override
		public void messageReceived(IoSession session, Object message) throws Exception {
			connector(session).onReceived(session, (IoBuffer)message);
		}
		
		@Override
		public void sessionClosed(IoSession session) throws Exception {
			connector(session).onClose();
		}
		
		@Override
		public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
			cause.printStackTrace();
			session.closeNow();
		}
	}
}
