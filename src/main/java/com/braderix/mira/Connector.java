package com.braderix.mira;

import java.io.IOException;
import java.net.URI;

/**
 * A client connection for one protocol. connect() returns at once; the handler hears the rest.
 */
abstract class Connector {
	
	public static Connector forProtocol(String scheme) {
		if ( "rtmp".equalsIgnoreCase(scheme) ) {
			return new RtmpConnector();
		}
		return null;
	}
	
	protected ConnectorHandler _handler;
	
	public void setHandler(ConnectorHandler handler) {
		_handler = handler;
	}
	
	public abstract void connect(URI uri) throws IOException;
	
	public abstract boolean connected();
	
	public abstract void close();
	
	/**
	 * Sends an AMF0 command: name, transaction id, the command object (or null), then arguments.
	 */
	public abstract void sendCommand(String name, int transactionId, int streamId, Object info, Object... arguments);
}
