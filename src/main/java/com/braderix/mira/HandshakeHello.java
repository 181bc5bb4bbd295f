/*
 * Holds the one connection-type byte that opens the handshake, defaulting to 0x03; pack writes it
 * as one byte and unpack reads one back.
 */
package com.braderix.mira;

import java.security.InvalidParameterException;

import org.apache.mina.core.buffer.IoBuffer;

class HandshakeHello implements Packet {
	private byte _connectionType;
	
	public HandshakeHello() {
		_connectionType = (byte)0x03;
	}
	
	public HandshakeHello(byte connectionType) throws InvalidParameterException {
		setConnectionType(connectionType);
	}
	
	public byte getConnectionType() {
		return _connectionType;
	}
	
	public void setConnectionType(byte connectionType) throws InvalidParameterException {
		_connectionType = connectionType;
	}
	
	@Override
	public boolean pack(IoBuffer out) throws Exception {
		out.put(_connectionType);
		return true;
	}

	@Override
	public boolean unpack(IoBuffer in) throws Exception {
		// An empty buffer returns false and leaves the old value, so the caller can wait for more
		// data.
		if (in.hasRemaining()) {
			_connectionType = in.get();
			return true;
		}
		return false;
	}

}
