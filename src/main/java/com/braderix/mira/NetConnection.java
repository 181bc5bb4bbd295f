/*
 * Defines the connection API that InternalNetConnection implements, with create as the factory,
 * and keeps a static default object encoding.
 */
package com.braderix.mira;

import java.io.IOException;
import java.net.URI;
import java.security.InvalidParameterException;

public abstract class NetConnection {

	public abstract void connect(String command, Object... arguments) throws InvalidParameterException, IOException, SecurityException;

	public abstract URI uri();
	
	public abstract String protocol() throws InvalidParameterException;
	
	public abstract Object getClient();
	
	public abstract void close();
	
	public abstract boolean connected();
	
	public abstract int getObjectEncoding();

	public abstract void setObjectEncoding(int objectEncoding) throws InvalidParameterException;

	/**
	 * The responder receives the reply; InternalNetStream passes null when it does not need one.
	 */
	public abstract void call(String name, Responder callback, Object... arguments);

	public abstract void addEventListener(Class<?> type, EventListener listener);

	public abstract void removeEventListener(Class<?> type, EventListener listener);

	public abstract void setClient(Object client);
	
	//========================================================
	//						STATIC
	//========================================================
	
	public static NetConnection create() {
		// Each call returns a new connection.
		return new InternalNetConnection();
	}
	
	//========================================================
	//				FIELDS AND METHODS
	//========================================================

	// 0 is AMF0, 3 is AMF3
	private static int defaultObjectEncoding = 3;
	
	/**
	 * @return default encoding
	 */
	public static int getDefaultObjectEncoding() {
		return defaultObjectEncoding;
	}

	/**
	 * @param objectEncoding default encoding
	 */
	public static void setDefaultObjectEncoding(int objectEncoding) throws InvalidParameterException {
		// Only 0 and 3 are accepted; any other value throws and leaves the default unchanged.
		switch(objectEncoding) {
		case 0:
		case 3:
			defaultObjectEncoding = objectEncoding;
			break;
		default:
			throw new InvalidParameterException("ObjectEncoding should be AMF0 or AMF3");
		}
	}
}
